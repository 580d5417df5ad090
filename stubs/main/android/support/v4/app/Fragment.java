// Stand-in for the support library's android.support.v4.app.Fragment: a plain replacement
// written from its callers in this project, not the real library.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of an activity's screen whose view lives in a container of that activity. The
 * {@link FragmentManager} moves it through its states; the callbacks below are no-ops for
 * subclasses to override.
 */
public class Fragment {

    /** Not attached to any activity. */
    static final int INITIALIZING = 0;
    /** Attached to its activity, without a view. */
    static final int CREATED = 1;
    /** Its view made and put in its container. */
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    /** Id of the container view, or 0 for a fragment without one (a dialog). */
    int containerId;
    ViewGroup container;
    View view;
    FragmentActivity activity;
    FragmentManager fragmentManager;
    private String tag;
    private Bundle arguments;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /**
     * The tag given when the fragment was added, or null.
     */
    public final String getTag() {
        return tag;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final String getString(int resId) {
        return requireActivity().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return requireActivity().getString(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    /**
     * True between onResume and onPause.
     */
    public final boolean isResumed() {
        return state == RESUMED;
    }

    public void onAttach(Context context) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDetach() {
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Moves the fragment one state at a time, calling the matching callbacks, until it is in
     * {@code newState}.
     */
    void moveToState(int newState) {
        while (state < newState) {
            switch (state) {
                // Only onAttach runs here, where the real class would call onCreate next; this
                // stub has no onCreate callback.
                case INITIALIZING:
                    onAttach(activity);
                    break;
                case CREATED:
                    performCreateView();
                    break;
                case VIEW_CREATED:
                    performStart();
                    break;
                case STARTED:
                    onResume();
                    break;
                default:
                    throw new IllegalStateException("Unknown fragment state " + state);
            }
            state++;
        }
        while (state > newState) {
            // Lowered first, so isResumed() is already false inside onPause.
            state--;
            switch (state) {
                case STARTED:
                    onPause();
                    break;
                case VIEW_CREATED:
                    performStop();
                    break;
                case CREATED:
                    performDestroyView();
                    break;
                case INITIALIZING:
                    onDetach();
                    activity = null;
                    fragmentManager = null;
                    break;
                default:
                    throw new IllegalStateException("Unknown fragment state " + state);
            }
        }
    }

    /**
     * Makes the view and adds it to the activity's view with the container id.
     */
    void performCreateView() {
        // A fragment without a container never gets onCreateView here, while the real one still
        // makes its view, which a DialogFragment uses for its content.
        if (containerId == 0) {
            return;
        }
        View found = activity.findViewById(containerId);
        if (!(found instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view group found for id 0x"
                    + Integer.toHexString(containerId) + " for fragment " + getClass().getName());
        }
        container = (ViewGroup) found;
        // The saved state is always null here, unlike the real class after the activity is
        // recreated.
        view = onCreateView(activity.getLayoutInflater(), container, null);
        if (view != null) {
            container.addView(view);
        }
    }

    void performStart() {
        onStart();
    }

    void performStop() {
        onStop();
    }

    /**
     * Calls onDestroyView, then takes the view out of its container.
     */
    void performDestroyView() {
        onDestroyView();
        if (view != null && container != null) {
            container.removeView(view);
        }
        view = null;
        container = null;
    }

    private FragmentActivity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + getClass().getName()
                    + " not attached to an activity");
        }
        return activity;
    }
}
