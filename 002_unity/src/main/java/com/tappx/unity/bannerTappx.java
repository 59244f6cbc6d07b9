/*
 * Places a Tappx smart banner over the Unity activity's content and forwards its load,
 * load-failure and click events to a named Unity object through UnitySendMessage. The constructor
 * posts the banner's creation, attachment and first load to the UI thread, so adBanner stays null
 * until that task has run. loadAd and hideBannerGONE also post to the UI thread and rely on that
 * first task having run before them. The visible flag is set by the load callback and cleared by
 * hideBannerGONE, and isBannerVisible only reads it.
 */
package com.tappx.unity;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tappx.sdk.android.AdRequest;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;
import com.unity3d.player.UnityPlayer;

public class bannerTappx {

    /**
     * Assigned only inside the UI-thread task posted by the constructor, so it is null until that
     * task runs.
     */
    private TappxBanner adBanner;
    private String TappxAdUnitId = "";
    private Activity activity;
    /**
     * Becomes true in the load callback and false in hideBannerGONE; a failed load leaves it
     * unchanged.
     */
    private boolean isbannerVisible = false;
    private ViewGroup bannerContainer;
    /**
     * Name of the Unity GameObject that receives messages; when null, every callback sends
     * nothing.
     */
    private String mCallbackName;
    private boolean atTop;

    public bannerTappx(String adUnitId, boolean atTop, String callbackName) {
        mCallbackName = callbackName;
        this.atTop = atTop;
        TappxAdUnitId = adUnitId;
        // Captures the activity that is current at construction, and all later UI work is posted
        // to this same activity.
        activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                adBanner = new TappxBanner(activity, TappxAdUnitId);
                adBanner.setAdSize(TappxBanner.AdSize.SMART_BANNER);
                // For example, atTop true gives TOP, which is combined with CENTER_HORIZONTAL
                // below so the banner is centred along the top edge.
                int gravity = (atTop) ? Gravity.TOP : Gravity.BOTTOM;

                // Attach the banner to the activity's content view
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL);
                // android.R.id.content is the activity's content FrameLayout, which is why
                // FrameLayout params and gravity are used here.
                ViewGroup layoutViewGroup = activity.findViewById(android.R.id.content);

                layoutViewGroup.addView(adBanner, layoutParams);

                // Create ad request
                AdRequest adRequest = new AdRequest().sdkType("unity_android");
                // Load the ad
                adBanner.loadAd(adRequest);

                // Listener event for TappxBanner
                adBanner.setListener(new TappxBannerListener() {

                    @Override
                    public void onBannerLoaded(TappxBanner tappxBanner) {
                        // OK Load
                        tappxBanner.setVisibility(View.VISIBLE);
                        isbannerVisible = true;
                        if (mCallbackName != null) {
                            // Calls the OnAdLoaded method on the Unity object named by
                            // mCallbackName, passing an empty string argument.
                            UnityPlayer.UnitySendMessage(mCallbackName, "OnAdLoaded", "");
                        }
                    }

                    @Override
                    public void onBannerLoadFailed(TappxBanner tappxBanner, TappxAdError tappxAdError) {
                        if (mCallbackName != null) {
                            // The error's toString text is the only detail Unity receives about
                            // the failure.
                            UnityPlayer.UnitySendMessage(mCallbackName, "OnAdFailedToLoad", tappxAdError.toString());
                        }
                    }

                    @Override
                    public void onBannerClicked(TappxBanner tappxBanner) {
                        if (mCallbackName != null) {
                            UnityPlayer.UnitySendMessage(mCallbackName, "OnAdLeftApplication", "");
                        }
                    }

                    @Override
                    public void onBannerExpanded(TappxBanner tappxBanner) {
                        Log.v("Tappx", "Tappx: onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(TappxBanner tappxBanner) {
                        Log.v("Tappx", "Tappx: onBannerCollapsed");
                    }
                });

            }
        });
    }

    /**
     * Reloads through the no-argument loadAd, so it does not reuse the sdkType request built in
     * the constructor.
     */
    public void loadAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adBanner.loadAd();
            }
        });
    }

    public boolean isBannerVisible() {
        // Read on the caller's thread, so it reflects only the callbacks and hides that have
        // already run on the UI thread.
        return isbannerVisible;
    }

    public void hideBannerGONE() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared in the same UI-thread task that destroys the banner, so the flag and the
                // banner change together.
                isbannerVisible = false;
                adBanner.destroy();
            }
        });

    }
}
