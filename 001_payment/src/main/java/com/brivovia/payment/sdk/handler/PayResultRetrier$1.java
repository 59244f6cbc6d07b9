package com.brivovia.payment.sdk.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivovia.payment.lib.util.AsyncExecutor;

import java.util.HashMap;

import org.json.JSONObject;

class PayResultRetrier$1 extends Handler {
    PayResultRetrier$1(PayResultRetrier owner, JSONObject jsonObject, Context context, String text, HashMap map) {
        this.owner = owner;
        this.jsonObject = jsonObject;
        this.context = context;
        this.text = text;
        this.map = map;
    }

    @Override
    public void handleMessage(Message message) {
        final Message message2 = new Message();
        // The incoming what is never reused; the follow-up message carries it plus one, so each
        // pass counts one step further.
        message2.what = message.what + 1;
        // The work runs off the handler thread through AsyncExecutor, passing this handler so the
        // task can post back to it.
        AsyncExecutor.execute(new PayResultRetrier$1$1(this, message2, this));
    }

    final PayResultRetrier owner;
    final JSONObject jsonObject;
    final Context context;
    final String text;
    final HashMap map;
}
