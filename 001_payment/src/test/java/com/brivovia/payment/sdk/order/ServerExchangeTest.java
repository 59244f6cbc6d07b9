package com.brivovia.payment.sdk.order;

import com.brivovia.payment.Replies;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.server.PaymentServer;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.entity.OperatorOrderResponse;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.entity.QueryResponse;
import com.brivovia.payment.sdk.entity.WapOrderResponse;
import com.brivovia.payment.sdk.notify.ShareVars;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SDK's requests against the payment server's stand-in, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {

    /**
     * The ProductType made from "1" is the kind each order below is placed with, except the one
     * made from "2".
     */
    private static final ProductType ITEM = ProductType.stringToValue("1");

    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the SDK finds it only through the
        // payment.server property set below.
        server = new PaymentServer().start(0);
        // The server checks the app's signatures with this public key. The SDK signs with the
        // matching private key and checks replies with the server's key. A mismatch on either side
        // gives -258.
        server.setAppPublicKey(Replies.base64(Replies.APP.getPublic().getEncoded()));
        GlobalConfig.appContext = RuntimeEnvironment.getApplication();
        GlobalConfig.appId = "100234";
        GlobalConfig.privateKey = Replies.base64(Replies.APP.getPrivate().getEncoded());
        GlobalConfig.publicKey = server.getPublicKey();
        System.setProperty("payment.server", server.getAddress());
        // ShareVars is static and outlives a test, so each test starts with no authorisation and
        // no catalogue.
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
        // A key other than the server's own, so the reply check fails.
        GlobalConfig.publicKey = Replies.base64(Replies.SERVER.getPublic().getEncoded());
        assertEquals(-258, authError());
        GlobalConfig.publicKey = server.getPublicKey();
        GlobalConfig.privateKey = Replies.base64(Replies.SERVER.getPrivate().getEncoded());
        assertEquals(-258, authError());
        // With nothing listening the request cannot connect, which gives -257. No failed attempt
        // leaves an authorisation behind.
        server.stop();
        assertEquals(-257, authError());
        assertNull(ShareVars.authResponse);
    }

    /**
     * Returns the code of the SDKError. Authorising without one fails the test.
     */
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
        // 14 characters, the length of a yyyyMMddHHmmss stamp.
        assertEquals(14, sms.getOrder_time().length());
        WapOrderResponse.ResponseBody wap = WapOrderCreator.createOrder(PaymentType.CREDIT_CARD, "Gold coins", "gold_coin",
                ProductType.stringToValue("2"), "300", "100", "cp3", null, null, "USD", null).getRsp_data();
        assertEquals("300", wap.getOrder_amt());
        assertNotEquals(google, sms.getTrade_id());
        assertNotEquals(sms.getTrade_id(), wap.getTrade_id());
    }

    @Test
    public void orderErrorsKeepTheirCodeAndNoAnswerGivesNull() {
        // A refused order still returns a response that carries the server's code. Only a missing
        // answer gives null.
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
        // queryOrder returns an Object: a QueryResponse for a known trade, a String when the trade
        // is refused.
        QueryResponse.ResponseBody unpaid = ((QueryResponse) OrderQueryApi.queryOrder(tradeId)).getRsp_data();
        // "01" while unpaid, "00" once markPaid has run.
        assertEquals("01", unpaid.getOrder_status());
        assertEquals("cp1 gem_pack GOOGLEWALLET 5 lv9", unpaid.getOrder_id() + " " + unpaid.getPrd_id() + " "
                + unpaid.getPay_type() + " " + unpaid.getOrder_amt() + " " + unpaid.getAttach_info());
        assertTrue(server.markPaid(tradeId));
        assertEquals("00", ((QueryResponse) OrderQueryApi.queryOrder(tradeId)).getRsp_data().getOrder_status());

        assertTrue(OrderSyncApi.syncOrderStatus(tradeId, NotifyStatus.SUCCESSFUL));
        assertEquals("00", server.getSyncedStatus(tradeId));
        JSONObject notify = new JSONObject().put("trade_id", tradeId).put("gw_result", "0").put("gw_order_id", "GPA.1");
        // The server keeps the last sync per trade, so the Google sync's gw_result "0" replaces
        // the "00" above.
        assertTrue(GoogleOrderSync.syncOrderStatus(tradeId, notify, NotifyStatus.SUCCESSFUL));
        assertEquals("0", server.getSyncedStatus(tradeId));
    }

    @Test
    public void unknownTradesAreRefused() throws Exception {
        // An unknown trade gives a String, not a QueryResponse, and its refused syncs record
        // nothing.
        assertTrue(OrderQueryApi.queryOrder("T1") instanceof String);
        assertFalse(OrderSyncApi.syncOrderStatus("T1", NotifyStatus.FAILURE));
        assertFalse(GoogleOrderSync.syncOrderStatus("T1", new JSONObject().put("trade_id", "T1"), NotifyStatus.SUCCESSFUL));
        assertNull(server.getSyncedStatus("T1"));
    }
}
