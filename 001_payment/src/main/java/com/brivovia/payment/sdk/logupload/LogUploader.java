package com.brivovia.payment.sdk.logupload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivovia.payment.lib.db.LogDatabase;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.model.LogRecord;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.report.ReportPoster;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.lib.util.NetworkUtil;
import com.brivovia.payment.sdk.NativeApi;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;

public class LogUploader {

	private static String TAG = "LogUploadHandler";

	public static int uploadIntervalMs = 5000;
	private static int batchSize = 10;
	
	/**
	 * Initializes the log database, then returns a handler whose first message starts a loop that
	 * repeats every uploadIntervalMs.
	 */
	public static Handler createUploadHandler(final Context context) {
		LogDatabase.prepare();
		LogDatabase.init(context);
		
		Handler uploadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				// Like the other service loops, it ends at its next round once the service is stopped.
				if (IShareVarsOperater.isServiceDestroy()) return;
				AsyncExecutor.execute(new Runnable() {
					@Override
					public void run() {
					    //网络是否可用
				        if (!NetworkUtil.isNetworkAvailable(IShareVarsOperater.getGlobalContext())) {
				            // Offline, the poll is simply rescheduled without reading the
				            // database.
				            sendEmptyMessageDelayed(0, uploadIntervalMs);
				        	return;
				        }

						final ArrayList<LogRecord> list = LogDatabase.queryLogs(context, batchSize);
						if (list.size() > 0) {
							
							AsyncExecutor.execute(new Runnable() {
								@Override
								public void run() {
									LogUploader.uploadLogs(context, list);
								}
							});
						}
						// Rescheduled after each poll whether or not a batch was dispatched, so an
						// upload may still be running when the next poll reads the database.
						sendEmptyMessageDelayed(0, uploadIntervalMs);
					}
				});
			}
		};
		return uploadHandler;
	}

    private static boolean postLogs(String url, JSONArray data) {
        try {
        	return new ReportPoster().post(url, data);
        } catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }

	private static void uploadLogs(Context context, ArrayList<LogRecord> logs) {
		JSONArray logContent = new JSONArray();
		// Entries are placed at index i, so a skipped record leaves a null gap in the array rather
		// than shifting later entries down.
		for (int i = 0; i < logs.size(); i++) {
			String encodedLog = logs.get(i).content;
			try {
				encodedLog = URLDecoder.decode(encodedLog, "UTF-8");
				byte[] logByte = NativeApi.decode(encodedLog.getBytes("UTF-8"));
				
				if(logByte == null || logByte.length < 1) continue;
				
				// A record that fails to decode is still included in the status update below.
				logContent.put(i, new String(logByte, "UTF-8"));
			} catch (JSONException e) {
				Logs.e(TAG, "Upload Load Log Fail For:" + e.getMessage() + " On Logid:" + logs.get(i).id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        // When nothing decodes, no post is made and the records stay marked as being sent, so
        // they come back only when the next start (LogDatabase.init) makes them unsent again.
        if (logContent.length() > 0) {
        	
            if (postLogs("https://sdk.payment.paysdk.example/sdk/logv2.htm", logContent)) {
                // The whole batch is marked sent on a successful post and new on failure,
                // including records that were skipped.
                LogDatabase.updateStatus(context, logs, LogDatabase.STATUS_SENT);
            } else {
                LogDatabase.updateStatus(context, logs, LogDatabase.STATUS_NEW);
            }
        }
	}
}
