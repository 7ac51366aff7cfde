/*
 * Drives the alarm engine the way the system would. An AlarmManager PendingIntent fires into
 * AlarmaReceiver, which starts AlarmaServicio with the notice; the service shows a full-screen
 * foreground notification, plays a looping sound, vibrates, holds a wake lock and opens
 * AlarmaActivity. The tests then feed back the user's answers (stop, postpone, taken, skip) and
 * system broadcasts such as boot or clock changes. After each step they check the stored lists
 * "lista", "extra", "sonadas" and "pendientes". The static helpers difundir and aviso are shared
 * with other tests, which use difundir to wait for the receiver's background work.
 */
package es.valtalix.panacea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** El motor de alarmas tal como lo mueve Android: disparos, servicio, pantalla y respuestas. */
@RunWith(RobolectricTestRunner.class)
public class MotorAlarmasTest {

    private Application app;
    private AlarmManager am;
    private NotificationManager nm;
    /**
     * Wall-clock time read once per test. Expected trigger times are offsets from it, compared
     * with a tolerance wherever the code under test reads the clock again.
     */
    private long ahora;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        am = app.getSystemService(AlarmManager.class);
        nm = app.getSystemService(NotificationManager.class);
        ahora = System.currentTimeMillis();
        // Un sonido de alarma que el dispositivo sabe reproducir.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Builds a complete notice: "at" is the trigger time in epoch milliseconds, and "titulo" is
     * "T" plus the id, so id 7 gives "T7", which the notification and screen assertions look for.
     * "tomas" holds one dose with "m" and "p" keys.
     */
    static JSONObject aviso(int id, long at) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("titulo", "T" + id).put("texto", "Ibuprofeno")
            .put("tomas", new JSONArray().put(new JSONObject().put("m", 3).put("p", "2030-01-01T08:00:00Z")));
    }

    /** Entrega el broadcast y espera a que AlarmaReceiver acabe su trabajo en segundo plano. */
    static void difundir(Application app, Intent intento) throws Exception {
        app.sendBroadcast(intento);
        // Idling the main looper runs onReceive, so the loop below can see which receivers called
        // goAsync.
        shadowOf(Looper.getMainLooper()).idle();
        // Only AlarmaReceiver instances that went async are awaited, through their PendingResult
        // future. A future still unfinished after 20 seconds throws TimeoutException and fails the
        // test.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AlarmaReceiver && shadowOf(w.broadcastReceiver).wentAsync()) {
                shadowOf(shadowOf(w.broadcastReceiver).getOriginalPendingResult()).getFuture()
                    .get(20, TimeUnit.SECONDS);
            }
        }
    }

    private ServiceController<AlarmaServicio> servicio(Intent intento) {
        // Creates the service and delivers the intent as start id 1; later commands in the tests
        // use ids 2 and 3 so each is a separate delivery.
        return Robolectric.buildService(AlarmaServicio.class, intento).create().startCommand(0, 1);
    }

    private String titulo(int idNotificacion) {
        // Reads the title of the notification posted under that id. getNotification gives null for
        // an id never posted, which would throw here.
        return shadowOf(nm).getNotification(idNotificacion).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void unDisparoSuenaYPoneLosLatidos() throws Exception {
        // reemplazar stores this single notice and schedules it, so the next scheduled alarm is
        // its PendingIntent.
        Planificador.reemplazar(app, new JSONArray().put(aviso(7, ahora + 60_000)));
        ScheduledAlarm alarma = shadowOf(am).getNextScheduledAlarm();

        // Sending the PendingIntent imitates the alarm firing, and idling lets the receiver start
        // the service.
        alarma.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sonar = shadowOf(app).getNextStartedService();
        assertEquals(7, new JSONObject(sonar.getStringExtra("aviso")).getInt("id"));
        // Firing moves the notice out of "lista" into "sonadas". That is why the second send
        // further down finds no stored notice and starts nothing.
        assertEquals(0, Almacen.lista(app, "lista").length());
        assertEquals(7, Almacen.buscarEn(app, "sonadas", 7).getInt("id"));
        // Two "latidos" alarms are set 31 and 61 minutes after the firing. Each is checked within
        // one second because the code reads the clock itself.
        List<ScheduledAlarm> latidos = shadowOf(am).getScheduledAlarms();
        assertEquals(2, latidos.size());
        assertEquals(ahora + 31 * 60_000, latidos.get(0).triggerAtTime, 1000);
        assertEquals(ahora + 61 * 60_000, latidos.get(1).triggerAtTime, 1000);

        // Un id sin aviso guardado no arranca nada.
        alarma.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void elServicioSuenaHastaQueLoParan() throws Exception {
        // sonar only starts AlarmaServicio with the notice as an extra. The test then builds the
        // service from that started intent so it can inspect the running instance.
        AlarmaServicio.sonar(app, aviso(7, ahora));
        ServiceController<AlarmaServicio> control = servicio(shadowOf(app).getNextStartedService());
        AlarmaServicio s = control.get();

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(AlarmaServicio.CANAL_ALARMA, n.getChannelId());
        assertEquals("T7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ibuprofeno", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertTrue(n.fullScreenIntent != null);
        // The wake lock taken while ringing must be released on stop, which is checked further
        // down with isHeld.
        PowerManager.WakeLock bloqueo = ShadowPowerManager.getLatestWakeLock();
        assertTrue(bloqueo.isHeld());
        // reproductor is private, so reflection reads it. The stop path sets it back to null,
        // which the test checks after the matching "parar".
        java.lang.reflect.Field campo = AlarmaServicio.class.getDeclaredField("reproductor");
        campo.setAccessible(true);
        MediaPlayer reproductor = (MediaPlayer) campo.get(s);
        assertTrue(reproductor.isPlaying());
        assertTrue(reproductor.isLooping());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(AlarmaActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Un "parar" para otro aviso no lo calla; el suyo, sí, y cierra la pantalla.
        control.withIntent(new Intent("parar").putExtra("id", 8)).startCommand(0, 2);
        assertTrue(reproductor.isPlaying());
        // Only a stop carrying the ringing id 7 silences it. It releases the wake lock, ends
        // vibration and the foreground state, stops the service, and sends CERRAR as the last
        // broadcast so an open AlarmaActivity closes.
        control.withIntent(new Intent("parar").putExtra("id", 7)).startCommand(0, 3);
        assertNull(campo.get(s));
        assertFalse(bloqueo.isHeld());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
        List<Intent> difundidos = shadowOf(app).getBroadcastIntents();
        assertEquals(AlarmaActivity.CERRAR, difundidos.get(difundidos.size() - 1).getAction());
    }

    @Test
    public void sinRespuestaQuedaSinMarcarYOtroAvisoLoRelevan() throws Exception {
        // Two notices arrive with no answer in between. The second takes over the foreground
        // notification, and the first is left as an ordinary notification under idNotificacion(7)
        // with the "Toma sin marcar" prefix.
        ServiceController<AlarmaServicio> control =
            servicio(new Intent().putExtra("aviso", aviso(7, ahora).toString()));
        control.withIntent(new Intent().putExtra("aviso", aviso(8, ahora).toString())).startCommand(0, 2);
        assertEquals("Toma sin marcar · T7", titulo(AlarmaServicio.idNotificacion(7)));
        assertEquals("T8", shadowOf(control.get()).getLastForegroundNotification()
            .extras.getString(Notification.EXTRA_TITLE));

        // Three minutes of main-looper time are enough for the unanswered current notice to be
        // retired the same way, after which the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("Toma sin marcar · T8", titulo(AlarmaServicio.idNotificacion(8)));
        assertTrue(shadowOf(control.get()).isStoppedBySelf());

        // Sin aviso, o con uno roto, el servicio se para.
        assertTrue(shadowOf(servicio(new Intent()).get()).isStoppedBySelf());
        assertTrue(shadowOf(servicio(new Intent().putExtra("aviso", "{roto")).get()).isStoppedBySelf());
    }

    /** El panel que pinta AlarmaActivity, dentro de su ScrollView. */
    private static ViewGroup panel(AlarmaActivity pantalla) {
        // The content view's first child is the ScrollView and its first child is the panel. The
        // assertions read panel children 1 and 2 as the title and text, and 3 to 5 as the done,
        // postpone and skip buttons.
        ViewGroup contenido = pantalla.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) contenido.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void laPantallaDeAviso() throws Exception {
        // The "saltar" key in "textos" replaces the skip button label, while keys that are not set
        // keep their defaults.
        Almacen.prefs(app).edit().putString("textos", "{\"saltar\": \"Omitir\"}").apply();
        AlarmaActivity pantalla = Robolectric.buildActivity(AlarmaActivity.class,
            AlarmaActivity.intent(app, aviso(7, ahora))).setup().get();
        ViewGroup panel = panel(pantalla);
        assertEquals("T7", ((TextView) panel.getChildAt(1)).getText().toString());
        assertEquals("Ibuprofeno", ((TextView) panel.getChildAt(2)).getText().toString());
        assertEquals("✓  Hecha", ((Button) panel.getChildAt(3)).getText().toString());
        assertEquals("Posponer 10 min", ((Button) panel.getChildAt(4)).getText().toString());
        assertEquals("Omitir", ((Button) panel.getChildAt(5)).getText().toString());

        // Back does not finish the screen, so it is left only through a button or a CERRAR
        // broadcast.
        pantalla.onBackPressed();
        assertFalse(pantalla.isFinishing());
        // Tapping postpone broadcasts POSPONER with the notice id and finishes the screen.
        panel.getChildAt(4).performClick();
        Intent enviado = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AlarmaReceiver.POSPONER, enviado.getAction());
        assertEquals(7, enviado.getIntExtra("id", 0));
        assertTrue(pantalla.isFinishing());

        // Un aviso nuevo la repinta; CERRAR la cierra; un aviso roto, al momento.
        AlarmaActivity otra = Robolectric.buildActivity(AlarmaActivity.class,
            AlarmaActivity.intent(app, aviso(7, ahora))).setup().get();
        // onNewIntent redraws the panel of the same activity in place, so the title becomes notice
        // 9's.
        otra.onNewIntent(AlarmaActivity.intent(app, aviso(9, ahora)));
        assertEquals("T9", ((TextView) panel(otra).getChildAt(1)).getText().toString());
        // CERRAR is addressed to the app's package and delivered through difundir, after which the
        // screen is finishing.
        difundir(app, new Intent(AlarmaActivity.CERRAR).setPackage(app.getPackageName()));
        assertTrue(otra.isFinishing());
        assertTrue(Robolectric.buildActivity(AlarmaActivity.class,
            new Intent().putExtra("aviso", "{roto")).setup().get().isFinishing());
    }

    @Test
    public void lasRespuestasDelUsuario() throws Exception {
        // Both notices exist only in "sonadas", so the answers below must find them there.
        Almacen.guardar(app, "sonadas", new JSONArray().put(aviso(7, ahora)).put(aviso(8, ahora)));

        // Postponing id 7 sends "parar" to the service. It stores a copy in "extra" under id
        // 1_000_000_007 due ten minutes later, schedules it, and posts a confirmation under
        // notification id 9999.
        difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.POSPONER, 7));
        Intent parar = shadowOf(app).getNextStartedService();
        assertEquals("parar", parar.getAction());
        assertEquals(7, parar.getIntExtra("id", 0));
        JSONObject pospuesta = Almacen.buscarEn(app, "extra", 1_000_000_007);
        assertEquals(ahora + 600_000, pospuesta.getLong("at"), 1000);
        assertEquals(ahora + 600_000, shadowOf(am).getNextScheduledAlarm().triggerAtTime, 1000);
        assertEquals("Te lo recordaré en 10 minutos",
            shadowOf(nm).getNotification(9999).extras.getString(Notification.EXTRA_TEXT));

        // Sin API, las marcas van a la cola de pendientes.
        difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.TOMADA, 7));
        assertEquals("✓ Hecha", shadowOf(nm).getNotification(9999).extras.getString(Notification.EXTRA_TEXT));
        difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.SALTAR, 8));
        assertEquals("Saltar", shadowOf(nm).getNotification(9999).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, Almacen.lista(app, "pendientes").length());
        assertEquals("tomada", Almacen.lista(app, "pendientes").getJSONObject(0).getString("estado"));
        assertEquals("saltada", Almacen.lista(app, "pendientes").getJSONObject(1).getString("estado"));

        // Un id sin nada guardado solo para y quita la notificación.
        nm.cancelAll();
        // Notice 5 is posted directly with construir and never stored, so an empty notification
        // manager afterwards shows the answer cancelled idNotificacion(5).
        nm.notify(AlarmaServicio.idNotificacion(5), AlarmaServicio.construir(app, aviso(5, ahora),
            AlarmaServicio.CANAL_AVISOS, false));
        difundir(app, AlarmaReceiver.accion(app, AlarmaReceiver.TOMADA, 5));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void losEventosDelSistemaReprogramanTodo() throws Exception {
        // Every one of these system events must trigger the same full reschedule from storage.
        String[] eventos = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED};
        // Storage is reseeded and every alarm cancelled on each round, so one event's schedule
        // cannot satisfy the next event's assertions.
        for (String evento : eventos) {
            // The seed has notice 1 one minute ahead, notice 2 ten minutes late, notice 3
            // thirty-one minutes late, and notice 4 in "extra" two minutes ahead.
            Almacen.guardar(app, "lista", new JSONArray().put(aviso(1, ahora + 60_000))
                .put(aviso(2, ahora - 10 * 60_000)).put(aviso(3, ahora - 31 * 60_000)));
            Almacen.guardar(app, "extra", new JSONArray().put(aviso(4, ahora + 120_000)));
            for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);

            difundir(app, new Intent(evento));

            List<ScheduledAlarm> alarmas = shadowOf(am).getScheduledAlarms();
            // Three alarms result and the first fires about one second from now. Notice 3 is
            // dropped from "lista", leaving two entries, while notice 2, ten minutes late, is
            // still kept.
            assertEquals(evento, 3, alarmas.size());
            assertEquals(ahora + 1000, alarmas.get(0).triggerAtTime, 500);
            assertEquals(2, Almacen.lista(app, "lista").length());
        }
    }
}
