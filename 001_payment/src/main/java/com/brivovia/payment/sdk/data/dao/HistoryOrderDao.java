package com.brivovia.payment.sdk.data.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.lib.logger.Logs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Local store for order history that is polled until a query result arrives, and then passed on to
 * the CP and the server.
 */
public class HistoryOrderDao {

	private static String logTag = "HistoryOrderDao";

	// 是否设为限时订单的标志
	public static final String FLAG_ON = "1";

	/**
	 * 提取到期订单
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<HistoryOrder> fetchDueOrders(Context context) {
		// Due orders are those flagged with isThirtyMinsOrder = 1 and still marked isQuery = 0.
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		// fetch the order list where isThirtyMinsOrder = true and isQuery =
		// false
		String command = "select historyOrderId,tradeId,ext_info,order_time,queryResult from t_HistoryOrder "
				+ "where isThirtyMinsOrder = 1 and isQuery = 0";
		// execute sql
		Cursor c = database.rawQuery(command, null);

		ArrayList<HistoryOrder> orderList = new ArrayList<HistoryOrder>();
		String expiredIds = "";

		// traverse all the query results
		while (c.moveToNext()) {
			HistoryOrder order = new HistoryOrder();
			order.historyOrderId = c.getInt(c.getColumnIndex("historyOrderId"));
			order.tradeId = c.getString(c.getColumnIndex("tradeId"));
			// ext_info is never read from the row, and extInfo is always returned as empty.
			order.extInfo = "";
			order.orderTime = c.getString(c.getColumnIndex("order_time"));

			try {
				order.queryResult = c.getString(c
						.getColumnIndex("queryResult"));
			} catch (Exception e) {

			}

			// An order older than two days is returned only while it has no query result. Once it
			// has one, it is moved out of the due set.
			if (isExpired(order.orderTime)) {
				// an expired order that already has a query result is collected
				// for the flag update below
				if (!TextUtils.isEmpty(order.queryResult)) {
					// Builds a comma list of integer ids, for example "3,7,". Integers alone can
					// be concatenated into the SQL without quoting.
					expiredIds += order.historyOrderId + ",";
				} else {
					orderList.add(order);
				}
			} else {
				// if it's not expired return it
				orderList.add(order);
			}
		}

		// close cursor
		c.close();

		// take the collected orders out of the due list
		if (!TextUtils.isEmpty(expiredIds)) {
			// get rid of last comma
			if (expiredIds.endsWith(",")) {
				int commaPos = expiredIds.length() - 1;
				expiredIds = expiredIds.substring(0, commaPos);
			}
			// set isThirtyMinsOrder of these orders to 2
			command = new StringBuffer()
					.append("update t_HistoryOrder set isThirtyMinsOrder = 2")
					.append(" where historyOrderId in (" + expiredIds + ");")
					.toString();
			// The value 2 removes these rows from the isThirtyMinsOrder = 1 filter, so later
			// fetches skip them.
			database.execSQL(command);
		}

		return orderList;
	}

	/**
	 * 删除所有标示为已经同步的订单
	 */
	public static void deleteSyncedOrders() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		db.execSQL("delete from t_HistoryOrder where isServerSync = 1;");
	}

	/**
	 * 标示对应orderId为限时订单
	 * 
	 * @param context
	 * @param orderId
	 */
	public static void markThirtyMinsOrder(Context context, String orderId, String flag) {
		try {
			// execute update sql
			StringBuffer command = new StringBuffer();
			// flag is the value written. With no orderId, every row still at 0 is flagged, so args
			// holds only the flag to match the number of placeholders.
			Object[] args = new Object[] { flag };
			command.append("update t_HistoryOrder set isThirtyMinsOrder = ?");
			if (!TextUtils.isEmpty(orderId)) {
				command.append(" where tradeId = ?");
				args = new Object[] { flag, orderId };
			} else {
				command.append(" where isThirtyMinsOrder = 0");
			}
			SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
			database.execSQL(command.toString(), args);
		} catch (Exception ex) {
			Logs.e(logTag, "Order:" + orderId + " Update ThirtyMins Order Fail Msg:"
					+ ex.getMessage());
		}
	}

	/**
	 * 更新订单状态
	 * 
	 * @param context
	 * @param orderId
	 * @param queryResult
	 */
	public static void updateQueryResult(Context context, String orderId,
			String queryResult) {
		try {
			// Setting isQuery back to 0 keeps the row in fetchDueOrders. Once it has expired with
			// this result present, it drops out.
			StringBuffer command = new StringBuffer()
					.append("update t_HistoryOrder set queryResult = ?")
					.append(",isQuery = 0")
					.append(" where tradeId = ?");
			// execute update sql
			SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
			database.execSQL(command.toString(), new Object[] { queryResult, orderId });
		} catch (Exception ex) {
			Logs.e(logTag, "Order:" + orderId + " Insert Into DB Fail Msg:"
					+ ex.getMessage());
		}
	}

	/**
	 * 加入数据库
	 * 
	 * @param context
	 * @param orderId
	 * @param orderTime
	 * @param extInfo
	 */
	public static void insertOrder(Context context, String orderId,
			String orderTime, String extInfo) {
		try {
			// insert information into tables
			StringBuffer command = new StringBuffer().append(
					"insert into t_HistoryOrder ").append(
					"(tradeId,isQuery,order_time,ext_info) values ");
			// The generated SQL is values (?,0,?,''): tradeId and order_time are bound, isQuery
			// starts at 0 and ext_info is an empty string, so extInfo is ignored.
			command.append("(").append("?,")
					.append("0").append(",?")
					.append(",'").append("").append("');");
			SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
			database.execSQL(command.toString(), new Object[] { orderId, orderTime });
		} catch (Exception ex) {
			Logs.e(logTag, "Order:" + orderId + " Insert Into DB Fail Msg:"
					+ ex.getMessage());
		}
	}

	/**
	 * 判断订单时间是否已超过两天
	 * 
	 * @param orderTime
	 * @return
	 */
	private static boolean isExpired(String orderTime) {
		try {
			// make sure the order in the correct format
			if (orderTime.length() >= 14) {
				// chop the unnecessary string
				orderTime = orderTime.substring(0, 14) + " +0800";
				// get current time
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());
				// format the order time
				Calendar orderCal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyyMMddHHmmss Z");
				sdf.setTimeZone(TimeZone.getDefault());
				orderCal.setTime(sdf.parse(orderTime));
				// calculate the interval
				if ((now.getTimeInMillis() - orderCal.getTimeInMillis()) / 1000 > 2 * 24 * 60 * 60) {
					// it's expired
					return true;
				}
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * 获取CP已经返回结果的订单列表
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<HistoryOrder> getCpNotifiedOrders(Context context) {
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		// Orders whose CP result is stored but not yet synced to the server.
		String command = "select historyOrderId,tradeId,CPResp  from t_HistoryOrder where isCPNotify = 1 and isQuery = 1 and isServerSync = 0";
		// execute sql
		Cursor c = database.rawQuery(command, null);

		ArrayList<HistoryOrder> orderList = new ArrayList<HistoryOrder>();

		// traverse all the query results
		while (c.moveToNext()) {
			HistoryOrder order = new HistoryOrder();
			order.historyOrderId = c.getInt(c.getColumnIndex("historyOrderId"));
			order.tradeId = c.getString(c.getColumnIndex("tradeId"));
			order.cpResp = c.getString(c.getColumnIndex("CPResp"));
			orderList.add(order);
		}
		c.close();

		return orderList;
	}

	/**
	 * 标示指定orderId已同步
	 * 
	 * @param orderId
	 */
	public static void markServerSynced(Context context, String orderId) {
		try {
			StringBuffer command = new StringBuffer().append("update t_HistoryOrder set isServerSync = 1 ");
			// An empty orderId skips the update entirely, so no rows are touched.
			if (!TextUtils.isEmpty(orderId)) {
				command.append(" where tradeId = ?");
				// execute update sql
				SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
				db.execSQL(command.toString(), new Object[] { orderId });
			}
		} catch (Exception ex) {
			Logs.e(logTag, "Order:" + orderId + " Update CPResp To DB Fail Msg:"
					+ ex.getMessage());
		}
	}

	/**
	 * 更新CP对订单的处理结果。
	 * 
	 * @param orderId
	 * @param cpResp
	 */
	public static void updateCpResp(Context context, String orderId,
			String cpResp) {
		try {
			StringBuffer command = new StringBuffer().append("update t_HistoryOrder set isCPNotify = 1, isQuery = 1 ,CPResp = ?");
			// As in markServerSynced, an empty orderId means nothing is updated.
			if (!TextUtils.isEmpty(orderId)) {
				command.append(" where tradeId = ?");
				// execute update sql
				SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
				db.execSQL(command.toString(), new Object[] { cpResp, orderId });
			}
		} catch (Exception ex) {
			Logs.e(logTag, "Order:" + orderId + " Update CPResp To DB Fail Msg:"
					+ ex.getMessage());
		}
	}

	/**
	 * 取出并未通知CP的已查询订单。
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<HistoryOrder> getUnnotifiedQueriedOrders(Context context, String orderId) {

		String command;
		String[] args = null;
		// With an empty orderId, all queried but unnotified orders are returned. Otherwise only
		// the order with that tradeId is returned.
		if (TextUtils.isEmpty(orderId)) {
			command = "select historyOrderId,tradeId,queryResult from t_HistoryOrder where isCPNotify = 0 and isQuery = 1";
		} else {
			command = "select historyOrderId,tradeId,queryResult from t_HistoryOrder where isCPNotify = 0 and isQuery = 1 and tradeId = ?";
			args = new String[] { orderId };
		}

		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);

		// execute sql
		Cursor c = database.rawQuery(command, args);

		ArrayList<HistoryOrder> orderList = new ArrayList<HistoryOrder>();

		// traverse all the query results
		while (c.moveToNext()) {
			HistoryOrder order = new HistoryOrder();
			order.historyOrderId = c.getInt(c.getColumnIndex("historyOrderId"));
			order.tradeId = c.getString(c.getColumnIndex("tradeId"));
			order.queryResult = c.getString(c.getColumnIndex("queryResult"));
			orderList.add(order);
		}

		// close cursor
		c.close();

		return orderList;
	}

}
