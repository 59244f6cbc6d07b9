/*
 * Decides which payment types the main page offers, and in what order. newFilterPayType takes the
 * sorted method keys from ShareVars.authResponse and, for each key, tries every PayType in the
 * response, so result order follows the key order. filterByTypeRule keeps a pair when the PayType
 * has a rule for that key and a type-1 product's price passes the amount list and the min and max
 * range. Then either the Google Play rules or the normal rules decide, depending on
 * GpRulesController.shouldApplyRules().
 */
package com.brivovia.payment.ui.page;

import android.content.Context;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.entity.AuthResponse;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.order.GpRulesController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PayTypeFilter {

	private static final String Tag = "PayTypeFilter";

	/**
	 * Returns null when pt has no rule for key, the price fails, or the key maps to NOT_SUPPORT.
	 */
	private static PaymentType filterByTypeRule(
			AuthResponse.ResponseBody.PayType pt, String key, Product info) {

		boolean isPassed = true;
		AuthResponse.ResponseBody.TypeRule tr = pt.getType_rule().get(key);
		if (tr == null)
			return null;


		// the price must be listed, or the list allows any amount (0)
		if (info.getType() == 1) {
			ArrayList<String> amt_list = (ArrayList<String>) tr.getAmt_list();
			isPassed = false;
			// For example, with price "0.99", the list ["0.49","0.99"] passes on its second entry
			// and ["0"] passes at once; an empty list fails. A non-numeric entry throws out of
			// this method, because only the range check is inside the try.
			for (int i = 0; i < amt_list.size(); i++) {
				if (Double.valueOf(amt_list.get(i)).doubleValue() == 0.0D) {
					isPassed = true;
					break;
				}

				if (!Double.valueOf(amt_list.get(i)).equals(
						Double.valueOf(info.getPrice()))) {
					continue;
				}
				isPassed = true;
				break;
			}
		}

		try {
			// check the price range
			if (info.getType() == 1) {
				String minValue = tr.getMin_value();
				String maxValue = tr.getMax_value();
				// Both bounds are inclusive. For example, with min "1" and max "10", price 0.99
				// fails and price 10 passes.
				if ((Double.valueOf(info.getPrice()).compareTo(Double
						.valueOf(maxValue)) > 0)
						|| (Double.valueOf(info.getPrice()).compareTo(Double
								.valueOf(minValue)) < 0))
					isPassed = false;
			}
		} catch (Exception ee) {
			Logs.e(Tag, "Unable to compare value region");
		}

		if (isPassed) {
			PaymentType paymentType = PaymentType.stringToValue(key);
			if (paymentType.equals(PaymentType.NOT_SUPPORT))
				return null;
			// PaymentType is switched on as an enum in PayMainPage, so setType stores pt on the
			// shared constant, and a later match for the same key replaces it.
			paymentType.setType(pt);
			return paymentType;
		}
		return null;
	}

	/**
	 * Without billing support nothing passes; with it, only GOOGLEWALLET does.
	 */
	private static boolean filterGPPaymentType(Context context,
			Product info, boolean isGooglePlayApiSupported, PaymentType pt) {
		boolean isPassed = true;
		if (!isGooglePlayApiSupported)
			return false;

		if (pt != PaymentType.GOOGLEWALLET) {
			isPassed = false;
		}
		return isPassed;
	}

	/**
	 * Rejects GOOGLEWALLET for type-2 products or when billing is unsupported, and SMS when
	 * PageUtil.isSimWorking is false; every other type passes.
	 */
	private static boolean filterNormalPaymentType(Context context,
			Product info, boolean isGooglePlayApiSupported, PaymentType pt) {

		boolean isPassed = true;
		if (pt == PaymentType.GOOGLEWALLET) {
			if (info.getType() == 2) {
				isPassed = false;
			}
		}

		// IF NOT SUPPORT SMS
		if (!PageUtil.isSimWorking(context) && pt == PaymentType.SMS) {
			Logs.e(Tag, "SMS Is Not Support");
			isPassed = false;
		}

		if (pt == PaymentType.GOOGLEWALLET && !isGooglePlayApiSupported) {
			Logs.e(Tag, "Google Is Not Support");
			isPassed = false;
		}

		return isPassed;
	}

	public static List<PaymentType> newFilterPayType(Context context,
			Product info, boolean isGooglePlayApiSupported) {
		Logs.d(Tag, "Start filterPayType[isGoogleSupport:"
				+ isGooglePlayApiSupported);
		// Needs the auth response to be stored already; a null response throws here.
		AuthResponse response = ShareVars.authResponse;
		List<AuthResponse.ResponseBody.PayType> ptList = response.getRsp_data()
				.getPay_type_info();
		List<PaymentType> result = new ArrayList<PaymentType>();

		String[] payMethods = response.getRsp_data()
				.getSortedPayMethods();

		boolean shouldFilterGP = GpRulesController.shouldApplyRules();
		for (String payMethod : payMethods) {

			Iterator<AuthResponse.ResponseBody.PayType> ite = ptList.iterator();
			while (ite.hasNext()) {
				AuthResponse.ResponseBody.PayType pt = ite.next();
				PaymentType type = filterByTypeRule(pt, payMethod, info);
				if (type != null
						&& (shouldFilterGP ? filterGPPaymentType(context, info,
								isGooglePlayApiSupported, type)
								: filterNormalPaymentType(context, info,
										isGooglePlayApiSupported, type))) {
					result.add(type);

					// In Google Play mode each key adds at most one entry. In normal mode the scan
					// goes on, so the same key can be added once for each matching PayType.
					if (shouldFilterGP) {
						break;
					}

				}
			}
		}
		return result;
	}
}
