// Stand-in for the support library's android.support.v4.app.FragmentActivity: a plain
// replacement written from its callers in this project, not the real library.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that hosts support fragments: its lifecycle is passed on to them, and back pops
 * their back stack before it finishes the activity.
 *
 * Fragments get their views as soon as they are added once the activity is created, so the
 * content view holding their containers must be set before they are added.
 */
public class FragmentActivity extends Activity {

    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentActivity() {
    }

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The real activity only creates its fragments in onCreate and makes their views in
        // onStart; this stub makes the views here.
        fragmentManager.dispatchState(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentManager.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragmentManager.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.dispatchState(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragmentManager.dispatchState(Fragment.INITIALIZING);
    }

    /**
     * Pops the fragment back stack; only when it is empty does the activity handle back itself.
     */
    @Override
    public void onBackPressed() {
        if (!fragmentManager.popLastEntry()) {
            super.onBackPressed();
        }
    }
}
