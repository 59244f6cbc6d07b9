package com.tappx.unity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tappx.sdk.android.TappxBanner;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TappxPluginTest {

    private ViewGroup content;

    @Before
    public void setUp() {
        // UnityPlayer.messages is static, so it is cleared to leave each test with only its own
        // messages.
        UnityPlayer.messages.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Ads load through posts to the main looper, so nothing loads, shows or reports until this
     * runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerLoadsAtItsPlaceReportsClickReloadsAndIsDestroyed() {
        bannerTappx top = new bannerTappx("banner-unit", true, "Top");
        // A null callback name sends no messages, so only Top's appear below.
        new bannerTappx("banner-unit", false, null);
        idle();

        // Banners are added to content in creation order, so child 0 is the Top banner.
        TappxBanner banner = (TappxBanner) content.getChildAt(0);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) content.getChildAt(1).getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(top.isBannerVisible());

        banner.performClick();
        top.loadAd();
        idle();
        // The click reports that the user left the app, and loadAd loads again and reports a
        // second load.
        assertEquals(Arrays.asList("Top.OnAdLoaded()", "Top.OnAdLeftApplication()", "Top.OnAdLoaded()"),
                UnityPlayer.messages);

        top.hideBannerGONE();
        // Hiding with GONE removes the banner from content, which leaves only the bottom one.
        assertEquals(1, content.getChildCount());
        assertFalse(top.isBannerVisible());
    }

    @Test
    public void bannerWithEmptyAdUnitFailsToLoad() {
        new bannerTappx("", true, "Top");
        idle();
        assertEquals(Collections.singletonList("Top.OnAdFailedToLoad(DEVELOPER_ERROR)"), UnityPlayer.messages);
    }

    @Test
    public void interstitialLoadsShowsOnRequestReportsClickAndReloads() {
        interstitialTappx ad = new interstitialTappx("interstitial-unit", false, "Ad");
        assertFalse(ad.isReady());
        idle();
        assertTrue(ad.isReady());
        assertEquals(null, ShadowDialog.getLatestDialog());

        ad.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Showing uses up the loaded ad, and it is not ready again until loadAd runs.
        assertFalse(ad.isReady());
        ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(shown.isShowing());

        ad.loadAd();
        idle();
        assertTrue(ad.isReady());
        assertEquals(Arrays.asList("Ad.InterstitialLoaded()", "Ad.InterstitialLeftApplication()",
                "Ad.InterstitialLoaded()"), UnityPlayer.messages);
    }

    @Test
    public void autoShowInterstitialShowsOnceLoaded() {
        new interstitialTappx("interstitial-unit", true, "Ad");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.singletonList("Ad.InterstitialLoaded()"), UnityPlayer.messages);
    }

    @Test
    public void interstitialWithEmptyAdUnitFailsToLoad() {
        interstitialTappx ad = new interstitialTappx("", true, "Ad");
        idle();
        assertFalse(ad.isReady());
        // A failed load shows no dialog, even with auto-show on.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(Collections.singletonList("Ad.InterstitialFailedToLoad(DEVELOPER_ERROR)"), UnityPlayer.messages);
    }
}
