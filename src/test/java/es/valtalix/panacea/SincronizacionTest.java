/*
 * Runs the heartbeat and the taken or skipped marks against ApiLocal, a local stub server. The
 * tests check the order of requests, what the queue of pending marks holds after failures, and how
 * the stored schedule is rebuilt from the API's alarms. Setup builds MainActivity, stubs three
 * medicines due at a whole minute two hours ahead, and calls programar so the plugin stores the
 * stub's url, token, chosen people and title override before any broadcast.
 * MotorAlarmasTest.difundir waits for the receiver's background network work, and parar closes the
 * stub after each test.
 */
package es.valtalix.panacea;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import es.valtalix.apilocal.ApiLocal;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Latido, marcas y su cola contra la API local de stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PanaceaAlarmaPlugin plugin;
    private ApiLocal api;
    private long hora;
    private String programada;

    @Before
    public void preparar() throws Exception {
        plugin = (PanaceaAlarmaPlugin) Robolectric.buildActivity(MainActivity.class).setup().get()
            .getBridge().getPlugin("PanaceaAlarma").getInstance();
        long ahora = System.currentTimeMillis();
        // The time is rounded down to the minute and two hours are added: if now is 10:00:37.5,
        // hora is 12:00:00.000. That makes hora / 60_000 an exact minute count, which the test
        // expects as the notice id.
        hora = ahora - ahora % 60_000 + 2 * 3_600_000;
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        programada = iso(hora);
        // The stub is built with token "tk". The first two medicines share "hora", and the third
        // is one minute later for a person outside the chosen list.
        api = new ApiLocal("tk", new JSONArray()
            .put(medicamento(1, "Ana", "Ibuprofeno", "600 mg", "con comida", f.format(hora)))
            .put(medicamento(2, "Luis", "Omeprazol", "", "", f.format(hora)))
            .put(medicamento(3, "Eva", "Insulina", "", "", f.format(hora + 60_000))));
        // No "avisos" are passed, so programar stores settings and the schedule starts empty.
        PluginCall call = new PluginCall("programar", new JSObject().put("api", api.url()).put("token", "tk")
            .put("personas", "Ana,Luis").put("textos", new JSObject().put("titulo", "Tu nota")));
        plugin.programar(call);
    }

    private static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(t);
    }

    @After
    public void parar() {
        api.close();
    }

    private static JSONObject medicamento(int id, String persona, String nombre, String dosis,
                                          String instrucciones, String hora) throws Exception {
        return new JSONObject().put("id", id).put("persona", persona).put("nombre", nombre)
            .put("dosis", dosis).put("instrucciones", instrucciones).put("horas", new JSONArray().put(hora));
    }

    @Test
    public void elLatidoSubeLaColaYRefrescaLaAgenda() throws Exception {
        // This mark is queued before the heartbeat, and the stub must receive it exactly as
        // stored.
        JSONObject marca = new JSONObject().put("medicamento_id", 1).put("programada", programada)
            .put("estado", "tomada");
        Almacen.anadirPendiente(app, marca);

        MotorAlarmasTest.difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.LATIDO, 0));

        // The heartbeat calls /latido first, then uploads the queue as one batch, then fetches
        // seven days of alarms for the stored people. The queue is empty afterwards.
        assertEquals(Arrays.asList("GET /latido", "POST /tomas/lote", "GET /alarmas?dias=7&personas=Ana,Luis"),
            api.peticiones());
        assertEquals(marca.toString(), api.marcas().get(0).toString());
        assertEquals(0, Almacen.lista(app, "pendientes").length());
        JSONArray lista = Almacen.lista(app, "lista");
        // Seven notices come back. The first is at "hora" with id hora / 60_000, its title is the
        // override followed by the people, and "tomas" lists both doses as a medicine id plus an
        // ISO time.
        assertEquals(7, lista.length());
        JSONObject aviso = lista.getJSONObject(0);
        assertEquals((int) (hora / 60_000), aviso.getInt("id"));
        assertEquals(hora, aviso.getLong("at"));
        assertEquals("Tu nota · Ana, Luis", aviso.getString("titulo"));
        // Each line is the name, the dose if any, the person in brackets, and the instructions
        // after a dash if any, with one line per medicine.
        assertEquals("Ibuprofeno 600 mg (Ana) — con comida\nOmeprazol (Luis)", aviso.getString("texto"));
        assertEquals("[{\"m\":1,\"p\":\"" + programada + "\"},{\"m\":2,\"p\":\"" + programada + "\"}]",
            aviso.getJSONArray("tomas").toString());

        // Tras un disparo también se refresca; tras el de prueba, no.
        Almacen.guardar(app, "extra", new JSONArray().put(new JSONObject().put("id", 5))
            .put(new JSONObject().put("id", Planificador.ID_PRUEBA)));
        MotorAlarmasTest.difundir(app, new Intent(app, AlarmaReceiver.class).setAction(AlarmaReceiver.DISPARAR).putExtra("id", 5));
        // Firing notice 5 adds two requests, taking the count from 3 to 5; firing ID_PRUEBA adds
        // none.
        assertEquals(5, api.peticiones().size());
        MotorAlarmasTest.difundir(app, new Intent(app, AlarmaReceiver.class).setAction(AlarmaReceiver.DISPARAR)
            .putExtra("id", Planificador.ID_PRUEBA));
        assertEquals(5, api.peticiones().size());
    }

    @Test
    public void lasMarcasQueFallanEsperanEnLaCola() throws Exception {
        // Red.agrupar turns the two doses into one stored notice whose id is the minute of
        // "programada", so one TOMADA on that id marks both.
        Almacen.guardar(app, "sonadas", Red.agrupar(app, new JSONArray()
            .put(new JSONObject().put("medicamento_id", 1).put("programada", programada))
            .put(new JSONObject().put("medicamento_id", 2).put("programada", programada))));
        int id = (int) (hora / 60_000);

        // Con la API rechazando el token, las dos tomas van a la cola y el latido no la vacía.
        Almacen.prefs(app).edit().putString("token", "caducado").apply();
        MotorAlarmasTest.difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.TOMADA, id));
        MotorAlarmasTest.difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.LATIDO, 0));
        PluginCall pendientes = new PluginCall("pendientes", new JSObject());
        plugin.pendientes(pendientes);
        JSONArray marcas = pendientes.getResult().getJSONArray("marcas");
        // Both doses end up queued as "tomada", the second being medicine 2. The schedule refresh
        // never ran, so "lista" stays empty.
        assertEquals(2, marcas.length());
        assertEquals("tomada", marcas.getJSONObject(1).getString("estado"));
        assertEquals(2, marcas.getJSONObject(1).getInt("medicamento_id"));
        assertEquals(0, Almacen.lista(app, "lista").length());

        // Con la API caída, tampoco.
        Almacen.prefs(app).edit().putString("token", "tk").apply();
        // With the stub closed, requests fail and the queue keeps its two marks.
        api.close();
        MotorAlarmasTest.difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.LATIDO, 0));
        assertEquals(2, Almacen.lista(app, "pendientes").length());

        // De nuevo en pie: la cola sube antes que las marcas nuevas.
        api = new ApiLocal("tk", new JSONArray());
        // The new stub's url is stored directly because programar is not called again.
        Almacen.prefs(app).edit().putString("api", api.url()).apply();
        MotorAlarmasTest.difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.SALTAR, id));
        // The queued marks go first as one batch, then each skipped dose as its own POST. Index 3
        // of the received marks is therefore the second skip, after the two queued marks and the
        // first skip.
        assertEquals(Arrays.asList("POST /tomas/lote", "POST /tomas", "POST /tomas"), api.peticiones());
        assertEquals("saltada", api.marcas().get(3).getString("estado"));
        assertEquals(0, Almacen.lista(app, "pendientes").length());
    }

    @Test
    public void agrupar() throws Exception {
        // Two doses for the same person at different hours give two notices; with no "textos", the
        // default title prefix is used.
        JSONArray tomas = new JSONArray()
            .put(new JSONObject().put("medicamento_id", 4).put("persona", "Ana").put("nombre", "B")
                .put("programada", "2030-01-01T09:00:00Z"))
            .put(new JSONObject().put("medicamento_id", 5).put("persona", "Ana").put("nombre", "A")
                .put("dosis", "1").put("programada", "2030-01-01T08:00:00Z"));
        Almacen.prefs(app).edit().remove("textos").apply();
        JSONArray avisos = Red.agrupar(app, tomas);
        assertEquals(2, avisos.length());
        assertEquals("Alerta de tu nota · Ana", avisos.getJSONObject(0).getString("titulo"));
        // The notices are ordered by time, so the 08:00 dose comes first even though it was added
        // second. Its text joins name and dose with a space.
        assertEquals("A 1", avisos.getJSONObject(0).getString("texto"));
        // Red.iso turns the ISO string into epoch milliseconds, the same value stored as "at".
        assertEquals(Red.iso("2030-01-01T09:00:00Z"), avisos.getJSONObject(1).getLong("at"));

        // Adding 160 doses one minute apart gives 162 distinct times, and agrupar caps the result
        // at 150 notices.
        for (int i = 0; i < 160; i++) {
            tomas.put(new JSONObject().put("programada", iso(hora + i * 60_000L)));
        }
        assertEquals(150, Red.agrupar(app, tomas).length());
    }
}
