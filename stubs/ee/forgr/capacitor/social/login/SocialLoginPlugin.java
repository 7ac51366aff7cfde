// Sustituto del plugin de inicio de sesión (SocialLogin), que la web instala: no inicia sesión a
// nadie; solo guarda, para leerlo, el último resultado de Google que le llega.
package ee.forgr.capacitor.social.login;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    private Integer codigoRecibido;
    private Intent datosRecibidos;

    public void handleGoogleLoginIntent(int requestCode, Intent data) {
        // Only records the arguments, unlike the real plugin, which handles the sign-in result.
        codigoRecibido = requestCode;
        datosRecibidos = data;
    }

    public Integer getCodigoRecibido() {
        return codigoRecibido;
    }

    public Intent getDatosRecibidos() {
        return datosRecibidos;
    }
}
