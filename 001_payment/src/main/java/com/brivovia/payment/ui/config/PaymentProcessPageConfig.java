package com.brivovia.payment.ui.config;

import org.json.JSONObject;

/**
 * Config of PaymentProcessPage (PaymentProcessPage.json).
 */
public class PaymentProcessPageConfig {

    public WidgetConfig pageRoot;
    public WidgetConfig contentRoot;
    public HeaderConfig processingHeader;
    public WidgetConfig tipsLayout;
    public WidgetConfig textTips;
    public WidgetConfig bottom;
    public WidgetConfig enquiryBtn;
    public WidgetConfig backToGameBtn;

    public static PaymentProcessPageConfig parse(String json) {
        // Malformed text throws IllegalArgumentException from toJson.
        JSONObject o = BaseWidgetCtrl.toJson(json);
        PaymentProcessPageConfig c = new PaymentProcessPageConfig();
        // A missing key or a non-object value reaches from as null.
        c.pageRoot = WidgetConfig.from(o.optJSONObject("pageRoot"));
        c.contentRoot = WidgetConfig.from(o.optJSONObject("contentRoot"));
        // A missing header keeps HeaderConfig's defaults.
        c.processingHeader = HeaderConfig.from(o.optJSONObject("processingHeader"));
        c.tipsLayout = WidgetConfig.from(o.optJSONObject("tipsLayout"));
        c.textTips = WidgetConfig.from(o.optJSONObject("textTips"));
        c.bottom = WidgetConfig.from(o.optJSONObject("bottom"));
        c.enquiryBtn = WidgetConfig.from(o.optJSONObject("enquiryBtn"));
        c.backToGameBtn = WidgetConfig.from(o.optJSONObject("backToGameBtn"));
        return c;
    }
}
