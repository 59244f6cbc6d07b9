package com.brivovia.payment.lib.ui.style;

import com.brivovia.payment.ui.page.PageUtil;

/**
 * Fixed sizes of the SDK frame and the pages, against the short screen side (screenWidth).
 */
public class LayoutMetrics {

    /** @return title bar height in pixels (80 design units) */
    public static int titleHeight(int screenWidth) {
        // Design units are scaled by PageUtil.countIntByScreen against screenWidth; pass the short
        // side.
        return PageUtil.countIntByScreen(80, screenWidth);
    }

    /** @return footer strip height in pixels (60 design units) */
    public static int footerHeight(int screenWidth) {
        return PageUtil.countIntByScreen(60, screenWidth);
    }

    /**
     * @return top margin of the first block under a page's content header, in design units (the
     *         caller scales it): 10 on small screens (short side under 480 px), else 20
     */
    public static int getTopMargin(int screenWidth) {
        // The 480 test is in pixels, while the result is in design units.
        return screenWidth < 480 ? 10 : 20;
    }
}
