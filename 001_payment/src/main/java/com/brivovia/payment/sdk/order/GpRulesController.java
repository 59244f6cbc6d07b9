/*
 * Keeps a run counter and an install time in the gp_rules SharedPreferences file and uses them to
 * decide whether rules apply on the GP_1 channel. initRules must run first: it stores the
 * thresholds in static fields and updates the counter. shouldApplyRules then compares the stored
 * values against those thresholds.
 */
package com.brivovia.payment.sdk.order;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivovia.payment.lib.channel.ChannelUtil;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;

/**
 * GP规则控制器，记录运行次数和安装时间
 */
public class GpRulesController {

	private static final String LOG_TAG = "GPRulesCtrl";

	private static final String PREFS_NAME = "gp_rules";

	/**
	 * 改版本号变化，应当更新安装时间和运行次数
	 */
	private static final String KEY_SDK_VERSION = "sdk_version";

	/**
	 * 安装时间
	 */
	private static final String KEY_INSTALL_TIME = "install_time";

	/**
	 * 运行次数
	 */
	private static final String KEY_RUN_COUNT = "run_count";

	/**
	 * 1天
	 */
	private static final long ONE_DAY_MILLIS = 60 * 60 * 1000L * 24;

	/**
	 * The thresholds live only in static fields, so before initRules they are 0, and both checks
	 * in shouldApplyRules are false for non-negative values.
	 */
	private static int minRunCount ;

	private static int minInstallDays ;

	/**
	 * 判断渠道的标识，用于判断渠道号
	 */
	private static final String GP_FLAG = "GP_1";

	public static void initRules(int minRunCount, int minInstallDays) {
		GpRulesController.minRunCount = minRunCount;
		GpRulesController.minInstallDays = minInstallDays;
		SharedPreferences prefs = GlobalConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String lastSdkVersion = prefs.getString(KEY_SDK_VERSION, "");
		SharedPreferences.Editor editor = prefs.edit();
		// A first run has no stored version, so it is treated as a change unless sdkVersion is
		// empty. Any version change restarts the install time and sets the count to 1.
		if (!TextUtils.equals(GlobalConfig.sdkVersion, lastSdkVersion)) {
			// 当SDK版本号变化时，更新安装时间，并将运行次数设为1
			editor.putLong(KEY_INSTALL_TIME, System.currentTimeMillis());
			editor.putLong(KEY_RUN_COUNT, 1);
			Logs.d(LOG_TAG, "SDK version changed. [" + (lastSdkVersion == null ? "null" : lastSdkVersion) + "-->" +
					GlobalConfig.sdkVersion + "]" +
					" reset install time and runCount!");
		} else {
			// SDK版本号未变化，将运行次数+1
			long preCount = prefs.getLong(KEY_RUN_COUNT, 0);
			editor.putLong(KEY_RUN_COUNT, preCount + 1);
			Logs.d(LOG_TAG, "increaseRunCount[preCount:" + preCount + "]");
		}

		editor.putString(KEY_SDK_VERSION, GlobalConfig.sdkVersion);
		// commit writes synchronously, so shouldApplyRules sees the new values as soon as this
		// returns.
		editor.commit();
	}

	/**
	 * GP渠道的设备根据运行次数和安装天数判断是否适用规则
	 *
	 * @return true 表示GP渠道且运行次数或安装天数未达到要求
	 */
	public static boolean shouldApplyRules() {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = GlobalConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long installTime = prefs.getLong(KEY_INSTALL_TIME, 0);
		long runCount = prefs.getLong(KEY_RUN_COUNT, 0);
		// Integer division counts whole days, so 47 hours after install gives 1. With no stored
		// install time, installTime is 0 and the age comes out very large.
		long installDuration = (now - installTime) / ONE_DAY_MILLIS;
		// 运行次数或安装天数任一未达到要求即返回true
		return isGpChannel() && (runCount < minRunCount || installDuration < minInstallDays);
	}

	private static boolean isGpChannel() {
		String channelId = ChannelUtil.getChannelId(GlobalConfig.appContext);
		return GP_FLAG.equals(channelId);
	}

}
