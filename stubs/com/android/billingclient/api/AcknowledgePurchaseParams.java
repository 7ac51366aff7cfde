// Sustituto de Play Billing: la compra que se reconoce (build() devuelve el propio objeto).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    String token;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String token) {
        this.token = token;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
