// Stand-in for the Tappx ad SDK (com.tappx.sdk.android), an ad service that cannot be had here.
// A banner view: an ad unit id that names an ad loads and shows as a plain coloured strip, an empty
// one fails with DEVELOPER_ERROR. The answer comes on the main thread after loadAd returns, as a
// network answer would. A click on a loaded banner (performClick) reports onBannerClicked.
package com.tappx.sdk.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TappxBanner extends View {

    public enum AdSize {
        SMART_BANNER(50);

        final int heightDp;

        AdSize(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TappxBannerListener listener;
    private boolean loaded;
    private boolean destroyed;

    public TappxBanner(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && listener != null) {
                    listener.onBannerClicked(TappxBanner.this);
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setListener(TappxBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(new AdRequest());
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = adUnitId != null && !adUnitId.isEmpty();
                if (loaded) {
                    setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
                    if (listener != null) {
                        listener.onBannerLoaded(TappxBanner.this);
                    }
                } else if (listener != null) {
                    listener.onBannerLoadFailed(TappxBanner.this, TappxAdError.DEVELOPER_ERROR);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        if (getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }
}
