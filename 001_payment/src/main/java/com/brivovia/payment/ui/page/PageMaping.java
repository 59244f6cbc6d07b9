package com.brivovia.payment.ui.page;

import java.util.HashMap;
import java.util.Map;

/**
 * Page id to page class; PageController creates every page through this table.
 */
public class PageMaping {

	/**
	 * Keys must equal each page's own pageId (PaymentWebPage uses 10009); 10000 is the default
	 * PageConstants.MAIN_PAGE.
	 */
	public static final Map<Integer, Class<?>> map = new HashMap<Integer, Class<?>>();

	static {
		map.put(10000, PayMainPage.class);
		map.put(10001, ProductListPage.class);
		map.put(10002, PageQuickPayConfirm.class);
		map.put(10003, PaymentProcessPage.class);
		map.put(10004, SMSPayMobileInputPage.class);
		map.put(10005, SMSPayMsgSendingPage.class);
		map.put(10006, PaymentWallPayPage.class);
		map.put(10007, PaymentSuccessPage.class);
		map.put(10008, PaymentFailurePage.class);
		map.put(10009, PaymentWebPage.class);
	}
}
