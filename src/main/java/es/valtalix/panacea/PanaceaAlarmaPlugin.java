/*
 * Bridges the web layer and the native alarm engine. programar saves credentials and texts to
 * preferences, then passes the notice list to Planificador.reemplazar, which cancels the old
 * schedule, drops stale or already sounded entries and re-arms the rest. posponer and probar add
 * app-owned "extra" triggers keyed by id, while cancelar empties both schedules. estado and
 * pendientes report what these methods stored. pedir and the private checks map each key
 * ("avisos", "alarmas", "pantalla", "bateria") to a runtime request or a settings screen.
 */
package es.valtalix.panacea;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puente entre la web y el motor nativo de alarmas (AlarmaServicio /
 * Planificador / Almacen / AlarmaReceiver).
 */
@CapacitorPlugin(
    name = "PanaceaAlarma",
    permissions = {
        // Permiso de avisos (Android 13+), pedido con el alias "avisos".
        @Permission(alias = "avisos", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class PanaceaAlarmaPlugin extends Plugin {

    @Override
    public void load() {
        // Channels are created as soon as the plugin loads, before any alarm can post.
        AlarmaServicio.crearCanales(getContext());
    }

    /** Recibe el estado desde la web y (re)programa los disparos. */
    @PluginMethod
    public void programar(PluginCall call) {
        Context ctx = getContext();

        JSObject textos = call.getObject("textos");
        // Missing strings are stored as empty, and a missing "textos" is stored as "{}", so the
        // key always holds JSON object text.
        Almacen.prefs(ctx).edit()
            .putString("api", call.getString("api", ""))
            .putString("token", call.getString("token", ""))
            .putString("personas", call.getString("personas", ""))
            .putString("textos", textos != null ? textos.toString() : "{}")
            .apply();

        AlarmaServicio.crearCanales(ctx);

        // Only object entries are copied, so nulls and non-objects are skipped. A missing "avisos"
        // array yields an empty list, which makes reemplazar clear the whole "lista" schedule.
        JSArray in = call.getArray("avisos");
        JSONArray avisos = new JSONArray();
        if (in != null) {
            for (int i = 0; i < in.length(); i++) {
                JSONObject av = in.optJSONObject(i);
                if (av != null) avisos.put(av);
            }
        }
        // reemplazar cancels the previous "lista" alarms, drops entries whose "at" is more than 60
        // s past or whose id is in "sonadas", then reprogramar re-arms both "lista" and "extra".
        Planificador.reemplazar(ctx, avisos);

        JSObject ret = new JSObject();
        // Counts "lista" plus "extra" after reprogramar has purged entries more than 30 min old.
        ret.put("programadas", Planificador.cuantas(ctx));
        call.resolve(ret);
    }

    /**
     * "Recordármelo en unos minutos": para ESE aviso (o su repetición) y lo
     * vuelve a disparar a la hora indicada (por defecto, en 10 minutos).
     */
    @PluginMethod
    public void posponer(PluginCall call) {
        Context ctx = getContext();
        int id = call.getInt("id", 0);
        if (id == 0) { call.reject("falta id"); return; }
        JSObject dataPos = call.getData();
        // "at" is read from the raw data as a long. Absent, zero or negative values fall back to
        // now plus 600 000 ms.
        long atPos = (dataPos != null && dataPos.has("at")) ? dataPos.optLong("at", 0) : 0;
        if (atPos <= 0) atPos = System.currentTimeMillis() + 10 * 60_000L;
        try {
            JSONObject base = Almacen.buscar(ctx, id);
            // When the id is not stored, the notice is rebuilt from the call's title, text and
            // "tomas" so it can still be rescheduled.
            if (base == null) {
                base = new JSONObject();
                base.put("id", id);
                base.put("titulo", call.getString("titulo", "Panacea"));
                base.put("texto", call.getString("texto", ""));
                JSArray tomas = call.getArray("tomas");
                base.put("tomas", tomas != null ? new JSONArray(tomas.toString()) : new JSONArray());
            }
            AlarmaServicio.parar(ctx, id);
            // Adds 1 000 000 000 unless the id is already at or above it. For example, id 42
            // becomes 1 000 000 042, and postponing that again keeps 1 000 000 042 instead of
            // overflowing. ID_PRUEBA is above the threshold, so it keeps its own id.
            int idPos = (id >= Planificador.SUMA_POSPUESTA) ? id : id + Planificador.SUMA_POSPUESTA;
            AlarmaServicio.parar(ctx, idPos);
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Both notifications are dismissed so neither the original nor an earlier
                // postponement stays on screen.
                nm.cancel(AlarmaServicio.idNotificacion(id));
                nm.cancel(AlarmaServicio.idNotificacion(idPos));
            }
            // Removes id from "lista" and "extra" and idPos from "extra", cancelling their
            // triggers. It then records base as sounded, so a later programar will not re-add it,
            // and stores a copy under idPos at atPos.
            Planificador.posponer(ctx, base, id, atPos);
            // El texto por defecto dice los minutos que faltan de verdad hasta "at".
            long minPos = Math.max(1, Math.round((atPos - System.currentTimeMillis()) / 60_000.0));
            AlarmaServicio.confirmar(ctx, Almacen.texto(ctx, "pospuesta",
                "Te lo recordaré en " + minPos + (minPos == 1 ? " minuto" : " minutos")));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Cierra sesión: borra alarmas, token y pendientes. */
    @PluginMethod
    public void cancelar(PluginCall call) {
        // Cancels every stored trigger and empties both lists. "api", "personas" and "textos" stay
        // in preferences.
        Planificador.cancelarTodas(getContext());
        Almacen.prefs(getContext()).edit()
            .remove("token").remove("pendientes").apply();
        call.resolve();
    }

    /**
     * Programa una prueba igual que un aviso real en N segundos.
     * N=0 (por defecto) suena al instante.
     */
    @PluginMethod
    public void probar(PluginCall call) {
        Context ctx = getContext();
        JSObject textos = call.getObject("textos");
        // Texts are overwritten only when sent, so the test reads the newest ones or keeps the
        // previous ones.
        if (textos != null) {
            Almacen.prefs(ctx).edit().putString("textos", textos.toString()).apply();
        }
        int segundos = call.getInt("segundos", 0);
        try {
            JSONObject aviso = new JSONObject();
            aviso.put("id", Planificador.ID_PRUEBA);
            // The 1000L factor makes the product a long, so large second counts cannot overflow
            // int.
            aviso.put("at", System.currentTimeMillis() + segundos * 1000L);
            aviso.put("titulo", Almacen.texto(ctx, "probarTitulo", "Prueba de alarma"));
            aviso.put("texto", Almacen.texto(ctx, "probarTexto",
                "Así sonará la alarma de tus tomas."));
            aviso.put("tomas", new JSONArray());
            // Negative values are treated like 0 and sound at once.
            if (segundos <= 0) {
                // Suena ya; el disparo guardado queda a 1 hora para que no
                // salte además como alarma en segundo plano.
                Planificador.extra(ctx, aviso, Planificador.ID_PRUEBA,
                    System.currentTimeMillis() + 60L * 60_000L);
                AlarmaServicio.sonar(ctx, aviso);
            } else {
                // Se dispara en N segundos como una alarma normal.
                Planificador.extra(ctx, aviso, Planificador.ID_PRUEBA,
                    aviso.getLong("at"));
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Para la alarma de prueba. */
    @PluginMethod
    public void detener(PluginCall call) {
        // Only stops the sound for ID_PRUEBA. Its "extra" entry and trigger are not removed here.
        AlarmaServicio.parar(getContext(), Planificador.ID_PRUEBA);
        call.resolve();
    }

    /** Estado para el asistente de permisos y el letrero de cuántas alarmas hay. */
    @PluginMethod
    public void estado(PluginCall call) {
        Context ctx = getContext();
        JSObject j = new JSObject();
        // Each flag is true when granted, or when the Android version does not require it.
        j.put("avisos", avisosConcedidos());
        j.put("alarmas", alarmasExactas());
        j.put("pantalla", pantallaCompleta());
        j.put("bateria", bateriaLibre());
        // "volumen": false = el volumen de alarmas está a cero.
        j.put("volumen", !AlarmaServicio.volumenCero(ctx));
        j.put("programadas", Planificador.cuantas(ctx));
        // Earliest future "at" across "lista" and "extra", or 0 when there is none.
        j.put("proxima", Planificador.proxima(ctx));
        j.put("pendientes", Almacen.lista(ctx, "pendientes").length());
        call.resolve(j);
    }

    /** Marcas de toma pendientes (para reintentarlas en la web). */
    @PluginMethod
    public void pendientes(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Round-trips through text to build a JSArray. Any failure yields an empty array, so
            // "marcas" is always present.
            ret.put("marcas", new JSArray(Almacen.lista(getContext(), "pendientes").toString()));
        } catch (Exception e) {
            ret.put("marcas", new JSArray());
        }
        call.resolve(ret);
    }

    /** Quita de la cola las marcas ya reintentadas por la web ("cuantas"). */
    @PluginMethod
    public void limpiarPendientes(PluginCall call) {
        // A missing "cuantas" defaults to 0.
        Almacen.quitarPendientes(getContext(), call.getInt("cuantas", 0));
        call.resolve();
    }

    /** Lanza el flujo de permiso o ajuste necesario. */
    @PluginMethod
    public void pedir(PluginCall call) {
        String cual = call.getString("cual", "");
        // On Android 13+ without the runtime permission, the system dialog is used. The call is
        // resolved in trasPedirAvisos, not here.
        if ("avisos".equals(cual) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("avisos") != PermissionState.GRANTED) {
            requestPermissionForAlias("avisos", call, "trasPedirAvisos");
            return;
        }
        String pack = getContext().getPackageName();
        Intent intento = null;
        // Reached when the permission exists but notifications are switched off in settings.
        if ("avisos".equals(cual) && !avisosConcedidos()) {
            // Avisos desactivados: se abren los ajustes de avisos de la app.
            intento = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pack);
        } else if ("alarmas".equals(cual) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !alarmasExactas()) {
            intento = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + pack));
        } else if ("pantalla".equals(cual)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !pantallaCompleta()) {
            intento = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + pack));
        } else if ("bateria".equals(cual) && !bateriaLibre()) {
            intento = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + pack));
        }
        // An unknown key or an already satisfied requirement leaves intento null. Nothing opens,
        // but the call still resolves.
        if (intento != null) {
            try {
                getActivity().startActivity(intento);
            } catch (Exception e) {
                // If the specific settings screen cannot be opened, the app details screen is the
                // fallback, and any further failure is ignored.
                try {
                    getActivity().startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pack)));
                } catch (Exception ignored) {}
            }
        }
        call.resolve();
    }

    // Resolves without reporting the outcome, so the web must call estado to learn whether
    // notifications are now allowed.
    @PermissionCallback
    private void trasPedirAvisos(PluginCall call) {
        // Si lo denegó, lo mandamos directo a ajustes del avisador.
        if (!avisosConcedidos()) {
            try {
                getActivity().startActivity(new Intent(
                    android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,
                        getContext().getPackageName()));
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    private boolean avisosConcedidos() {
        Context ctx = getContext();
        // Before Android 13 there is no runtime notification permission, so only the settings
        // switch matters.
        boolean perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        if (!perm) return false;
        // El permiso puede estar concedido con los avisos desactivados en ajustes.
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as enabled.
        return nm == null || nm.areNotificationsEnabled();
    }

    private boolean alarmasExactas() {
        // Before Android 12, exact alarms need no grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private boolean pantallaCompleta() {
        // Before Android 14, full-screen intents need no grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return nm == null || nm.canUseFullScreenIntent();
    }

    private boolean bateriaLibre() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as unrestricted.
        return pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }
}
