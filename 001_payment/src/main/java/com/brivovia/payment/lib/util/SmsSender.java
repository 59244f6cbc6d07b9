package com.brivovia.payment.lib.util;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Sends a payment SMS; the sent and delivered intents report its progress.
 */
public class SmsSender {

    public static void send(String port, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // A null service centre address makes the phone use its default one.
        SmsManager.getDefault().sendTextMessage(port, null, text, sentIntent, deliveryIntent);
    }
}
