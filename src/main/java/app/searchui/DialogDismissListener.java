/*
 * Dismiss handler that sets the fragment's alertDialog field back to null, so the fragment no
 * longer holds a dialog once it has closed.
 */
package app.searchui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final HideSearchEnginesDialogFragment fragment;

    public DialogDismissListener(final HideSearchEnginesDialogFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        fragment.alertDialog = null;
    }
}
