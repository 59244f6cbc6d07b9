package com.brivovia.payment.sdk.entity;

/**
 * Pay methods, named as the server names them in sorted_pay_methods and type_rule. A constant
 * also holds the server's PayType entry it was last matched with (set by the pay-type filter),
 * so the amount rules can be read back from it.
 */
public enum PaymentType {
    SMS,
    CARRIER_BILLING,
    GOOGLEWALLET,
    CREDIT_CARD,
    DEBIT_CARD,
    NET_BANK,
    PAYTM_WALLET,
    ONE_CARD,
    CASH_U,
    ATM,
    MOL,
    UNIPIN_EXPRESS,
    TELKOMSEL_VOUCHER,
    XL_VOUCHER,
    CODA_SEVEN,
    NINEGAMETEST,
    NOT_SUPPORT;

    /**
     * One value per constant for the whole process, so the last filter run wins; null until a
     * filter has set it.
     */
    private AuthResponse.ResponseBody.PayType type;

    public String getName() {
        return name();
    }

    public AuthResponse.ResponseBody.PayType getType() {
        return type;
    }

    public void setType(AuthResponse.ResponseBody.PayType type) {
        this.type = type;
    }

    /** The constant named value (case ignored), NOT_SUPPORT for null or an unknown name. */
    public static PaymentType stringToValue(String value) {
        if (value != null) {
            for (PaymentType t : values()) {
                // Case is ignored, so "sms" and "Sms" both give SMS.
                if (t.name().equalsIgnoreCase(value)) {
                    return t;
                }
            }
        }
        // Any name not listed above lands here.
        return NOT_SUPPORT;
    }
}
