package es.valtalix.panacea;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La agenda de alarmas.
 *
 * Dos registros distintos:
 *  - "lista": los avisos que mandó la web.
 *  - "extra": disparos propios de la app (prueba, pospuestas).
 */
final class Planificador {

    /** Ids de los latidos. */
    static final int ID_LATIDO_1 = 1999000001;
    static final int ID_LATIDO_2 = 1999000002;

    /** Disparo de la prueba manual. */
    static final int ID_PRUEBA = 1999000010;

    /** Una pospuesta usa el id del aviso más esto (no lo pisa ni se pisa). */
    static final int SUMA_POSPUESTA = 1_000_000_000;

    private Planificador() {}

    /** Sustituye la agenda entera por la que ha enviado la web. */
    static synchronized void reemplazar(Context ctx, JSONArray avisos) {
        // La vieja se anula (los ids pueden haber cambiado de hora)...
        cancelarTodas(ctx, Almacen.lista(ctx, "lista"));

        // ...y se guarda solo lo que aún merece sonar: ni horas pasadas, ni
        // avisos ya sonados.
        JSONArray programadas = new JSONArray();
        long ahora = System.currentTimeMillis();
        for (int i = 0; i < avisos.length(); i++) {
            JSONObject a = avisos.optJSONObject(i);
            // Avisos up to 1 minute late are kept. A missing "at" reads as 0 and is dropped.
            if (a == null || a.optLong("at") <= ahora - 60_000) continue;
            // Ids already sounded are skipped, so resending the same agenda does not ring them
            // again.
            if (Almacen.buscarEn(ctx, "sonadas", a.optInt("id")) != null) continue;
            programadas.put(a);
        }
        Almacen.guardar(ctx, "lista", programadas);
        reprogramar(ctx);
    }

    /**
     * (Re)coloca todas las alarmas guardadas. Las pasadas hace más de 30 min
     * se purgan; las demás se programan, como pronto, dentro de 1 s.
     */
    static synchronized void reprogramar(Context ctx) {
        long ahora = System.currentTimeMillis();
        for (String clave : new String[]{"lista", "extra"}) {
            JSONArray listaStore = Almacen.lista(ctx, clave);
            JSONArray mantener = new JSONArray(); // lo que sigue vigente
            for (int i = 0; i < listaStore.length(); i++) {
                JSONObject a = listaStore.optJSONObject(i);
                if (a == null) continue;
                long at = a.optLong("at");          // ms epoch
                // The 30-minute grace here is wider than the 1 minute used in reemplazar. Stored
                // entries that are late by less than that still fire.
                if (at <= ahora - 30 * 60_000) continue; // ya sin margen: se purga
                mantener.put(a);
                // A past time fires 1 s from now. For example, at = now − 10 min becomes now +
                // 1000 ms.
                programar(ctx, a.optInt("id"), Math.max(at, ahora + 1_000));
            }
            // The stored list is rewritten without the purged entries.
            Almacen.guardar(ctx, clave, mantener);
        }
    }

    /** Borra todas las alarmas (al cerrar sesión). */
    static void cancelarTodas(Context ctx) {
        // Alarms are cancelled before the lists are cleared, because the ids come only from the
        // stored lists.
        cancelarTodas(ctx, Almacen.lista(ctx, "lista"));
        cancelarTodas(ctx, Almacen.lista(ctx, "extra"));
        Almacen.guardar(ctx, "lista", new JSONArray());
        Almacen.guardar(ctx, "extra", new JSONArray());
    }

