package com.brivovia.payment.sdk;

import java.io.Serializable;

/**
 * One product of the game's catalogue, as the auth reply lists it. Serializable because pages
 * hand it to each other in a Bundle ("productInfo").
 */
public class Product implements Serializable {

    /**
     * Fixed so that a Product in a Bundle still reads back after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    /**
     * Not final: the amount pages replace it for a virtual-currency product.
     */
    private String price;
    /** 1 priced item, 2 virtual currency (bought by amount at rate). */
    private final int type;
    /**
     * currencyId and rate come from optional catalogue fields and, like extInfo, may be null.
     */
    private final String currencyId;
    private final String rate;
    private final String extInfo;

    public Product(String id, String name, String price, int type, String currencyId, String rate,
            String extInfo) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.type = type;
        this.currencyId = currencyId;
        this.rate = rate;
        this.extInfo = extInfo;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    /** Set by the amount pages when the player picks the amount of a virtual-currency product. */
    public void setPrice(String price) {
        this.price = price;
    }

    public int getType() {
        return type;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public String getRate() {
        return rate;
    }

    /** May be null when the catalogue gives none. */
    public String getExtInfo() {
        return extInfo;
    }
}
