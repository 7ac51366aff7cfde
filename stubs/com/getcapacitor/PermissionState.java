// Sustituto de Capacitor (com.getcapacitor): estado de un alias de permisos.
package com.getcapacitor;

/**
 * Only two states, unlike Capacitor's enum.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
