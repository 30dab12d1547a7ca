/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which is not served
 * here. Only the members the app calls. It answers unpaid unless test code sets it paid.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> mProducts;

    private QueryProductDetailsParams(List<Product> products) {
        mProducts = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> mProducts;

        public Builder setProductList(List<Product> products) {
            mProducts = products;
            return this;
        }

        /**
         * Any list, even null or empty, is kept here; the library's build rejects an empty list or
         * products of mixed types.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(mProducts);
        }
    }

    public static class Product {
        final String mProductId;
        final String mProductType;

        private Product(String productId, String productType) {
            mProductId = productId;
            mProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mProductId;
            private String mProductType;

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            public Product build() {
                return new Product(mProductId, mProductType);
            }
        }
    }
}
