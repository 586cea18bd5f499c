// Stand-in for Play Billing's QueryProductDetailsResult (Play Billing 8): the fetched product
// details and the products that could not be fetched.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {

    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    private QueryProductDetailsResult(List<ProductDetails> details, List<UnfetchedProduct> unfetched) {
        this.productDetailsList = Collections.unmodifiableList(new ArrayList<>(details));
        this.unfetchedProductList = Collections.unmodifiableList(new ArrayList<>(unfetched));
    }

    static QueryProductDetailsResult create(List<ProductDetails> details, List<UnfetchedProduct> unfetched) {
        return new QueryProductDetailsResult(details, unfetched);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
