/*
 * Exercises PlayBillingPlugin through the bridge as the page calls it, against the BillingClient
 * whose static catalogue, purchases and failure codes each test fills. start clears those statics
 * before building a new Page, since statics outlive a test. data and error call a method and
 * return its success data or its error message; products connects first. Answers are compared as
 * text with double quotes turned into single ones.
 */
package com.ralsalia.taleweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingPluginTest {
    /**
     * A subscription offer with base plan monthly, no offer id, and one endless monthly phase of
     * 4990000 micros shown as $4.99: the shape the plugin accepts.
     */
    private static final String MONTHLY =
        "{basePlanId:'monthly',offerToken:'plain',phases:[{price:'$4.99',micros:4990000,period:'P1M',cycles:0,recurrence:1}]}";
    private Page page;

    @Before
    public void start() {
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
        BillingClient.codes.clear();
        page = new Page();
    }

    private static void sell(String... products) throws Exception {
        for (String product : products) BillingClient.catalogue.add(new ProductDetails(product));
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = page.call(method, options);
        // Uses the whole answer as the failure message, so a rejected call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        return page.call(method, options).getJSONObject("error").getString("message");
    }

    private static String text(Object answer) {
        // Turns JSON's double quotes into single ones so expected strings need no escapes.
        return answer.toString().replace('"', '\'');
    }

    private JSONArray products(String options) throws Exception {
        data("connect", "{}");
        return data("products", options).getJSONArray("products");
    }

    @Test
    public void statusReportsTheBuildAndTheClock() throws Exception {
        JSONObject status = data("status", "{}");
        // Under Robolectric the clock does not move unless a test advances it, so elapsedMs must
        // match the value read here.
        assertEquals(BuildConfig.BILLING_READY, status.getBoolean("ready"));
        assertEquals(BuildConfig.BILLING_TESTING, status.getBoolean("testing"));
        assertEquals(SystemClock.elapsedRealtime(), status.getLong("elapsedMs"));
    }

    @Test
    public void manageOpensThePlaySubscriptionsLinkOrRejects() throws Exception {
        data("manage", "{}");
        assertEquals("https://play.google.com/store/account/subscriptions?sku=taleweave_pass_monthly&package=com.ralsalia.taleweave",
            shadowOf(page.activity).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second manage must reject.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertEquals("Subscription management unavailable", error("manage", "{}"));
    }

    @Test
    public void connectGivesEveryPendingCallTheOneResultAndBuildsTheClientOnce() throws Exception {
        // Setup answers code 3, BILLING_UNAVAILABLE. Both connects are sent before the main looper
        // runs, so both wait on the one setup and both must get that code.
        BillingClient.codes.put("setup", 3);
        String first = page.send("connect", "{}");
        String second = page.send("connect", "{}");
        for (String id : new String[] { first, second }) {
            assertEquals("3", page.answer(id).getJSONObject("error").getString("code"));
        }
        BillingClient client = BillingClient.last;
        BillingClient.codes.clear();
        // With the failure code cleared, a new connect must succeed on the same client rather than
        // build another.
        data("connect", "{}");
        assertSame(client, BillingClient.last);
    }

    @Test
    public void productsListsOneTimePricesAndTheAcceptedMonthlyPlan() throws Exception {
        sell("{id:'taleweave_gems',type:'inapp',name:'Gems',description:'Ten gems',oneTime:{price:'$1.99',currency:'USD'}}",
            "{id:'taleweave_pass_monthly',type:'subs',name:'Pass',description:'All tales',offers:["
                + MONTHLY.replace("basePlanId:'monthly'", "basePlanId:'monthly',offerId:'intro'") + "," + MONTHLY + "]}");
        assertEquals("[{'id':'taleweave_gems','title':'Gems','description':'Ten gems','type':'inapp','price':'$1.99','currency':'USD'}]",
            text(products("{type:'inapp',ids:['taleweave_gems']}")));
        assertEquals("[{'id':'taleweave_pass_monthly','title':'Pass','description':'All tales','type':'subs','price':'$4.99',"
            + "'phases':[{'price':'$4.99','period':'P1M','cycles':0}],'basePlanId':'monthly'}]",
            text(products("{type:'subs',ids:['taleweave_pass_monthly']}")));
    }

    @Test
    public void buyIsNotOpenForSale() throws Exception {
        data("connect", "{}");
        // Even after connecting, buy must reject with this message.
        assertEquals("Billing is not open for sale", error("buy", "{id:'taleweave_gems'}"));
    }

    @Test
    public void restoreJoinsBothPurchaseTypesAndOneFailureRejectsAll() throws Exception {
        BillingClient.purchases.put("inapp", List.of(new Purchase("{token:'a',products:['g'],state:1}")));
        BillingClient.purchases.put("subs", List.of(new Purchase("{token:'b',products:['p'],state:1}")));
        data("connect", "{}");
        assertEquals("[{'token':'a','products':['g'],'state':1},{'token':'b','products':['p'],'state':1}]",
            text(data("restore", "{}").getJSONArray("purchases")));
        // A failure code for subs alone must reject the whole restore.
        BillingClient.codes.put("subs", 6);
        assertEquals("Restore unavailable", error("restore", "{}"));
    }

    @Test
    public void purchaseUpdatesAreRetainedForThePage() throws Exception {
        data("connect", "{}");
        // Reports an update as the store would, through the listener given to the built client;
        // addListener must then give the page the held result code and purchases.
        BillingClient.last.listener.onPurchasesUpdated(new BillingResult(0),
            List.of(new Purchase("{token:'c',products:['g'],state:2}")));
        assertEquals("{'code':0,'purchases':[{'token':'c','products':['g'],'state':2}]}",
            text(data("addListener", "{eventName:'purchasesUpdated'}")));
    }

    @Test
    public void closingRejectsPendingConnectsAndEndsTheConnection() throws Exception {
        String id = page.send("connect", "{}");
        // Only one main-looper task runs before the activity is destroyed, so the connect must
        // still be open and be rejected with Billing closed, and the client must be left not
        // ready.
        shadowOf(Looper.getMainLooper()).runOneTask();
        page.controller.pause().stop().destroy();
        assertEquals("Billing closed", page.answer(id).getJSONObject("error").getString("message"));
        assertFalse(BillingClient.last.isReady());
    }

    @Test
    public void productsAndRestoreRejectWithoutAConnectionAnUnknownTypeOrAFailedQuery() throws Exception {
        // Before connect, both calls must reject.
        assertEquals("Billing not connected", error("products", "{}"));
        assertEquals("Billing not connected", error("restore", "{}"));
        data("connect", "{}");
        assertEquals("Unsupported product type", error("products", "{type:'other',ids:['taleweave_gems']}"));
        BillingClient.codes.put("products", 6);
        // No type is given here, and the products in the next test are found as inapp, so inapp is
        // the default type; code 6 for "products" makes the query fail.
        assertEquals("Product query failed", error("products", "{ids:['taleweave_gems']}"));
    }

    @Test
    public void productsAsksOnlyTheFirst20TaleweaveIds() throws Exception {
        // 22 ids in all: gems, then taleweave_0 to taleweave_20; gems, lacking the taleweave_
        // prefix, must not be counted.
        JSONArray ids = new JSONArray().put("gems");
        sell("{id:'gems',type:'inapp',oneTime:{price:'$1'}}");
        for (int i = 0; i < 21; i++) {
            sell("{id:'taleweave_" + i + "',type:'inapp',oneTime:{price:'$1'}}");
            ids.put("taleweave_" + i);
        }
        // gems and taleweave_0 to taleweave_18 are the first 20 ids.
        assertEquals(19, products("{ids:" + ids + "}").length());
    }

    @Test
    public void productsLeavesOutWhatHasNoPriceOrNoAcceptedPlan() throws Exception {
        sell("{id:'taleweave_free',type:'inapp',name:'Free'}",
            "{id:'taleweave_pass_yearly',type:'subs',offers:[" + MONTHLY + "]}",
            "{id:'taleweave_pass_monthly',type:'subs',offers:[" + MONTHLY.replace("plain'", "plain',installments:{}") + "]}");
        // The free item has no oneTime price, so it must be left out.
        assertEquals(0, products("{ids:['taleweave_free']}").length());
        // The yearly pass carries the accepted monthly offer yet must be left out, and the monthly
        // pass must be left out for its installment plan.
        assertEquals(0, products("{type:'subs',ids:['taleweave_pass_yearly','taleweave_pass_monthly']}").length());
    }
}
