package com.brivovia.payment.sdk.data.dao;

import android.content.Context;

import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.lib.global.GlobalConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderDaoTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        GlobalConfig.appContext = context;
        // No background loop may start from a DAO call in these tests.
        GlobalConfig.serviceDestroy = true;
        // DatabaseManager is one shared instance, so rows from another test would show up here.
        DatabaseManager.getInstance().getDatabase(0).execSQL("delete from t_HistoryOrder");
        DatabaseManager.getInstance().getDatabase(0).execSQL("delete from t_GoogleOrder");
    }

    /** An order time as the server gives it (China time), hoursAgo before now. */
    private static String orderTime(int hoursAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The long literal keeps the product from overflowing int. For example, 600 hours is
        // 2,160,000,000 ms, which is past the int limit.
        return format.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
    }

    private static List<String> tradeIds(ArrayList<? extends Object> orders) {
        List<String> ids = new ArrayList<String>();
        for (Object order : orders) {
            ids.add(order instanceof HistoryOrder ? ((HistoryOrder) order).tradeId : ((GoogleOrder) order).tradeId);
        }
        return ids;
    }

    @Test
    public void historyOrderGoesFromPendingToDueToAnsweredToSynced() {
        HistoryOrderDao.insertOrder(context, "T1", orderTime(1), "ext");
        // A new order is not due until it has been marked.
        assertEquals("[]", tradeIds(HistoryOrderDao.fetchDueOrders(context)).toString());

        HistoryOrderDao.markThirtyMinsOrder(context, "T1", HistoryOrderDao.FLAG_ON);
        assertEquals("[T1]", tradeIds(HistoryOrderDao.fetchDueOrders(context)).toString());

        // A game answer takes the order out of the due set and keeps it as notified until it is
        // synced.
        HistoryOrderDao.updateCpResp(context, "T1", "00");
        assertEquals("[]", tradeIds(HistoryOrderDao.fetchDueOrders(context)).toString());
        HistoryOrder answered = HistoryOrderDao.getCpNotifiedOrders(context).get(0);
        assertEquals("T1", answered.tradeId);
        assertEquals("00", answered.cpResp);

        HistoryOrderDao.markServerSynced(context, "T1");
        assertTrue(HistoryOrderDao.getCpNotifiedOrders(context).isEmpty());
    }

    @Test
    public void anExpiredOrderLeavesTheDueSetOnceItHasAQueryResult() {
        for (String id : new String[]{"OLD_ANSWERED", "OLD_OPEN", "NEW_ANSWERED"}) {
            HistoryOrderDao.insertOrder(context, id, orderTime(id.startsWith("OLD") ? 72 : 1), "");
        }
        // An empty trade id marks every stored order.
        HistoryOrderDao.markThirtyMinsOrder(context, "", HistoryOrderDao.FLAG_ON);
        HistoryOrderDao.updateQueryResult(context, "OLD_ANSWERED", "01");
        HistoryOrderDao.updateQueryResult(context, "NEW_ANSWERED", "01");

        // OLD_ANSWERED is dropped because it is expired and answered. OLD_OPEN has no result, and
        // NEW_ANSWERED is not expired, so both stay due.
        assertEquals("[OLD_OPEN, NEW_ANSWERED]", tradeIds(HistoryOrderDao.fetchDueOrders(context)).toString());
        // Fetching again gives the same set, so a fetch does not change the orders.
        assertEquals("[OLD_OPEN, NEW_ANSWERED]", tradeIds(HistoryOrderDao.fetchDueOrders(context)).toString());
    }

    @Test
    public void googleOrderIsPendingOnceCreatedAndQueriedUntilTheGameWasTold() {
        GoogleOrderDao.saveOrder(context, "G1", "{\"respData\":{}}");
        // A saved order is not pending until it is created with a gateway order id.
        assertTrue(GoogleOrderDao.getPendingOrders(context).isEmpty());

        GoogleOrderDao.updateOrderCreated(context, "G1", "GPA.1", "{\"purchaseState\":0}");
        GoogleOrder pending = GoogleOrderDao.getPendingOrders(context).get(0);
        assertEquals("GPA.1", pending.gwOrderId);
        assertEquals("{\"respData\":{}}", pending.extInfo);

        GoogleOrderDao.markServerSynced(context, "G1");
        // Syncing with the server ends pending. A query result then keeps the order in the queried
        // list until the game is told.
        assertTrue(GoogleOrderDao.getPendingOrders(context).isEmpty());

        GoogleOrderDao.updateQueryResult(context, "G1", "paid");
        assertEquals("paid", GoogleOrderDao.getQueriedOrders(context).get(0).queryResp);
        GoogleOrderDao.markCpNotified(context, "G1");
        assertTrue(GoogleOrderDao.getQueriedOrders(context).isEmpty());
    }
}
