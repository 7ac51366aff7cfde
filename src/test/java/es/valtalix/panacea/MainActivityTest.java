/*
 * Boots MainActivity under Robolectric and checks what its startup leaves behind. The bridge must
 * expose the payment, alarm and social login plugins, the three AlarmaServicio notification
 * channels must exist, and the stored notices must be rescheduled. A second test checks that an
 * activity result carrying the Google request code reaches the SocialLogin plugin instance. Each
 * test builds its own activity, so anything stored before setup() is what startup reads.
 */
package es.valtalix.panacea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConSusPluginsCanalesYAlarmas() throws Exception {
        // The list is written before the activity is built because startup reads the stored
        // "lista" and schedules from it; seeding it afterwards would leave no alarm to count.
        Context ctx = RuntimeEnvironment.getApplication();
        long ahora = System.currentTimeMillis();
        // Notice 7 is due one hour ahead and notice 8 is 31 minutes overdue. The assertions below
        // show that startup drops the overdue one, leaving one alarm and one stored entry.
        Almacen.guardar(ctx, "lista", new JSONArray()
            .put(new JSONObject().put("id", 7).put("at", ahora + 3_600_000))
            .put(new JSONObject().put("id", 8).put("at", ahora - 31 * 60_000)));

        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (String nombre : new String[]{"ValtalixPago", "PanaceaAlarma", "SocialLogin"}) {
            assertNotNull(nombre, actividad.getBridge().getPlugin(nombre));
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (String canal : new String[]{AlarmaServicio.CANAL_ALARMA,
                AlarmaServicio.CANAL_RESERVA, AlarmaServicio.CANAL_AVISOS}) {
            assertNotNull(canal, nm.getNotificationChannel(canal));
        }
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Exactly one alarm is scheduled, and its trigger time must equal the future notice's "at"
        // to the millisecond.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(ahora + 3_600_000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        // The 31-minute-late notice is also removed from the stored list, not only left
        // unscheduled.
        assertEquals(1, Almacen.lista(ctx, "lista").length());
    }

    @Test
    public void elResultadoDeGoogleVaAlPluginSocialLogin() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        SocialLoginPlugin social = (SocialLoginPlugin)
            actividad.getBridge().getPlugin("SocialLogin").getInstance();
        Intent datos = new Intent("google");

        // The MAX request code is not forwarded, so getCodigoRecibido stays null; the MIN code
        // that follows is forwarded.
        actividad.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, Activity.RESULT_OK, datos);
        assertNull(social.getCodigoRecibido());

        actividad.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, Activity.RESULT_OK, datos);
        // The same Intent object handed to onActivityResult is kept by the plugin.
        assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, (int) social.getCodigoRecibido());
        assertEquals(datos, social.getDatosRecibidos());
    }
}
