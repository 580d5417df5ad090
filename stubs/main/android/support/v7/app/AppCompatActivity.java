// Stand-in for the support library's android.support.v7.app.AppCompatActivity: a plain
// replacement written from its callers in this project, not the real library.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * A {@link FragmentActivity} under the name the activities extend; it adds nothing, as they use
 * no AppCompat feature.
 */
public class AppCompatActivity extends FragmentActivity {

    public AppCompatActivity() {
    }
}
