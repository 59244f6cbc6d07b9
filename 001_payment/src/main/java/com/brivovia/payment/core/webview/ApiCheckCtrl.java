/*
 * Decides whether an API name, optionally qualified by an app id, may be called, using a whitelist
 * loaded lazily from a stream on the checks after the first one. All state is static and checkApi
 * is synchronized, so the flags and the list are shared by every caller.
 */
package com.brivovia.payment.core.webview;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

/**
 * API 调用检查控制器
 */
public class ApiCheckCtrl {
    public static final String primaryConfigPath = "ucgamesdk/config/api_white_list.conf";

    public static final String fallbackConfigPath = "conf/api_white_list.conf";

    private static final String TAG = "APICheckCtrl";

    public static boolean firstCheck = true; // 首次检查标志, 首次检查不走白名单

    public static boolean whiteListEnabled = true; // 白名单校验开关

    private static HashMap<String, Queue<Long>> callTimestamps = new HashMap<String, Queue<Long>>();

    private static List<String> whiteList = new ArrayList<String>();

    private static void loadWhiteList() {
        InputStream whiteListStream = openWhiteList();

        if (whiteListStream != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(whiteListStream));

            try {
                // Reads while the reader reports input is ready; lines starting with # are skipped
                // and every other line, blank ones included, becomes an entry.
                while (br.ready()) {
                    String line = br.readLine();

                    if (!line.startsWith("#")) { // 以 # 开头认为是注释
                        whiteList.add(line);
                    }
                }

                whiteListStream.close();
            } catch (IOException ioe) {
                Logs.w(TAG, "解析白名单文件出现异常");
            }
        } else {
            // With no stream the whitelist is switched off, so later checks go straight to
            // checkFallback and loading is not tried again.
            whiteListEnabled = false;
        }
    }

    /**
     * 白名单之外的兜底检查, 目前总是返回 false
     */
    private static boolean checkFallback(String api) {
        return false;
    }

    public synchronized static boolean checkApi(String api, String appId) {
        // Builds the lookup key, e.g. api pay with app id 42 becomes pay|42, while an empty app id
        // leaves pay; whitelist lines must use this same form.
        api = api + (StringUtil.isNotEmpty(appId) ? "|" + appId : "");

        if (firstCheck) {
            firstCheck = false;

            return checkFallback(api);
        } else {
            // Loading runs only while the list is empty and checking is enabled, so a file whose
            // lines are all comments is read again on each call.
            if (whiteListEnabled && whiteList.size() == 0) {
                // 加载白名单到内存中
                loadWhiteList();
            }

            return (whiteListEnabled && whiteList.contains(api)) ? true : checkFallback(api);
        }

    }

    // 目前没有白名单来源
    private static InputStream openWhiteList() {
        return null;
    }

}
