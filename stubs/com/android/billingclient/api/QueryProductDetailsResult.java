// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> found;

    /**
     * No list of unfetched products here, unlike the library's getUnfetchedProductList.
     */
    QueryProductDetailsResult(List<ProductDetails> found) { this.found = found; }
    public List<ProductDetails> getProductDetailsList() { return found; }
}
