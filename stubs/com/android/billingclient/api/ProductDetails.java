// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A product as the store describes it in JSON; the keys are the names read below. */
public final class ProductDetails {
    public static final class RecurrenceMode {
        /**
         * Only this mode is defined here; the library also has FINITE_RECURRING and NON_RECURRING.
         */
        public static final int INFINITE_RECURRING = 1;
    }

    private final JSONObject json;

    public ProductDetails(String json) throws JSONException { this.json = new JSONObject(json); }
    public String getProductId() { return json.optString("id"); }
    public String getProductType() { return json.optString("type"); }
    public String getName() { return json.optString("name"); }
    public String getDescription() { return json.optString("description"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return json.has("oneTime") ? new OneTimePurchaseOfferDetails(json.optJSONObject("oneTime")) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return json.has("offers") ? list(json.optJSONArray("offers"), SubscriptionOfferDetails::new) : null;
    }

    private static <T> List<T> list(JSONArray array, Function<JSONObject, T> make) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(make.apply(array.optJSONObject(i)));
        return list;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) { this.json = json; }
        public String getFormattedPrice() { return json.optString("price"); }
        public String getPriceCurrencyCode() { return json.optString("currency"); }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) { this.json = json; }
        public String getBasePlanId() { return json.optString("basePlanId"); }
        public String getOfferId() { return json.optString("offerId", null); }
        public String getOfferToken() { return json.optString("offerToken"); }
        public PricingPhases getPricingPhases() { return new PricingPhases(list(json.optJSONArray("phases"), PricingPhase::new)); }
        /**
         * Any installments key gives an empty object; the library's details report commitment
         * payment counts.
         */
        public InstallmentPlanDetails getInstallmentPlanDetails() { return json.has("installments") ? new InstallmentPlanDetails() : null; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) { this.json = json; }
        public String getFormattedPrice() { return json.optString("price"); }
        public long getPriceAmountMicros() { return json.optLong("micros"); }
        public String getBillingPeriod() { return json.optString("period"); }
        public int getBillingCycleCount() { return json.optInt("cycles"); }
        public int getRecurrenceMode() { return json.optInt("recurrence"); }
    }

    public static final class InstallmentPlanDetails {}
}
