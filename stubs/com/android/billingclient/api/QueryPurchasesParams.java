// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String type;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final QueryPurchasesParams built = new QueryPurchasesParams();

        public Builder setProductType(String type) { built.type = type; return this; }
        public QueryPurchasesParams build() { return built; }
    }
}
