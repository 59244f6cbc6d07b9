/*
 * Loads a Tappx interstitial for the Unity activity and reports load, load-failure and click
 * events to a named Unity object. The constructor acts only when Unity has a current activity; it
 * then posts creation, the auto-show setting and the first load to the UI thread. show and loadAd
 * post to the same thread, and isReady checks that the interstitial exists before asking it,
 * because its creation may still be pending when Unity polls.
 */
package com.tappx.unity;

import android.app.Activity;
import android.util.Log;

import com.tappx.sdk.android.AdRequest;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;
import com.unity3d.player.UnityPlayer;

public class interstitialTappx {

    /**
     * Null until the constructor's UI-thread task runs, and it stays null if there was no current
     * activity at construction.
     */
    private TappxInterstitial adInterstitial;
    private String TappxAdUnitId = "";
    private Activity activity = null;
    private String mCallbackName;
    /**
     * Handed to setAutoShowWhenReady, which asks the SDK to show the ad as soon as it is ready.
     */
    private boolean autoShow;

    public interstitialTappx(String adUnitId, boolean autoShow, String callbackName) {
        // Use activity context
        if (UnityPlayer.currentActivity != null) {
            // When there is no current activity, every field keeps its default value: activity
            // null and an empty ad unit id.
            TappxAdUnitId = adUnitId;
            mCallbackName = callbackName;
            activity = UnityPlayer.currentActivity;
            this.autoShow = autoShow;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Create TappxInterstitial
                    adInterstitial = new TappxInterstitial(activity, TappxAdUnitId);
                    adInterstitial.setAutoShowWhenReady(autoShow);

                    // Create ad request
                    AdRequest adRequest = new AdRequest().sdkType("unity_android");

                    // Load the ad
                    adInterstitial.loadAd(adRequest);

                    // Listener event for TappxInterstitial
                    adInterstitial.setListener(new TappxInterstitialListener() {

                        @Override
                        public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {
                            // OK Load
                            if (mCallbackName != null) {
                                // Calls InterstitialLoaded on the Unity object named by
                                // mCallbackName, with an empty argument.
                                UnityPlayer.UnitySendMessage(mCallbackName, "InterstitialLoaded", "");
                            }
                        }

                        @Override
                        public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError tappxAdError) {
                            if (mCallbackName != null) {
                                // The error's toString text is passed to Unity as the message
                                // argument.
                                UnityPlayer.UnitySendMessage(mCallbackName, "InterstitialFailedToLoad", tappxAdError.toString());
                            }
                        }

                        @Override
                        public void onInterstitialShown(TappxInterstitial tappxInterstitial) {
                            Log.v("Tappx", "Tappx: onInterstitialShown");
                        }

                        @Override
                        public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {
                            if (mCallbackName != null) {
                                // A click is reported to Unity as InterstitialLeftApplication.
                                UnityPlayer.UnitySendMessage(mCallbackName, "InterstitialLeftApplication", "");
                            }
                        }

                        @Override
                        public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {
                            Log.v("Tappx", "Tappx: onInterstitialDismissed");
                        }

                    });

                }
            });
        }
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, because the SDK object was created there.
                adInterstitial.show();
            }
        });

    }

    public void loadAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The no-argument loadAd does not reuse the sdkType request from the constructor.
                adInterstitial.loadAd();
            }
        });

    }

    /**
     * For example, a call made right after construction, before the UI-thread task has run,
     * returns false because adInterstitial is still null.
     */
    public boolean isReady() {
        // The interstitial is created asynchronously on the UI thread
        return adInterstitial != null && adInterstitial.isReady();
    }
}
