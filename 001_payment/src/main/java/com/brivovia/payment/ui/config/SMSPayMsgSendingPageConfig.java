package com.brivovia.payment.ui.config;

import org.json.JSONObject;

/**
 * Config of SMSPayMsgSendingPage (SMSPayMsgSendingPage.json).
 */
public class SMSPayMsgSendingPageConfig {

    public WidgetConfig pageRoot;
    public WidgetConfig contentRoot;
    public HeaderConfig withIconHeader;
    public WidgetConfig tips;
    public WidgetConfig bottom;
    public WidgetConfig exitBtn;
    public WidgetConfig hadSentBtn;

    /**
     * Every widget field comes back non-null even when its key is absent, because
     * WidgetConfig.from turns a missing object into an all-default node.
     */
    public static SMSPayMsgSendingPageConfig parse(String json) {
        JSONObject o = BaseWidgetCtrl.toJson(json);
        SMSPayMsgSendingPageConfig c = new SMSPayMsgSendingPageConfig();
        c.pageRoot = WidgetConfig.from(o.optJSONObject("pageRoot"));
        c.contentRoot = WidgetConfig.from(o.optJSONObject("contentRoot"));
        // The header uses HeaderConfig's own parser and defaults, not WidgetConfig's.
        c.withIconHeader = HeaderConfig.from(o.optJSONObject("withIconHeader"));
        c.tips = WidgetConfig.from(o.optJSONObject("tips"));
        c.bottom = WidgetConfig.from(o.optJSONObject("bottom"));
        c.exitBtn = WidgetConfig.from(o.optJSONObject("exitBtn"));
        c.hadSentBtn = WidgetConfig.from(o.optJSONObject("hadSentBtn"));
        return c;
    }
}
