// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> found);
}
