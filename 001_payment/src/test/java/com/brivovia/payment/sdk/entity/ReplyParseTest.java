package com.brivovia.payment.sdk.entity;

import com.brivovia.payment.Replies;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.notify.ShareVars;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ReplyParseTest {

    private interface Parse {
        Object parse(String reply) throws Exception;
    }

    /**
     * One order body is used for every order reply type. Each parser reads only its own fields.
     */
    private static final JSONObject ORDER = json("{\"trade_id\":\"T1\",\"order_time\":\"20261212101010\","
            + "\"order_amt\":\"5\",\"sms_port\":\"1234\",\"sms_cmd\":\"PAY T1\",\"pay_url\":\"http://pay/T1\"}");

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        // Replies from Replies.ok verify under these keys. Clearing ShareVars lets a failed parse
        // show as null.
        Replies.useKeys();
        ShareVars.authResponse = null;
        ShareVars.products = null;
    }

    @Test
    public void authReplyIsStoredForTheSdk() throws Exception {
        JSONObject body = new JSONObject()
                .put("products", new JSONArray()
                        .put(json("{\"prd_id\":\"gem\",\"prd_name\":\"Gem\",\"price\":\"5\",\"prd_type\":1,\"currency_id\":\"USD\"}"))
                        .put(json("{\"prd_id\":\"coin\",\"prd_name\":\"Coins\",\"price\":\"0\",\"prd_type\":2,\"rate\":\"100\"}")))
                .put("pay_type_info", new JSONArray().put(json(
                        "{\"type_rule\":{\"SMS\":{\"amt_list\":[\"5\",\"0\"],\"min_value\":\"1\",\"max_value\":\"50\"}}}")))
                .put("sorted_pay_methods", new JSONArray().put("SMS").put("CREDIT_CARD"))
                .put("pay_method_show_type", 1);

        // Parsing stores the reply and products in ShareVars for the SDK to read.
        AuthResponse.parse(Replies.ok(body));

        AuthResponse.ResponseBody stored = ShareVars.authResponse.getRsp_data();
        assertArrayEquals(new String[]{"SMS", "CREDIT_CARD"}, stored.getSortedPayMethods());
        assertEquals(1, stored.getPayMethodShowType());
        AuthResponse.ResponseBody.TypeRule sms = stored.getPay_type_info().get(0).getType_rule().get("SMS");
        // The amount list is kept exactly as given, "0" included.
        assertEquals("[5, 0]", sms.getAmt_list().toString());
        assertEquals("50", sms.getMax_value());
        // Products keep reply order, and a type 2 product keeps its rate.
        Product coin = ShareVars.products.get(1);
        assertEquals("coin", coin.getId());
        assertEquals(2, coin.getType());
        assertEquals("100", coin.getRate());
    }

    @Test
    public void authErrorOrBadSignatureStoresNothing() throws Exception {
        expectFailure(Replies.error("1001", "unknown app"));
        // Signed with APP's private key, which does not match the SERVER public key set by
        // useKeys.
        expectFailure(Replies.signed("ok", "{}", Replies.base64(Replies.APP.getPrivate().getEncoded())));
        assertNull(ShareVars.authResponse);
        assertNull(ShareVars.products);
    }

    /**
     * Any exception counts as the auth failing.
     */
    private static void expectFailure(String reply) {
        try {
            AuthResponse.parse(reply);
            fail("parsed " + reply);
        } catch (Exception expected) {
            // the auth fails
        }
    }

    @Test
    public void orderRepliesCarryTheirOrder() throws Exception {
        String reply = Replies.ok(ORDER);
        assertEquals("T1", GoogleWalletOrderResponse.parse(reply).getRsp_data().getTrade_id());
        OperatorOrderResponse.ResponseBody sms = OperatorOrderResponse.parse(reply).getRsp_data();
        assertEquals("1234", sms.getSms_port());
        assertEquals("PAY T1", sms.getSms_cmd());
        assertEquals("http://pay/T1", WapOrderResponse.parse(reply).getRsp_data().getPay_url());
        assertEquals("ok", SyncResponse.parse(reply).getStatus());

        QueryResponse query = QueryResponse.parse(Replies.ok(json("{\"trade_id\":\"T1\",\"order_id\":\"cp1\","
                + "\"prd_id\":\"gem\",\"prd_name\":\"Gem\",\"prd_type\":\"1\",\"currency_id\":\"USD\",\"pay_type\":\"SMS\","
                + "\"order_amt\":\"5\",\"rate\":\"1\",\"order_status\":\"00\",\"finish_time\":\"\"}")));
        assertEquals("00", query.getRsp_data().getOrder_status());
        assertEquals("cp1", query.getRsp_data().getOrder_id());
    }

    @Test
    public void errorRepliesKeepTheirErrorCode() throws Exception {
        String reply = Replies.error("2003", "product off sale");
        // Error replies carry no sign, yet every parser returns their error code without throwing.
        assertEquals("2003", GoogleWalletOrderResponse.parse(reply).getErrorCode());
        assertEquals("2003", OperatorOrderResponse.parse(reply).getErrorCode());
        assertEquals("2003", QueryResponse.parse(reply).getErrorCode());
        assertEquals("error", SyncResponse.parse(reply).getStatus());
    }

    @Test
    public void aChangedOrBadlySignedReplyIsRefused() throws Exception {
        // Replacing T1 after signing changes the signed text, so the sign no longer matches.
        String changed = Replies.ok(ORDER).replace("T1", "T2");
        String wrongKey = Replies.signed("ok", ORDER.toString(), Replies.base64(Replies.APP.getPrivate().getEncoded()));
        Parse[] parses = {GoogleWalletOrderResponse::parse, OperatorOrderResponse::parse,
                QueryResponse::parse, SyncResponse::parse, WapOrderResponse::parse};
        for (String reply : new String[]{changed, wrongKey}) {
            for (Parse parse : parses) {
                try {
                    parse.parse(reply);
                    fail("accepted " + reply);
                } catch (Exception expected) {
                    // Every parser refuses with the same message.
                    assertEquals("Verify Signature Error", expected.getMessage());
                }
            }
        }
    }
}
