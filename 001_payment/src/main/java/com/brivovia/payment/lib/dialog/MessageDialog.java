package com.brivovia.payment.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.ui.page.PageUtil;

import java.lang.ref.WeakReference;

/**
 * One-button message dialog (see {@link DialogFactory}) with an optional close control. Its text
 * is replaced through the static {@link #updateMessage(CharSequence)} right before it is shown.
 */
public class MessageDialog extends Dialog {

    /**
     * Held weakly so that this static field never keeps a dismissed dialog, or the context it was
     * built with, from being collected.
     */
    private static WeakReference<MessageDialog> lastBuilt;
    /** Text given to updateMessage, applied again by the next show. */
    private static CharSequence pendingMessage;

    private TextView messageView;

    private MessageDialog(Context context) {
        super(context);
    }

    /**
     * Replaces the message of the dialog last built, and of the MessageDialog shown next (the
     * callers update the text just before show, which may be another dialog's show).
     */
    public static void updateMessage(CharSequence message) {
        // Kept even when the last built dialog is gone, so the next MessageDialog shown still gets
        // the text.
        pendingMessage = message;
        MessageDialog dialog = lastBuilt == null ? null : lastBuilt.get();
        if (dialog != null) {
            // messageView is set in create before lastBuilt is, so a dialog found here always has
            // one.
            dialog.messageView.setText(message);
        }
    }

    @Override
    public void show() {
        // Cleared once applied, so one update reaches at most one show. When nothing is pending,
        // the text given to the builder stays.
        if (pendingMessage != null) {
            messageView.setText(pendingMessage);
            pendingMessage = null;
        }
        super.show();
    }

    public static class Builder {
        private final Context context;
        private final String title;
        private final CharSequence message;
        private final String buttonText;
        private final int screenWidth;
        private final ABSCallBack onButton;
        private ABSCallBack onClose;
        private boolean closeEnabled;
        private int gravity = Gravity.CENTER;

        public Builder(Context context, String title, CharSequence message, String buttonText, int screenWidth,
                ABSCallBack onButton) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
            this.screenWidth = screenWidth;
            this.onButton = onButton;
        }

        /** Called when the close control is pressed (instead of just dismissing). */
        public void setCloseCallBack(ABSCallBack onClose) {
            this.onClose = onClose;
        }

        /** Shows a close control at the panel's top end corner. */
        public void setCloseEnabled(boolean closeEnabled) {
            this.closeEnabled = closeEnabled;
        }

        /** Gravity of the message text (Gravity constants). */
        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public MessageDialog create() {
            final MessageDialog dialog = new MessageDialog(context);
            LinearLayout panel = DialogFactory.panel(dialog, screenWidth, title, message,
                    new String[] { buttonText }, new ABSCallBack[] { onButton });
            // The panel built by DialogFactory has to hold a TextView with MESSAGE_ID. It is kept
            // for updateMessage and show.
            dialog.messageView = panel.findViewById(DialogFactory.MESSAGE_ID);
            dialog.messageView.setGravity(gravity);
            View content = panel;
            if (closeEnabled) {
                FrameLayout frame = new FrameLayout(context);
                // The panel is added before the close control, so the FrameLayout draws the
                // control on top of it.
                frame.addView(panel);
                // The close control is a square of 60 units scaled to screenWidth, with a 40-unit
                // glyph. Both values are used as pixels.
                int size = PageUtil.countIntByScreen(60, screenWidth);
                TextView close = new TextView(context);
                close.setText("\u00D7");
                close.setGravity(Gravity.CENTER);
                close.setTextColor(ColorPalette.INPUT_TEXT);
                close.setTextSize(TypedValue.COMPLEX_UNIT_PX, PageUtil.countIntByScreen(40, screenWidth));
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClose != null) {
                            // When a close callback is set, the dialog is not dismissed here, and
                            // the callback decides whether to dismiss it.
                            onClose.call();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                frame.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
                content = frame;
            }
            DialogFactory.setPanel(dialog, content, screenWidth);
            // Set last, so updateMessage never reaches a dialog that is still being built.
            lastBuilt = new WeakReference<MessageDialog>(dialog);
            return dialog;
        }
    }
}
