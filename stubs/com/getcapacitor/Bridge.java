// Sustituto de Capacitor (com.getcapacitor): el puente crea cada plugin, le da acceso a la
// actividad y lo carga; lo busca por su nombre de @CapacitorPlugin y lleva las peticiones de
// permisos hasta el @PermissionCallback del plugin.
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final AppCompatActivity actividad;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> pedidos = new HashMap<>();
    private int siguientePedido = 1;

    /**
     * Unlike Capacitor, there is no web view: each plugin is created, attached and loaded right
     * here in list order, and one that cannot be instantiated aborts the whole bridge.
     */
    Bridge(AppCompatActivity actividad, List<Class<? extends Plugin>> clases) {
        this.actividad = actividad;
        for (Class<? extends Plugin> clase : clases) {
            try {
                Plugin plugin = clase.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(clase.getAnnotation(CapacitorPlugin.class).name(),
                    new PluginHandle(plugin));
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No se puede crear " + clase.getName(), e);
            }
        }
    }

    public Context getContext() {
        return actividad;
    }

    public AppCompatActivity getActivity() {
        return actividad;
    }

    /** El plugin con ese nombre, o null. */
    public PluginHandle getPlugin(String nombre) {
        return plugins.get(nombre);
    }

    void pedirPermisos(Plugin plugin, String[] permisos, PluginCall call, String metodo) {
        int codigo = siguientePedido++;
        pedidos.put(codigo, new Object[]{plugin, call, metodo});
        // The request code counts up from 1 and keys the waiting plugin, call and callback name
        // that trasPedirPermisos later looks up.
        actividad.requestPermissions(permisos, codigo);
    }

    void trasPedirPermisos(int codigo) {
        Object[] pedido = pedidos.remove(codigo);
        if (pedido == null) return;
        for (Method m : pedido[0].getClass().getDeclaredMethods()) {
            if (m.getName().equals(pedido[2]) && m.isAnnotationPresent(PermissionCallback.class)) {
                try {
                    m.setAccessible(true);
                    m.invoke(pedido[0], pedido[1]);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
