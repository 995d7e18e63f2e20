/*
 * Builds a platform alert dialog from an AlertProto that arrives serialized in the fragment
 * arguments, and keeps the dialog tied to the alert that AlertState currently holds.
 * onCreateDialog parses the proto into the alert field, which onCancel and onResume then read, so
 * it must run before them. The button layout depends on hasCancelButton: either a negative and
 * positive pair, or one neutral button. Cancelling reports the alert to AlertState with false, and
 * each resume dismisses the dialog once another alert, or none, is current.
 */
package app.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;

import app.proto.AlertProto;

/**
 * Dialog that shows an alert message.
 */
public final class AlertDialogFragment extends DialogFragment {
    public static final int ALERT_NONE = 0;
    public AlertProto alert;

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported with false, whereas ClickTrackingTask reports a followed alert with
        // true.
        AlertState.markHandled(alert, false);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        try {
            Bundle arguments = getArguments();
            // The caller must have stored the proto bytes under the key "Alert".
            byte[] byteArray = arguments.getByteArray("Alert");
            alert = AlertProto.parseFrom(byteArray);
        } catch (InvalidProtocolBufferException e) {
            // ignore
        }

        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(alert.message);

        // TextUtils.isEmpty is true for null and for an empty string, so missing or blank texts
        // fall back to the platform's own Cancel and OK labels.
        if (alert.hasCancelButton()) {
            CharSequence negative = alert.negativeText;
            if (TextUtils.isEmpty(negative)) {
                negative = activity.getString(android.R.string.cancel);
            }
            builder.setNegativeButton(negative, new NegativeButtonListener(alert));

            CharSequence positive = alert.positiveText;
            if (TextUtils.isEmpty(positive)) {
                positive = activity.getString(android.R.string.ok);
            }
            builder.setPositiveButton(positive, new PositiveButtonListener(activity, alert));

        } else {
            // Without a cancel button, the single neutral button still takes its label from
            // positiveText.
            CharSequence neutralButtonString = alert.positiveText;
            if (TextUtils.isEmpty(neutralButtonString)) {
                neutralButtonString = activity.getString(android.R.string.ok);
            }
            builder.setNeutralButton(neutralButtonString, new NeutralButtonListener(alert));
        }
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dismiss when this alert is no longer the current one
        AlertProto current = AlertState.current;

        boolean wasRecreated = false;

        // A null current alert, or one with a different id, means this dialog no longer shows the
        // alert that AlertState holds.
        if (current == null || current.id != alert.id) {
            wasRecreated = true;
        }

        if (wasRecreated) {
            dismiss();
        }
    }

}
