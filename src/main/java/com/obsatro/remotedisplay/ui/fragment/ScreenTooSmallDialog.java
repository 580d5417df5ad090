package com.obsatro.remotedisplay.ui.fragment;

import com.obsatro.remotedisplay.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A dialog to inform the user that the target screen was not supported and that they can learn more about it.
 */
public final class ScreenTooSmallDialog extends DialogFragment {
    public static final ScreenTooSmallDialogCompanion companion = new ScreenTooSmallDialogCompanion();

    public static final void onMoreInfoClicked(ScreenTooSmallDialog dialog) {
        dialog.openSupportPage();
    }

    private final void openSupportPage() {
        // Opens the support page in whatever app handles a view intent for the URL string.
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.screen_not_supported_url))));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The source name is read from the arguments, which a recreated dialog keeps too.
        Bundle args = this.getArguments();
        // With no arguments or no name, the message is formatted with null.
        String sourceName = args != null ? args.getString("source-name", null) : null;
        String message = this.getString(R.string.dialog_screen_too_small_message, new Object[]{sourceName});
        builder.setTitle(R.string.dialog_screen_not_supported_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_button, NoOpListener.instance);
        // The neutral button opens the support page; OK only closes.
        builder.setNeutralButton(R.string.more_info_button, new MoreInfoListener(message, this, savedInstanceState));
        return builder.create();
    }

    public static final class ScreenTooSmallDialogCompanion {
        private ScreenTooSmallDialogCompanion() {
        }
    }

}
