package com.brivovia.payment.example;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.PurchaseActivity;
import com.brivovia.payment.SDKActivity;
import com.brivovia.payment.core.CoreDispatcher;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.IDispatcher;
import com.brivovia.payment.server.PaymentServer;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game doing the host's part under Robolectric, against the payment server stand-in: it
 * registers the SDK, starts the SDK's activity whenever the SDK asks for it, initialises the SDK,
 * then asks for the product list and pays. It prints what the game receives and what the SDK's
 * screen shows. The system property "pay" names a pay method to run to its result as a user
 * would: web (an item by credit card, on the pay site), amount (a currency by credit card, on the
 * amount page), sms or google (Google Wallet); without it the game stops at the first pay screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private Activity game;
    private SDKActivity sdkScreen;
    private PaymentServer server;
    private boolean answered;

    /**
     * Runs the test as a plain program: it prints each failure's trace and exits 0 only when the
     * test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleGame.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final SDKCallbackListener listener = new SDKCallbackListener() {
        @Override
        public void onSuccessful(int status, Response response) {
            System.out.println("game <- onSuccessful: type " + response.getType()
                    + (response.getData() != null ? ", data " + response.getData() : ""));
            if (response.getType() == 101) {
                response.setMessage("00");
            }
            answered = true;
        }

        @Override
        public void onErrorResponse(SDKError error) {
            System.out.println("game <- onErrorResponse: " + error.getCode() + " " + error.getMessage());
            answered = true;
        }
    };

    @Test
    public void play() throws Exception {
        server = new PaymentServer().start(0);
        System.setProperty("payment.server", server.getAddress());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair is made on each run; the server gets the public half and the
        // SDK gets the private half through InitSdk.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        server.setAppPublicKey(base64(keys.getPublic().getEncoded()));
        // The user allows the phone permission when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        game = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the host's side: code 0 brings a Bundle whose "intent" the game must start, and
        // any other code is ignored and answered with null.
        CoreDispatcher.getInstance().register(game, "android", (code, value) -> {
            if (code == 0) {
                game.startActivity(((Bundle) value).<Intent>getParcelable("intent"));
            }
            return null;
        }, new HashMap<Commands, IDispatcher>());

        Bundle init = new Bundle();
        init.putString("app_id", "example-game");
        init.putString("private_key", base64(keys.getPrivate().getEncoded()));
        init.putString("public_key", server.getPublicKey());
        init.putString(Manifest.permission.READ_PHONE_STATE, "0");
        System.out.println("game -> InitSdk");
        CoreDispatcher.getInstance().invoke(Commands.InitSdk, init, game, listener);
        // The user picks "India" only if InitSdk opened the SDK's screen.
        if (openSdkScreen()) {
            click(sdkScreen.getWindow().getDecorView(), "India");
        }
        await(() -> answered);

        Bundle products = CoreDispatcher.getInstance().invoke(Commands.GetProductList, null, game, listener);
        System.out.print("game <- GetProductList:");
        for (Object product : (List<?>) products.getParcelableArrayList("productlist").get(0)) {
            System.out.print(" " + ((Product) product).getId() + " (" + ((Product) product).getName() + ")");
        }
        System.out.println();

        String method = System.getProperty("pay", "none");
        answered = false;
        Bundle pay = new Bundle();
        // The amount flow needs a currency product, so it buys gold_coin; every other flow buys
        // gem_pack.
        pay.putString("product_id", method.equals("amount") ? "gold_coin" : "gem_pack");
        pay.putString("cp_order_id", "example-order-1");
        System.out.println("game -> Pay " + pay.getString("product_id"));
        CoreDispatcher.getInstance().invoke(Commands.Pay, pay, game, listener);
        openSdkScreen();
        if (method.equals("web") || method.equals("amount")) {
            payOnPaySite(method.equals("amount"));
        } else if (method.equals("sms")) {
            payBySms();
        } else if (method.equals("google")) {
            payByGoogleWallet();
        }
        if (Boolean.getBoolean("service")) {
            runService();
        }
        server.stop();
    }

    /** The SDK's background work for half an hour of the device's clock, then stopped. */
    private void runService() throws InterruptedException {
        System.out.println("game -> StartService");
        CoreDispatcher.getInstance().invoke(Commands.StartService, null, game, listener);
        // This runs 31 rounds of one minute of looper time, just past the half hour. The 100 ms
        // sleeps let background threads catch up, for about 3 s of real time.
        for (int minute = 0; minute < 31; minute++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            Thread.sleep(100);
        }
        System.out.println("payment server received " + server.getLogs().size() + " log lines");
        System.out.println("game -> StopService");
        CoreDispatcher.getInstance().invoke(Commands.StopService, null, game, listener);
    }

    /** Credit card from the main page; for a currency, 20 on the amount page; then the pay site. */
    private void payOnPaySite(boolean currency) throws Exception {
        // Closing the quick-pay dialog with × leaves the main page beneath it.
        tap(dialogView(), "×");
        show();
        tap(screenView(), "Credit card");
        if (currency) {
            show();
            tap(screenView(), "20");
            tap(screenView(), "Buy");
        }
        await(() -> find(screenView(), WebView.class) != null);
        WebView web = find(screenView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("SDK web page \"" + ((TextView) sdkScreen.findViewById(100003)).getText() + "\" loads " + url);
        // Keeps what follows the last "trade_id=", so that parameter must end the URL; without it,
        // the whole URL is kept.
        String trade = url.replaceAll(".*trade_id=", "");
        String back;
        // Robolectric's WebView loads nothing, so the page is read from the server directly, and
        // "\\A" reads it as one token.
        try (Scanner page = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            // (?s) lets .* cross lines, and because it is greedy, the last href on the page wins;
            // with no href, the whole page is kept.
            back = page.next().replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        }
        System.out.println("pay site: the user leaves trade " + trade + " by " + back);
        web.loadUrl(back);
        // No load runs under Robolectric, so the test tells the SDK's WebChromeClient that the
        // page has finished.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        awaitResult();
    }

    /** The quick-pay dialog's Confirm pays by SMS; the user allows SMS and the phone sends it. */
    private void payBySms() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        tap(dialogView(), "Confirm");
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("phone sends \"" + sms.getText() + "\" to " + sms.getDestinationAddress() + ": sent");
        // Fires the sent intent's broadcast with RESULT_OK, as the radio would, to report the SMS
        // as sent.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(),
                null, null, null, Activity.RESULT_OK, null, null);
        awaitResult();
    }

    /** Google Wallet from the main page: the purchase comes back unpaid, the user quits. */
    private void payByGoogleWallet() throws Exception {
        tap(dialogView(), "×");
        show();
        tap(screenView(), "Google Wallet");
        // completeNextPurchase is never called, so the purchase comes back cancelled, and "Yes"
        // then quits the SDK.
        answerPurchase();
        show();
        tap(dialogView(), "Yes");
        System.out.println("SDK closed: " + sdkScreen.isFinishing());
    }

    /** Google Play's purchase screen, started by the SDK, answers. */
    private void answerPurchase() throws InterruptedException {
        // peek leaves the started activity queued, and only the get below takes it off.
        await(() -> shadowOf(sdkScreen).peekNextStartedActivityForResult() != null
                && shadowOf(sdkScreen).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(PurchaseActivity.class.getName()));
        Intent buy = shadowOf(sdkScreen).getNextStartedActivityForResult().intent;
        // Only create is called, because the purchase screen answers and finishes in onCreate.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, buy).create().get();
        System.out.println("Google Play buys " + buy.getStringExtra("sku") + ": "
                + (shadowOf(store).getResultCode() == Activity.RESULT_OK ? "paid" : "cancelled"));
        shadowOf(sdkScreen).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    /** Waits for the order's result page (success or failure) and prints it. */
    private void awaitResult() throws InterruptedException {
        await(() -> shows(screenView(), "Payment successful") || shows(screenView(), "Payment failed"));
        show();
    }

    /**
     * Matches the whole text exactly, depth first, and unlike print it also finds hidden views.
     */
    private static boolean shows(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    private View screenView() {
        return sdkScreen.getWindow().getDecorView();
    }

    /**
     * Returns the newest dialog even if it was dismissed; with no dialog at all, this throws a
     * NullPointerException.
     */
    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Fails when the text is missing, then idles so the click's posts run before the next step.
     */
    private static void tap(View view, String text) {
        if (!click(view, text)) {
            throw new IllegalStateException("Nothing shows \"" + text + "\"");
        }
        idle();
    }

    /**
     * Searches depth first, checking children before the view itself; the first match wins, or
     * null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** Starts the activity the game was asked to start, as the system would, and prints it. */
    private boolean openSdkScreen() {
        idle();
        // This takes the intent off the queue, so each start request opens a screen once.
        Intent next = shadowOf(game).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        sdkScreen = Robolectric.buildActivity(SDKActivity.class, next).setup().get();
        show();
        return true;
    }

    /** Prints the SDK's screen and its dialog, if one is up. */
    private void show() {
        idle();
        System.out.println("SDK screen shows:");
        print(sdkScreen.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("SDK dialog shows:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            System.out.println("user taps \"" + text + "\"");
            View target = view;
            // Labels are often not clickable themselves, so the click goes to the nearest
            // clickable ancestor, or to the topmost view if none is.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the SDK's background work and main-thread posts run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about 10 s; if the condition never holds, it returns
        // anyway without failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
