package com.brivovia.payment.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.brivovia.payment.GameHarness;
import com.brivovia.payment.SDKActivity;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.sdk.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each pay method from the game's Pay to its result, against the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayMethodsTest {

    private GameHarness game;
    private SDKActivity screen;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
        // Only READ_PHONE_STATE is granted up front. SEND_SMS is left so the SMS tests go through
        // the permission request.
        GameHarness.grant(READ_PHONE_STATE);
        game.init();
        // Cleared so awaitSms returns only a message sent in this test.
        sms().clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        game.close();
    }

    private void pay(String product) {
        Bundle pay = new Bundle();
        pay.putString("product_id", product);
        pay.putString("cp_order_id", "cp-1");
        game.invoke(Commands.Pay, pay);
        screen = game.openSdkActivity();
    }

    /** Pays from the main page (closing the quick-pay dialog) with the method shown as method. */
    private void payBy(String product, String method) {
        pay(product);
        tapDialog("×");
        tap(method);
    }

    /** The SDK's activity has finished; the system destroys it. */
    private void closed() {
        assertTrue(screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    private List<String> shown() {
        return GameHarness.texts(screen.findViewById(100002));
    }

    private static List<String> dialog() {
        return GameHarness.dialog() == null ? new ArrayList<String>()
                : GameHarness.texts(GameHarness.dialog().getWindow().getDecorView());
    }

    private static void awaitDialog(String text) throws InterruptedException {
        GameHarness.await(() -> dialog().contains(text));
        assertTrue(text, dialog().contains(text));
    }

    private void tap(String text) {
        assertTrue(text, GameHarness.click(screen.getWindow().getDecorView(), text));
    }

    private static void tapDialog(String text) {
        assertTrue(text, GameHarness.click(GameHarness.dialog().getWindow().getDecorView(), text));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first: a match among the children wins over the view itself, and the first match
        // found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private WebView web() throws InterruptedException {
        GameHarness.await(() -> find(screen.getWindow().getDecorView(), WebView.class) != null);
        return find(screen.getWindow().getDecorView(), WebView.class);
    }

    private Response lastSuccess() {
        return game.successes.get(game.successes.size() - 1);
    }

    private static long rows(String tableWhere, String tradeId) {
        // tableWhere must already hold a where clause. The trade is bound as a parameter.
        return DatabaseUtils.longForQuery(DatabaseManager.getInstance().getDatabase(0),
                "select count(*) from " + tableWhere + " and tradeId = ?", new String[]{tradeId});
    }

    /** The link back to the game on the pay site's page, as the web view shows it. */
    private String backLink() throws Exception {
        // The "\\A" delimiter reads the whole page as one token. The greedy first ".*" keeps the
        // last href on the page. With no href the page comes back unchanged.
        try (Scanner page = new Scanner(new URL(shadowOf(web()).getLastLoadedUrl()).openStream()).useDelimiter("\\A")) {
            return page.next().replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        }
    }

    /** The user follows the link in the SDK's web view. */
    private void follow(String link) throws InterruptedException {
        WebView web = web();
        web.loadUrl(link);
        // Progress 100 reports the page as fully loaded, as the web view would after loading.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        GameHarness.idle();
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static TextSmsParams awaitSms() throws InterruptedException {
        GameHarness.await(() -> sms().getLastSentTextMessageParams() != null);
        return sms().getLastSentTextMessageParams();
    }

    /** The phone's SMS stack reports a send's result. */
    private static void smsResult(Intent sent, int resultCode) {
        // The result code is passed as the broadcast's initial result, which the SDK's receiver
        // reads.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        GameHarness.idle();
    }

    /** The system passes on the user's answer to the SDK's request; askAgain false: "don't ask again". */
    private void answerPermission(boolean granted, boolean askAgain) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // askAgain false together with a denial takes the "don't ask again" path.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(SEND_SMS, askAgain);
        if (granted) {
            GameHarness.grant(SEND_SMS);
        }
        // 0 is a granted result and -1 a denied one. The intent carries what
        // dispatchRequestPermissionsResult reads.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        ReflectionHelpers.callInstanceMethod(screen, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
        GameHarness.idle();
    }

    /** The purchase screen the SDK started answers; returns the trade it was to pay. */
    private String answerPurchase() throws InterruptedException {
        GameHarness.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null
                && shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(PurchaseActivity.class.getName()));
        Intent buy = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The purchase screen is only created. Its result code and intent are read from its shadow
        // and handed back to the SDK's activity.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, buy).create().get();
        shadowOf(screen).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        GameHarness.idle();
        // The purchase's developerPayload carries the trade.
        return buy.getStringExtra("developerPayload");
    }

    /** Each row of amount buttons: its texts and its number of places. */
    private List<String> amountRows() {
        ViewGroup section = (ViewGroup) screen.findViewById(1000000).getParent().getParent();
        List<String> rows = new ArrayList<String>();
        for (int r = 0; r < section.getChildCount(); r++) {
            // The count is every child of the row, so a row can have more places than labels: "[5,
            // 20] in 3".
            rows.add(GameHarness.texts(section.getChildAt(r)) + " in " + ((ViewGroup) section.getChildAt(r)).getChildCount());
        }
        return rows;
    }

    /** Whether each amount button's label line fits inside the button less its padding. */
    private boolean amountLabelsFit() {
        ViewGroup section = (ViewGroup) screen.findViewById(1000000).getParent().getParent();
        for (int r = 0; r < section.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) section.getChildAt(r);
            for (int b = 0; b < row.getChildCount(); b++) {
                if (row.getChildAt(b) instanceof TextView) {
                    TextView button = (TextView) row.getChildAt(b);
                    // The label fails to fit when one line is taller than the height left inside
                    // the padding.
                    if (button.getLineHeight() > button.getHeight() - button.getCompoundPaddingTop()
                            - button.getCompoundPaddingBottom()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Test
    public void paymentWallOrderIsQueriedUntilSettledAndThePaidOneReachesTheGame() throws Exception {
        payBy("gem_pack", "Credit card");
        tap("Credit card");
        // payBy taps Credit card once and the test taps it again. Both taps load the same single
        // order.
        assertTrue("one order for two taps", shadowOf(web()).getLastLoadedUrl().endsWith("0001"));
        assertEquals("Credit card", ((TextView) screen.findViewById(100003)).getText().toString());
        JsPromptResult prompt = ShadowJsPromptResult.newInstance(); // the pay site's script waits for an answer
        // The client answers the prompt by cancelling it, so the page's script is not left
        // waiting.
        assertTrue(shadowOf(web()).getWebChromeClient().onJsPrompt(web(), "", "Name?", "", prompt));
        assertTrue(shadowOf(prompt).wasCancelled());
        follow(backLink());
        GameHarness.await(() -> shown().contains("Payment failed"));
        tap("Back to game");
        closed();

        payBy("gem_pack", "Credit card");
        // The trade is everything after "trade_id=" in the pay page's address.
        String trade = shadowOf(web()).getLastLoadedUrl().replaceAll(".*trade_id=", "");
        String back = backLink();
        String address = game.server.getAddress();
        // The back link is read first. The server stops only then, so the result check after
        // returning fails.
        game.server.stop();
        follow(back);
        assertTrue(shown().contains("Payment in progress"));
        // Up to 100 checks of 50 ms each, with a second of looper time per check, until the game
        // receives an error.
        for (int i = 0; i < 100 && game.errors.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertEquals(4104, game.errors.get(0).getCode());

        // Same port as before, so the address the SDK holds still reaches the server.
        game.server.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        assertTrue(game.server.markPaid(trade));
        tap("Check payment");
        GameHarness.await(() -> shown().contains("Payment successful") && game.server.getSyncedStatus(trade) != null);
        assertEquals(101, lastSuccess().getType());
        assertTrue(lastSuccess().getData().contains("\"TRADE_ID\":\"" + trade + "\""));
        assertEquals("00", game.server.getSyncedStatus(trade));
        android.database.Cursor history = com.brivovia.payment.lib.database.DatabaseManager.getInstance()
                .getDatabase(0).rawQuery("select CPResp from t_HistoryOrder where tradeId = ?", new String[]{trade});
        assertTrue(history.moveToFirst());
        assertEquals("00", history.getString(0));
        assertEquals(2, shadowOf(screen.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void failedOrderShowsTheServersReasonOrTheNetworkFailure() throws Exception {
        // With its own key as the app's key, the server rejects the app's signature, and its
        // reason is shown.
        game.server.setAppPublicKey(game.server.getPublicKey());
        payBy("gem_pack", "Credit card");
        awaitDialog("This game is not set up for payments. Please contact the game's support.");
        tapDialog("OK");
        closed();

        // With no server the order cannot be created, and the network message is shown instead.
        game.server.stop();
        payBy("gem_pack", "Credit card");
        awaitDialog("The order could not be created. Please check your network and try again.");
    }

    /**
     * Native graphics gives the buttons real measured heights for amountLabelsFit.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void amountPagesOfferTheRulesAmountsAndCheckTheChoice() throws Exception {
        GameHarness.grant(SEND_SMS);
        pay("gold_coin");
        tapDialog("Confirm");
        assertEquals("[[1, 5, 10] in 3]", amountRows().toString());
        assertTrue(amountLabelsFit());
        assertNull(find(screen.getWindow().getDecorView(), EditText.class));
        tap("5");
        tap("Buy");
        tapDialog("Continue to pay");
        assertTrue(awaitSms().getText().startsWith("PAY gold_coin 5 T"));

        for (int visit = 0; visit < 2; visit++) {
            payBy("gold_coin", "Credit card");
            // Visiting twice shows the rows are not added again when the page is opened again.
            assertEquals("[[5, 20] in 3]", amountRows().toString());
            assertTrue(amountLabelsFit());
        }
        EditText amount = find(screen.getWindow().getDecorView(), EditText.class);
        tap("Buy");
        assertTrue(dialog().contains("Please choose an amount first."));
        tapDialog("OK");
        // 600 lies outside the 1-500 range in the message below.
        amount.setText("600");
        tap("Buy");
        assertTrue(dialog().contains("The amount is not valid. Please enter an amount between (1-500)"));
        tapDialog("OK");
        tap("20");
        assertEquals("20", amount.getText().toString());
        tap("Buy");
        assertTrue(shadowOf(web()).getLastLoadedUrl().contains("/sdk/pay.htm?trade_id="));
    }

    @Test
    public void smsIsSentOnceAllowedAndItsPaidResultReachesTheGame() throws Exception {
        pay("gem_pack");
        tapDialog("Confirm");
        // A first denial that may still be asked again leaves the user to choose a method. A
        // denial with "don't ask again" sends them to the settings.
        answerPermission(false, true);
        assertEquals("Choose a payment method", ((TextView) screen.findViewById(100003)).getText().toString());
        tap("Mobile phone (SMS)");
        tapDialog("Continue to pay");
        answerPermission(false, false);
        assertTrue(dialog().contains("Please allow the SMS permission in the settings to pay by SMS."));

        pay("gem_pack");
        tapDialog("Confirm");
        answerPermission(true, true);
        TextSmsParams sent = awaitSms();
        String trade = sent.getText().substring(sent.getText().lastIndexOf(' ') + 1);
        assertEquals("10655", sent.getDestinationAddress());
        assertEquals("PAY gem_pack 5 " + trade, sent.getText());
        // The history row exists from sending, with CPResp null until the game answers.
        assertEquals(1, rows("t_HistoryOrder where CPResp is null", trade));

        Intent result = shadowOf(sent.getSentIntent()).getSavedIntent();
        // A result carrying another page's token is ignored.
        smsResult(new Intent(result).putExtra("sms_result_token", "another page's"), Activity.RESULT_OK);
        assertFalse(shown().contains("Payment in progress"));
        game.server.markPaid(trade);
        smsResult(result, Activity.RESULT_OK);
        assertTrue(shown().contains("Payment in progress"));
        GameHarness.await(() -> shown().contains("Payment successful") && game.server.getSyncedStatus(trade) != null);
        assertEquals(101, lastSuccess().getType());
        assertEquals(1, rows("t_HistoryOrder where CPResp = '00'", trade));
        assertEquals("00", game.server.getSyncedStatus(trade));
    }

    @Test
    public void failedSmsIsSentAgainOnceThenLeftToTheUser() throws Exception {
        GameHarness.grant(SEND_SMS);
        pay("gem_pack");
        tapDialog("Confirm");
        TextSmsParams first = awaitSms();
        Intent result = shadowOf(first.getSentIntent()).getSavedIntent();
        smsResult(result, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // One resend after a failure: none by 4.9 s, the same text by 9.1 s. A second failure is
        // left to the user.
        shadowOf(getMainLooper()).idleFor(4900, TimeUnit.MILLISECONDS);
        assertSame(first, sms().getLastSentTextMessageParams());
        shadowOf(getMainLooper()).idleFor(4200, TimeUnit.MILLISECONDS);
        assertNotSame(first, sms().getLastSentTextMessageParams());
        assertEquals(first.getText(), sms().getLastSentTextMessageParams().getText());

        smsResult(result, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        sms().clearLastSentTextMessageParams();
        tap("Send for me");
        assertEquals(first.getText(), awaitSms().getText());
        tap("I have sent it");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void googleWalletPurchaseIsRetriedOrCompletedAndReachesTheGame() throws Exception {
        payBy("gem_pack", "Google Wallet");
        String trade = answerPurchase();
        assertTrue(dialog().contains("Do you want to cancel this payment?"));
        // The next purchase completes, so answering "No" buys the same trade again.
        InAppBillingService.completeNextPurchase();
        tapDialog("No");
        assertEquals(trade, answerPurchase());
        assertTrue(shown().contains("Payment successful"));
        GameHarness.await(() -> game.server.getSyncedStatus(trade) != null
                && rows("t_GoogleOrder where isCPNotify = 1 and isServerSync = 1", trade) > 0);
        assertEquals("0", game.server.getSyncedStatus(trade));
        assertEquals(101, lastSuccess().getType());
        assertTrue(lastSuccess().getData().contains("\"TRADE_ID\":\"" + trade + "\",\"CURRENCY_ID\":\"USD\",\"PAY_TYPE\":\"201\""));
        tap("Back to game");
        closed();

        payBy("gem_pack", "Google Wallet");
        answerPurchase();
        tapDialog("Yes");
        assertTrue(screen.isFinishing());
    }
}
