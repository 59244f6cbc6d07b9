package com.brivovia.payment.ui.page;

import android.app.Application;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.brivovia.payment.Replies;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.entity.AuthResponse;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.order.GpRulesController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    private static final Product GEM = new Product("gem", "Gem", "5", 1, "USD", null, null);
    private static final Product BIG_GEM = new Product("big", "Big gem", "20", 1, "USD", null, null);
    private static final Product COINS = new Product("coin", "Coins", "20", 2, "USD", "100", null);

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GlobalConfig.appContext = app;
        Replies.useKeys();
        sim(TelephonyManager.SIM_STATE_READY);
        // SMS at the listed 5; Google at any amount, no range; cards at any amount from 1 to 10;
        // net bank lists 5 but starts at 6.
        AuthResponse.parse(Replies.ok(new JSONObject("{\"products\":[],\"pay_method_show_type\":0,"
                + "\"sorted_pay_methods\":[\"SMS\",\"GOOGLEWALLET\",\"CREDIT_CARD\",\"NET_BANK\"],"
                + "\"pay_type_info\":[{\"type_rule\":{"
                + "\"SMS\":{\"amt_list\":[\"5\"],\"min_value\":\"1\",\"max_value\":\"50\"},"
                + "\"GOOGLEWALLET\":{\"amt_list\":[\"0\"]},"
                + "\"CREDIT_CARD\":{\"amt_list\":[\"0\"],\"min_value\":\"1\",\"max_value\":\"10\"},"
                + "\"NET_BANK\":{\"amt_list\":[\"5\"],\"min_value\":\"6\",\"max_value\":\"50\"}}}]}")));
    }

    private void sim(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(state);
    }

    private void channel(String id) {
        Bundle metaData = new Bundle();
        metaData.putString("channel_id", id);
        // Replaces the whole metaData Bundle, so channel_id is the only meta-data key left.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private String offered(Product product, boolean billing) {
        return PayTypeFilter.newFilterPayType(app, product, billing).toString();
    }

    @Test
    public void amountMustBeListedOrAnyAndWithinRange() {
        // At 5, SMS lists 5 within 1 to 50, Google takes any amount, and cards list 0 (any) with 5
        // within 1 to 10. Net bank lists 5, but 5 is below its minimum of 6.
        assertEquals("[SMS, GOOGLEWALLET, CREDIT_CARD]", offered(GEM, true));
        // At 20, SMS and net bank list only 5 and cards stop at 10, so only Google, which has no
        // range, remains.
        assertEquals("[GOOGLEWALLET]", offered(BIG_GEM, true));
        // the matched type carries the server's rules it was matched with
        assertEquals("[0]", PaymentType.GOOGLEWALLET.getType().getType_rule().get("GOOGLEWALLET")
                .getAmt_list().toString());
    }

    @Test
    public void deviceAndProductTypeLimitTheMethods() {
        sim(TelephonyManager.SIM_STATE_ABSENT);
        // With no SIM, SMS drops out, and with billing off, Google drops out, which leaves cards.
        assertEquals("[CREDIT_CARD]", offered(GEM, false));
        sim(TelephonyManager.SIM_STATE_READY);
        // a type 2 product skips the amount rules and never goes to Google
        assertEquals("[SMS, CREDIT_CARD, NET_BANK]", offered(COINS, true));
    }

    @Test
    @Config(instrumentedPackages = "com.brivovia.payment.sdk.order") // its clock is Robolectric's
    public void googlePlayChannelOffersOnlyGoogleUntilRunsAndDaysReachTheMinimums() {
        channel("GP_1");
        // The first process start: setUp's auth reply ran initRules without minimums.
        app.getSharedPreferences("gp_rules", 0).edit().clear().commit();
        GpRulesController.initRules(2, 0);
        // This is one run of the two required, so only Google is offered, and with billing off
        // nothing is.
        assertEquals("[GOOGLEWALLET]", offered(GEM, true));
        assertEquals("[]", offered(GEM, false));

        GpRulesController.initRules(2, 0);
        // The second run meets the minimum of 2, so every method that passes the amount rules
        // returns.
        assertEquals("[SMS, GOOGLEWALLET, CREDIT_CARD]", offered(GEM, true));

        GpRulesController.initRules(1, 1);
        // The run count is past 1, but less than a day has passed, so only Google is offered.
        assertEquals("[GOOGLEWALLET]", offered(GEM, true));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertEquals("[SMS, GOOGLEWALLET, CREDIT_CARD]", offered(GEM, true));

        channel("OTHER");
        GpRulesController.initRules(5, 5);
        // With another channel the minimums do not apply, even at 5 runs and 5 days.
        assertEquals("[SMS, GOOGLEWALLET, CREDIT_CARD]", offered(GEM, true));
    }

    @Test
    public void errorCodesGiveTheirMessage() {
        assertEquals("Mobile phone (SMS) is not available for Gem at the moment. Please choose another payment method.",
                UIUtil.getMsgByErrorCode("3001", PaymentType.SMS, GEM));
        assertEquals("The amount 5 USD is not accepted for Gem. Please choose another amount.",
                UIUtil.getMsgByErrorCode("2002", PaymentType.SMS, GEM));
        assertEquals("The order could not be created. Please check your network and try again.",
                UIUtil.getMsgByErrorCode("orderCreatintgFailTips", PaymentType.SMS, GEM));
        // An unknown code gives a generic message that carries the code.
        assertEquals("Payment error (9999)", UIUtil.getMsgByErrorCode("9999", PaymentType.SMS, GEM));
    }
}
