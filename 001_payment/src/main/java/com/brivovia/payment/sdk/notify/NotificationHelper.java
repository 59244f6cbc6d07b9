/*
 * Posts a status-bar notification for an order. When ShareVars.callback is set, it first passes
 * the notification type and trade id to that callback. Type 10007 selects the success text, 10008
 * the failure text, and any other value the error text; each text is prefixed by the product name.
 */
package com.brivovia.payment.sdk.notify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivovia.payment.lib.res.ResourceStrings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHelper
{
	@SuppressLint("SimpleDateFormat")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showNotification(Context context,
			int notificationType, String productName, String tradeId)
	{
		// The callback gets an Object array {notificationType, tradeId}, with the int autoboxed,
		// before any notification is built.
		if (ShareVars.callback != null)
		{
			ShareVars.callback.call(new Object[]{notificationType, tradeId});
		}

		String tickerText = ResourceStrings
				.getString("notificationTickerTxt");
		String contentTitle = ResourceStrings.getString("notificationTitle");
		String contentText = null;
		// A null product name is printed as "null" by String.valueOf, giving "null " followed by
		// the chosen text.
		if (notificationType == 10007)
			contentText = (new StringBuilder(String.valueOf(productName))).append(" ")
					.append(ResourceStrings.getString("notificationSuccessContent")).toString();
		else if (notificationType == 10008)
			contentText = (new StringBuilder(String.valueOf(productName))).append(" ")
					.append(ResourceStrings.getString("notificationFailContent")).toString();
		else
			contentText = (new StringBuilder(String.valueOf(productName))).append(" ")
					.append(ResourceStrings.getString("notificationErrorContent")).toString();
		// id taken from the current time of day
		int notification_id = new Integer((new SimpleDateFormat("HHmmss")).format(new Date())).intValue();
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context, NotificationHelper.class));
		// Request code 0 with FLAG_UPDATE_CURRENT means every call maps to the same PendingIntent.
		PendingIntent p_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
		builder.setContentIntent(p_intent).setSmallIcon(android.R.drawable.ic_dialog_info)
				.setTicker(tickerText).setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(contentTitle).setContentText(contentText);
		android.app.Notification notify = builder.getNotification();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the HHmmss time, from 0 to 235959; for example, 14:05:09 gives 140509. notify
		// replaces any notification with the same id, so two calls in the same second leave only
		// the later one.
		manager.notify(notification_id, notify);

	}
}
