// Sustituto de Capacitor (com.getcapacitor): la actividad que aloja el puente. En onCreate lo
// construye con los plugins registrados y con los que la web instaló (assets/capacitor.plugins.json).
package com.getcapacitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BridgeActivity extends AppCompatActivity {

    private final List<Class<? extends Plugin>> registrados = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> clase) {
        registrados.add(clase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Class<? extends Plugin>> clases = new ArrayList<>(registrados);
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray instalados = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < instalados.length(); i++) {
                clases.add(Class.forName(instalados.getJSONObject(i).getString("classpath"))
                    .asSubclass(Plugin.class));
            }
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.plugins.json no válido", e);
        }
        // Only the plugin bridge is built; unlike Capacitor's BridgeActivity, no web view or
        // layout is loaded.
        bridge = new Bridge(this, clases);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.trasPedirPermisos(requestCode);
    }
}
