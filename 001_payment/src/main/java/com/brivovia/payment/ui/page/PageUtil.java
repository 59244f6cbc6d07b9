package com.brivovia.payment.ui.page;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.brivovia.payment.lib.logger.Logs;

import java.util.List;

/**
 * Helpers shared by the pages: screen scaling, SIM state and where the SDK's activity stands.
 */
public class PageUtil {

	private static final String TAG = "PageUtil";

	/** Simple name of the SDK's own activity, the one every page lives in. */
	private static final String SDK_ACTIVITY = "SDKActivity";

	/**
	 * Design units (laid out for a 720 pixel short side) to pixels for a short side of
	 * screenWidth pixels.
	 */
	public static int countIntByScreen(int units, int screenWidth) {
		// Multiplies before dividing, so only the result is truncated: 33 units at 1080 give 35640
		// / 720 = 49, not 49.5.
		return units * screenWidth / 720;
	}

	/** True when the device has a SIM card that is ready, so an SMS can be sent. */
	public static boolean isSimWorking(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any other SIM state, or any exception while asking, counts as not working.
			return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
		} catch (Exception e) {
			return false;
		}
	}

	/** True when context is the SDK's activity, alive and in front of the user. */
	public static boolean isSDKActivity(Context context) {
		return isLiveSDKActivity(context) && isAppInFront(context);
	}

	/** True when context is the SDK's activity, alive but behind another app. */
	public static boolean isSDKActivityBackground(Context context) {
		return isLiveSDKActivity(context) && !isAppInFront(context);
	}

	/** Records that a pay SMS was handed to the phone, with the SIM state at that moment. */
	public static void writeSMSSendingLog(Context context) {
		// "absent" covers every SIM state that is not ready.
		Logs.event(TAG, "SMS Sending", "sim=" + (isSimWorking(context) ? "ready" : "absent"));
	}

	private static boolean isLiveSDKActivity(Context context) {
		// Matched by simple class name, so only a class named exactly SDKActivity counts, in any
		// package.
		return context instanceof Activity
				&& SDK_ACTIVITY.equals(context.getClass().getSimpleName())
				&& !((Activity) context).isFinishing();
	}

	/** Whether this app's process is the one the user is looking at. */
	private static boolean isAppInFront(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			// A null process list, no entry for this pid or an exception all give false.
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo p : processes) {
					if (p.pid == Process.myPid()) {
						return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					}
				}
			}
		} catch (Exception e) {
			Logs.w(TAG, "process state unknown: " + e.getMessage());
		}
		return false;
	}
}
