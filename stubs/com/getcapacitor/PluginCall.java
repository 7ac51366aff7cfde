// Sustituto de Capacitor (com.getcapacitor): una llamada de la web a un método de un plugin, con
// sus datos; quien llama lee después lo resuelto (getResult) o el motivo del rechazo
// (getErrorMessage).
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {

    /** El método al que llama la web. */
    private final String metodo;
    private final JSObject datos;
    private JSObject resultado;
    private String error;

    public PluginCall(String metodo, JSObject datos) {
        this.metodo = metodo;
        this.datos = datos != null ? datos : new JSObject();
    }

    public JSObject getData() {
        return datos;
    }

    public String getString(String clave, String defecto) {
        Object valor = datos.opt(clave);
        return valor instanceof String ? (String) valor : defecto;
    }

    public Integer getInt(String clave, Integer defecto) {
        Object valor = datos.opt(clave);
        return valor instanceof Number ? Integer.valueOf(((Number) valor).intValue()) : defecto;
    }

    public JSObject getObject(String clave) {
        Object valor = datos.opt(clave);
        try {
            return valor instanceof JSONObject ? new JSObject(valor.toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public JSArray getArray(String clave) {
        return getArray(clave, null);
    }

    public JSArray getArray(String clave, JSArray defecto) {
        Object valor = datos.opt(clave);
        try {
            return valor instanceof JSONArray ? new JSArray(valor.toString()) : defecto;
        } catch (Exception e) {
            return defecto;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject datos) {
        // Only stores the data for getResult, unlike Capacitor, which sends it back to the web
        // through the bridge.
        resultado = datos;
    }

    public void reject(String mensaje) {
        error = mensaje;
    }

    public JSObject getResult() {
        return resultado;
    }

    public String getErrorMessage() {
        return error;
    }
}
