/*
 * Checks the scheduling and storage rules that the plugin and the alarm engine depend on. For
 * Planificador: how it chooses between an exact alarm clock and inexact scheduling, and how it
 * keys alarms and "extra" entries by id. For Almacen: how it trims, moves and looks up notices,
 * and how it reads text overrides. Both fields are set per test instance from Robolectric's
 * application.
 */
package es.valtalix.panacea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Las reglas de Planificador y Almacen en que se apoyan el plugin y el motor de alarmas. */
@RunWith(RobolectricTestRunner.class)
public class ReglasAgendaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);

    private static JSONObject aviso(int id, long at) throws Exception {
        return new JSONObject().put("id", id).put("at", at);
    }

    @Test
    public void planificador() throws Exception {
        long ahora = System.currentTimeMillis();
        // Sin permiso de alarmas exactas: alarma inexacta; con él, despertador.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Planificador.programar(app, 1, ahora + 60_000);
        // An inexact alarm sets no AlarmClockInfo, so getNextAlarmClock stays null.
        assertNull(am.getNextAlarmClock());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Planificador.programar(app, 1, ahora + 60_000);
        assertEquals(ahora + 60_000, am.getNextAlarmClock().getTriggerTime());
        // Scheduling id 1 again replaces the first alarm instead of adding a second.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // Un id es una alarma: el extra con el mismo id se sustituye.
        Planificador.extra(app, aviso(9, 0), 9, ahora + 1000);
        Planificador.extra(app, aviso(9, 0), 9, ahora + 2000);
        assertEquals(1, Almacen.lista(app, "extra").length());
        assertEquals(ahora + 2000, Almacen.lista(app, "extra").getJSONObject(0).getLong("at"));

        // Posponer una pospuesta no vuelve a sumar el desplazamiento, y la quita de "extra".
        Planificador.posponer(app, aviso(1_000_000_009, 0), 1_000_000_009, ahora + 5000);
        Planificador.posponer(app, aviso(9, 0), 9, ahora + 6000);
        JSONArray extra = Almacen.lista(app, "extra");
        assertEquals(1, extra.length());
        assertEquals(1_000_000_009, extra.getJSONObject(0).getInt("id"));
        assertEquals(ahora + 6000, extra.getJSONObject(0).getLong("at"));
    }

    @Test
    public void almacen() throws Exception {
        // "sonadas" guarda las 20 últimas, sin repetir id.
        for (int id = 1; id <= 25; id++) Almacen.recordarSonada(app, aviso(id, id));
        JSONArray sonadas = Almacen.lista(app, "sonadas");
        assertEquals(20, sonadas.length());
        // With 25 added and a cap of 20, the oldest five are dropped, so the first kept id is 6.
        assertEquals(6, sonadas.getJSONObject(0).getInt("id"));
        // Re-adding id 24 removes its old entry and appends the new one, so id 25 becomes second
        // to last and the "at" of 99 is last.
        Almacen.recordarSonada(app, aviso(24, 99));
        sonadas = Almacen.lista(app, "sonadas");
        assertEquals(25, sonadas.getJSONObject(sonadas.length() - 2).getInt("id"));
        assertEquals(99, sonadas.getJSONObject(sonadas.length() - 1).getLong("at"));

        // consumir saca el aviso de "lista" y "extra" y lo pasa a "sonadas"; buscar mira antes
        // en "sonadas".
        Almacen.guardar(app, "lista", new JSONArray().put(aviso(30, 1)).put(aviso(31, 1)));
        Almacen.guardar(app, "extra", new JSONArray().put(aviso(30, 2)));
        // Notice 30 is in both lists: consumir returns the "extra" copy, whose "at" is 2, and
        // removes it from both.
        assertEquals(2, Almacen.consumir(app, 30).getLong("at"));
        assertEquals(1, Almacen.lista(app, "lista").length());
        assertEquals(0, Almacen.lista(app, "extra").length());
        assertNotNull(Almacen.buscarEn(app, "sonadas", 30));
        // An id found in neither list gives null.
        assertNull(Almacen.consumir(app, 32));
        Almacen.guardar(app, "lista", new JSONArray().put(aviso(25, 123)));
        // Id 25 is in "sonadas" with "at" 25 and in "lista" with "at" 123; the "sonadas" copy is
        // returned.
        assertEquals(25, Almacen.buscar(app, 25).getLong("at"));

        // Un texto vacío o un "textos" roto dan el valor por defecto.
        Almacen.prefs(app).edit().putString("textos", "{\"saltar\": \"\"}").apply();
        assertEquals("Saltar", Almacen.texto(app, "saltar", "Saltar"));
        Almacen.prefs(app).edit().putString("textos", "{roto").apply();
        assertEquals("Hecha", Almacen.texto(app, "tomada", "Hecha"));
        // A corrupt stored list reads as empty rather than throwing.
        Almacen.prefs(app).edit().putString("lista", "{roto").apply();
        assertEquals(0, Almacen.lista(app, "lista").length());
    }
}