    private static void cancelarTodas(Context ctx, JSONArray listaCancelar) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager, nothing is cancelled.
        if (am == null) return;
        for (int i = 0; i < listaCancelar.length(); i++) {
            JSONObject a = listaCancelar.optJSONObject(i);
            // The PendingIntent is rebuilt with the same id and action, so it matches the
            // scheduled one; its extras do not affect the match.
            if (a != null) am.cancel(disparo(ctx, a.optInt("id")));
        }
    }

    /**
     * Pospone un aviso concreto: quita ESA alarma de "lista" y "extra" y
     * programa una extra nueva con su id propio (base + 1e9). Las demás
     * alarmas se quedan.
     */
    static synchronized void posponer(Context ctx, JSONObject base, int id, long atMs) {
        // Same id rule as in the plugin: the offset is added only once.
        int idPos = id >= SUMA_POSPUESTA ? id : id + SUMA_POSPUESTA;

        // De "lista" y "extra", si estaba (y su alarma programada).
        quitarYCancelar(ctx, "lista", id);
        quitarYCancelar(ctx, "extra", id);
        // Both the plain id and the snoozed id are removed from "extra", so a repeated snooze
        // never leaves two entries.
        quitarYCancelar(ctx, "extra", idPos);
        // Se anota como sonada.
        Almacen.recordarSonada(ctx, base);
        extra(ctx, base, idPos, atMs);
    }

    /** Quita la alarma con ese id de la lista indicada y cancela su disparo. */
    private static void quitarYCancelar(Context ctx, String clave, int id) {
        JSONArray in = Almacen.lista(ctx, clave);
        JSONArray out = new JSONArray();
        boolean quitado = false;
        for (int k = 0; k < in.length(); k++) {
            JSONObject a = in.optJSONObject(k);
            // Every entry with that id is dropped, not only the first.
            if (a != null && a.optInt("id") == id) quitado = true;
            else if (a != null) out.put(a);
        }
        // The list is written and the alarm cancelled only when something was removed.
        if (quitado) {
            Almacen.guardar(ctx, clave, out);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(disparo(ctx, id));
        }
    }

    /** Programa un disparo extra propio de la app (prueba, pospuestas). */
    static synchronized void extra(Context ctx, JSONObject base, int id, long atMs) {
        // On a JSON failure, nothing is stored or scheduled.
        try {
            // Copying through the string form leaves the caller's base untouched.
            JSONObject copia = new JSONObject(base.toString());
            copia.put("id", id);
            copia.put("at", atMs);

            JSONArray extras = Almacen.lista(ctx, "extra");
            JSONArray nueva = new JSONArray();
            for (int i = 0; i < extras.length(); i++) {
                JSONObject a = extras.optJSONObject(i);
                // An earlier extra with the same id is replaced.
                if (a != null && a.optInt("id") != id) nueva.put(a); // un id = una alarma
            }
            nueva.put(copia);
            Almacen.guardar(ctx, "extra", nueva);

            programar(ctx, id, atMs);
        } catch (Exception ignored) {}
    }

    /**
     * Agenda UN disparo como alarma de despertador (AlarmClock) si se permiten
     * alarmas exactas; si no, como alarma inexacta que despierta el móvil.
     */
    static void programar(Context ctx, int id, long atMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent disparo = disparo(ctx, id);
        try {
            // On 31+ without the exact-alarm grant, an inexact alarm that may fire while idle is
            // used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, disparo);
                return;
            }
            // Al tocar el icono de alarma se abre MainActivity.
            Intent ficha = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every alarm clock shares request code 1 for the icon intent.
            PendingIntent show = PendingIntent.getActivity(ctx, 1, ficha,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(atMs, show), disparo);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, disparo);
        }
    }

    /** Programa los dos latidos. */
    static void latidos(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long ahora = System.currentTimeMillis();
        long t1 = ahora + 31L * 60_000; // a los 31 min
        long t2 = ahora + 61L * 60_000; // a los 61 min
        // Equal PendingIntents replace earlier alarms, so calling this again only moves both
        // heartbeats.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t1, latido(ctx, ID_LATIDO_1));
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t2, latido(ctx, ID_LATIDO_2));
    }

    static PendingIntent disparo(Context ctx, int id) {
        Intent i = new Intent(ctx, AlarmaReceiver.class)
            .setAction(AlarmaReceiver.DISPARAR)
            .putExtra("id", id);
        // The request code is the id, so each id has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its "id" extra.
        return PendingIntent.getBroadcast(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent latido(Context ctx, int id) {
        Intent i = new Intent(ctx, AlarmaReceiver.class)
            .setAction(AlarmaReceiver.LATIDO);
        return PendingIntent.getBroadcast(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Próxima alarma programada (ms) o 0. */
    static long proxima(Context ctx) {
        long ahora = System.currentTimeMillis();
        long mejor = 0;
        for (String clave : new String[]{"lista", "extra"}) {
            JSONArray arr = Almacen.lista(ctx, clave);
            for (int i = 0; i < arr.length(); i++) {
                // Only times after now count. If every entry is past, 0 is returned.
                long at = arr.optJSONObject(i) != null ? arr.optJSONObject(i).optLong("at") : 0;
                if (at > ahora && (mejor == 0 || at < mejor)) mejor = at;
            }
        }
        return mejor;
    }

    static int cuantas(Context ctx) {
        // This counts stored entries, including late ones still inside the 30-minute grace.
        return Almacen.lista(ctx, "lista").length() + Almacen.lista(ctx, "extra").length();
    }
}
