// Sustituto de Capacitor (com.getcapacitor): JSONObject cuyo put no lanza excepciones comprobadas
// y devuelve el propio objeto.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor's null-returning getters, such as getString, are absent here; the org.json ones apply,
 * which throw on a missing key.
 */
public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String clave, boolean valor) {
        return poner(clave, valor);
    }

    @Override
    public JSObject put(String clave, int valor) {
        return poner(clave, valor);
    }

    @Override
    public JSObject put(String clave, long valor) {
        return poner(clave, valor);
    }

    @Override
    public JSObject put(String clave, Object valor) {
        return poner(clave, valor);
    }

    private JSObject poner(String clave, Object valor) {
        try {
            super.put(clave, valor);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
