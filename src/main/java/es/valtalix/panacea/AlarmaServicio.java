package es.valtalix.panacea;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/**
 * Servicio que hace SONAR de verdad y persiste hasta que el usuario decide:
 * toma marcada, posponer o saltar; o hasta DURACION_MS, momento en el que la
 * toma queda sin marcar.
 *
 * Foreground service con notificación ongoing → el usuario no lo descarta.
 */
public class AlarmaServicio extends Service {

    /** Tiempo máximo sonando antes de dejar la toma sin marcar. */
    private static final long DURACION_MS = 3 * 60 * 1000;
    private static final int ID_FOREGROUND = 4242;

    /**
     * Once a channel exists, the system keeps its sound, vibration and importance. Changing those
     * settings below needs a new channel id, not just new code.
     */
    static final String CANAL_AVISOS = "panacea_avisos_v1";
    /** Variante con sonido propio en el canal. */
    static final String CANAL_RESERVA = "panacea_alarma_sonora_v1";
    /** Canal principal: IMPORTANCE_HIGH + sin sonido + DnD. El sonido va solo por
     *  MediaPlayer (alarma) para que la notificación no duplique el ruido. */
    static final String CANAL_ALARMA = "panacea_alarma_v1";

    private final Handler manejador = new Handler(Looper.getMainLooper());
    private MediaPlayer reproductor;
    private Vibrator vibrador;
    private PowerManager.WakeLock bloqueo;
    private JSONObject actual;

