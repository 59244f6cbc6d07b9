package com.brivovia.payment.ui.config;

import org.json.JSONObject;

/**
 * Look of a page header drawn by PageSectionComponent. Heights and sizes are design units
 * (scaled by PageUtil.countIntByScreen), colours ARGB ints, text sizes in sp.
 */
public class HeaderConfig {

    public int height = 100;
    public int background = 0xFFF7F7F7;
    public int titleTextColor = 0xFF333333;
    public float titleTextSize = 18;
    public int priceTextColor = 0xFFD35400;
    public float priceTextSize = 18;
    public int iconSize = 64;

    /** Builds a header from its JSON object; missing keys (or object) keep the defaults above. */
    public static HeaderConfig from(JSONObject o) {
        HeaderConfig h = new HeaderConfig();
        if (o == null) {
            return h;
        }
        // optInt keeps the default when the key is missing or its value is not a number.
        h.height = o.optInt("height", h.height);
        // Colours are JSON ints, so the default 0xFFF7F7F7 is written -526345.
        h.background = o.optInt("background", h.background);
        h.titleTextColor = o.optInt("titleTextColor", h.titleTextColor);
        // Read as double and narrowed, so 16.5 stays 16.5.
        h.titleTextSize = (float) o.optDouble("titleTextSize", h.titleTextSize);
        h.priceTextColor = o.optInt("priceTextColor", h.priceTextColor);
        h.priceTextSize = (float) o.optDouble("priceTextSize", h.priceTextSize);
        h.iconSize = o.optInt("iconSize", h.iconSize);
        return h;
    }
}
