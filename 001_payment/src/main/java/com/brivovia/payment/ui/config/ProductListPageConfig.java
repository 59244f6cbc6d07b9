package com.brivovia.payment.ui.config;

import org.json.JSONObject;

/**
 * Config of ProductListPage (ProductListPage.json): page root, header, tips line, list and the
 * list rows.
 */
public class ProductListPageConfig {

    /** One row of the product list. */
    public static class ListViewItem {
        /** Fixed row height in design units. */
        public int listViewItemHeight = 80;
        public WidgetConfig productItemRoot;
        public WidgetConfig productItemLayout;
        public WidgetConfig productName;
        public WidgetConfig productPrice;
        public WidgetConfig rightArrow;
    }

    public WidgetConfig pageRoot;
    public HeaderConfig withoutPriceHeader;
    public WidgetConfig tipsTxt;
    public WidgetConfig productListView;
    /**
     * Created with the config, so listViewItem is never null and keeps its defaults.
     */
    public ListViewItem listViewItem = new ListViewItem();

    public static ProductListPageConfig parse(String json) {
        // Malformed text throws IllegalArgumentException from toJson.
        JSONObject o = BaseWidgetCtrl.toJson(json);
        ProductListPageConfig c = new ProductListPageConfig();
        c.pageRoot = WidgetConfig.from(o.optJSONObject("pageRoot"));
        // A missing header keeps HeaderConfig's defaults.
        c.withoutPriceHeader = HeaderConfig.from(o.optJSONObject("withoutPriceHeader"));
        c.tipsTxt = WidgetConfig.from(o.optJSONObject("tipsTxt"));
        c.productListView = WidgetConfig.from(o.optJSONObject("productListView"));
        JSONObject l = o.optJSONObject("listViewItem");
        if (l == null) {
            // A missing listViewItem becomes an empty object, so the height stays 80 and each row
            // widget is read as absent.
            l = new JSONObject();
        }
        ListViewItem item = c.listViewItem;
        // A missing or non-numeric value keeps the current height, 80 by default.
        item.listViewItemHeight = l.optInt("listViewItemHeight", item.listViewItemHeight);
        item.productItemRoot = WidgetConfig.from(l.optJSONObject("productItemRoot"));
        item.productItemLayout = WidgetConfig.from(l.optJSONObject("productItemLayout"));
        item.productName = WidgetConfig.from(l.optJSONObject("productName"));
        item.productPrice = WidgetConfig.from(l.optJSONObject("productPrice"));
        item.rightArrow = WidgetConfig.from(l.optJSONObject("rightArrow"));
        return c;
    }
}