    /** Arranca el sonado de un aviso ya persistido. */
    static void sonar(Context ctx, JSONObject aviso) {
        Intent i = new Intent(ctx, AlarmaServicio.class)
                .putExtra("aviso", aviso.toString());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception e) {
            // Si no se puede arrancar el servicio, la notificación pide
            // atención con su propio sonido en el canal reserva.
            crearCanales(ctx);
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = construir(ctx, aviso, CANAL_RESERVA, true);
            n.flags |= Notification.FLAG_INSISTENT;
            if (nm != null) nm.notify(idNotificacion(aviso.optInt("id")), n);
        }
    }

    /** Para el sonado desde fuera (al cancelar una alarma que está sonando). */
    static void parar(Context ctx, int id) {
        Intent i = new Intent(ctx, AlarmaServicio.class)
                .setAction("parar").putExtra("id", id);
        try {
            ctx.startService(i);
        } catch (Exception ignorar) {}
    }

    /** ID estable de la notificación persistente de un aviso. */
    static int idNotificacion(int idAviso) {
        // Maps any aviso id into 10000..1009999, away from 4242 and 9999. For example, 1234567
        // gives 244567 + 10000 = 254567, and -5 gives 10005.
        return 10000 + Math.abs(idAviso % 1_000_000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "parar".equals(intent.getAction())) {
            int id = intent.getIntExtra("id", 0);
            // A stop meant for another aviso leaves the current one ringing. With nothing
            // sounding, it still stops the service.
            if (actual == null || actual.optInt("id") == id) {
                terminar(false);
            }
            return START_NOT_STICKY;
        }

        JSONObject aviso = null;
        try {
            // A null intent, a missing extra or bad JSON all end here with aviso still null.
            aviso = new JSONObject(intent != null ? intent.getStringExtra("aviso") : "");
        } catch (Exception ignorar) {}
        if (aviso == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Channels must exist before construir uses CANAL_ALARMA. On O+ a notification for a
        // missing channel is not shown, and startForeground rejects it.
        crearCanales(this);
        // Una toma anterior que sigue sonando se queda sin marcar.
        if (actual != null && actual.optInt("id") != aviso.optInt("id")) {
            dejarSinMarcar(actual);
        }
        actual = aviso;

        Notification n = construir(this, aviso, CANAL_ALARMA, true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 a foreground service must declare its type. This must match the type
                // declared for the service in the manifest, or the call throws.
                startForeground(ID_FOREGROUND, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID_FOREGROUND, n);
            }
        } catch (Exception e) {
            // El SO puede negarse a promover el servicio: se publica la
            // notificación insistente del canal reserva y se termina.
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification rn = construir(this, aviso, CANAL_RESERVA, true);
            rn.flags |= Notification.FLAG_INSISTENT;
            if (nm != null) nm.notify(idNotificacion(aviso.optInt("id")), rn);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Mantiene la CPU despierta mientras suena…
        despertar();
        // …y SONAR por el flujo de alarma, además de vibrar.
        sonido();
        vibrar();

        // Pantalla de descarte de la alarma.
        abrirPantalla(aviso);

        // Drops the previous timeout, so each new aviso gets the full 180000 ms before
        // terminar(true).
        manejador.removeCallbacksAndMessages(null);
        manejador.postDelayed(() -> terminar(true), DURACION_MS);
        return START_NOT_STICKY;
    }

    private void abrirPantalla(JSONObject aviso) {
        try {
            Intent i = AlarmaActivity.intent(this, aviso);
            // NEW_TASK: el contexto es el del servicio.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignorar) {}
    }

    private void despertar() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        if (bloqueo == null) {
            bloqueo = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "panacea:alarma");
            bloqueo.setReferenceCounted(false);
        }
        // The timeout is 180000 + 30000 = 210000 ms, so the lock frees itself 30 s after the alarm
        // limit even if terminar never runs. The lock is not reference counted, so a second aviso
        // does not stack acquires: acquiring again restarts its expiry along with the timeout.
        bloqueo.acquire(DURACION_MS + 30_000);
    }

    private void sonido() {
        // Releases any previous player first, so two loops never play together. This also cancels
        // vibration, which vibrar() restarts afterwards.
        pararSonido();
        // Cadena: tono de alarma del usuario → alarma predeterminada →
        // timbre → tono de notificación.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            reproductor = new MediaPlayer();
            reproductor.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // A uri still null after the chain throws here and falls into the catch.
            reproductor.setDataSource(this, uri);
            reproductor.setLooping(true);
            reproductor.prepare();
            reproductor.start();
        } catch (Exception e) {
            // Uri inválida → última defensa: el tono de notificación del sistema.
            try {
                if (reproductor != null) reproductor.release();
                reproductor = new MediaPlayer();
                reproductor.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                reproductor.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                reproductor.setLooping(true);
                reproductor.prepare();
                reproductor.start();
            } catch (Exception e2) { reproductor = null; }
        }
    }

    private void vibrar() {
        vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrador == null || !vibrador.hasVibrator()) return;
        // Pairs of wait and buzz in ms. Repeat index 0 loops the whole 4600 ms cycle until
        // cancel().
        long[] patron = {0, 800, 400, 800, 400, 1200, 1000};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build();
                vibrador.vibrate(VibrationEffect.createWaveform(patron, 0), attrs);
            } else {
                vibrador.vibrate(patron, 0);
            }
        } catch (Exception ignorar) {}
    }

    private void pararSonido() {
        if (reproductor != null) {
            try { reproductor.stop(); } catch (Exception ignorar) {}
            reproductor.release();
            reproductor = null;
        }
        if (vibrador != null) vibrador.cancel();
    }

    /** sinMarcar = la toma expiró: queda sin marcar. */
    private void terminar(boolean sinMarcar) {
        // Cancelling the timer first stops a pending terminar(true) from running again after this
        // stop.
        manejador.removeCallbacksAndMessages(null);
        pararSonido();
        // Only the timeout path (true) posts the "sin marcar" notice. An external stop does not.
        if (sinMarcar && actual != null) {
            dejarSinMarcar(actual);
        }
        actual = null;
        // Removes the ongoing ID_FOREGROUND notification. Per-aviso notifications use other ids
        // and stay.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (bloqueo != null && bloqueo.isHeld()) bloqueo.release();
        // Cierra la pantalla completa de la alarma si sigue en pie.
        sendBroadcast(new Intent(AlarmaActivity.CERRAR)
                .setPackage(getPackageName()));
        stopSelf();
    }

    /** Aviso independiente y descartable de que la toma se queda sin marcar. */
    private void dejarSinMarcar(JSONObject aviso) {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // Works on a copy, so the changed title never reaches the caller's object.
            JSONObject copia = new JSONObject(aviso.toString());
            copia.put("titulo",
                Almacen.texto(this, "sinMarcar", "Toma sin marcar")
                + " · " + aviso.optString("titulo"));
            // Same id as the reserve notification, so it replaces an insistent one for this aviso.
            // With alarma=false it is dismissible and auto-cancels.
            nm.notify(idNotificacion(aviso.optInt("id")),
                      construir(this, copia, CANAL_AVISOS, false));
        } catch (Exception ignorar) {}
    }

    @Override
    public void onDestroy() {
        // Cleanup for when the system stops the service without going through terminar.
        manejador.removeCallbacksAndMessages(null);
        pararSonido();
        if (bloqueo != null && bloqueo.isHeld()) bloqueo.release();
        super.onDestroy();
    }

    // ── Canales y notificación ────────────────────────────────────

    static void crearCanales(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        String nombre = Almacen.texto(ctx, "canal", "Alertas de tus notas");

        // ── Canal PRINCIPAL: alarma de móvil ──
        // HIGH + DnD + visible en bloqueo. Sonido NULL a posta: el audio lo saca
        // SOLO el MediaPlayer con USAGE_ALARM.
        NotificationChannel canal = new NotificationChannel(
            CANAL_ALARMA, nombre, NotificationManager.IMPORTANCE_HIGH);
        canal.setSound(null, null);
        canal.enableVibration(false);  // vibra el propio servicio
        canal.setBypassDnd(true);
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(canal);

        // ── Canal reserva con sonido propio ──
        NotificationChannel reserva = new NotificationChannel(
            CANAL_RESERVA, nombre + " (2)", NotificationManager.IMPORTANCE_HIGH);
        reserva.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        reserva.enableVibration(true);
        reserva.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 1200});
        reserva.setBypassDnd(true);
        reserva.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(reserva);

        // ── Canal de avisos secundarios ──
        NotificationChannel avisos = new NotificationChannel(
            CANAL_AVISOS, "Panacea", NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(avisos);
    }

    static Notification construir(Context ctx, JSONObject aviso, String canal, boolean alarma) {
        int id = aviso.optInt("id");
        String titulo = aviso.optString("titulo", "Panacea");
        String texto  = aviso.optString("texto", "");

        // Toque en la notificación → abre la app.
        Intent abrir = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE: from API 31 every PendingIntent must state its mutability.
        PendingIntent pAbrir = PendingIntent.getActivity(ctx, id, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tres acciones, cada una con su propio código de petición.
        PendingIntent pTomada = PendingIntent.getBroadcast(ctx, id * 4 + 1,
                AlarmaReceiver.accion(ctx, AlarmaReceiver.TOMADA, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pPosponer = PendingIntent.getBroadcast(ctx, id * 4 + 2,
                AlarmaReceiver.accion(ctx, AlarmaReceiver.POSPONER, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pSaltar = PendingIntent.getBroadcast(ctx, id * 4 + 3,
                AlarmaReceiver.accion(ctx, AlarmaReceiver.SALTAR, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, canal)
                : new Notification.Builder(ctx);

        b.setSmallIcon(R.drawable.ic_stat_panacea)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setContentIntent(pAbrir)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xFF8A5A12)
                // Con la hora del aviso, no cuándo llegó al panel.
                .setShowWhen(true)
                .setWhen(aviso.optLong("at", System.currentTimeMillis()))
                .addAction(new Notification.Action.Builder(
                        null, Almacen.texto(ctx, "tomada", "Hecha"), pTomada).build())
                .addAction(new Notification.Action.Builder(
                        null, Almacen.texto(ctx, "posponer", "Posponer 10 min"), pPosponer).build())
                .addAction(new Notification.Action.Builder(
                        null, Almacen.texto(ctx, "saltar", "Saltar"), pSaltar).build());

        // Before O there are no channels, so priority takes the place of channel importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_MAX);
        }

        if (alarma) {
            // Ongoing: no se descarta por deslizamiento; solo acabándola.
            b.setOngoing(true);
            b.setFullScreenIntent(PendingIntent.getActivity(ctx, id * 4,
                    AlarmaActivity.intent(ctx, aviso),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
        } else {
            b.setAutoCancel(true);
        }
        return b.build();
    }

    /** Confirmación breve que desaparece sola. */
    static void confirmar(Context ctx, String texto) {
        crearCanales(ctx);
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, CANAL_AVISOS)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_panacea)
                .setContentTitle("Panacea")
                .setContentText(texto)
                .setAutoCancel(true)
                .setColor(0xFF8A5A12);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(6000);
        // Fixed id: each confirmation replaces the previous one. Before O there is no timeout, and
        // it stays until tapped or dismissed.
        nm.notify(9999, b.build());
    }

    /** ¿Está a 0 el volumen de alarma? */
    static boolean volumenCero(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager the answer is false.
        return am != null && am.getStreamVolume(AudioManager.STREAM_ALARM) == 0;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
