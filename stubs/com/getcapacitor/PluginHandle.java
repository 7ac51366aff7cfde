// Sustituto de Capacitor (com.getcapacitor): un plugin cargado en el puente.
package com.getcapacitor;

public class PluginHandle {

    private final Plugin instancia;

    PluginHandle(Plugin instancia) {
        this.instancia = instancia;
    }

    public Plugin getInstance() {
        return instancia;
    }
}
