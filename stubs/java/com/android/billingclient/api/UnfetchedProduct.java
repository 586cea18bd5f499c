// Stand-in for Play Billing's UnfetchedProduct: a product whose details could not be fetched,
// with the reason (StatusCode).
package com.android.billingclient.api;

public final class UnfetchedProduct {

    public static final class StatusCode {
        public static final int UNKNOWN = 0;
        public static final int INVALID_PRODUCT_ID_FORMAT = 2;
        public static final int PRODUCT_NOT_FOUND = 3;
        public static final int NO_ELIGIBLE_OFFER = 4;

        private StatusCode() {
        }
    }

    private final String productId;
    private final String productType;
    private final int statusCode;

    UnfetchedProduct(String productId, String productType, int statusCode) {
        this.productId = productId;
        this.productType = productType;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{productId=" + productId + ", productType=" + productType + ", statusCode=" + statusCode + "}";
    }
}
