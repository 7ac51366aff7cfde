// Sustituto de Play Billing: una compra del almacén de BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String producto;
    private final String token;
    private final int estado;
    boolean reconocida;

    Purchase(String producto, String token, int estado) {
        this.producto = producto;
        this.token = token;
        this.estado = estado;
    }

    public List<String> getProducts() {
        return Collections.singletonList(producto);
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        return estado;
    }

    public boolean isAcknowledged() {
        return reconocida;
    }

    public String getOriginalJson() {
        try {
            // Rebuilt from the fields on every call, so it changes once the purchase is
            // acknowledged; Play Billing returns the JSON received from Play.
            return new JSONObject().put("productId", producto).put("purchaseToken", token)
                .put("purchaseState", estado).put("acknowledged", reconocida).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Sin tienda no hay firma. */
    public String getSignature() {
        return "";
    }
}
