// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds product queries as given; unlike Play Billing, building never rejects a null or empty
 * product list.
 */
public final class QueryProductDetailsParams {
    List<Product> products;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final QueryProductDetailsParams built = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) { built.products = products; return this; }
        public QueryProductDetailsParams build() { return built; }
    }

    public static final class Product {
        String id;
        String type;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final Product built = new Product();

            public Builder setProductId(String id) { built.id = id; return this; }
            public Builder setProductType(String type) { built.type = type; return this; }
            public Product build() { return built; }
        }
    }
}
