// Sustituto de Play Billing: admitir pagos pendientes (build() devuelve el propio objeto).
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static PendingPurchasesParams newBuilder() {
        return new PendingPurchasesParams();
    }

    /**
     * Records nothing; the stub admits pending purchases whether or not this is called.
     */
    public PendingPurchasesParams enableOneTimeProducts() {
        return this;
    }

    public PendingPurchasesParams build() {
        return this;
    }
}
