package com.brivovia.payment.lib.ui.text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Builds styled text from parts, each part with its own spans.
 */
public class TextSpanUtil {

    /** One part of a message: its text and the styles that cover it. */
    public static class MessageObject {
        public CharacterStyle[] styles;
        public String text;
    }

    /** Appends the parts in order (null text counts as empty), each styled with its own spans. */
    public static SpannableStringBuilder build(MessageObject[] parts) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (parts == null) {
            return sb;
        }
        for (MessageObject part : parts) {
            if (part == null || part.text == null) {
                continue;
            }
            // Taken before the append, so each part's spans cover only its own text.
            int start = sb.length();
            sb.append(part.text);
            if (part.styles == null) {
                continue;
            }
            for (CharacterStyle style : part.styles) {
                if (style != null) {
                    // a span object already used by an earlier part is applied again as a copy
                    Object span = sb.getSpanStart(style) < 0 ? style : CharacterStyle.wrap(style);
                    // EXCLUSIVE_EXCLUSIVE keeps text appended by later parts outside this span.
                    sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return sb;
    }

    /** Text colour (ARGB). */
    public static CharacterStyle colorSpan(int color) {
        return new ForegroundColorSpan(color);
    }

    /** Text size in pixels. */
    public static CharacterStyle sizeSpan(int px) {
        return new AbsoluteSizeSpan(px);
    }

    /** Typeface style, e.g. Typeface.BOLD. */
    public static CharacterStyle styleSpan(int style) {
        return new StyleSpan(style);
    }
}
