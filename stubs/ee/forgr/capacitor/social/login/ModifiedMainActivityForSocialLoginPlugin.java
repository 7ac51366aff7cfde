// Sustituto del plugin de inicio de sesión (SocialLogin): la marca que exige a la MainActivity que
// le reenvía los resultados.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
    void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
