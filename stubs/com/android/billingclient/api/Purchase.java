// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase as the store describes it in JSON; the keys are the names read below. */
public final class Purchase {
    private final JSONObject json;

    /**
     * Takes only the JSON; the library's constructor also takes the purchase signature.
     */
    public Purchase(String json) throws JSONException { this.json = new JSONObject(json); }
    public String getPurchaseToken() { return json.optString("token"); }
    public int getPurchaseState() { return json.optInt("state"); }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("products");
        for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        return products;
    }
}
