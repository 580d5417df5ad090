/*
 * Button handler whose onClick does nothing, so clicking only closes the dialog.
 */
package com.obsatro.remotedisplay.ui.fragment;

import android.content.DialogInterface;

final class NoOpListener implements DialogInterface.OnClickListener {
    public static final NoOpListener instance = new NoOpListener();

    @Override
    public final void onClick(DialogInterface it, int which) {
    }
}
