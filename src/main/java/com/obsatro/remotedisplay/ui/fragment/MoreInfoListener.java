/*
 * Handler for ScreenTooSmallDialog's more-info button; onClick passes the stored dialog to the
 * static onMoreInfoClicked, which starts a view intent for the support URL string.
 */
package com.obsatro.remotedisplay.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;

// Opens the support page when the more-info button is clicked.
final class MoreInfoListener implements DialogInterface.OnClickListener {
    final String message;
    final ScreenTooSmallDialog fragment;
    final Bundle bundle;

    MoreInfoListener(String message, ScreenTooSmallDialog fragment, Bundle bundle) {
        this.message = message;
        this.fragment = fragment;
        this.bundle = bundle;
    }

    @Override
    public final void onClick(DialogInterface it, int which) {
        ScreenTooSmallDialog.onMoreInfoClicked(this.fragment);
    }
}
