// Sustituto de la API de la app, que no está aquí: un servidor HTTP pequeño en 127.0.0.1, en un
// puerto libre, que arranca y para quien lo usa. Acepta un token Bearer y calcula sus respuestas
// de la lista de medicamentos que se le da ({id, persona, nombre, dosis, instrucciones,
// horas: ["HH:mm" en UTC]}); guarda las marcas de toma que acepta.
package es.valtalix.apilocal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiLocal implements AutoCloseable {

    private static final long DIA = 86_400_000L;

    private final String token;
    private final JSONArray medicamentos;
    private final HttpServer servidor;
    private final List<String> peticiones = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> marcas = Collections.synchronizedList(new ArrayList<>());

    public ApiLocal(String token, JSONArray medicamentos) throws IOException {
        this.token = token;
        this.medicamentos = medicamentos;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** La dirección base que guarda el ajuste "api". */
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    /** Las peticiones recibidas, como "GET /latido". */
    public List<String> peticiones() {
        return new ArrayList<>(peticiones);
    }

    /** Las marcas de toma aceptadas, en orden de llegada. */
    public List<JSONObject> marcas() {
        return new ArrayList<>(marcas);
    }

    @Override
    public void close() {
        servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        String metodo = ex.getRequestMethod();
        String ruta = ex.getRequestURI().getPath();
        peticiones.add(metodo + " " + ex.getRequestURI());
        int codigo = 200;
        JSONObject respuesta = new JSONObject();
        try {
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                codigo = 401;
            } else if (metodo.equals("GET") && ruta.equals("/latido")) {
                respuesta.put("ok", true);
            } else if (metodo.equals("GET") && ruta.equals("/alarmas")) {
                respuesta.put("tomas", tomas(parametros(ex.getRequestURI().getRawQuery())));
            } else if (metodo.equals("POST") && ruta.equals("/tomas")) {
                aceptar(new JSONArray().put(new JSONObject(cuerpo)));
            } else if (metodo.equals("POST") && ruta.equals("/tomas/lote")) {
                aceptar(new JSONObject(cuerpo).getJSONArray("marcas"));
            } else {
                codigo = 404;
            }
        } catch (JSONException | RuntimeException e) {
            codigo = 400;
        }
        byte[] salida = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(codigo, salida.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(salida);
        }
    }

    /** Acepta las marcas solo si todas están bien formadas. */
    private void aceptar(JSONArray lote) throws JSONException {
        List<JSONObject> nuevas = new ArrayList<>();
        for (int i = 0; i < lote.length(); i++) {
            JSONObject m = lote.getJSONObject(i);
            m.getInt("medicamento_id");
            m.getString("programada");
            m.getString("estado");
            nuevas.add(m);
        }
        marcas.addAll(nuevas);
    }

    /** Cada toma de los próximos "dias" días que aún no ha pasado, de las personas pedidas. */
    private JSONArray tomas(Map<String, String> query) throws JSONException {
        long ahora = System.currentTimeMillis();
        long hasta = ahora + Integer.parseInt(query.get("dias")) * DIA;
        List<String> personas = query.containsKey("personas")
            ? Arrays.asList(query.get("personas").split(",")) : null;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray tomas = new JSONArray();
        for (int i = 0; i < medicamentos.length(); i++) {
            JSONObject med = medicamentos.getJSONObject(i);
            if (personas != null && !personas.contains(med.getString("persona"))) continue;
            JSONArray horas = med.getJSONArray("horas");
            for (int h = 0; h < horas.length(); h++) {
                String[] hm = horas.getString(h).split(":");
                long desde = Integer.parseInt(hm[0]) * 3_600_000L + Integer.parseInt(hm[1]) * 60_000L;
                for (long t = ahora - ahora % DIA + desde; t <= hasta; t += DIA) {
                    if (t <= ahora) continue;
                    tomas.put(new JSONObject().put("medicamento_id", med.getInt("id"))
                        .put("persona", med.getString("persona")).put("nombre", med.getString("nombre"))
                        .put("dosis", med.optString("dosis")).put("instrucciones", med.optString("instrucciones"))
                        .put("programada", iso.format(t)));
                }
            }
        }
        return tomas;
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> mapa = new HashMap<>();
        if (query == null) return mapa;
        for (String par : query.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                mapa.put(par.substring(0, igual),
                    URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return mapa;
    }
}
