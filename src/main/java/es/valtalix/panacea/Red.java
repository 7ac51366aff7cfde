package es.valtalix.panacea;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Comunicación del segundo plano con la API.
final class Red {

  private Red() {}

  // Petición bloqueante (úsala solo fuera del hilo principal). Devuelve el cuerpo o null.
  static String peticion(Context ctx, String metodo, String ruta, String cuerpo) {
    // Returns null when no API base URL is stored, on any non-2xx status and on any exception, so
    // callers cannot tell those cases apart.
    String api = Almacen.prefs(ctx).getString("api", "");
    String token = Almacen.prefs(ctx).getString("token", "");
    if (api.isEmpty()) return null;
    HttpURLConnection conn = null;
    try {
      URL url = new URL(api + ruta);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(15000);
      conn.setRequestMethod(metodo);
      conn.setRequestProperty("Accept", "application/json");
      // The Authorization header is sent only when a token is stored.
      if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
      if (cuerpo != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) return null;
      try (InputStream is = conn.getInputStream();
           ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toString("UTF-8");
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  // Marca todas las tomas de un disparo ('tomado'/'omitido') en la API;
  // si falla, a la cola pendientes.
  static void marcar(Context ctx, JSONObject grupo, String estado) {
    JSONArray tomas = grupo.optJSONArray("tomas");
    if (tomas == null) return;
    // Queued marks are sent before this shot's, so older marks reach the API first.
    Red.subirPendientes(ctx);
    for (int i = 0; i < tomas.length(); i++) {
      JSONObject toma = tomas.optJSONObject(i);
      if (toma == null) continue;
      try {
        JSONObject marca = new JSONObject();
        marca.put("medicamento_id", toma.optInt("m"));
        marca.put("programada", toma.optString("p"));
        marca.put("estado", estado);
        // Each dose is posted on its own; only the ones that fail are queued.
        if (Red.peticion(ctx, "POST", "/tomas", marca.toString()) == null)
          Almacen.anadirPendiente(ctx, marca);
      } catch (Exception ignorar) {}
    }
  }

  // Reintenta subir las tomas que se quedaron pendientes (si la API vuelve a ser alcanzable).
  static void subirPendientes(Context ctx) {
    JSONArray pend = Almacen.lista(ctx, "pendientes");
    if (pend.length()==0) return;
    try {
      JSONObject body = new JSONObject();
      body.put("marcas", pend);
      // The queue is trimmed only if the whole batch is accepted; otherwise every mark stays for
      // the next heartbeat.
      if (peticion(ctx, "POST", "/tomas/lote", body.toString()) != null)
        Almacen.quitarPendientes(ctx, pend.length());
    } catch (Exception e) { /* se reintentará en el siguiente latido */ }
  }

  // Latido:
  // 1) toca la API, 2) sube las tomas pendientes y 3) refresca la
  // programación para detectar cambios en la nota (añadir, quitar o editar medicamentos).
  static void latidoYRefrescar(Context ctx) {
    peticion(ctx, "GET", "/latido", null);       // mantener despierta la API
    subirPendientes(ctx);                        // reintentar marcas pendientes
    String personas = Almacen.prefs(ctx).getString("personas", "");
    // The stored persons value is appended to the query unchanged.
    String ruta = "/alarmas?dias=7" + (personas.isEmpty() ? "" : "&personas=" + personas);
    String body = peticion(ctx, "GET", ruta, null);
    if (body == null) return;                    // sin conexión: se mantiene la programación actual
    try {
      JSONObject json = new JSONObject(body);
      Planificador.reemplazar(ctx, agrupar(ctx, json.getJSONArray("tomas")));
    } catch (Exception e) { /* respuesta rara: conservar la programación actual */ }
  }

  /**
   * Accepts only whole seconds with a literal Z, such as 2000-01-01T08:00:00Z. Fractional seconds
   * or offsets throw, which aborts agrupar. A new formatter is built per call because
   * SimpleDateFormat is not thread-safe.
   */
  static long iso(String s) throws Exception {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.parse(s).getTime();
  }

  // Agrupa las tomas por hora programada en un aviso por disparo.
  static JSONArray agrupar(Context ctx, JSONArray tomas) throws Exception {
    // TreeMap keeps shots in ascending time, so the cap keeps the earliest ones.
    TreeMap<Long, JSONArray> porT = new TreeMap<>();
    for (int i = 0; i < tomas.length(); i++) {
      JSONObject t = tomas.getJSONObject(i);
      long tt = iso(t.getString("programada"));
      JSONArray g = porT.get(tt);
      if (g == null) { g = new JSONArray(); porT.put(tt, g); }
      g.put(t);
    }
    JSONArray out = new JSONArray();
    String tituloBase = Almacen.texto(ctx, "titulo", "Alerta de tu nota");
    for (Map.Entry<Long, JSONArray> e : porT.entrySet()) {
      // Shots after the first 150 are dropped.
      if (out.length() >= 150) break;  // tope de avisos programados
      JSONArray gr = e.getValue();
      LinkedHashSet<String> pers = new LinkedHashSet<>();
      for (int i = 0; i < gr.length(); i++) pers.add(gr.getJSONObject(i).optString("persona"));
      StringBuilder cuerpo = new StringBuilder();
      JSONArray tj = new JSONArray();
      for (int i = 0; i < gr.length(); i++) {
        JSONObject t = gr.getJSONObject(i);
        if (cuerpo.length()>0) cuerpo.append('\n');
        cuerpo.append(t.optString("nombre"));
        if (!t.optString("dosis").isEmpty()) cuerpo.append(' ').append(t.optString("dosis"));
        // The person is named per line only when the shot covers more than one person.
        if (pers.size()>1) cuerpo.append(" (").append(t.optString("persona")).append(')');
        if (!t.optString("instrucciones").isEmpty()) cuerpo.append(" — ").append(t.optString("instrucciones"));
        tj.put(new JSONObject().put("m", t.optInt("medicamento_id")).put("p", t.optString("programada")));
      }
      JSONObject a = new JSONObject();
      // Minutes since the epoch. For example, 1,200,000 ms gives 20. Shots within the same minute
      // get the same id.
      a.put("id", (int)((e.getKey()/60000) % 2000000000L));
      a.put("at", e.getKey());
      a.put("titulo", tituloBase + " · " + TextUtils.join(", ", pers));
      a.put("texto", cuerpo.toString());
      a.put("tomas", tj);
      out.put(a);
    }
    return out;
  }
}
