package com.brivovia.payment.ui.page;

/**
 * Page 10007: the payment went through.
 */
public class PaymentSuccessPage extends PaymentResultPage {

	public PaymentSuccessPage() {
		// The icon is read from PageSectionComponent's image directory in the jar.
		super(10007, "PaymentSuccessPage", "paySuccessTitle", "paySuccessTips", "uc.9game.smile.png");
	}
}
