package com.brivovia.payment.lib.report;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Posts a batch of log lines (LogUploader) as a form: "logs" = the JSON array text, plus
 * "app_id" when known.
 */
public class ReportPoster {

    /**
     * @return true when the server answered with a body
     * @throws Exception when the request fails (IOException from HttpRequester)
     */
    public boolean post(String url, JSONArray logs) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        // A null batch is sent as "[]".
        form.put("logs", logs == null ? "[]" : logs.toString());
        if (GlobalConfig.appId != null && GlobalConfig.appId.length() > 0) {
            form.put("app_id", GlobalConfig.appId);
        }
        byte[] body = new HttpRequester().request(url, form);
        // Returns false for a non-2xx status or a reply with no body. Request errors propagate to
        // the caller.
        return body != null;
    }
}
