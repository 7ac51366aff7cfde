/*
 * Calls each PanaceaAlarma plugin method the way the web layer would: by name, through reflection
 * on the instance the bridge holds. The tests check the PluginCall result or error together with
 * stored preferences, scheduled alarms, started services and opened settings screens. A fresh
 * MainActivity is built before each test so the plugin is registered with a live bridge. The
 * methods exercised cover scheduling, postponing, cancelling, test alarms, device status, the
 * pending-marks queue and permission requests.
 */
package es.valtalix.panacea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PanaceaAlarmaPluginTest {

    private Application app;
    private MainActivity actividad;
    private AlarmManager am;
    private long ahora;

    @Before
    public void arrancar() {
        app = RuntimeEnvironment.getApplication();
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        am = app.getSystemService(AlarmManager.class);
        ahora = System.currentTimeMillis();
    }

    /** Llama a un método del plugin por su nombre, como la web a través del puente. */
    private PluginCall llamar(String metodo, String datos) throws Exception {
        Object plugin = actividad.getBridge().getPlugin("PanaceaAlarma").getInstance();
        PluginCall call = new PluginCall(metodo, new JSObject(datos));
        // getMethod finds a public method taking one PluginCall; a missing or non-public method
        // throws, failing the test.
        plugin.getClass().getMethod(metodo, PluginCall.class).invoke(plugin, call);
        return call;
    }

    /**
     * A minimal notice with empty "tomas"; "titulo" is "T" plus the id.
     */
    private static JSONObject aviso(int id, long at) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("titulo", "T" + id)
            .put("texto", "x").put("tomas", new JSONArray());
    }

    private String texto(int idNotificacion) {
        // Reads the body text of the notification posted under the given id.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(idNotificacion);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void programarGuardaAjustesYAgenda() throws Exception {
        Almacen.guardar(app, "sonadas", new JSONArray().put(aviso(4, ahora + 60_000)));
        // The entries cover a future notice, two notices overdue by 30 seconds and by 2 minutes,
        // one already in "sonadas", and an entry that is not an object. Only two are scheduled,
        // both in the result count and in AlarmManager.
        JSONArray avisos = new JSONArray().put(aviso(1, ahora + 3_600_000))
            .put(aviso(2, ahora - 30_000)).put(aviso(3, ahora - 120_000))
            .put(aviso(4, ahora + 60_000)).put("no es un aviso");
        PluginCall call = llamar("programar", new JSONObject().put("api", "http://api")
            .put("token", "tk").put("personas", "Ana").put("textos", new JSONObject().put("titulo", "Tu nota"))
            .put("avisos", avisos).toString());

        assertEquals(2, call.getResult().getInt("programadas"));
        // programar stores token, api and personas as plain preference strings, and stores
        // "textos" where Almacen.texto reads "titulo".
        assertEquals("tk", Almacen.prefs(app).getString("token", null));
        assertEquals("http://api", Almacen.prefs(app).getString("api", null));
        assertEquals("Ana", Almacen.prefs(app).getString("personas", null));
        assertEquals("Tu nota", Almacen.texto(app, "titulo", ""));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());

        // An empty call schedules nothing and also clears the two alarms set above, so programar
        // replaces the schedule rather than adding to it.
        assertEquals(0, llamar("programar", "{}").getResult().getInt("programadas"));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void posponerUnAviso() throws Exception {
        // Without an id the call is rejected with the message "falta id".
        assertEquals("falta id", llamar("posponer", "{}").getErrorMessage());

        Almacen.guardar(app, "lista", new JSONArray().put(aviso(5, ahora + 60_000)));
        // The stored notice moves from "lista" to "sonadas". Its postponed copy goes to "extra"
        // with id 1_000_000_005, ten minutes ahead, and the 9999 confirmation is posted.
        assertTrue(llamar("posponer", "{\"id\": 5}").getResult() != null);
        assertEquals(0, Almacen.lista(app, "lista").length());
        assertEquals(5, Almacen.lista(app, "sonadas").getJSONObject(0).getInt("id"));
        JSONObject pospuesta = Almacen.lista(app, "extra").getJSONObject(0);
        assertEquals(1_000_000_005, pospuesta.getInt("id"));
        assertEquals(ahora + 600_000, pospuesta.getLong("at"), 1000);
        assertEquals("Te lo recordaré en 10 minutos", texto(9999));

        // Un aviso que no está guardado se rehace con los datos de la llamada; el id ya pospuesto
        // se queda como está.
        Almacen.prefs(app).edit().putString("textos", "{\"pospuesta\": \"Luego\"}").apply();
        // The "at" passed in, five seconds ahead, is stored unchanged rather than moved ten
        // minutes on, and the confirmation uses the "pospuesta" text override.
        llamar("posponer", "{\"id\": 1000000042, \"at\": " + (ahora + 5000) + ", \"titulo\": \"Ibuprofeno\"}");
        JSONObject rehecho = Almacen.buscarEn(app, "extra", 1_000_000_042);
        assertEquals("Ibuprofeno", rehecho.getString("titulo"));
        assertEquals(ahora + 5000, rehecho.getLong("at"));
        assertEquals("Luego", texto(9999));
        // Two alarms are set: the first postponed copy and this rebuilt one.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void cancelarCierraSesion() throws Exception {
        llamar("programar", new JSONObject().put("token", "tk")
            .put("avisos", new JSONArray().put(aviso(1, ahora + 60_000))).toString());
        Almacen.guardar(app, "extra", new JSONArray().put(aviso(2, ahora + 60_000)));
        Almacen.anadirPendiente(app, new JSONObject().put("estado", "tomada"));

        // cancelar removes every alarm and both stored schedules. It also removes "token" and
        // "pendientes" from preferences.
        llamar("cancelar", "{}");

        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals(0, Planificador.cuantas(app));
        assertFalse(Almacen.prefs(app).contains("token"));
        assertFalse(Almacen.prefs(app).contains("pendientes"));
    }

    @Test
    public void probarYDetener() throws Exception {
        // Without "segundos" the test notice starts the ringing service at once under ID_PRUEBA.
        // It is also stored in "extra" due one hour later.
        llamar("probar", "{\"textos\": {\"probarTitulo\": \"Prueba\"}}");
        Intent servicio = shadowOf(app).getNextStartedService();
        JSONObject prueba = new JSONObject(servicio.getStringExtra("aviso"));
        assertEquals(Planificador.ID_PRUEBA, prueba.getInt("id"));
        assertEquals("Prueba", prueba.getString("titulo"));
        assertEquals(ahora + 3_600_000,
            Almacen.buscarEn(app, "extra", Planificador.ID_PRUEBA).getLong("at"), 1000);

        // With "segundos" no service starts; an alarm is scheduled that many seconds out instead.
        llamar("probar", "{\"segundos\": 30}");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(ahora + 30_000, shadowOf(am).getNextScheduledAlarm().triggerAtTime, 1000);

        // detener sends the service a "parar" for ID_PRUEBA.
        llamar("detener", "{}");
        Intent parar = shadowOf(app).getNextStartedService();
        assertEquals("parar", parar.getAction());
        assertEquals(Planificador.ID_PRUEBA, parar.getIntExtra("id", 0));
    }

    @Test
    public void estadoDelDispositivoYLaAgenda() throws Exception {
        // Notifications are granted and exact alarms allowed, so "avisos" and "alarmas" report
        // true; nothing exempts the app from battery optimisation here, so "bateria" is false.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Almacen.guardar(app, "lista", new JSONArray().put(aviso(1, ahora + 90_000))
            .put(aviso(2, ahora + 60_000)).put(aviso(3, ahora - 60_000)));
        Almacen.anadirPendiente(app, new JSONObject().put("estado", "tomada"));

        JSObject estado = llamar("estado", "{}").getResult();

        assertTrue(estado.getBoolean("avisos"));
        assertTrue(estado.getBoolean("alarmas"));
        assertFalse(estado.getBoolean("bateria"));
        assertTrue(estado.has("pantalla"));
        assertTrue(estado.has("volumen"));
        // programadas counts all three stored notices, including the overdue one. proxima is the
        // earliest future "at", one minute ahead, not notice 3's past time.
        assertEquals(3, estado.getInt("programadas"));
        assertEquals(ahora + 60_000, estado.getLong("proxima"));
        assertEquals(1, estado.getInt("pendientes"));
    }

    @Test
    public void pendientesYLimpiarPendientes() throws Exception {
        // Three marks are queued in order, with n = 1, 2, 3.
        for (int i = 1; i <= 3; i++) Almacen.anadirPendiente(app, new JSONObject().put("n", i));

        assertEquals(3, llamar("pendientes", "{}").getResult().getJSONArray("marcas").length());
        // Without "cuantas" nothing is removed. With cuantas 2 the two oldest go, leaving only n =
        // 3.
        llamar("limpiarPendientes", "{}");
        assertEquals(3, Almacen.lista(app, "pendientes").length());
        llamar("limpiarPendientes", "{\"cuantas\": 2}");
        JSONArray marcas = llamar("pendientes", "{}").getResult().getJSONArray("marcas");
        assertEquals(1, marcas.length());
        assertEquals(3, marcas.getJSONObject(0).getInt("n"));
    }

    @Test
    public void pedirPermisoDeAvisos() throws Exception {
        // The call stays unresolved while the permission request is open and resolves only after
        // onRequestPermissionsResult.
        PluginCall call = llamar("pedir", "{\"cual\": \"avisos\"}");
        assertNull(call.getResult());
        String[] pedidos = shadowOf(actividad).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, pedidos[0]);

        // A denial opens the app's notification settings and still resolves the call.
        actividad.onRequestPermissionsResult(shadowOf(actividad).getLastRequestedPermission().requestCode,
            pedidos, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(call.getResult() != null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            shadowOf(actividad).getNextStartedActivity().getAction());
    }

    @Test
    public void pedirAjustes() throws Exception {
        // Each name maps to a system settings action, opened with the app's own package as the
        // data.
        String[][] casos = {
            {"alarmas", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
            {"pantalla", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
            {"bateria", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        };
        for (String[] caso : casos) {
            assertTrue(llamar("pedir", "{\"cual\": \"" + caso[0] + "\"}").getResult() != null);
            Intent abierto = shadowOf(actividad).getNextStartedActivity();
            assertEquals(caso[1], abierto.getAction());
            assertEquals("package:es.valtalix.panacea", abierto.getDataString());
        }
        // An unknown name resolves the call without opening anything.
        assertTrue(llamar("pedir", "{\"cual\": \"otra\"}").getResult() != null);
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }
}
