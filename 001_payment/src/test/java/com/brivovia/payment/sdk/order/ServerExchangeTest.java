package com.brivovia.payment.sdk.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.brivovia.payment.Replies;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.server.PaymentServer;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.entity.OperatorOrderResponse;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.entity.QueryResponse;
import com.brivovia.payment.sdk.entity.WapOrderResponse;
import com.brivovia.payment.sdk.logupload.LogUploader;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's requests against the payment server's stand-in, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {

    private static final ProductType ITEM = ProductType.stringToValue("1");

    private PaymentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start(0);
        server.setAppPublicKey(Replies.base64(Replies.APP.getPublic().getEncoded()));
        context = RuntimeEnvironment.getApplication();
        GlobalConfig.appContext = context;
        GlobalConfig.appId = "100234";
        GlobalConfig.privateKey = Replies.base64(Replies.APP.getPrivate().getEncoded());
        GlobalConfig.publicKey = server.getPublicKey();
        System.setProperty("payment.server", server.getAddress());
        ShareVars.authResponse = null;
        ShareVars.products = null;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("payment.server");
    }

    @Test
    public void authStoresTheServersCatalogue() throws Exception {
        AuthClient.authWithRetry();
        assertEquals("gem_pack", ProductListProvider.getProductList().get(0).getId());
        assertEquals(2, ShareVars.products.get(1).getType());
        assertEquals("100", ShareVars.products.get(1).getRate());
        assertArrayEquals(new String[]{"SMS", "CREDIT_CARD", "GOOGLEWALLET"},
                ShareVars.authResponse.getRsp_data().getSortedPayMethods());
        assertTrue(ShareVars.authResponse.getRsp_data().getPay_type_info().get(0).getType_rule()
                .get("CREDIT_CARD").getAmt_list().contains("0"));
    }

    @Test
    public void authFailsOnWrongKeysAndWithoutTheServer() throws Exception {
        GlobalConfig.publicKey = Replies.base64(Replies.SERVER.getPublic().getEncoded());
        assertEquals(-258, authError());
        GlobalConfig.publicKey = server.getPublicKey();
        GlobalConfig.privateKey = Replies.base64(Replies.SERVER.getPrivate().getEncoded());
        assertEquals(-258, authError());
        server.stop();
        assertEquals(-257, authError());
        assertNull(ShareVars.authResponse);
    }

    private static int authError() {
        try {
            AuthClient.authWithRetry();
            throw new AssertionError("authorised");
        } catch (SDKError e) {
            return e.getCode();
        }
    }

    @Test
    public void eachOrderKindGetsATradeIdAndItsPayment() throws Exception {
        String google = GoogleOrderCreator.createOrder("Gem pack", "gem_pack", ITEM, "5", null, "cp1", null, null, "USD", null)
                .getRsp_data().getTrade_id();
        OperatorOrderResponse.ResponseBody sms = OperatorOrderApi.createOrder("Gem pack", "gem_pack", ITEM, "5", null,
                "cp2", null, null, "USD", null).getRsp_data();
        assertEquals("10655", sms.getSms_port());
        assertTrue(sms.getSms_cmd().endsWith(sms.getTrade_id()));
        assertEquals(14, sms.getOrder_time().length());
        WapOrderResponse.ResponseBody wap = WapOrderCreator.createOrder(PaymentType.CREDIT_CARD, "Gold coins", "gold_coin",
                ProductType.stringToValue("2"), "300", "100", "cp3", null, null, "USD", null).getRsp_data();
        assertEquals("300", wap.getOrder_amt());
        String page = get(wap.getPay_url());
        String back = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">Back"));
        assertTrue(back.contains("back.htm"));
        assertTrue(get(back).contains(wap.getTrade_id()));
        assertNotEquals(google, sms.getTrade_id());
        assertNotEquals(sms.getTrade_id(), wap.getTrade_id());
    }

    @Test
    public void orderErrorsKeepTheirCodeAndNoAnswerGivesNull() {
        assertEquals("2001", OperatorOrderApi.createOrder("Sword", "sword", ITEM, "5", null, "cp1", null, null, "USD", null)
                .getErrorCode());
        assertEquals("2002", GoogleOrderCreator.createOrder("Gem pack", "gem_pack", ITEM, "-5", null, "cp1", null, null, "USD", null)
                .getErrorCode());
        server.stop();
        assertNull(GoogleOrderCreator.createOrder("Gem pack", "gem_pack", ITEM, "5", null, "cp1", null, null, "USD", null));
        assertNull(WapOrderCreator.createOrder(PaymentType.CREDIT_CARD, "Gem pack", "gem_pack", ITEM, "5", null, "cp1",
                null, null, "USD", null));
    }

    @Test
    public void queryIsUnpaidUntilPaidAndSyncsAreRecorded() throws Exception {
        String tradeId = GoogleOrderCreator.createOrder("Gem pack", "gem_pack", ITEM, "5", null, "cp1", null, null, "USD", "lv9")
                .getRsp_data().getTrade_id();
        QueryResponse.ResponseBody unpaid = ((QueryResponse) OrderQueryApi.queryOrder(tradeId)).getRsp_data();
        assertEquals("01", unpaid.getOrder_status());
        assertEquals("cp1 gem_pack GOOGLEWALLET 5 lv9", unpaid.getOrder_id() + " " + unpaid.getPrd_id() + " "
                + unpaid.getPay_type() + " " + unpaid.getOrder_amt() + " " + unpaid.getAttach_info());
        assertTrue(server.markPaid(tradeId));
        assertEquals("00", ((QueryResponse) OrderQueryApi.queryOrder(tradeId)).getRsp_data().getOrder_status());

        assertTrue(OrderSyncApi.syncOrderStatus(tradeId, NotifyStatus.SUCCESSFUL));
        assertEquals("00", server.getSyncedStatus(tradeId));
        JSONObject notify = new JSONObject().put("trade_id", tradeId).put("gw_result", "0").put("gw_order_id", "GPA.1");
        assertTrue(GoogleOrderSync.syncOrderStatus(tradeId, notify, NotifyStatus.SUCCESSFUL));
        assertEquals("0", server.getSyncedStatus(tradeId));
    }

    @Test
    public void unknownTradesAreRefused() throws Exception {
        assertTrue(OrderQueryApi.queryOrder("T1") instanceof String);
        assertFalse(OrderSyncApi.syncOrderStatus("T1", NotifyStatus.FAILURE));
        assertFalse(GoogleOrderSync.syncOrderStatus("T1", new JSONObject().put("trade_id", "T1"), NotifyStatus.SUCCESSFUL));
        assertNull(server.getSyncedStatus("T1"));
    }

    @Test
    public void storedEventsAreUploadedOnceTheServerTakesThem() throws Exception {
        // A server that answers every post with an error takes the first try.
        final CountDownLatch posted = new CountDownLatch(1);
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            posted.countDown();
        });
        failing.start();
        System.setProperty("payment.server", "http://127.0.0.1:" + failing.getAddress().getPort());

        Handler uploader = LogUploader.createUploadHandler(context);
        Logs.a("PayPage", "opened", "page=10001");
        Logs.a("PayPage", "closed");
        uploader.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        failing.stop(0);
        await(() -> "0,0".equals(statuses()));
        assertTrue(server.getLogs().isEmpty());

        System.setProperty("payment.server", server.getAddress());
        uploader.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "1,1".equals(statuses()));
        assertEquals(2, server.getLogs().size());
        assertEquals("opened", new JSONObject(server.getLogs().get(0)).getString("event"));
        assertEquals("100234", new JSONObject(server.getLogs().get(1)).getString("app_id"));
    }

    /** The stored events' send states, in order: 0 unsent, 1 sent, 2 being sent. */
    private String statuses() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("payment_log.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery("select status from t_Log order by id", null)) {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? "," : "").append(c.getInt(0));
            }
        } finally {
            db.close();
        }
        return sb.toString();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
