package com.brivovia.payment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.core.CoreDispatcher;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.IDispatcher;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.server.PaymentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game for tests: it runs the payment server stand-in, registers the SDK with a callback that
 * starts the SDK's activity, and records what its listener receives.
 */
public class GameHarness implements SDKCallbackListener {

    public final PaymentServer server;
    public final Activity game;
    public final List<Response> successes = new ArrayList<Response>();
    public final List<SDKError> errors = new ArrayList<SDKError>();
    /** The game's answer to a paid order, "00" or "01"; null answers nothing. */
    public String answer = "00";

    public GameHarness() throws Exception {
        // Static SDK state outlives one harness, so it is cleared before the next SDK is
        // registered.
        GlobalConfig.initialized = false;
        GlobalConfig.serviceDestroy = false;
        GlobalConfig.countryCode = null;
        GlobalConfig.configMap.clear();
        GlobalConfig.readPhoneStateGrant = null;
        GlobalConfig.iabHelper = null;
        ShareVars.authResponse = null;
        ShareVars.products = null;
        ShareVars.retryNotifies.clear();
        ShareVars.callback = null;
        UCCallbackListenersSets.setInitListener(null);
        UCCallbackListenersSets.setPayListener(null);
        server = new PaymentServer().start(0);
        server.setAppPublicKey(Replies.base64(Replies.APP.getPublic().getEncoded()));
        // Set before the SDK is registered, and cleared again in close().
        System.setProperty("payment.server", server.getAddress());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        CoreDispatcher.getInstance().register(game, "android", (code, value) -> {
            // Only callback code 0 is acted on: it carries the Intent of the SDK activity to
            // start; every other code is ignored.
            if (code == 0) {
                game.startActivity(((Bundle) value).<Intent>getParcelable("intent"));
            }
            return null;
        }, new HashMap<Commands, IDispatcher>());
    }

    public void close() {
        server.stop();
        System.clearProperty("payment.server");
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public Bundle initParams() {
        Bundle init = new Bundle();
        init.putString("app_id", "test-game");
        init.putString("private_key", Replies.base64(Replies.APP.getPrivate().getEncoded()));
        init.putString("public_key", server.getPublicKey());
        init.putString(Manifest.permission.READ_PHONE_STATE, "0");
        return init;
    }

    public Bundle invoke(Commands command, Bundle params) {
        return CoreDispatcher.getInstance().invoke(command, params, game, this);
    }

    /** Initialises the SDK for a device that already chose its country. */
    public void init() throws InterruptedException {
        // commit() writes at once, so the init below finds a chosen country and does not open the
        // country page.
        RuntimeEnvironment.getApplication().getSharedPreferences("Init", 0).edit()
                .putBoolean("hadSetCountryCode", true).putString("countryCode", "IN").commit();
        // Counted before invoking, so the wait ends on the answer to this init rather than an
        // earlier one.
        int answers = successes.size() + errors.size();
        invoke(Commands.InitSdk, initParams());
        await(() -> successes.size() + errors.size() > answers);
    }

    /** The last SDK activity openSdkActivity started, to drive its life further. */
    public ActivityController<SDKActivity> sdkActivity;

    /** Starts the activity the game was last asked to start, as the system would; null if none. */
    public SDKActivity openSdkActivity() {
        idle();
        // Idling first lets a start posted to the main thread happen; getNextStartedActivity also
        // takes the intent off the queue, so each intent opens once.
        Intent next = shadowOf(game).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        sdkActivity = Robolectric.buildActivity(SDKActivity.class, next).setup();
        idle();
        return sdkActivity.get();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the visible views under root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, even children marked visible; empty texts are
        // skipped.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the (clickable ancestor or list row of the) visible view showing text; false when there is none. */
    public static boolean click(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only the full text matches, not part of it.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View target = root;
            while (!target.isClickable() && target.getParent() instanceof View) {
                // List rows are usually not clickable; performItemClick reaches the list's item
                // listener, which a click on the row view would not.
                if (target.getParent() instanceof AdapterView) { // a list row
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    list.performItemClick(target, list.getPositionForView(target), 0);
                    idle();
                    return true;
                }
                target = (View) target.getParent();
            }
            // With no clickable ancestor, the topmost view reached is clicked.
            target.performClick();
            idle();
            return true;
        }
        // Depth first; the first matching view wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and main-thread posts run until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; on timeout it returns without failing, so
        // callers check the condition again.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One more idle runs what the last round may have queued.
        idle();
    }

    @Override
    public void onSuccessful(int status, Response response) {
        successes.add(response);
        // For type 101 the game writes its answer into the response message; a null answer sets a
        // null message.
        if (response.getType() == 101) {
            response.setMessage(answer);
        }
    }

    @Override
    public void onErrorResponse(SDKError error) {
        errors.add(error);
    }
}
