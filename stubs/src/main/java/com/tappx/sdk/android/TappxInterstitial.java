// Stand-in for the Tappx ad SDK (com.tappx.sdk.android), an ad service that cannot be had here.
// A full-screen ad: an ad unit id that names an ad loads, an empty one fails with DEVELOPER_ERROR;
// the answer comes on the main thread after loadAd returns. show() opens the ad as a full-screen
// dialog of one plain colour; a click on it (performClick on its content) reports
// onInterstitialClicked and closes it.
package com.tappx.sdk.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TappxInterstitial {

    private final Context context;
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TappxInterstitialListener listener;
    private boolean autoShow;
    private boolean ready;

    public TappxInterstitial(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setAutoShowWhenReady(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public void setListener(TappxInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(new AdRequest());
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = adUnitId != null && !adUnitId.isEmpty();
                if (!ready) {
                    if (listener != null) {
                        listener.onInterstitialLoadFailed(TappxInterstitial.this, TappxAdError.DEVELOPER_ERROR);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onInterstitialLoaded(TappxInterstitial.this);
                }
                if (autoShow) {
                    show();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new View(context);
        ad.setBackgroundColor(Color.rgb(0xFB, 0x8C, 0x00));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInterstitialClicked(TappxInterstitial.this);
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(ad);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onInterstitialDismissed(TappxInterstitial.this);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onInterstitialShown(this);
        }
    }
}
