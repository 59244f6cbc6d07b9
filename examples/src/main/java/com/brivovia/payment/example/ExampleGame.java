package com.brivovia.payment.example;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.payment.SDKActivity;
import com.brivovia.payment.core.CoreDispatcher;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.IDispatcher;
import com.brivovia.payment.server.PaymentServer;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game doing the host's part under Robolectric, against the payment server stand-in: it
 * registers the SDK, starts the SDK's activity whenever the SDK asks for it, initialises the SDK,
 * then asks for the product list and pays. It prints what the game receives and what the SDK's
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private Activity game;
    private SDKActivity sdkScreen;
    private boolean answered;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ExampleGame.class).wasSuccessful() ? 0 : 1);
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
        PaymentServer server = new PaymentServer().start(0);
        System.setProperty("payment.server", server.getAddress());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        server.setAppPublicKey(base64(keys.getPublic().getEncoded()));
        // The user allows the phone permission when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        game = Robolectric.buildActivity(Activity.class).setup().get();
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
        if (openSdkScreen()) {
            click(sdkScreen.getWindow().getDecorView(), "India");
        }
        await(() -> answered);

        Bundle products = CoreDispatcher.getInstance().invoke(Commands.GetProductList, null, game, listener);
        System.out.println("game <- GetProductList: " + (products == null ? null : products.get("productlist")));

        answered = false;
        Bundle pay = new Bundle();
        pay.putString("product_id", "gem_pack");
        pay.putString("cp_order_id", "example-order-1");
        System.out.println("game -> Pay gem_pack");
        CoreDispatcher.getInstance().invoke(Commands.Pay, pay, game, listener);
        openSdkScreen();
        server.stop();
    }

    /** Starts the activity the game was asked to start, as the system would, and prints it. */
    private boolean openSdkScreen() {
        idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        sdkScreen = Robolectric.buildActivity(SDKActivity.class, next).setup().get();
        idle();
        System.out.println("SDK screen shows:");
        print(sdkScreen.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("SDK dialog shows:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        return true;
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
