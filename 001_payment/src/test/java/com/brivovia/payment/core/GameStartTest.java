package com.brivovia.payment.core;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.payment.GameHarness;
import com.brivovia.payment.SDKActivity;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brivovia.payment.GameHarness.click;
import static com.brivovia.payment.GameHarness.dialog;
import static com.brivovia.payment.GameHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the SDK through GameHarness the way a game calls it, with a local server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private GameHarness game;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /**
     * A null productId leaves product_id out, so the SDK shows the product list. Returns the
     * opened SDKActivity, or null when none opened.
     */
    private SDKActivity pay(String productId) {
        Bundle pay = new Bundle();
        if (productId != null) {
            pay.putString("product_id", productId);
        }
        pay.putString("app_name", "Test Game");
        pay.putBoolean("debug_mode", true);
        game.invoke(Commands.Pay, pay);
        return game.openSdkActivity();
    }

    private static View screen(SDKActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View shownDialog() {
        return dialog().getWindow().getDecorView();
    }

    @Test
    public void firstInitAsksForTheCountryThenAuthorises() throws Exception {
        game.invoke(Commands.InitSdk, game.initParams());
        SDKActivity screen = game.openSdkActivity();
        assertTrue(texts(screen(screen)).contains("India"));

        assertTrue(click(screen(screen), "India"));
        // Success arrives on another thread, so the test waits for it.
        GameHarness.await(() -> !game.successes.isEmpty());
        assertEquals(100, game.successes.get(0).getType());
        assertTrue(screen.isFinishing());

        // With only the saved country left, the second init must authorise without opening an
        // activity.
        GlobalConfig.countryCode = null; // the game starts again: only the saved choice is left
        game.invoke(Commands.InitSdk, game.initParams());
        assertNull(game.openSdkActivity());
        GameHarness.await(() -> game.successes.size() == 2);
        assertEquals(100, game.successes.get(1).getType());

        // With the server stopped, the auth fails with a network read error.
        game.server.stop();
        game.invoke(Commands.InitSdk, game.initParams());
        GameHarness.await(() -> !game.errors.isEmpty());
        assertEquals("Auth proccess fail reason:Network read data occur error.", game.errors.get(0).getMessage());

        // Without an activity the init fails at once with error code 0.
        CoreDispatcher.getInstance().invoke(Commands.InitSdk, game.initParams(), null, game); // no activity to set up with
        assertEquals(2, game.errors.size());
        assertEquals(0, game.errors.get(1).getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productListOnlyAfterInit() throws Exception {
        // Before init there is no product list at all, not an empty one.
        assertNull(game.invoke(Commands.GetProductList, null));
        game.init();
        // The first element of "productlist" is itself the whole List of Product.
        List<Product> products = (List<Product>) game.invoke(Commands.GetProductList, null)
                .getParcelableArrayList("productlist").get(0);
        assertEquals("gem_pack", products.get(0).getId());
        assertEquals("gold_coin", products.get(1).getId());
    }

    @Test
    public void payChecksInitAndProduct() throws Exception {
        // Without init, Pay returns status -1 and reports error 4095.
        assertEquals(-1, game.invoke(Commands.Pay, new Bundle()).getInt("status"));
        assertEquals(4095, game.errors.get(0).getCode());

        game.init();
        assertNull(pay("no_such_product"));
        assertEquals(4099, game.errors.get(1).getCode());
        Bundle unknown = new Bundle();
        unknown.putString("product_id", "no_such_product");
        // With no listener the unknown product is still refused and no activity opens.
        assertNull(CoreDispatcher.getInstance().invoke(Commands.Pay, unknown, game.game, null)); // no listener to tell
        assertNull(game.openSdkActivity());

        // After a re-init with an empty catalogue, a known id is refused as well.
        game.server.setCatalogue("products", "[]");
        game.init();
        assertNull(pay("gem_pack"));
        assertEquals(4099, game.errors.get(2).getCode());
    }

    @Test
    public void payAsksForThePhonePermission() throws Exception {
        game.init();
        SDKActivity screen = pay("gem_pack");
        Object asked = null;
        // After each of the first two denials a dialog explains and asks again on OK. The third
        // denial closes the SDK.
        for (int denial = 1; denial <= 3; denial++) {
            // Each round must make a new request, not repeat the previous one.
            assertNotSame(asked, asked = shadowOf(screen).getLastRequestedPermission()); // asked anew
            screen.onRequestPermissionsResult(0x5a, new String[]{PHONE}, new int[]{-1});
            GameHarness.idle();
            if (denial < 3) {
                assertTrue(click(shownDialog(), "OK"));
            }
        }
        assertTrue(screen.isFinishing());

        screen = pay("gem_pack");
        GameHarness.grant(PHONE);
        screen.onRequestPermissionsResult(0x5a, new String[]{PHONE}, new int[]{0});
        GameHarness.idle();
        assertTrue(texts(shownDialog()).contains("Quick payment"));
    }

    @Test
    public void payPageShowsTheProductAndThePayTypes() throws Exception {
        GameHarness.grant(PHONE);
        // Show type 1 lists the server's sorted methods in order. NOT_A_TYPE is dropped without
        // failing the page.
        game.server.setCatalogue("pay_method_show_type", "1");
        game.server.setCatalogue("sorted_pay_methods", "[\"GOOGLEWALLET\", \"NOT_A_TYPE\", \"CREDIT_CARD\"]");
        game.init();
        View page = screen(pay("gem_pack"));
        assertEquals(Arrays.asList("Choose a payment method", "Gem pack", "Test Game", "5 USD",
                "Google Wallet", "Credit card", "Secure payment"), texts(page).subList(0, 7));
        // Only the first listed method gets the extra hot mark.
        assertEquals(2, row(page, "Google Wallet").getChildCount()); // the hot mark and the row
        assertEquals(1, row(page, "Credit card").getChildCount());

        // gold_coin has a rate rather than a price, so no product name or price line follows the
        // title.
        List<String> currency = texts(screen(pay("gold_coin")));
        assertEquals(Arrays.asList("Choose a payment method", "Test Game", "Credit card"), currency.subList(0, 3));
    }

    private static ViewGroup row(View page, String label) {
        ArrayList<View> found = new ArrayList<View>();
        page.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The label's grandparent is the whole row.
        return (ViewGroup) found.get(0).getParent().getParent();
    }

    @Test
    public void noPayTypeLeftClosesTheSdk() throws Exception {
        GameHarness.grant(PHONE);
        game.server.setCatalogue("pay_method_show_type", "1");
        // With no method left, the only way on is "Back to game", which closes the SDK.
        game.server.setCatalogue("sorted_pay_methods", "[]");
        game.init();
        SDKActivity screen = pay("gem_pack");
        assertTrue(click(shownDialog(), "Back to game"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void quickPayCloseGoesToTheMainPage() throws Exception {
        GameHarness.grant(PHONE);
        game.init();
        SDKActivity screen = pay("gem_pack");
        // The × mark closes quick pay and leaves the main page showing.
        assertTrue(click(shownDialog(), "\u00d7"));
        assertNull(dialog());
        assertEquals("Choose a payment method", texts(screen(screen)).get(0));
    }

    @Test
    public void payWithoutProductShowsTheList() throws Exception {
        GameHarness.grant(PHONE);
        game.init();
        SDKActivity screen = pay(null);
        assertTrue(texts(screen(screen)).containsAll(Arrays.asList("Gem pack", "5 USD", "1 USD=100 Gold coins")));
        assertTrue(click(screen(screen), "Gem pack"));
        assertTrue(texts(shownDialog()).contains("Quick payment"));
    }

    @Test
    public void leavingAsksFirst() throws Exception {
        GameHarness.grant(PHONE);
        game.server.setCatalogue("pay_method_show_type", "1");
        game.init();
        SDKActivity screen = pay("gem_pack");
        ((ViewGroup) screen.findViewById(100003).getParent()).getChildAt(2).performClick(); // close
        GameHarness.idle();
        assertTrue(click(shownDialog(), "Cancel"));
        assertFalse(screen.isFinishing());

        // Here the product list is the main page, so back asks before leaving.
        screen = pay(null); // the product list is the main page here
        screen.onBackPressed();
        GameHarness.idle();
        assertTrue(click(shownDialog(), "Continue"));
        assertTrue(screen.isFinishing());
        // The exit log is written when the activity is destroyed and names the page that was left.
        game.sdkActivity.pause().stop().destroy();
        assertEquals("Exit Pay epp=ProductListPage",
                ShadowLog.getLogsForTag("Payment.PageController").get(0).msg);

        // After ExitSdk, Pay fails as it does before init. This is the first error in this test.
        game.invoke(Commands.ExitSdk, null);
        assertNull(pay("gem_pack"));
        assertEquals(4095, game.errors.get(0).getCode());
    }

    @Test
    public void savedStateIsRestored() {
        Bundle state = new Bundle();
        state.putString("app_id", "restored-game");
        state.putBoolean("initialized", true);
        Bundle data = new Bundle();
        data.putBundle("state", state);
        // State saved under "data"/"state" is copied back into GlobalConfig, and the activity then
        // finishes.
        SDKActivity screen = Robolectric.buildActivity(SDKActivity.class,
                new Intent().putExtra("data", data)).setup().get();
        assertEquals("restored-game", GlobalConfig.appId);
        assertTrue(GlobalConfig.initialized);
        assertTrue(screen.isFinishing());
    }
}
