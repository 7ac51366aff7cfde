/*
 * Dispatches broadcasts by action. DISPARAR sounds a stored aviso and schedules heartbeats. LATIDO
 * runs a network refresh. Boot, clock, time zone, package update and exact-alarm permission events
 * reschedule everything. The three button actions silence the alarm and cancel its notification,
 * then either postpone it or report its new state. Network work runs on a separate thread under
 * goAsync, so the broadcast stays alive until the work ends. accion builds the explicit intents
 * that the alert screen sends back here.
 */
package es.valtalix.panacea;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class AlarmaReceiver extends BroadcastReceiver {

    static final String DISPARAR = "es.valtalix.panacea.DISPARAR";
    static final String LATIDO = "es.valtalix.panacea.LATIDO";
    static final String TOMADA = "es.valtalix.panacea.TOMADA";
    static final String POSPONER = "es.valtalix.panacea.POSPONER";
    static final String SALTAR = "es.valtalix.panacea.SALTAR";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Intents without an action are ignored; a missing id extra becomes 0.
        if (intent == null || intent.getAction() == null) return;
        Context app = ctx.getApplicationContext();
        String accion = intent.getAction();
        int id = intent.getIntExtra("id", 0);
        switch (accion) {
            case DISPARAR:
                JSONObject aviso = Almacen.consumir(app, id);
                // When Almacen.consumir returns null, nothing sounds and no heartbeat is
                // scheduled.
                if (aviso == null) return;
                AlarmaServicio.sonar(app, aviso);
                Planificador.latidos(app);
                // Este aviso no se comunica al servidor.
                if (id != Planificador.ID_PRUEBA) {
                    enSegundoPlano(() -> Red.latidoYRefrescar(app));
                }
                return;
            case LATIDO:
                enSegundoPlano(() -> Red.latidoYRefrescar(app));
                return;
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                Planificador.reprogramar(app);
                return;
            case POSPONER:
            case TOMADA:
            case SALTAR:
                // The sound and the notification are stopped before the null check, so even an id
                // with no stored aviso is silenced.
                JSONObject actual = Almacen.buscar(app, id);
                AlarmaServicio.parar(app, id);
                NotificationManager gestor = (NotificationManager)
                        app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (gestor != null) gestor.cancel(AlarmaServicio.idNotificacion(id));
                if (actual == null) return;
                if (POSPONER.equals(accion)) {
                    // An id below SUMA_POSPUESTA is shifted up by it and a larger one is kept, so
                    // a second postponement reuses the same id. The new time is now plus 600000
                    // ms, i.e. 10 minutes.
                    Planificador.extra(app, actual,
                            id < Planificador.SUMA_POSPUESTA ? id + Planificador.SUMA_POSPUESTA : id,
                            System.currentTimeMillis() + 10 * 60 * 1000L);
                    AlarmaServicio.confirmar(app,
                            Almacen.texto(app, "pospuesta", "Te lo recordaré en 10 minutos"));
                    return;
                }
                // Any action reaching this point other than TOMADA is SALTAR, so the state sent to
                // Red.marcar is either "tomada" or "saltada".
                String estado = TOMADA.equals(accion) ? "tomada" : "saltada";
                AlarmaServicio.confirmar(app, TOMADA.equals(accion)
                        ? "✓ " + Almacen.texto(app, "tomada", "Hecha")
                        : Almacen.texto(app, "saltar", "Saltar"));
                if (id != Planificador.ID_PRUEBA) {
                    enSegundoPlano(() -> Red.marcar(app, actual, estado));
                }
        }
    }

    /**
     * The PendingResult is finished in the finally block, so a task that throws still releases the
     * broadcast; its exception is discarded.
     */
    private void enSegundoPlano(Runnable tarea) {
        PendingResult pendiente = goAsync();
        new Thread(() -> {
            try {
                tarea.run();
            } catch (Exception ignored) {
            } finally {
                pendiente.finish();
            }
        }).start();
    }

    /**
     * Both the explicit class and the package restrict delivery to this app's receiver. From API
     * 26 FLAG_RECEIVER_FOREGROUND delivers the broadcast with foreground priority.
     */
    static Intent accion(Context ctx, String accion, int id) {
        return new Intent(ctx, AlarmaReceiver.class)
                .setAction(accion)
                .putExtra("id", id)
                .setPackage(ctx.getPackageName())
                .addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? Intent.FLAG_RECEIVER_FOREGROUND : 0);
    }
}
