// Stand-in for androidx.appcompat's AppCompatActivity: the real one needs resources that Debian's aapt
// cannot compile (android:lStar), so here it is a plain Activity, which is all VideoCropActivity uses.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * A plain Activity: it has no getSupportActionBar, unlike androidx.
 */
public class AppCompatActivity extends Activity {
}
