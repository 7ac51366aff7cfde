// Sustituto de AndroidX AppCompat: una Activity sin más.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {}
