package com.brivovia.payment.lib.callback;

/**
 * Receives the result notifications of a page, such as {notification type, trade id}.
 */
public interface CallbackHandler {

    /**
     * The number and types of entries depend on the page that sends them.
     */
    void call(Object... data);
}
