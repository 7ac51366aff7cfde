// Sustituto de Play Billing: un plan de suscripción con, a lo sumo, una oferta cuyas fases de
// precio tienen los precios dados, en orden.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final String id;
    private final String nombre;
    private final List<SubscriptionOfferDetails> ofertas;

    ProductDetails(String id, String nombre, List<String> precios) {
        this.id = id;
        this.nombre = nombre;
        this.ofertas = precios.isEmpty()
            ? Collections.emptyList()
            : Collections.singletonList(new SubscriptionOfferDetails(id + ":oferta", precios));
    }

    public String getProductId() {
        return id;
    }

    public String getName() {
        return nombre;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return ofertas;
    }

    public static final class SubscriptionOfferDetails {
        private final String token;
        private final PricingPhases fases;

        SubscriptionOfferDetails(String token, List<String> precios) {
            this.token = token;
            List<PricingPhase> lista = new ArrayList<>();
            for (String precio : precios) lista.add(new PricingPhase(precio));
            this.fases = new PricingPhases(lista);
        }

        public String getOfferToken() {
            return token;
        }

        public PricingPhases getPricingPhases() {
            return fases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> lista;

        PricingPhases(List<PricingPhase> lista) {
            this.lista = lista;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return lista;
        }
    }

    /**
     * Holds only the formatted price; Play Billing's pricing phase also gives the amount in
     * micros, currency code and billing period.
     */
    public static final class PricingPhase {
        private final String precio;

        PricingPhase(String precio) {
            this.precio = precio;
        }

        public String getFormattedPrice() {
            return precio;
        }
    }
}
