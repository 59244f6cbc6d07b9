package com.tappx.unity.example;

import android.app.Activity;
import android.os.Looper;

import com.tappx.unity.bannerTappx;
import com.tappx.unity.interstitialTappx;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part under Robolectric: makes an activity current, creates a top banner and an
 * auto-show interstitial, and prints the messages that Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAdExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityAdExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Must be set before the ads are made, because they are placed on this activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new bannerTappx("example-banner", true, "BannerCallback");
        new interstitialTappx("example-interstitial", true, "InterstitialCallback");
        // Loads are posted to the main looper, and running it lets the banner load and the
        // interstitial show before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
