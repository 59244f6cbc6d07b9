package com.brivovia.payment.ui.page;

import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.entity.PaymentType;

/**
 * Texts the pages show for a failed order.
 */
public class UIUtil {

	/** Pay type name to the key of the text its menu shows. */
	private static final String[][] PAY_TYPE_KEYS = {
			{"SMS", "menuPhoneNoTxt"}, {"CARRIER_BILLING", "menuCarrierBilling"},
			{"GOOGLEWALLET", "menuGoogleWalletPayTxt"}, {"CREDIT_CARD", "menuCreditCardPayTxt"},
			{"DEBIT_CARD", "menuDebitCardTxt"}, {"NET_BANK", "menuNetBankTxt"}, {"PAYTM_WALLET", "menuPayTMTxt"},
			{"ONE_CARD", "menuOneCardTxt"}, {"CASH_U", "menuCashUTxt"}, {"ATM", "menuATM"}, {"MOL", "menuMOL"},
			{"UNIPIN_EXPRESS", "menuUnipinExpress"}, {"TELKOMSEL_VOUCHER", "menuTelkomselVoucher"},
			{"XL_VOUCHER", "menuXLVoucher"}, {"CODA_SEVEN", "menuCodaSeven"},
			{"NINEGAMETEST", "menuBrivoViaTestPayTxt"}};

	/**
	 * The message for a server error code: the text of key "errorCode" + code, in which {product},
	 * {price} and {payType} stand for the product's name, its price with currency and the pay
	 * type's menu text. A code with no such text that is itself a text key (such as
	 * "orderCreatintgFailTips") gives that key's text; any other code gives "payError" with the code.
	 */
	public static String getMsgByErrorCode(String errorCode, PaymentType type, Product product) {
		// A null code makes the key "errorCodenull", since concatenation writes null as that text.
		String key = "errorCode" + errorCode;
		String msg = ResourceStrings.getString(key);
		// A text equal to its key means ResourceStrings has no text for it.
		if (msg.equals(key)) {
			if (errorCode == null) {
				return ResourceStrings.getString("payError");
			}
			msg = ResourceStrings.getString(errorCode);
			// E.g. code 123 with no text becomes the payError text followed by " (123)".
			return msg.equals(errorCode) ? ResourceStrings.getString("payError") + " (" + errorCode + ")" : msg;
		}
		String name = product == null || product.getName() == null ? "" : product.getName();
		// Price and currency joined by a space, e.g. "0.99 USD"; no product gives empty strings.
		String price = product == null ? "" : product.getPrice() + " " + product.getCurrencyId();
		return msg.replace("{product}", name).replace("{price}", price).replace("{payType}", payTypeText(type));
	}

	private static String payTypeText(PaymentType type) {
		if (type == null) {
			return "";
		}
		for (String[] entry : PAY_TYPE_KEYS) {
			if (entry[0].equals(type.getName())) {
				return ResourceStrings.getString(entry[1]);
			}
		}
		// A pay type not in the table shows its raw name.
		return type.getName();
	}
}
