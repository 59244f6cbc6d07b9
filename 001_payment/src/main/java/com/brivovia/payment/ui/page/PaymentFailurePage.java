package com.brivovia.payment.ui.page;

/**
 * Page 10008: the payment did not go through.
 */
public class PaymentFailurePage extends PaymentResultPage {

	public PaymentFailurePage() {
		// A null icon name gives the header with the title alone.
		super(10008, "PaymentFailurePage", "payFailTitle", "payFailTips", null);
	}
}
