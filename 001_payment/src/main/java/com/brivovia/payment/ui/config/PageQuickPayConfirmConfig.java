package com.brivovia.payment.ui.config;

/**
 * Config of PageQuickPayConfirm (PageQuickPayConfirm.json); the page reads no field of it yet.
 */
public class PageQuickPayConfirmConfig {

    public static PageQuickPayConfirmConfig parse(String json) {
        // Parsed only so malformed JSON still throws IllegalArgumentException; the object is
        // discarded.
        BaseWidgetCtrl.toJson(json);
        return new PageQuickPayConfirmConfig();
    }
}
