package com.brivovia.payment.ui.page;

/**
 * Page ids shared by the page controller.
 */
public class PageConstants {

	/** Id of the page the pay flow opens on; back on it leaves the SDK. Set per pay flow. */
	public static int MAIN_PAGE = 10000;
}
