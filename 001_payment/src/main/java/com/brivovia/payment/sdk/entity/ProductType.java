package com.brivovia.payment.sdk.entity;

/**
 * Product type as sent in "prd_type": "1" a priced item, "2" virtual currency.
 */
public enum ProductType {
    ITEM("1"),
    VIRTUAL_CURRENCY("2");

    private final String name;

    ProductType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type whose name is value, or null for any other text. */
    public static ProductType stringToValue(String value) {
        for (ProductType t : values()) {
            // Exact match only: "1" or "2". " 1", "01" or null give null.
            if (t.name.equals(value)) {
                return t;
            }
        }
        return null;
    }
}
