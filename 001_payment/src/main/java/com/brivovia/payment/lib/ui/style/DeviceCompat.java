package com.brivovia.payment.lib.ui.style;

import java.util.Locale;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

/**
 * Locale-dependent layout switches of the pay pages.
 */
public class DeviceCompat {

    /**
     * @return true when the current locale is written right to left (pages mirror their rows and
     *         arrows); always false before Android 4.2, which has no RTL layout support
     */
    public static boolean isRtl() {
        // getLayoutDirectionFromLocale exists only from API 17, so the version test must come
        // first or older devices fail on the call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * @return true for languages whose scripts have tall marks above or below the line (Thai,
     *         Arabic, Hindi, Burmese), where multi-line tips need extra line spacing
     */
    public static boolean needsLineSpacingFix() {
        // getLanguage gives the lowercase two-letter code, so only these exact codes match.
        String lang = Locale.getDefault().getLanguage();
        return "th".equals(lang) || "ar".equals(lang) || "hi".equals(lang) || "my".equals(lang);
    }
}
