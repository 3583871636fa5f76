/*
 * Stand-in for the support library's activity base AppCompatActivity, which is served only as
 * AARs. It keeps the one member that LinksActivity calls and hands it to the platform Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public boolean supportRequestWindowFeature(int featureId) {
        // The real AppCompatActivity routes this through its AppCompatDelegate, which handles
        // support-library features itself.
        return requestWindowFeature(featureId);
    }
}
