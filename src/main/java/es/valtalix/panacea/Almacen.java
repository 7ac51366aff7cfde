package es.valtalix.panacea;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listas de avisos guardadas en SharedPreferences, legibles desde los
 * receivers y el servicio aunque la WebView no exista.
 */
final class Almacen {

    private static final String PREFS = "panacea_alarmas";

    private Almacen() {}

    static SharedPreferences prefs(Context ctx) {
        // The application context means every caller, receiver or service, reads the same file.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray lista(Context ctx, String clave) {
        try {
            // A missing key gives an empty list. Unparseable content also gives an empty list,
            // which the next guardar writes over.
            return new JSONArray(prefs(ctx).getString(clave, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static void guardar(Context ctx, String clave, JSONArray lista) {
        // apply() updates memory at once and writes to disk later, so a following lista() already
        // sees the change.
        prefs(ctx).edit().putString(clave, lista.toString()).apply();
    }

    /** Texto traducido guardado en "textos"; el valor por defecto como último recurso. */
    static String texto(Context ctx, String clave, String defecto) {
        try {
            JSONObject t = new JSONObject(prefs(ctx).getString("textos", "{}"));
            String v = t.optString(clave, "");
            // An empty stored string counts as missing and falls back to defecto.
            if (!v.isEmpty()) return v;
        } catch (Exception ignorar) {}
        return defecto;
    }

    /** Busca un aviso por id en las cajas "sonadas", "lista" y "extra". */
    static JSONObject buscar(Context ctx, int id) {
        // "sonadas" is searched first, so its copy wins over one still pending in "lista" or
        // "extra".
        for (String clave : new String[]{"sonadas", "lista", "extra"}) {
            JSONArray l = lista(ctx, clave);
            for (int i = 0; i < l.length(); i++) {
                JSONObject o = l.optJSONObject(i);
                if (o != null && o.optInt("id") == id) return o;
            }
        }
        return null;
    }

    /** Busca un aviso por id en UNA caja concreta de prefs (sin tocarla). */
    static JSONObject buscarEn(Context ctx, String clave, int id) {
        JSONArray l = lista(ctx, clave);
        for (int i = 0; i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            if (o != null && o.optInt("id") == id) return o;
        }
        return null;
    }

    /**
     * Guarda el aviso que acaba de sonar en la caja "sonadas", quitando
     * cualquier otro previo con el mismo id. Tope de 20 (los 19 últimos + este).
     */
    static synchronized void recordarSonada(Context ctx, JSONObject aviso) {
        int id = aviso.optInt("id");
        JSONArray l = lista(ctx, "sonadas");
        JSONArray nueva = new JSONArray();
        // Keeps at most the 19 newest older entries, then appends this one, for a cap of 20. With
        // 25 stored, indexes 6..24 are read.
        for (int i = Math.max(0, l.length() - 19); i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            if (o != null && o.optInt("id") != id) nueva.put(o);
        }
        nueva.put(aviso);
        guardar(ctx, "sonadas", nueva);
    }

    /**
     * Extrae un aviso por id de "lista" y "extra" (null si no está) y lo pasa
     * a la caja de sonadas.
     */
    static synchronized JSONObject consumir(Context ctx, int id) {
        JSONObject hallado = null;
        String[] cajas = new String[]{"lista", "extra"};
        for (String clave : cajas) {
            JSONArray l = lista(ctx, clave);
            JSONArray nueva = new JSONArray();
            for (int i = 0; i < l.length(); i++) {
                JSONObject o = l.optJSONObject(i);
                // Every copy with this id is removed. If there are several, the last one found is
                // the one returned.
                if (o != null && o.optInt("id") == id) hallado = o;
                else if (o != null) nueva.put(o);
            }
            guardar(ctx, clave, nueva);
        }
        // Not found: both lists have been rewritten, but "sonadas" is untouched.
        if (hallado == null) return null;
        JSONArray l = lista(ctx, "sonadas");
        JSONArray nueva = new JSONArray();
        // Re-empuja el resto de sonadas (menos el recién encontrado si ya figuraba).
        for (int i = Math.max(0, l.length() - 19); i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            if (o != null && o.optInt("id") != id) nueva.put(o);
        }
        nueva.put(hallado);
        guardar(ctx, "sonadas", nueva);
        return hallado;
    }

    /** Añade un resultado pendiente de entregar a la WebView. */
    static synchronized void anadirPendiente(Context ctx, JSONObject o) {
        JSONArray l = lista(ctx, "pendientes");
        l.put(o);
        guardar(ctx, "pendientes", l);
    }

    /** Quita de la cola los primeros `hasta` pendientes ya entregados. */
    static synchronized void quitarPendientes(Context ctx, int hasta) {
        JSONArray l = lista(ctx, "pendientes");
        JSONArray resto = new JSONArray();
        // Entries appended after the caller read the queue sit past `hasta`, so they survive. A
        // `hasta` of 0 keeps everything.
        for (int i = hasta; i < l.length(); i++) resto.put(l.opt(i));
        guardar(ctx, "pendientes", resto);
    }
}
