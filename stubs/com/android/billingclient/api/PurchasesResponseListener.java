// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> found);
}
