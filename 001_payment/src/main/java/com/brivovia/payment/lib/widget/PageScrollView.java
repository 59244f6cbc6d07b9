package com.brivovia.payment.lib.widget;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scroll view of the SDK frame (id 100006) that holds the page container and the footer.
 */
public class PageScrollView extends ScrollView {

    /**
     * Only the code constructor exists, so this view cannot be inflated from XML.
     */
    public PageScrollView(Context context) {
        super(context);
    }
}
