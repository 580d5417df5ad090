// Stand-in for the support library's android.support.v4.app.FragmentManager: a plain replacement
// written from its callers in this project, not the real library.
package android.support.v4.app;

import java.util.ArrayList;

/**
 * Holds the fragments of one {@link FragmentActivity} and its back stack, and keeps every added
 * fragment in the state of the activity. Changes are applied at once, never posted.
 */
public class FragmentManager {

    private final FragmentActivity activity;
    /** Added fragments, oldest first: those in containers and the shown dialogs. */
    private final ArrayList<Fragment> added = new ArrayList<>();
    private final ArrayList<FragmentTransaction> backStack = new ArrayList<>();
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * The fragment last added into the container with {@code id}, or null.
     */
    public Fragment findFragmentById(int id) {
        // Only added fragments are searched, while the real manager also finds those kept on the
        // back stack.
        for (int i = added.size() - 1; i >= 0; i--) {
            Fragment fragment = added.get(i);
            if (fragment.containerId == id) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Undoes the last transaction put on the back stack; does nothing when the stack is empty.
     */
    public void popBackStack() {
        // This pops at once, where the real popBackStack is posted (popBackStackImmediate pops at
        // once).
        popLastEntry();
    }

    /**
     * Applies a committed transaction. Replaced fragments are taken down: kept attached without a
     * view when the transaction goes on the back stack, detached otherwise.
     */
    int execute(FragmentTransaction transaction) {
        if (transaction.fragment != null) {
            for (Fragment fragment : new ArrayList<>(added)) {
                if (fragment.containerId == transaction.containerId && added.remove(fragment)) {
                    transaction.removed.add(fragment);
                    fragment.moveToState(transaction.addToBackStack
                            ? Math.min(state, Fragment.CREATED) : Fragment.INITIALIZING);
                }
            }
            add(transaction.fragment, transaction.containerId, transaction.tag);
        }
        if (!transaction.addToBackStack) {
            return -1;
        }
        backStack.add(transaction);
        return backStack.size() - 1;
    }

    /**
     * Takes out the fragment the last back stack entry added and puts back the ones it replaced.
     * Returns false when the back stack is empty.
     */
    boolean popLastEntry() {
        if (backStack.isEmpty()) {
            return false;
        }
        FragmentTransaction transaction = backStack.remove(backStack.size() - 1);
        if (transaction.fragment != null && added.remove(transaction.fragment)) {
            transaction.fragment.moveToState(Fragment.INITIALIZING);
        }
        for (Fragment fragment : transaction.removed) {
            add(fragment, fragment.containerId, null);
        }
        return true;
    }

    void addDialog(DialogFragment dialog, String tag) {
        add(dialog, 0, tag);
    }

    /**
     * Takes a shown dialog fragment down and out; does nothing when it is not added.
     */
    void removeDialog(DialogFragment dialog) {
        if (added.remove(dialog)) {
            dialog.moveToState(Fragment.INITIALIZING);
        }
    }

    /**
     * Moves every fragment to the activity's new state: the added ones to {@code newState}, those
     * kept on the back stack no further than attached. Going to INITIALIZING (the activity is
     * destroyed) also empties the back stack.
     */
    void dispatchState(int newState) {
        state = newState;
        // Copied, as fragment callbacks may add or remove fragments (show or dismiss a dialog).
        for (Fragment fragment : new ArrayList<>(added)) {
            if (added.contains(fragment)) {
                fragment.moveToState(newState);
            }
        }
        for (FragmentTransaction transaction : new ArrayList<>(backStack)) {
            for (Fragment fragment : transaction.removed) {
                if (!added.contains(fragment)) {
                    fragment.moveToState(Math.min(newState, Fragment.CREATED));
                }
            }
        }
        if (newState == Fragment.INITIALIZING) {
            backStack.clear();
        }
    }

    /**
     * Adds {@code fragment} (into the container with {@code containerId}, or none when 0) and
     * brings it up to the activity's state.
     */
    private void add(Fragment fragment, int containerId, String tag) {
        if (added.contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment.getClass().getName());
        }
        fragment.containerId = containerId;
        if (tag != null) {
            fragment.setTag(tag);
        }
        fragment.activity = activity;
        fragment.fragmentManager = this;
        added.add(fragment);
        fragment.moveToState(state);
    }
}
