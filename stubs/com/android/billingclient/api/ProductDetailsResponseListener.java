// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult found);
}
