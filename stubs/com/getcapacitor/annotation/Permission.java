// Sustituto de Capacitor (com.getcapacitor.annotation): un alias y los permisos de Android que agrupa.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Required here; Capacitor gives defaults.
     */
    String alias();

    String[] strings();
}
