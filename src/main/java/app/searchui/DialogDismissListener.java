package app.searchui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final HideSearchEnginesDialogFragment dialog;

    public DialogDismissListener(final HideSearchEnginesDialogFragment frag) {
        dialog = frag;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // Clears the fragment's dialog reference on dismiss so a closed dialog is not reused.
        dialog.alertDialog = null;
    }
}
