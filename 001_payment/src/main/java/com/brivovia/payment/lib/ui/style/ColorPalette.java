package com.brivovia.payment.lib.ui.style;

/**
 * Colours of the pay pages and the SDK frame (ARGB). Each text colour is chosen to stay readable
 * on the background it is drawn on.
 */
public class ColorPalette {

    /** White: fill of the amount buttons and the input box; text on a PRIMARY_COLOR fill. */
    public static final int PRIMARY = 0xffffffff;
    /** Orange: normal colour of the main buttons (pressed colour 0xffeb9307). */
    public static final int PRIMARY_COLOR = 0xffffa412;
    /** Dark grey: text, hint and border of the amount input on PRIMARY. */
    public static final int INPUT_TEXT = 0xff666666;
    /** Near black: section titles on the white panels. */
    public static final int TITLE = 0xff333333;

    /** Frame: page area panel. */
    public static final int contentBackground = 0xffffffff;
    /** Frame: footer strip and its text. */
    public static final int footerBackground = 0xfff2f2f2;
    /**
     * Frame: footer text, drawn on footerBackground; the same grey as INPUT_TEXT.
     */
    public static final int footerText = 0xff666666;
    /** Frame: title text, on the dark title bar (DrawableFactory.titleBarBackground). */
    public static final int titleText = 0xffffffff;
}
