package com.brivovia.payment.lib.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel the game was built for, from the "channel_id" meta-data of its
 * manifest ("GP_1" for Google Play); empty when none is set.
 */
public class ChannelUtil {

    public static String getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing meta-data and a package that cannot be found both end with the empty string.
            if (info.metaData != null && info.metaData.get("channel_id") != null) {
                // The manifest value may be a number or a string, so it goes through
                // String.valueOf.
                return String.valueOf(info.metaData.get("channel_id"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no channel
        }
        return "";
    }
}
