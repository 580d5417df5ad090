// Stand-in for the support library's android.support.v4.app.FragmentTransaction: a plain
// replacement written from its callers in this project, not the real library.
package android.support.v4.app;

import java.util.ArrayList;

/**
 * One change to the fragments of a {@link FragmentManager}: a single replace, optionally kept on
 * the back stack. It is applied at once, when {@link #commit()} is called.
 */
public class FragmentTransaction {

    private final FragmentManager manager;
    int containerId;
    Fragment fragment;
    String tag;
    boolean addToBackStack;
    /** The fragments the replace took out of the container, put back when it is popped. */
    final ArrayList<Fragment> removed = new ArrayList<>();
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Takes every fragment out of the container with {@code containerViewId} and puts
     * {@code fragment} in it, under {@code tag} when that is not null.
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (this.fragment != null) {
            throw new IllegalStateException("This transaction already has a replace");
        }
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        this.containerId = containerViewId;
        this.fragment = fragment;
        this.tag = tag;
        return this;
    }

    /**
     * Keeps the transaction on the back stack, so a back press undoes it. The name is not kept,
     * as nothing looks entries up by name.
     */
    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        return this;
    }

    /**
     * Applies the transaction at once and returns its back stack index, or -1 when it is not on
     * the back stack.
     */
    public int commit() {
        // The real commit also throws once the activity has saved its state; this stub has no such
        // check.
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        return manager.execute(this);
    }
}
