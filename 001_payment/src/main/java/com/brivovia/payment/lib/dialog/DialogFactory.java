package com.brivovia.payment.lib.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.util.DialogUtils;
import com.brivovia.payment.ui.page.PageUtil;

/**
 * The SDK's dialogs: a white rounded panel with a title, a message and one or two buttons, sized
 * in design units against the screen width (the shorter screen side). A button runs its callback
 * and leaves dismissing to it; a button without a callback just dismisses.
 */
public class DialogFactory {

    /** Id of the message text inside a panel. */
    static final int MESSAGE_ID = 100101;
    /** Pressed colour of the buttons. */
    private static final int BUTTON_PRESSED = 0xffeb9307;

    /** Dialog with one button; cancelable says whether the back key closes it. */
    public static Dialog createDialog(Context context, int screenWidth, String title, String message,
            String buttonText, boolean cancelable, ABSCallBack onButton) {
        // The panel reads its Context from this dialog, so the dialog must exist before the panel
        // is built.
        Dialog dialog = new Dialog(context);
        setPanel(dialog, panel(dialog, screenWidth, title, message, new String[] { buttonText },
                new ABSCallBack[] { onButton }), screenWidth);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** Dialog with a left and a right button. */
    public static Dialog createConfirmDialog(Context context, int screenWidth, String title, String message,
            String leftText, String rightText, ABSCallBack onLeft, ABSCallBack onRight) {
        Dialog dialog = new Dialog(context);
        setPanel(dialog, panel(dialog, screenWidth, title, message, new String[] { leftText, rightText },
                new ABSCallBack[] { onLeft, onRight }), screenWidth);
        // Whether the back key closes this dialog is left at the Dialog default.
        return dialog;
    }

    public static ProgressDialog createProgressDialog(Context context, String title, String message) {
        return DialogUtils.createProgressDialog(context, title, message, null);
    }

    /** Vertical panel: title, message (id MESSAGE_ID) and a row of buttons. */
    static LinearLayout panel(final Dialog dialog, int screenWidth, String title, CharSequence message,
            String[] buttons, ABSCallBack[] callbacks) {
        Context context = dialog.getContext();
        int gap = PageUtil.countIntByScreen(30, screenWidth);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(gap, gap, gap, gap);
        panel.setBackgroundDrawable(DrawableFactory.createContentBackground());

        TextView titleView = text(context, title, ColorPalette.TITLE, PageUtil.countIntByScreen(32, screenWidth));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(titleView);

        TextView messageView = text(context, message, ColorPalette.INPUT_TEXT, PageUtil.countIntByScreen(28, screenWidth));
        // The fixed id lets the message view be found inside the panel later.
        messageView.setId(MESSAGE_ID);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, gap, 0, gap);
        panel.addView(messageView, lp);

        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < buttons.length; i++) {
            // The callback is taken per button, so each click runs its own. callbacks must be at
            // least as long as buttons.
            final ABSCallBack callback = callbacks[i];
            TextView button = text(context, buttons[i], ColorPalette.PRIMARY, PageUtil.countIntByScreen(30, screenWidth));
            int radius = PageUtil.countIntByScreen(33, screenWidth);
            button.setBackgroundDrawable(DrawableFactory.createSelector(
                    DrawableFactory.createRoundRect(ColorPalette.PRIMARY_COLOR, radius),
                    DrawableFactory.createRoundRect(BUTTON_PRESSED, radius)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A given callback must dismiss the dialog itself, because the click does not.
                    if (callback != null) {
                        callback.call();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // Width 0 with weight 1 shares the row equally between the buttons.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, PageUtil.countIntByScreen(70, screenWidth), 1);
            // There is half a gap between buttons and none before the first.
            bp.setMargins(i == 0 ? 0 : gap / 2, 0, 0, 0);
            row.addView(button, bp);
        }
        panel.addView(row);
        return panel;
    }

    /** Puts the view in the dialog's window: no title bar, transparent frame, 600 units wide. */
    static void setPanel(Dialog dialog, View content, int screenWidth) {
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // The frame is transparent so only the panel's rounded background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is in pixels from 600 design units, and the height follows the content.
        window.setLayout(PageUtil.countIntByScreen(600, screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView text(Context context, CharSequence text, int color, int sizePx) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        // The sizes are already pixels from countIntByScreen, so no sp scaling is applied.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
