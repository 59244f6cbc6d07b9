package com.brivovia.payment.ui.page;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivovia.payment.core.webview.InitCtrl;
import com.brivovia.payment.lib.country.CountryCodeUtils;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DrawableFactory;

/**
 * The country page shown before the first init (activity work type 0): a list of the countries in
 * the SDK's root layout. The choice is saved for later inits, then init runs and the activity
 * closes.
 */
public class PageCountrySelectingDialog {

    /**
     * A new instance each call; the class keeps no state between shows.
     */
    public static PageCountrySelectingDialog getInstance() {
        return new PageCountrySelectingDialog();
    }

    public void showSelectCountryPage(final Activity activity, int screenWidth) {
        // 20 design units; on a 1080 pixel wide screen that is 20 * 1080 / 720 = 30 px.
        int gap = PageUtil.countIntByScreen(20, screenWidth);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(gap, gap, gap, gap);
        panel.setBackgroundDrawable(DrawableFactory.createContentBackground());

        TextView title = row(activity, ResourceStrings.getString("countrySelectTitle"), screenWidth);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Each entry is read as {id, label}: the label is shown, the id is saved on tap.
        for (final String[] country : CountryCodeUtils.COUNTRIES) {
            TextView item = row(activity, country[1], screenWidth);
            item.setBackgroundDrawable(DrawableFactory.createListItemBackground());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(activity, country[0]);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Half a gap between rows, e.g. 15 px when the gap is 30.
            lp.topMargin = gap / 2;
            list.addView(item, lp);
        }
        // The scroll view lets a list taller than the screen still reach every country.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        panel.addView(scroll);

        // The root layout centres the panel; the margins keep the dimmed frame visible around it.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                PageUtil.countIntByScreen(600, screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Two gaps above and below; on a 720 pixel screen the panel is 600 px wide with 40 px
        // margins.
        panelParams.setMargins(0, 2 * gap, 0, 2 * gap);
        ViewGroup root = (ViewGroup) activity.findViewById(100001);
        if (root == null) {
            // Not in the SDK frame: the panel becomes the content itself.
            activity.setContentView(panel, panelParams);
        } else {
            root.addView(panel, panelParams);
        }
    }

    /** Saves the country (file "Init", read by InitCommander), runs init and closes the activity. */
    private void select(Activity activity, String countryId) {
        // Stored first so later inits find the choice; apply() writes the file in the background.
        activity.getSharedPreferences("Init", Activity.MODE_PRIVATE).edit()
                .putBoolean("hadSetCountryCode", true)
                .putString("countryCode", countryId)
                .apply();
        // The in-memory choice is set before InitCtrl.init() runs, without waiting on the file
        // write.
        GlobalConfig.countryCode = countryId;
        GlobalConfig.configMap.put("show_country_choice", false);
        InitCtrl.init();
        activity.finish();
    }

    private static TextView row(Activity activity, String text, int screenWidth) {
        int padding = PageUtil.countIntByScreen(20, screenWidth);
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(ColorPalette.TITLE);
        // Pixel size from design units, so it scales with the screen, not the sp setting; 30 units
        // is 45 px at 1080.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, PageUtil.countIntByScreen(30, screenWidth));
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
