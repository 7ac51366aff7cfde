/*
 * Drives the ValtalixPago plugin of a Robolectric-built MainActivity through its bridge and checks
 * each call's result or rejection message against the in-memory Play Billing store. Before each
 * test the store is emptied and refilled with two plans. The activity is then set up, so its
 * bridge creates and loads the plugins. The llamar helper builds a PluginCall from JSON text,
 * invokes the plugin method of that name by reflection, and then runs the main looper, because the
 * store delivers purchase outcomes there. The store is static and shared by every client, which is
 * why each test begins by clearing it.
 */
package es.valtalix.panacea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ValtalixPago a través del puente, contra el sustituto de Play Billing. */
@RunWith(RobolectricTestRunner.class)
public class ValtalixPagoPluginTest {

    private MainActivity actividad;

    @Before
    public void arrancar() {
        // Must come first: plans, purchases and a preset purchase state left by an earlier test
        // would otherwise still be in the process-wide store.
        BillingClient.clear();
        BillingClient.offer("mensual", "Mensual", "0,00 €", "4,99 €");
        // Offered with no prices, "anual" has no offer at all, so comprarRechazos expects buying
        // it to be refused as not yet available.
        BillingClient.offer("anual", "Anual");
        // setup() runs onCreate, where the bridge creates each plugin and calls its load().
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PluginCall llamar(String metodo, String datos) throws Exception {
        Object plugin = actividad.getBridge().getPlugin("ValtalixPago").getInstance();
        PluginCall call = new PluginCall(metodo, new JSObject(datos));
        // The method is looked up by name at run time, so any public plugin method taking one
        // PluginCall can be called by its JS name.
        plugin.getClass().getMethod(metodo, PluginCall.class).invoke(plugin, call);
        // launchBillingFlow posts the outcome to the main looper. Without this idle, the result or
        // error would be read before the call had been resolved.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    @Test
    public void productos() throws Exception {
        // "otro" is not offered and "anual" has no offer, so only "mensual" comes back. Its
        // expected price is "4,99 €", the second of its two phases, not the first "0,00 €".
        JSONArray planes = llamar("productos", "{\"ids\": [\"mensual\", \"anual\", \"otro\"]}")
            .getResult().getJSONArray("productos");
        assertEquals("[{\"productId\":\"mensual\",\"titulo\":\"Mensual\",\"precio\":\"4,99 €\"}]",
            planes.toString());
        assertEquals("Faltan los productos.", llamar("productos", "{}").getErrorMessage());
    }

    @Test
    public void comprarYActivas() throws Exception {
        // With no nextPurchase set, the flow ends as USER_CANCELED, which the plugin reports as a
        // cancelled payment.
        assertEquals("Pago cancelado.", llamar("comprar", "{\"productId\": \"mensual\"}").getErrorMessage());
        assertEquals(0, llamar("activas", "{}").getResult().getJSONArray("compras").length());

        // A preset state is used by a single flow only; the next purchase after it is cancelled
        // again.
        BillingClient.nextPurchase(Purchase.PurchaseState.PURCHASED);
        JSObject compra = llamar("comprar", "{\"productId\": \"mensual\"}").getResult();
        assertEquals("mensual", compra.getString("productId"));
        assertFalse(compra.getBoolean("reconocida"));
        assertTrue(compra.getString("originalJson").contains(compra.getString("purchaseToken")));
        // The stub's signature is an empty string, so only the key's presence can be checked.
        assertTrue(compra.has("signature"));

        // Pendiente: se rechaza y no sale en activas; un cambio de plan sustituye la compra vieja.
        BillingClient.nextPurchase(Purchase.PurchaseState.PENDING);
        assertEquals("El pago está pendiente. El plan se activará cuando Play lo confirme.",
            llamar("comprar", "{\"productId\": \"mensual\"}").getErrorMessage());
        // Offering "anual" again replaces its plan in the store, now with one priced offer.
        BillingClient.offer("anual", "Anual", "49,99 €");
        BillingClient.nextPurchase(Purchase.PurchaseState.PURCHASED);
        llamar("comprar", "{\"productId\": \"anual\", \"oldToken\": \"" + compra.getString("purchaseToken") + "\"}");
        // The pending "mensual" purchase is still in the store and the old one was removed, so a
        // count of one expects activas to leave pending purchases out.
        JSONArray activas = llamar("activas", "{}").getResult().getJSONArray("compras");
        assertEquals(1, activas.length());
        assertEquals("anual", activas.getJSONObject(0).getString("productId"));
    }

    @Test
    public void comprarRechazos() throws Exception {
        assertEquals("Falta el producto.", llamar("comprar", "{}").getErrorMessage());
        assertEquals("Ese plan todavía no está disponible en Play Store.",
            llamar("comprar", "{\"productId\": \"anual\"}").getErrorMessage());
        Object plugin = actividad.getBridge().getPlugin("ValtalixPago").getInstance();
        PluginCall primera = new PluginCall("comprar", new JSObject("{\"productId\": \"mensual\"}"));
        ((ValtalixPagoPlugin) plugin).comprar(primera);
        assertEquals("Ya hay un pago en curso.", llamar("comprar", "{\"productId\": \"mensual\"}").getErrorMessage());
        // The idle inside the second llamar delivered the first flow's cancellation, since no
        // purchase state had been preset.
        assertEquals("Pago cancelado.", primera.getErrorMessage());
    }

    @Test
    public void reconocer() throws Exception {
        BillingClient.nextPurchase(Purchase.PurchaseState.PURCHASED);
        String token = llamar("comprar", "{\"productId\": \"mensual\"}").getResult().getString("purchaseToken");

        // Acknowledgement marks the stored purchase itself, so the next activas reports it as
        // reconocida.
        assertTrue(llamar("reconocer", "{\"purchaseToken\": \"" + token + "\"}").getResult() != null);
        assertTrue(llamar("activas", "{}").getResult().getJSONArray("compras").getJSONObject(0)
            .getBoolean("reconocida"));
        assertEquals("Falta la compra.", llamar("reconocer", "{}").getErrorMessage());
        // An unknown token makes the store answer ITEM_NOT_OWNED, which the plugin turns into this
        // message.
        assertEquals("Play Store no ha confirmado la compra.",
            llamar("reconocer", "{\"purchaseToken\": \"otro\"}").getErrorMessage());
    }

    @Test
    public void gestionar() throws Exception {
        assertNull(llamar("gestionar", "{}").getErrorMessage());
        // The plugin resolves gestionar by starting an activity; Robolectric records its intent
        // here.
        Intent abierto = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=es.valtalix.panacea",
            abierto.getDataString());
    }
}
