// Sustituto de Play Billing: el código de respuesta de una operación.
package com.android.billingclient.api;

/**
 * Carries no debug message, unlike Play Billing's BillingResult.
 */
public final class BillingResult {

    private final int codigo;

    BillingResult(int codigo) {
        this.codigo = codigo;
    }

    public int getResponseCode() {
        return codigo;
    }
}
