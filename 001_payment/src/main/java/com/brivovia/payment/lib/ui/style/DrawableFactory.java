package com.brivovia.payment.lib.ui.style;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Backgrounds drawn in code (radii and stroke widths in pixels).
 */
public class DrawableFactory {

    /** Title bar fill; ColorPalette.titleText is drawn on it. */
    private static final int TITLE_BAR = 0xff333333;
    /** Hairline border of panels and rows. */
    private static final int BORDER = 0xffdddddd;
    /** Menu / list row fill, normal and pressed. */
    private static final int ROW_NORMAL = 0xffffffff;
    private static final int ROW_PRESSED = 0xffeeeeee;
    /** Corner radius of panels, rows and the title bar. */
    private static final int PANEL_RADIUS = 12;

    /** Rounded rectangle filled with fillColor, with a strokeWidth border (none when 0). */
    public static GradientDrawable createBorderedDrawable(int fillColor, int strokeColor, int strokeWidth,
            int radius) {
        // Each call builds a new drawable, so views never share one instance or its state.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fillColor);
        d.setCornerRadius(radius);
        // A width of 0 or less draws no border, and strokeColor is then ignored.
        if (strokeWidth > 0) {
            d.setStroke(strokeWidth, strokeColor);
        }
        return d;
    }

    /** Rounded rectangle of one colour. */
    public static Drawable createRoundRect(int color, int radius) {
        // Width 0, so the stroke colour passed here has no effect.
        return createBorderedDrawable(color, color, 0, radius);
    }

    /** Button / row background: pressed (or focused) shows pressed, otherwise normal. */
    public static StateListDrawable createSelector(Drawable normal, Drawable pressed) {
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable uses the first matching entry; the empty state set matches everything,
        // so it must stay last or pressed would never show.
        d.addState(new int[] { android.R.attr.state_pressed }, pressed);
        d.addState(new int[] { android.R.attr.state_focused }, pressed);
        d.addState(new int[0], normal);
        return d;
    }

    /** White rounded panel with a hairline border (holds a content header and its tips). */
    public static Drawable createContentBackground() {
        return createBorderedDrawable(ColorPalette.contentBackground, BORDER, 1, PANEL_RADIUS);
    }

    /** Menu / list row, normal state. */
    public static Drawable getNormalColor() {
        return createBorderedDrawable(ROW_NORMAL, BORDER, 1, PANEL_RADIUS);
    }

    /** Menu / list row, pressed state. */
    public static Drawable getPressedColor() {
        return createBorderedDrawable(ROW_PRESSED, BORDER, 1, PANEL_RADIUS);
    }

    /** Product list row: normal and pressed row states. */
    public static Drawable createListItemBackground() {
        return createSelector(getNormalColor(), getPressedColor());
    }

    /** Dark title bar with rounded top corners (used when the title bar image is missing). */
    public static Drawable titleBarBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(TITLE_BAR);
        float r = PANEL_RADIUS;
        // Eight values, an x and y radius per corner from top-left clockwise: the top two corners
        // round, the bottom two stay square.
        d.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        return d;
    }
}
