// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The store's side. It starts empty, answering OK and unpaid; only tests fill it, set a failure
    // code for "setup", "products" or a purchase type, or report updates through last.listener.
    public static final List<ProductDetails> catalogue = new ArrayList<>();
    public static final Map<String, List<Purchase>> purchases = new HashMap<>();
    public static final Map<String, Integer> codes = new HashMap<>();
    public static BillingClient last;

    public final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean open;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored here; the library's client connects to the Play service through it.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener updates;

        public Builder setListener(PurchasesUpdatedListener updates) { this.updates = updates; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams parameters) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        /**
         * Records each client in the static last, which the library lacks, and builds with no
         * check for a listener or pending purchases, both of which the library's build requires.
         */
        public BillingClient build() { return last = new BillingClient(updates); }
    }

    private static BillingResult result(String key) { return new BillingResult(codes.getOrDefault(key, BillingResponseCode.OK)); }

    public boolean isReady() { return ready; }

    /** Answers on the main thread, unless the connection has been ended meanwhile. */
    public void startConnection(BillingClientStateListener state) {
        BillingResult result = result("setup");
        open = true;
        main.post(() -> {
            if (!open) return;
            ready = result.getResponseCode() == BillingResponseCode.OK;
            state.onBillingSetupFinished(result);
        });
    }

    public void endConnection() { open = ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams parameters, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : parameters.products) {
            for (ProductDetails product : catalogue) {
                if (product.getProductId().equals(asked.id) && product.getProductType().equals(asked.type)) found.add(product);
            }
        }
        BillingResult result = result("products");
        main.post(() -> answer.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams parameters, PurchasesResponseListener answer) {
        BillingResult result = result(parameters.type);
        List<Purchase> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) found.addAll(purchases.getOrDefault(parameters.type, List.of()));
        main.post(() -> answer.onQueryPurchasesResponse(result, found));
    }

    /** No store is here to sell anything. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams parameters) {
        // Always BILLING_UNAVAILABLE with nothing shown; the library launches the Play purchase
        // flow.
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }
}
