package com.brivovia.payment.ui.config;

import org.json.JSONObject;

/**
 * Config of PayMainPage (PayMainPage.json): the page root, the two product headers and the
 * pay-type menu rows.
 */
public class PayMainPageConfig {

    /** One row of the pay-type menu. */
    public static class PayTypeMenu {
        public WidgetConfig menuLayout;
        public WidgetConfig hotImg;
        public WidgetConfig itemLayout;
        public WidgetConfig itemText;
        public WidgetConfig rightArrow;
    }

    public WidgetConfig pageRoot;
    public HeaderConfig withPriceHeader;
    public HeaderConfig withoutPriceHeader;
    /**
     * Created with the config, so payTypeMenu is never null.
     */
    public PayTypeMenu payTypeMenu = new PayTypeMenu();

    public static PayMainPageConfig parse(String json) {
        JSONObject o = BaseWidgetCtrl.toJson(json);
        PayMainPageConfig c = new PayMainPageConfig();
        // optJSONObject gives null for a missing key or a non-object value, so both count as
        // absent.
        c.pageRoot = WidgetConfig.from(o.optJSONObject("pageRoot"));
        // A missing header keeps HeaderConfig's defaults.
        c.withPriceHeader = HeaderConfig.from(o.optJSONObject("withPriceHeader"));
        c.withoutPriceHeader = HeaderConfig.from(o.optJSONObject("withoutPriceHeader"));
        JSONObject m = o.optJSONObject("payTypeMenu");
        // A missing payTypeMenu becomes an empty object, so every row widget is read as absent
        // instead of failing.
        if (m == null) {
            m = new JSONObject();
        }
        c.payTypeMenu.menuLayout = WidgetConfig.from(m.optJSONObject("menuLayout"));
        c.payTypeMenu.hotImg = WidgetConfig.from(m.optJSONObject("hotImg"));
        c.payTypeMenu.itemLayout = WidgetConfig.from(m.optJSONObject("itemLayout"));
        c.payTypeMenu.itemText = WidgetConfig.from(m.optJSONObject("itemText"));
        c.payTypeMenu.rightArrow = WidgetConfig.from(m.optJSONObject("rightArrow"));
        return c;
    }
}
