/*
 * Host activity for the Capacitor web app. It registers two custom plugins before the bridge
 * starts and then reschedules the stored alarms on every onCreate. It also passes activity results
 * whose request code is in the Google authorization range on to the SocialLogin plugin, and it
 * implements the marker interface that plugin requires.
 */
package es.valtalix.panacea;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements
        ModifiedMainActivityForSocialLoginPlugin {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ValtalixPagoPlugin.class);
        // Puente nativo de alarma. Debe registrarse ANTES del super.onCreate.
        registerPlugin(PanaceaAlarmaPlugin.class);
        super.onCreate(savedInstanceState);
        // Reprograma las alarmas guardadas.
        Planificador.reprogramar(this);
    }

    // Reenvía al plugin SocialLogin los resultados de la autorización de Google.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The range is half-open: MIN is included and MAX is excluded. Any other code goes only to
        // super.
        if (
            requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN &&
            requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX
        ) {
            PluginHandle handle = getBridge().getPlugin("SocialLogin");
            // If no plugin is registered under that name, the result is logged and dropped.
            if (handle == null) {
                Log.i("Panacea", "SocialLogin no disponible");
                return;
            }
            Plugin plugin = handle.getInstance();
            // A plugin of any other class under that name leaves the result unhandled without any
            // error.
            if (plugin instanceof SocialLoginPlugin) {
                ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
            }
        }
    }

    // Marcador exigido por el plugin SocialLogin.
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}
}
