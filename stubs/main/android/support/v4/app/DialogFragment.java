// Stand-in for the support library's android.support.v4.app.DialogFragment: a plain replacement
// written from its callers in this project, not the real library.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A fragment without a container that shows a {@link Dialog} instead of a view. The dialog is
 * made from {@link #onCreateDialog(Bundle)} when the fragment would make its view, shown while
 * the fragment is started and dismissed with the fragment's view.
 */
public class DialogFragment extends Fragment {

    private Dialog dialog;

    public DialogFragment() {
    }

    /**
     * Adds this fragment to {@code manager} under {@code tag} and shows its dialog once the
     * activity is started (at once when it already is).
     */
    public void show(FragmentManager manager, String tag) {
        manager.addDialog(this, tag);
    }

    /**
     * Dismisses the dialog and removes this fragment; nothing happens when it is not shown.
     */
    public void dismiss() {
        if (fragmentManager != null) {
            fragmentManager.removeDialog(this);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    void performCreateView() {
        // Always passes null as the saved state, unlike the support library, which passes the
        // fragment's saved instance state.
        final Dialog created = onCreateDialog(null);
        // A dialog closed by its own buttons or by back takes its fragment with it. The listener
        // runs later, posted by the dialog, so it checks the dialog is still this fragment's.
        created.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface closed) {
                if (dialog == created && fragmentManager != null) {
                    fragmentManager.removeDialog(DialogFragment.this);
                }
            }
        });
        dialog = created;
    }

    @Override
    void performStart() {
        onStart();
        dialog.show();
    }

    @Override
    void performStop() {
        onStop();
        dialog.hide();
    }

    @Override
    void performDestroyView() {
        onDestroyView();
        Dialog shown = dialog;
        dialog = null;
        shown.dismiss();
    }
}
