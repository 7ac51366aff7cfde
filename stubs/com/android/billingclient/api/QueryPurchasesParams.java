// Sustituto de Play Billing: el tipo de compras que se piden (build() devuelve el propio objeto).
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    /**
     * Never read, unlike Play Billing: queryPurchasesAsync returns purchases of every type.
     */
    String tipo;

    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String tipo) {
        this.tipo = tipo;
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
