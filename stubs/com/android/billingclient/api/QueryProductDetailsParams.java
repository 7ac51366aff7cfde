// Sustituto de Play Billing: los planes por los que se pregunta (build() devuelve el propio objeto).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

    List<Product> productos;

    public static QueryProductDetailsParams newBuilder() {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> productos) {
        this.productos = productos;
        return this;
    }

    /**
     * Returns itself without checks, unlike Play Billing, whose build() throws
     * IllegalArgumentException when the product list is empty.
     */
    public QueryProductDetailsParams build() {
        return this;
    }

    public static final class Product {
        String id;
        String tipo;

        public static Product newBuilder() {
            return new Product();
        }

        public Product setProductId(String id) {
            this.id = id;
            return this;
        }

        public Product setProductType(String tipo) {
            this.tipo = tipo;
            return this;
        }

        public Product build() {
            return this;
        }
    }
}
