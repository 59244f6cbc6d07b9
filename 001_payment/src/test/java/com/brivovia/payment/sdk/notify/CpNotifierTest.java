package com.brivovia.payment.sdk.notify;

import android.content.Context;

import com.brivovia.payment.Replies;
import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.data.dao.HistoryOrder;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.QueryResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CpNotifierTest {

    private Context context;
    private final List<Object> shown = new ArrayList<Object>();
    private Response received;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        GlobalConfig.appContext = context;
        // The sync of the game's answer finds no server.
        System.setProperty("payment.server", "http://127.0.0.1:9");
        Replies.useKeys();
        DatabaseManager.getInstance().getDatabase(0).execSQL("delete from t_HistoryOrder");
        // The notifier needs a stored T1 row to record the game's answer in.
        HistoryOrderDao.insertOrder(context, "T1", "", "");
        // Records the first value of each message shown to the player.
        ShareVars.callback = data -> shown.add(data[0]);
    }

    @After
    public void tearDown() {
        System.clearProperty("payment.server");
        UCCallbackListenersSets.setPayListener(null);
        ShareVars.callback = null;
    }

    /**
     * The game answers by setting the message on the response it receives, and the notifier reads
     * it back from there.
     */
    private void gameAnswers(final String answer) {
        UCCallbackListenersSets.setPayListener(new SDKCallbackListener() {
            @Override
            public void onSuccessful(int status, Response response) {
                received = response;
                response.setMessage(answer);
            }

            @Override
            public void onErrorResponse(SDKError error) {
            }
        });
    }

    private static QueryResponse paidOrder() throws Exception {
        return QueryResponse.parse(Replies.ok(new JSONObject("{\"trade_id\":\"T1\",\"order_id\":\"cp1\","
                + "\"prd_id\":\"gem\",\"prd_name\":\"Gem\",\"prd_type\":\"1\",\"currency_id\":\"USD\","
                + "\"pay_type\":\"SMS\",\"order_amt\":\"5\",\"rate\":\"1\",\"order_status\":\"00\",\"finish_time\":\"\"}")));
    }

    private String storedAnswer() {
        ArrayList<HistoryOrder> answered = HistoryOrderDao.getCpNotifiedOrders(context);
        return answered.isEmpty() ? null : answered.get(0).cpResp;
    }

    @Test
    public void paidOrderReachesTheGameAndItsAnswerIsStored() throws Exception {
        // Any non-null answer is stored, whether "00" or "01".
        for (String answer : new String[]{"00", "01"}) {
            gameAnswers(answer);
            assertTrue(CpNotifier.notifyCpFromQuery(context, paidOrder()));
            assertEquals(101, received.getType());
            assertEquals("cp1", new JSONObject(received.getData()).getString("CP_ORDER_ID"));
            // Not synced, since the server could not be reached.
            assertEquals(answer, storedAnswer());
        }
        // Each notification shows 10007 once.
        assertEquals("[10007, 10007]", shown.toString());
    }

    @Test
    public void noAnswerLeavesTheOrderOpen() throws Exception {
        // A null answer means the game was not told. The call returns false, and nothing is stored
        // or shown.
        gameAnswers(null);
        assertFalse(CpNotifier.notifyCpFromQuery(context, paidOrder()));
        assertEquals(null, storedAnswer());
        assertTrue(shown.isEmpty());
    }
}
