// Sustituto de Play Billing: qué plan se paga y, si lo hay, qué suscripción sustituye.
// Los parámetros sin clase Builder propia hacen de su propio constructor: build() los devuelve.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    List<ProductDetailsParams> productos;
    SubscriptionUpdateParams cambio;

    private BillingFlowParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productos) {
            params.productos = productos;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams cambio) {
            params.cambio = cambio;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails plan;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails plan) {
            this.plan = plan;
            return this;
        }

        /**
         * The offer token is discarded, so launchBillingFlow never knows which offer was chosen,
         * unlike Play Billing.
         */
        public ProductDetailsParams setOfferToken(String oferta) {
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }

    public static final class SubscriptionUpdateParams {
        String tokenViejo;

        public static SubscriptionUpdateParams newBuilder() {
            return new SubscriptionUpdateParams();
        }

        public SubscriptionUpdateParams setOldPurchaseToken(String tokenViejo) {
            this.tokenViejo = tokenViejo;
            return this;
        }

        /**
         * The replacement mode is ignored, unlike Play Billing; launchBillingFlow simply removes
         * the old purchase once the new one is PURCHASED.
         */
        public SubscriptionUpdateParams setSubscriptionReplacementMode(int modo) {
            return this;
        }

        public SubscriptionUpdateParams build() {
            return this;
        }
    }
}
