// Sustituto de Play Billing (BillingClient): no hay tienda. Un almacén en memoria, común a todo el
// proceso, con los planes de suscripción y las compras. Por defecto responde «sin pagar»: el pago
// acaba cancelado por el usuario y no hay compras. Solo lo cambian las llamadas de una prueba:
// offer, nextPurchase y clear.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult detailsResult);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> lista;

        QueryProductDetailsResult(List<ProductDetails> lista) {
            this.lista = lista;
        }

        public List<ProductDetails> getProductDetailsList() {
            return lista;
        }
    }

    // ── El almacén ──
    private static final Map<String, ProductDetails> PLANES = new LinkedHashMap<>();
    private static final List<Purchase> COMPRAS = new ArrayList<>();
    /** Estado de la compra con que acaba el siguiente pago; null: el usuario lo cancela. */
    private static Integer siguienteCompra;

    /** Ofrece una suscripción; sin precios, el plan aún no tiene oferta. */
    public static synchronized void offer(String productId, String name, String... formattedPrices) {
        PLANES.put(productId, new ProductDetails(productId, name, Arrays.asList(formattedPrices)));
    }

    /** El siguiente pago acaba con una compra nueva en ese estado (PURCHASED o PENDING). */
    public static synchronized void nextPurchase(int purchaseState) {
        siguienteCompra = purchaseState;
    }

    public static synchronized void clear() {
        PLANES.clear();
        COMPRAS.clear();
        siguienteCompra = null;
    }

    // ── El cliente ──
    private final PurchasesUpdatedListener oyente;
    private boolean conectado;

    private BillingClient(PurchasesUpdatedListener oyente) {
        this.oyente = oyente;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener oyente;

        public Builder setListener(PurchasesUpdatedListener oyente) {
            this.oyente = oyente;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds even with no listener and without enablePendingPurchases, whereas Play Billing's
         * builder throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(oyente);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Connects at once, calling the listener on the caller's thread before returning, and
        // never reports a disconnection; the real client binds to the Play service asynchronously.
        conectado = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return conectado;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        List<ProductDetails> hallados = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.productos) {
                ProductDetails plan = PLANES.get(p.id);
                if (plan != null && ProductType.SUBS.equals(p.tipo)) hallados.add(plan);
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
            new QueryProductDetailsResult(hallados));
    }

    /** Abre el pago; el resultado llega después al oyente, en el hilo principal. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown, and the activity, offer token and readiness are ignored.
        // The preset state is taken now, and the outcome arrives only when the main looper runs.
        String producto = params.productos.get(0).plan.getProductId();
        String viejo = params.cambio != null ? params.cambio.tokenViejo : null;
        Integer estado;
        synchronized (BillingClient.class) {
            estado = siguienteCompra;
            siguienteCompra = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (estado == null) {
                oyente.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase compra = new Purchase(producto, UUID.randomUUID().toString(), estado);
            synchronized (BillingClient.class) {
                // Unlike Play's replacement modes, the old subscription is dropped only when the
                // new purchase is PURCHASED; a PENDING one is kept beside it.
                if (estado == Purchase.PurchaseState.PURCHASED && viejo != null) {
                    COMPRAS.removeIf(c -> c.getPurchaseToken().equals(viejo));
                }
                COMPRAS.add(compra);
            }
            oyente.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(compra));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The requested product type is ignored: every stored purchase, pending ones included, is
     * returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> copia;
        synchronized (BillingClient.class) {
            copia = new ArrayList<>(COMPRAS);
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), copia);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        int codigo = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase compra : COMPRAS) {
                if (compra.getPurchaseToken().equals(params.token)) {
                    compra.reconocida = true;
                    codigo = BillingResponseCode.OK;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(codigo));
    }
}
