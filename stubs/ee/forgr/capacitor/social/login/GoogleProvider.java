// Sustituto del plugin de inicio de sesión (SocialLogin): los códigos de petición que reserva para
// la autorización de Google, de MIN (incluido) a MAX (excluido).
package ee.forgr.capacitor.social.login;

public class GoogleProvider {

    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 9100;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 9200;

    private GoogleProvider() {}
}
