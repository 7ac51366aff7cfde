// Sustituto de Capacitor (com.getcapacitor): base de los plugins del puente, con su contexto, su
// actividad y los permisos declarados en @CapacitorPlugin.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {

    protected Bridge bridge;

    /** Lo llama el puente tras crear el plugin. */
    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    /** GRANTED si todos los permisos del alias están concedidos; si no, PROMPT. */
    public PermissionState getPermissionState(String alias) {
        // Any permission not granted gives PROMPT in this stub, unlike Capacitor, which can also
        // report DENIED or PROMPT_WITH_RATIONALE.
        for (String permiso : permisos(alias)) {
            if (getContext().checkSelfPermission(permiso) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Pide a la actividad los permisos del alias; la respuesta va al método callbackName. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.pedirPermisos(this, permisos(alias), call, callbackName);
    }

    private String[] permisos(String alias) {
        CapacitorPlugin anotacion = getClass().getAnnotation(CapacitorPlugin.class);
        if (anotacion != null) {
            for (Permission permiso : anotacion.permissions()) {
                if (permiso.alias().equals(alias)) return permiso.strings();
            }
        }
        return new String[0];
    }
}
