/*
 * Maps each supported subscription between its store product id and the short code the web page
 * uses. UNSUPPORTED, with "n/a" for both, is what every failed lookup returns. Lookups scan
 * values() for an exact, case-sensitive match, and a null input gives UNSUPPORTED. For example,
 * fromShortCode("m6_s") gives SUB_6M_SALE, whose product id is "sub_6months_sale".
 */
package com.dorrolix.sniper;

enum PurchaseNames {
    UNSUPPORTED("n/a", "n/a"),
    SUB_1M("subs_month_1", "m1"),
    SUB_3M("subs_month_3", "m3"),
    SUB_6M("subs_month_6", "m6"),
    SUB_1M_SALE("sub_1month_sale", "m1_s"),
    SUB_3M_SALE("sub_3months_sale", "m3_s"),
    SUB_6M_SALE("sub_6months_sale", "m6_s");

    static PurchaseNames fromShortCode(String shortCode) {
        for(PurchaseNames currName : PurchaseNames.values()) {
            if(currName.getShortCode().equals(shortCode))
                return currName;
        }

        return PurchaseNames.UNSUPPORTED;
    }

    static PurchaseNames fromProductId(String productId) {
        for(PurchaseNames currName : PurchaseNames.values()) {
            if(currName.getProductId().equals(productId))
                return currName;
        }

        return PurchaseNames.UNSUPPORTED;
    }

    String getShortCode() {
        return shortCode;
    }
    String getProductId() {
        return productId;
    }

    private final String productId;
    private final String shortCode;

    private PurchaseNames(String productId, String shortCode) {
        this.productId = productId;
        this.shortCode = shortCode;
    }
}
