package com.brivovia.payment.lib.model;

/**
 * One stored log line as LogDatabase returns it: the row id and the stored content
 * (NativeApi-encoded, then URL-encoded text).
 */
public class LogRecord {

    public int id;
    public String content;

    /**
     * Leaves id 0 and content null for the caller to fill.
     */
    public LogRecord() {
    }

    public LogRecord(int id, String content) {
        this.id = id;
        this.content = content;
    }
}
