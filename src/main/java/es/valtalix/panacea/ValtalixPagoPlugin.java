/*
 * Connects a Capacitor web layer to Google Play Billing for subscriptions. Every plugin method
 * except gestionar first obtains a ready BillingClient through connect, then lists plans, starts a
 * purchase, lists active purchases or acknowledges one; gestionar opens Play's subscription page.
 * Results go back to the JavaScript caller by resolving or rejecting its PluginCall. A purchase
 * finishes asynchronously: comprar keeps its call in pending, and onPurchasesUpdated or fallar
 * later settles and clears it, so only one purchase can be open at a time.
 */
package es.valtalix.panacea;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

@CapacitorPlugin(name = "ValtalixPago")
public class ValtalixPagoPlugin extends Plugin implements PurchasesUpdatedListener {
  /**
   * Reused across calls; connect builds a new one whenever it is null or not ready.
   */
  private BillingClient client;
  /**
   * The comprar call waiting for Play's purchase result; non-null means a purchase flow is open.
   * It is cleared by onPurchasesUpdated on success or by fallar.
   */
  private PluginCall pending;

  private interface Ready { void ready(); }
  private interface ProductsReady { void ready(List<ProductDetails> products); }

  /**
   * Runs next at once when the current client is ready. Otherwise it builds a new client with this
   * plugin as purchase listener, and runs next only if setup reports OK; any other setup result
   * rejects the call. onBillingServiceDisconnected does nothing, so after a disconnect the next
   * call finds isReady false and reconnects.
   */
  private void connect(PluginCall call, Ready next) {
    AppCompatActivity activity = getActivity();
    if (activity == null) { call.reject("No hay actividad."); return; }
    if (client != null && client.isReady()) { next.ready(); return; }
    client = BillingClient.newBuilder(activity)
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .build();
    client.startConnection(new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject("No se ha podido conectar con Play Store.");
          return;
        }
        next.ready();
      }
      @Override public void onBillingServiceDisconnected() {}
    });
  }

  /**
   * Asks for every id as a subscription product. A non-OK result or a null result object rejects
   * the call; otherwise ready receives the list Play returned.
   */
  private void details(List<String> ids, ProductsReady ready, PluginCall call) {
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String id : ids) {
      products.add(QueryProductDetailsParams.Product.newBuilder()
        .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
    }
    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, detailsResult) -> {
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsResult == null) {
        call.reject("Play Store no ha devuelto los planes.");
        return;
      }
      ready.ready(detailsResult.getProductDetailsList());
    });
  }

  /**
   * Reads an "ids" array from the call; an array that cannot be converted or an empty one is
   * rejected before any connection.
   */
  @PluginMethod public void productos(PluginCall call) {
    final List<String> rawIds;
    try { rawIds = call.getArray("ids", new JSArray()).toList(); }
    catch (JSONException e) { call.reject("Lista de productos no válida."); return; }
    if (rawIds.isEmpty()) { call.reject("Faltan los productos."); return; }
    connect(call, () -> details(rawIds, products -> {
      JSArray out = new JSArray();
      for (ProductDetails details : products) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        // Products with no subscription offers are left out of "productos".
        if (offers == null || offers.isEmpty()) continue;
        // Only the first offer is read, and its last pricing phase gives the price. For an offer
        // of a free trial followed by a monthly charge of 4,99 €, "precio" is the recurring 4,99 €
        // and not the trial.
        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        JSObject item = new JSObject();
        item.put("productId", details.getProductId());
        item.put("titulo", details.getName());
        item.put(
          "precio",
          phases.isEmpty() ? "" : phases.get(phases.size() - 1).getFormattedPrice()
        );
        out.put(item);
      }
      JSObject response = new JSObject();
      response.put("productos", out);
      call.resolve(response);
    }, call));
  }

  @PluginMethod public void comprar(PluginCall call) {
    String productId = call.getString("productId", "");
    String oldToken = call.getString("oldToken", "");
    if (productId == null || productId.isEmpty()) { call.reject("Falta el producto."); return; }
    // onPurchasesUpdated can only match a result to a call through pending, so a second purchase
    // is refused while one is open.
    if (pending != null) { call.reject("Ya hay un pago en curso."); return; }
    connect(call, () -> details(Collections.singletonList(productId), products -> {
      if (products.isEmpty() || products.get(0).getSubscriptionOfferDetails() == null || products.get(0).getSubscriptionOfferDetails().isEmpty()) {
        call.reject("Ese plan todavía no está disponible en Play Store.");
        return;
      }
      ProductDetails details = products.get(0);
      BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
            .build()
        ));
      // With an old token, the purchase is sent as a replacement of that existing subscription.
      if (oldToken != null && !oldToken.isEmpty()) {
        builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
          .setOldPurchaseToken(oldToken)
          .setSubscriptionReplacementMode(1)
          .build());
      }
      // Set only after the product checks pass, so a rejection there leaves pending empty. It must
      // be set before launching, because onPurchasesUpdated ignores results when pending is null.
      pending = call;
      // The billing flow is launched on the UI thread; a non-OK launch result goes through fallar,
      // which rejects the call and frees pending.
      getActivity().runOnUiThread(() -> {
        BillingResult launch = client.launchBillingFlow(getActivity(), builder.build());
        if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) fallar("Play Store no ha abierto el pago.");
      });
    }, call));
  }

  /**
   * Resolves with only the subscriptions in PURCHASED state, each shaped by aJson; pending
   * purchases are omitted.
   */
  @PluginMethod public void activas(PluginCall call) {
    connect(call, () -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        call.reject("Play Store no ha devuelto las compras.");
        return;
      }
      JSArray out = new JSArray();
      for (Purchase purchase : purchases) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) out.put(aJson(purchase));
      }
      JSObject response = new JSObject();
      response.put("compras", out);
      call.resolve(response);
    }));
  }

  /**
   * Acknowledges the purchase with the given token, resolving empty on OK and rejecting on any
   * other code.
   */
  @PluginMethod public void reconocer(PluginCall call) {
    String token = call.getString("purchaseToken", "");
    if (token == null || token.isEmpty()) { call.reject("Falta la compra."); return; }
    connect(call, () -> client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(token).build(), result -> {
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) call.resolve();
      else call.reject("Play Store no ha confirmado la compra.");
    }));
  }

  /**
   * Resolves immediately after opening the page, without waiting for anything the user does there.
   */
  @PluginMethod public void gestionar(PluginCall call) {
    String url = "https://play.google.com/store/account/subscriptions?package=" + getContext().getPackageName();
    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    call.resolve();
  }

  /**
   * Updates that arrive with no pending call are dropped. Cancellation, a non-OK code, a null or
   * empty list, and a first purchase not yet PURCHASED each reject through fallar; only the first
   * purchase in the list is checked.
   */
  @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (pending == null) return;
    if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      fallar("Pago cancelado.");
      return;
    }
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
      fallar("El pago no se ha completado.");
      return;
    }
    Purchase purchase = purchases.get(0);
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      fallar("El pago está pendiente. El plan se activará cuando Play lo confirme.");
      return;
    }
    // pending is cleared before resolving, so a new comprar can start.
    PluginCall call = pending;
    pending = null;
    call.resolve(aJson(purchase));
  }

  /**
   * productId is the purchase's first product, or "" when it has none; the token, original JSON,
   * signature and acknowledged flag are passed through.
   */
  private JSObject aJson(Purchase purchase) {
    JSObject object = new JSObject();
    object.put("productId", purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0));
    object.put("purchaseToken", purchase.getPurchaseToken());
    object.put("originalJson", purchase.getOriginalJson());
    object.put("signature", purchase.getSignature());
    object.put("reconocida", purchase.isAcknowledged());
    return object;
  }

  /**
   * Takes and clears pending before rejecting, so a call is rejected at most once and later
   * failures find nothing to reject.
   */
  private void fallar(String message) {
    PluginCall call = pending;
    pending = null;
    if (call != null) call.reject(message);
  }
}
