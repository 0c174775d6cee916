/*
 * Exposes Google Play Billing to the web layer as the TaleWeaveBilling Capacitor plugin. connect
 * must succeed first, because products and restore reject while the shared client is absent or not
 * ready. products queries details for taleweave_ ids, caches priced products in details and the
 * chosen subscription offer token in offers, and returns them. restore merges owned in-app and
 * subscription purchases. Purchase updates reach the client listener and are forwarded to JS as
 * purchasesUpdated events.
 */
package com.ralsalia.taleweave;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "TaleWeaveBilling")
public class PlayBillingPlugin extends Plugin {
    /**
     * Static, so one instance is shared by every plugin instance.
     */
    static final SubscriptionClock membership = new SubscriptionClock();

    /**
     * Maps a product id to the ProductDetails last returned with a price by products; each query
     * first removes the entries for the ids it requests.
     */
    private final Map<String, ProductDetails> details = new ConcurrentHashMap<>();
    /**
     * Maps a product id to the offer token of its accepted monthly plan, refreshed the same way as
     * details.
     */
    private final Map<String, String> offers = new ConcurrentHashMap<>();
    /**
     * Holds the calls waiting on a startConnection in progress; connect adds to it on the UI
     * thread, and all of them are settled together when setup finishes.
     */
    private final List<PluginCall> connecting = new ArrayList<>();
    /**
     * Created by the first connect that finds it null, then reused.
     */
    private BillingClient client;

    @PluginMethod
    public void status(PluginCall call) {
        // elapsedMs is time since boot from SystemClock.elapsedRealtime, which keeps counting
        // through deep sleep and ignores wall-clock changes.
        call.resolve(new JSObject()
            .put("ready", BuildConfig.BILLING_READY)
            .put("testing", BuildConfig.BILLING_TESTING)
            .put("elapsedMs", SystemClock.elapsedRealtime()));
    }

