package com.brivovia.payment.ui.config;

import org.json.JSONObject;

/**
 * Config of the amount-choosing pages built on PaymentAmtListPage (PaymentWallPayPage.json,
 * SMSPayMobileInputPage.json).
 */
public class PaymentAmtListPageConfig {

    public WidgetConfig pageRoot;
    public HeaderConfig withPriceHeader;
    public HeaderConfig withoutPriceHeader;
    public WidgetConfig sectionContainer;
    public WidgetConfig contentRoot;
    public WidgetConfig textTitle;
    public WidgetConfig textRate;
    public WidgetConfig btnSectionContainer;
    public WidgetConfig bottom;
    public WidgetConfig exitBtn;

    public static PaymentAmtListPageConfig parse(String json) {
        // Malformed text throws IllegalArgumentException from toJson.
        JSONObject o = BaseWidgetCtrl.toJson(json);
        PaymentAmtListPageConfig c = new PaymentAmtListPageConfig();
        c.pageRoot = WidgetConfig.from(o.optJSONObject("pageRoot"));
        // Missing headers keep HeaderConfig's defaults.
        c.withPriceHeader = HeaderConfig.from(o.optJSONObject("withPriceHeader"));
        c.withoutPriceHeader = HeaderConfig.from(o.optJSONObject("withoutPriceHeader"));
        // optJSONObject gives null for a missing key and for a non-object value, so both count as
        // absent.
        c.sectionContainer = WidgetConfig.from(o.optJSONObject("sectionContainer"));
        c.contentRoot = WidgetConfig.from(o.optJSONObject("contentRoot"));
        c.textTitle = WidgetConfig.from(o.optJSONObject("textTitle"));
        c.textRate = WidgetConfig.from(o.optJSONObject("textRate"));
        c.btnSectionContainer = WidgetConfig.from(o.optJSONObject("btnSectionContainer"));
        c.bottom = WidgetConfig.from(o.optJSONObject("bottom"));
        c.exitBtn = WidgetConfig.from(o.optJSONObject("exitBtn"));
        return c;
    }
}
