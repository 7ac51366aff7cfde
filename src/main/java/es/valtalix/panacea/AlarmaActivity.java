/*
 * Shows a full-screen alert over the lock screen, built in code from a JSON aviso passed as a
 * string extra, with three buttons that each send an action broadcast to AlarmaReceiver for the
 * aviso's id and then close the screen. pintar rebuilds the whole view both for the launch intent
 * and for any later intent delivered through onNewIntent, and refreshes the id field that the
 * buttons read when clicked. A CERRAR broadcast, registered in onCreate and unregistered in
 * onDestroy, closes the screen from outside, and the back key is ignored.
 */
package es.valtalix.panacea;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class AlarmaActivity extends Activity {

    /**
     * Action of the broadcast that closes this screen; senders must use exactly this string.
     */
    static final String CERRAR = "es.valtalix.panacea.CERRAR_ALARMA";
    /**
     * Set by each pintar call and read only when a button is clicked, so after onNewIntent the
     * buttons act on the newest aviso; optInt yields 0 when the key is absent.
     */
    private int id;

    /**
     * SINGLE_TOP sends a new alarm to an already visible screen through onNewIntent instead of
     * stacking a second copy; NO_USER_ACTION suppresses the onUserLeaveHint callback for this
     * launch.
     */
    static Intent intent(Context context, JSONObject aviso) {
        return new Intent(context, AlarmaActivity.class)
                .putExtra("aviso", aviso.toString())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    private final BroadcastReceiver cerrar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the activity methods are used; older versions get the same effect through
        // window flags. The screen is also kept on while the alert is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From Android 13 the receiver is registered as not exported, so CERRAR is accepted only
        // from this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cerrar, new IntentFilter(CERRAR), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cerrar, new IntentFilter(CERRAR));
        }
        pintar(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pintar(intent);
    }

    /**
     * A missing or unparseable extra finishes the activity before any view is set.
     */
    private void pintar(Intent intent) {
        JSONObject aviso;
        try {
            aviso = new JSONObject(intent.getStringExtra("aviso"));
        } catch (Exception e) {
            finish();
            return;
        }
        id = aviso.optInt("id");

        // This colour is used only for the first button.
        int fondo = Color.rgb(138, 90, 18);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.rgb(42, 36, 28));
        // dp converts density-independent units to pixels, e.g. 24 at density 2.0 gives 48 px of
        // side padding.
        int margen = dp(24);
        panel.setPadding(margen, dp(56), margen, margen);

        TextView emoji = texto("💊", 64, Color.WHITE, false);
        TextView titulo = texto(aviso.optString("titulo"), 24, Color.WHITE, true);
        TextView cuerpo = texto(aviso.optString("texto"), 22, Color.rgb(239, 230, 210), false);
        cuerpo.setPadding(0, dp(18), 0, dp(28));
        panel.addView(emoji);
        panel.addView(titulo);
        panel.addView(cuerpo);
        // Each label passes a key and a default text to Almacen.texto. The first button uses a
        // larger text size and, in boton, a taller height.
        panel.addView(boton("✓  " + Almacen.texto(this, "tomada", "Hecha"), fondo,
                AlarmaReceiver.TOMADA, 26));
        panel.addView(boton(Almacen.texto(this, "posponer", "Posponer 10 min"),
                Color.rgb(70, 90, 100), AlarmaReceiver.POSPONER, 20));
        panel.addView(boton(Almacen.texto(this, "saltar", "Saltar"),
                Color.rgb(150, 60, 45), AlarmaReceiver.SALTAR, 20));

        // fillViewport stretches the panel to at least the screen height, while the ScrollView
        // lets it scroll on small screens.
        ScrollView contenedor = new ScrollView(this);
        contenedor.setFillViewport(true);
        contenedor.addView(panel);
        setContentView(contenedor);
    }

    private TextView texto(String valor, int sp, int color, boolean negrita) {
        TextView texto = new TextView(this);
        texto.setText(valor);
        texto.setTextColor(color);
        texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        texto.setGravity(Gravity.CENTER);
        if (negrita) texto.setTypeface(Typeface.DEFAULT_BOLD);
        return texto;
    }

    /**
     * The button gets an 84 dp height for TOMADA and 64 dp otherwise, with 18 dp rounded corners
     * in the given colour.
     */
    private Button boton(String valor, int color, String accion, int sp) {
        Button boton = new Button(this);
        boton.setText(valor);
        boton.setAllCaps(false);
        boton.setTextColor(Color.WHITE);
        boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        GradientDrawable forma = new GradientDrawable();
        forma.setColor(color);
        forma.setCornerRadius(dp(18));
        boton.setBackground(forma);
        LinearLayout.LayoutParams medida = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                accion.equals(AlarmaReceiver.TOMADA) ? dp(84) : dp(64));
        medida.setMargins(0, dp(8), 0, dp(8));
        boton.setLayoutParams(medida);
        boton.setOnClickListener(v -> {
            // Uses the id value at click time, not at creation time.
            sendBroadcast(AlarmaReceiver.accion(this, accion, id));
            // Whichever branch is taken, the activity finishes after the broadcast has been sent.
            if (accion.equals(AlarmaReceiver.TOMADA)
                    || accion.equals(AlarmaReceiver.SALTAR)) {
                KeyguardManager bloqueo = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (bloqueo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && bloqueo.isKeyguardLocked()) {
                    finish();
                    return;
                }
            }
            finish();
        });
        return boton;
    }

    /**
     * Rounds to the nearest pixel, e.g. 18 at density 3.0 gives 54.
     */
    private int dp(int valor) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, valor, getResources().getDisplayMetrics()));
    }

    @Override
    public void onBackPressed() {
        // El aviso no se cierra con el botón atrás.
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed so that super.onDestroy still runs.
        try {
            unregisterReceiver(cerrar);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