    @PluginMethod
    public void manage(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Builds the Play subscriptions page URL with sku and package query parameters
                // naming this app's subscription.
                Uri uri = Uri
                    .parse("https://play.google.com/store/account/subscriptions")
                    .buildUpon()
                    .appendQueryParameter("sku", BuildConfig.SUBSCRIPTION_PRODUCT)
                    .appendQueryParameter("package", BuildConfig.APPLICATION_ID)
                    .build();
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                // Resolves once the intent is started, not when the user comes back.
                call.resolve();
            } catch (RuntimeException e) {
                // ActivityNotFoundException, thrown when nothing can open the URL, is a
                // RuntimeException and lands here.
                call.reject("Subscription management unavailable");
            }
        });
    }

    /**
     * Shapes a Purchase for JS as its token, its product ids and its numeric purchase state.
     */
    private JSObject purchase(Purchase p) {
        JSObject value = new JSObject();
        value.put("token", p.getPurchaseToken());
        value.put("products", new JSArray(p.getProducts()));
        value.put("state", p.getPurchaseState());
        return value;
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // All connection state is touched on the UI thread, so concurrent connect calls are
        // handled one after another.
        getActivity().runOnUiThread(() -> {
            if (client != null && client.isReady()) {
                call.resolve();
                return;
            }
            connecting.add(call);
            // Only the first waiting call starts a connection; later calls wait in connecting for
            // the same result.
            if (connecting.size() > 1) return;
            if (client == null) {
                // The listener forwards every purchase update to JS, including error results; a
                // true retain flag keeps the event for listeners that attach later.
                client = BillingClient.newBuilder(getContext())
                    .setListener((result, found) -> {
                        JSObject event = new JSObject();
                        event.put("code", result.getResponseCode());
                        JSArray purchases = new JSArray();
                        // found is null-checked so that error results still produce an event, with
                        // an empty purchases array.
                        if (found != null) {
                            for (Purchase purchase : found) purchases.put(purchase(purchase));
                        }
                        event.put("purchases", purchases);
                        notifyListeners("purchasesUpdated", event, true);
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
            }
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Iterates a copy and then clears the list, so every caller gets the one setup
                    // result and the next connect starts with an empty queue.
                    for (PluginCall waiting : new ArrayList<>(connecting)) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) waiting.resolve();
                        else {
                            waiting.reject(
                                "Google Play Billing unavailable",
                                String.valueOf(result.getResponseCode())
                            );
                        }
                    }
                    connecting.clear();
                }
                @Override
                public void onBillingServiceDisconnected() {}
            });
        });
    }

    @PluginMethod
    public void products(PluginCall call) {
        if (client == null || !client.isReady()) {
            call.reject("Billing not connected");
            return;
        }
        // Defaults to inapp; any type other than inapp or subs is rejected.
        String type = call.getString("type", "inapp");
        if (!type.equals(BillingClient.ProductType.INAPP) && !type.equals(BillingClient.ProductType.SUBS)) {
            call.reject("Unsupported product type");
            return;
        }
        List<QueryProductDetailsParams.Product> query = new ArrayList<>();
        JSArray ids = call.getArray("ids", new JSArray());
        // Only the first 20 ids are read, and only those starting with taleweave_ are queried; for
        // example, 25 ids yield at most 20 queried products.
        for (int i = 0; i < Math.min(ids.length(), 20); i++) {
            String id = ids.optString(i);
            if (!id.startsWith("taleweave_")) continue;
            // Removing cached entries first means a product that the new response drops or filters
            // out leaves nothing stale behind.
            details.remove(id);
            offers.remove(id);
            query.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
        }
        // When no id passes the filter, the call resolves with an empty list and Play is never
        // queried.
        if (query.isEmpty()) {
            call.resolve(new JSObject().put("products", new JSArray()));
            return;
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(query).build(),
            (result, found) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || found == null) {
                    call.reject("Product query failed");
                    return;
                }
                JSArray array = new JSArray();
                for (ProductDetails product : found.getProductDetailsList()) {
                    JSObject value = new JSObject();
                    value.put("id", product.getProductId());
                    value.put("title", product.getName());
                    value.put("description", product.getDescription());
                    value.put("type", product.getProductType());
                    // One-time offer details, when present, supply the price and currency.
                    ProductDetails.OneTimePurchaseOfferDetails oneTime = product.getOneTimePurchaseOfferDetails();
                    if (oneTime != null) {
                        value.put("price", oneTime.getFormattedPrice());
                        value.put("currency", oneTime.getPriceCurrencyCode());
                    }
                    List<ProductDetails.SubscriptionOfferDetails> subs = product.getSubscriptionOfferDetails();
                    if (subs != null && !subs.isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails selected = null;
                        for (ProductDetails.SubscriptionOfferDetails candidate : subs) {
                            List<ProductDetails.PricingPhase> candidatePhases =
                                candidate.getPricingPhases().getPricingPhaseList();
                            // Offers are examined only for the configured subscription product, so
                            // any other subscription product selects nothing and is dropped.
                            if (!product.getProductId().equals(BuildConfig.SUBSCRIPTION_PRODUCT) ||
                                candidatePhases.isEmpty()
                            ) continue;
                            // Only the first phase's period, mode and price are checked, but
                            // accepts also requires exactly one phase, so that phase is the whole
                            // plan.
                            ProductDetails.PricingPhase phase = candidatePhases.get(0);
                            if (MonthlyPlan.accepts(
                                BuildConfig.SUBSCRIPTION_BASE_PLAN,
                                candidate.getBasePlanId(),
                                candidate.getOfferId(),
                                candidatePhases.size(),
                                phase.getBillingPeriod(),
                                phase.getRecurrenceMode(),
                                phase.getPriceAmountMicros(),
                                candidate.getInstallmentPlanDetails() != null
                            )) {
                                // The first accepted offer wins.
                                selected = candidate;
                                break;
                            }
                        }
                        /*
                         * Subscription products without the one accepted monthly
                         * plan are left out of the result entirely.
                         */
                        if (selected == null) continue;
                        offers.put(product.getProductId(), selected.getOfferToken());
                        JSArray phases = new JSArray();
                        for (ProductDetails.PricingPhase phase : selected.getPricingPhases().getPricingPhaseList()) {
                            phases.put(new JSObject()
                                .put("price", phase.getFormattedPrice())
                                .put("period", phase.getBillingPeriod())
                                .put("cycles", phase.getBillingCycleCount()));
                            // The price is overwritten for each phase and ends on the last; with
                            // the single accepted phase it is that phase's price.
                            value.put("price", phase.getFormattedPrice());
                        }
                        value.put("phases", phases);
                        value.put("basePlanId", selected.getBasePlanId());
                    }
                    // Products still lacking a price, such as a one-time product with no offer
                    // details, are neither cached nor returned.
                    if (value.has("price")) {
                        details.put(product.getProductId(), product);
                        array.put(value);
                    }
                }
                call.resolve(new JSObject().put("products", array));
            });
    }

    @PluginMethod
    public void buy(PluginCall c) {
        c.reject("Billing is not open for sale");
    }

    /**
     * Resolves only on whether the flow launched; the purchase outcome itself arrives later
     * through the purchasesUpdated listener.
     */
    private void launchPurchase(BillingFlowParams parameters, PluginCall call) {
        BillingResult result = client.launchBillingFlow(getActivity(), parameters);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) call.resolve();
        else {
            call.reject("Purchase flow unavailable", String.valueOf(result.getResponseCode()));
        }
    }

    @PluginMethod
    public void restore(PluginCall call) {
        if (client == null || !client.isReady()) {
            call.reject("Billing not connected");
            return;
        }
        JSArray array = new JSArray();
        // Counts down the two outstanding queries; the call settles in whichever callback arrives
        // second.
        AtomicInteger queries = new AtomicInteger(2);
        AtomicInteger failures = new AtomicInteger(0);
        for (String type : new String[] { BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS }) {
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (result, found) -> {
                    // Both callbacks share array and the counters, and synchronising on array
                    // keeps each append together with the final count check.
                    synchronized (array) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            failures.incrementAndGet();
                        }
                        for (Purchase purchase : found) array.put(purchase(purchase));
                        if (queries.decrementAndGet() == 0) {
                            // A failure in either query rejects the whole restore, discarding any
                            // purchases collected from the other type.
                            if (failures.get() > 0) {
                                call.reject("Restore unavailable");
                            } else {
                                call.resolve(new JSObject().put("purchases", array));
                            }
                        }
                    }
                });
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Pending connect calls are rejected so that JS does not wait on a plugin that is going
        // away; the client connection is closed afterwards.
        for (PluginCall waiting : connecting) waiting.reject("Billing closed");
        connecting.clear();
        if (client != null) client.endConnection();
        super.handleOnDestroy();
    }
}
