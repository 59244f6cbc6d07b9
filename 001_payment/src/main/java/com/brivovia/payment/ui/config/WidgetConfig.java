package com.brivovia.payment.ui.config;

import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One view of a page config. Sizes are raw LayoutParams values (-1 MATCH_PARENT, -2
 * WRAP_CONTENT, or px) or design units, as the reading page decides; gravities, orientation and
 * rules are Android int constants, colours ARGB ints, text sizes in sp.
 */
public class WidgetConfig {

    /** Layout parameters of the view. */
    public static class Params {
        /**
         * Width and height default to WRAP_CONTENT (-2), so an unconfigured view sizes to its
         * content.
         */
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int marginLeft, marginTop, marginRight, marginBottom;
        public float weight;
    }

    public Params params = new Params();
    public int gravity;
    /** Alternative gravity for a second display mode of the same view. */
    public int gravity2;
    public int orientation;
    public int textColor = 0xFF333333;
    public float textSize = 14;
    public int background;
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;
    /** RelativeLayout verbs passed to addRule(int); null when none. */
    public int[] rule;

    /**
     * Builds a node from its JSON object; a missing key keeps the default above, a missing object
     * gives an all-default node.
     */
    public static WidgetConfig from(JSONObject o) {
        WidgetConfig w = new WidgetConfig();
        if (o == null) {
            return w;
        }
        JSONObject p = o.optJSONObject("params");
        if (p != null) {
            // Width and height pass their defaults as the fallback; margins fall back to 0 and
            // weight to 0.
            w.params.width = p.optInt("width", w.params.width);
            w.params.height = p.optInt("height", w.params.height);
            w.params.marginLeft = p.optInt("marginLeft");
            w.params.marginTop = p.optInt("marginTop");
            w.params.marginRight = p.optInt("marginRight");
            w.params.marginBottom = p.optInt("marginBottom");
            w.params.weight = (float) p.optDouble("weight", 0);
        }
        // With no "params" object the Params defaults stay, but the fields below are still read
        // from o.
        w.gravity = o.optInt("gravity");
        w.gravity2 = o.optInt("gravity2");
        w.orientation = o.optInt("orientation");
        // Only textColor and textSize keep a non-zero default; every other int here falls back to
        // 0.
        w.textColor = o.optInt("textColor", w.textColor);
        w.textSize = (float) o.optDouble("textSize", w.textSize);
        w.background = o.optInt("background");
        w.paddingLeft = o.optInt("paddingLeft");
        w.paddingTop = o.optInt("paddingTop");
        w.paddingRight = o.optInt("paddingRight");
        w.paddingBottom = o.optInt("paddingBottom");
        JSONArray r = o.optJSONArray("rule");
        if (r != null) {
            // An empty array gives an empty rule array, not null; an entry that is not a number
            // becomes 0.
            w.rule = new int[r.length()];
            for (int i = 0; i < w.rule.length; i++) {
                w.rule[i] = r.optInt(i);
            }
        }
        return w;
    }
}
