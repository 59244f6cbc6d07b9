package com.brivovia.payment.lib.util;

import com.brivovia.payment.ui.page.PageUtil;

/**
 * Screen scaling used by the SDK frame.
 */
public class NetworkUtils {

    /** Same as {@link PageUtil#countIntByScreen(int, int)}: design units to pixels. */
    public static int scale(int units, int screenWidth) {
        return PageUtil.countIntByScreen(units, screenWidth);
    }
}
