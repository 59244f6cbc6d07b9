package com.brivovia.payment.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.brivovia.payment.GameHarness;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.lib.db.LogDatabase;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.order.GoogleOrderCreator;
import com.brivovia.payment.sdk.order.OperatorOrderApi;
import com.brivovia.payment.ui.page.PayTypeFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background work the game starts with StartService and ends with StopService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    private GameHarness game;
    private Context context;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
        context = RuntimeEnvironment.getApplication();
        // The database outlives a test, so earlier tests' orders are cleared. Otherwise the
        // background rounds would query and sync them too.
        DatabaseManager.getInstance().getDatabase(0).execSQL("delete from t_HistoryOrder");
        DatabaseManager.getInstance().getDatabase(0).execSQL("delete from t_GoogleOrder");
        game.init();
    }

    @After
    public void tearDown() {
        // Idling an hour lets every loop reach its next round, see the stop and end before the
        // next test.
        game.invoke(Commands.StopService, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        game.close();
    }

    /** Advances the clock a step at a time, letting the background rounds run, until done. */
    private static void advanceUntil(long stepMinutes, BooleanSupplier done) throws InterruptedException {
        // Each check advances the main looper's clock by stepMinutes. With 30, every check runs at
        // most one thirty-minute round.
        GameHarness.await(() -> {
            ShadowLooper.idleMainLooper(stepMinutes, TimeUnit.MINUTES);
            return done.getAsBoolean();
        });
    }

    /** An order placed on the server; kept in the history as the SMS pay page keeps it unless daysAgo < 0. */
    private String order(int daysAgo) {
        String trade = OperatorOrderApi.createOrder("Gem pack", "gem_pack", ProductType.ITEM, "5", null, "cp-1",
                null, null, "USD", null).getRsp_data().getTrade_id();
        // Order times are stored as yyyyMMddHHmmss in GMT+8.
        SimpleDateFormat china = new SimpleDateFormat("yyyyMMddHHmmss");
        china.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        if (daysAgo >= 0) {
            // The long literal keeps the product from overflowing int: 25 days is 2,160,000,000
            // ms, past 2,147,483,647.
            HistoryOrderDao.insertOrder(context, trade, china.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)), "");
        }
        return trade;
    }

    private static String googleOrder() {
        return GoogleOrderCreator.createOrder("Gem pack", "gem_pack", ProductType.ITEM, "5", null, "cp-1",
                null, null, "USD", null).getRsp_data().getTrade_id();
    }

    private String synced(String trade) {
        return game.server.getSyncedStatus(trade);
    }

    /** How often the game's listener was given the trade's result. */
    private long told(String trade) {
        // The quotes around the trade stop "T1" from matching "T10".
        return game.successes.stream()
                .filter(r -> r.getType() == 101 && r.getData().contains("\"TRADE_ID\":\"" + trade + "\"")).count();
    }

    private SharedPreferences legacy(String name, String key, String json) {
        SharedPreferences prefs = context.getSharedPreferences(name, 0);
        // Older versions kept these lists as Base64 of the JSON. commit writes them before the
        // service starts.
        prefs.edit().putString(key, Base64.encodeToString(json.getBytes(), Base64.NO_WRAP)).commit();
        return prefs;
    }

    @Test
    public void unsettledOrdersAreQueriedOnStartAndEveryThirtyMinutes() throws Exception {
        String old = order(3), recent = order(0); // each round queries them in this order
        game.server.markPaid(recent);
        game.server.markPaid(old);
        game.answer = null; // the game does not take the results the first time

        game.invoke(Commands.StartService, null);
        GameHarness.await(() -> told(recent) == 1 && told(old) == 1);
        game.answer = "00";
        // Steps of thirty minutes until a later round syncs the recent order with the game's "00".
        advanceUntil(30, () -> "00".equals(synced(recent)));

        assertEquals(2, told(recent));
        assertEquals(1, told(old)); // older than two days and answered: no longer queried
        assertNull(synced(old));
    }

    @Test
    public void answeredOrdersAreSyncedEveryTwoMinutesOnceThereIsANetwork() throws Exception {
        String trade = order(0);
        HistoryOrderDao.updateCpResp(context, trade, "01"); // the game answered; the sync did not happen
        AtomicInteger offlineChecks = new AtomicInteger();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Every connectivity check is counted and finds no network.
        shadowOf(network).setActiveNetworkInfo(new NetworkInfo(online) {
            @Override
            public boolean isConnected() {
                offlineChecks.incrementAndGet();
                return false;
            }
        });

        game.invoke(Commands.StartService, null);
        GameHarness.await(() -> offlineChecks.get() >= 2); // the first sync and log rounds found no network
        assertNull(synced(trade));

        // With the real network info back, the next two-minute round can sync.
        shadowOf(network).setActiveNetworkInfo(online);
        advanceUntil(2, () -> synced(trade) != null);
        assertEquals("01", synced(trade));
    }

    @Test
    public void storedEventsAreUploadedAndAFailedPostIsSentAgain() throws Exception {
        LogDatabase.prepare(); // opens on this test's context (the SDK's storage keeps the first test's)
        Logs.event("Game", "Level Up", "level=2");
        // Backlog of 5. The thread below accepts each connection and closes it at once, counting
        // it. Closing the socket ends the thread through the IOException.
        ServerSocket down = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()); // hangs up on every post
        AtomicInteger refused = new AtomicInteger();
        new Thread(() -> {
            try {
                for (;; refused.incrementAndGet()) down.accept().close();
            } catch (IOException closed) { }
        }).start();
        System.setProperty("payment.server", "http://127.0.0.1:" + down.getLocalPort());

        game.invoke(Commands.StartService, null);
        GameHarness.await(() -> refused.get() > 0);
        down.close();
        // The address is switched before the clock advances, so the retry reaches the server. One
        // "Level Up" line shows the event was posted only once.
        System.setProperty("payment.server", game.server.getAddress());
        BooleanSupplier posted = () -> game.server.getLogs().stream().anyMatch(l -> l.contains("\"event\":\"Level Up\""));
        advanceUntil(1, posted);
        assertTrue(posted.getAsBoolean());
        assertEquals(1, game.server.getLogs().stream().filter(l -> l.contains("Level Up")).count());
    }

    @Test
    public void recordedGooglePurchasesAreSyncedAndReachTheGame() throws Exception {
        game.invoke(Commands.StartService, null);
        // Starting then stopping leaves the service stopped before anything is recorded.
        game.invoke(Commands.StopService, null); // recorded while the background work is stopped
        String bought = googleOrder(), legacy = googleOrder(), waiting = googleOrder();
        JSONObject notify = new JSONObject().put("orderId", bought).put("respData", new JSONObject()
                .put("TRADE_ID", bought).put("ORDER_STATUS", "00").put("PRO_NAME", "Gem pack"));
        GoogleOrderDao.saveOrder(context, bought, notify.toString());
        GoogleOrderDao.updateOrderCreated(context, bought, "GPA.1", "0");
        GoogleOrderDao.updateQueryResult(context, bought, "0");
        SharedPreferences older = legacy("GoogleSyncOrder", "googleSyncOrderList",
                "[{\"trade_id\":\"" + legacy + "\",\"gw_order_id\":\"GPA.2\",\"gw_result\":\"0\"}]");
        legacy("GoogleSyncOrder", "googleNotifiOrderList", new JSONArray().put(new JSONObject().put("orderId", waiting)
                .put("trade_id", waiting).put("gw_order_id", "GPA.3").put("gw_result", "0")
                .put("respData", new JSONObject().put("TRADE_ID", waiting).put("ORDER_STATUS", "00").put("PRO_NAME", "Gem pack"))).toString());

        game.invoke(Commands.StartService, null);
        GameHarness.await(() -> told(bought) == 1 && told(waiting) == 1 && synced(bought) != null && synced(legacy) != null);

        assertEquals("0", synced(bought));
        assertEquals("0", synced(legacy));
        assertEquals(1, told(bought));
        assertEquals(1, told(waiting)); // an older version's order still owed to the game
        // Imported lists are left as empty strings, not removed.
        assertEquals("", older.getString("googleSyncOrderList", null));
        assertEquals("", older.getString("googleNotifiOrderList", null));
    }

    @Test
    public void listsOfOlderVersionsAreImportedAndCleared() throws Exception {
        // daysAgo -1: the orders exist only on the server and in the older lists written below.
        String history = order(-1), answered = order(-1);
        game.server.markPaid(history);
        SharedPreferences historyList = legacy("HistoryOrder", "orderList", "[{\"orderId\":\"" + history
                + "\",\"order_time\":\"\",\"ext_info\":\"\"}]");
        SharedPreferences syncList = legacy("SyncOrder", "syncOrderList",
                "[{\"orderId\":\"" + answered + "\",\"CPResponse\":\"00\"}]");

        game.invoke(Commands.StartService, null);
        GameHarness.await(() -> told(history) == 1 && synced(history) != null && synced(answered) != null);

        assertEquals("00", synced(history));
        assertEquals("00", synced(answered));
        assertEquals("", historyList.getString("orderList", null));
        assertEquals("", syncList.getString("syncOrderList", null));
    }

    @Test
    public void stopServiceEndsEachLoopAndStartServiceStartsThemAgain() throws Exception {
        game.invoke(Commands.StartService, null);
        GameHarness.idle();
        game.invoke(Commands.StopService, null);
        assertTrue(IShareVarsOperater.isServiceDestroy());
        // Each loop ends at its next round: after those rounds nothing is scheduled, check after check.
        AtomicInteger quiet = new AtomicInteger();
        GameHarness.await(() -> {
            // A zero next-task time means nothing is queued. Five quiet checks in a row are
            // needed, and any queued task starts the count again.
            boolean nothingScheduled = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
            ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
            // getAndSet(0) is never below zero, so a busy check resets the count and never ends
            // the wait.
            return nothingScheduled ? quiet.incrementAndGet() >= 5 : quiet.getAndSet(0) < 0;
        });
        assertTrue(quiet.get() >= 5);

        String trade = order(0);
        game.server.markPaid(trade);
        game.invoke(Commands.StartService, null);
        // The flag is cleared as soon as StartService returns.
        assertFalse(IShareVarsOperater.isServiceDestroy());
        GameHarness.await(() -> told(trade) == 1);
        assertEquals(1, told(trade));
    }

    @Test
    public void onTheGooglePlayChannelTheFirstRunsOfferGoogleWalletOnly() throws Exception {
        // The channel meta-data must be in place before InitSdk reads it.
        ApplicationInfo app = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putString("channel_id", "GP_1");
        Product gem = ShareVars.products.get(0);
        // The catalogue asks for two runs: this is the first, and a second auth in it counts no run.
        game.invoke(Commands.InitSdk, game.initParams());
        // InitSdk is waited on until two successes have arrived.
        GameHarness.await(() -> game.successes.size() == 2);
        assertEquals(Arrays.asList(PaymentType.GOOGLEWALLET), PayTypeFilter.newFilterPayType(context, gem, true));

        game.close();
        // A new harness counts as a second run, which lifts the GoogleWallet-only filter.
        game = new GameHarness(); // the game's next process start
        game.init();
        assertEquals(Arrays.asList(PaymentType.SMS, PaymentType.CREDIT_CARD, PaymentType.GOOGLEWALLET),
                PayTypeFilter.newFilterPayType(context, gem, true));
    }
}
