package com.brivovia.payment.sdk.entity;

/**
 * The game's answer to an order notification: "00" delivered, "01" not delivered. The name is
 * stored with the history order and sent to the server as notify_status.
 */
public enum NotifyStatus {
    SUCCESSFUL("00"),
    FAILURE("01");

    private final String name;

    NotifyStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The status whose name is value, or null for any other text. */
    public static NotifyStatus stringToValue(String value) {
        for (NotifyStatus s : values()) {
            // Exact, case-sensitive match; null finds nothing, since equals(null) is false.
            if (s.name.equals(value)) {
                return s;
            }
        }
        return null;
    }
}
