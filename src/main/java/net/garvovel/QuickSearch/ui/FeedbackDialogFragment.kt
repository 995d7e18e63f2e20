/*
 * Shows a dialog where the user types free-text feedback. On OK the text is trimmed and checked
 * for length and a spam pattern, and text that passes goes to Firebase Crashlytics tagged with the
 * default locale. onCreateDialog builds the title and layout and stores the edit field that
 * onStart and onDismiss later read, so it must run first. onStart may force the soft keyboard
 * open, onDismiss may schedule a refresh of the host mini activity through the listener, and
 * onDetach clears that listener.
 */
package net.garvovel.QuickSearch.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import net.garvovel.QuickSearch.R
import net.garvovel.QuickSearch.app.QSApplication
import app.searchui.MiniRefreshRunnable

class FeedbackDialogFragment : DialogFragment() {

    /**
     * Set in onCreateDialog; onStart and onDismiss read it, so they depend on the dialog having
     * been created first.
     */
    lateinit var userFeedbackField: EditText
    /**
     * Cleared in onDetach; onDismiss casts it to QuickSearchMiniActivity whenever it is non-null.
     */
    @JvmField var listener: FeedbackDialogCallback? = null

    interface FeedbackDialogCallback

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())

        val titleTextView = TextView(activity)
        titleTextView.setText(R.string.send_anonymous_feedback_to_developer)
        titleTextView.gravity = Gravity.CENTER
        // setTextAppearance(int) exists only from API 23, so older devices just get white text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleTextView.setTextAppearance(android.R.style.TextAppearance_Material_Title)
        } else {
            titleTextView.setTextColor(Color.WHITE)
        }
        titleTextView.textSize = 18f
        val verticalPadding = QSApplication.dpToPx(15f)
        val horizontalPadding = QSApplication.dpToPx(30f)
        titleTextView.setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            0
        )
        builder.setCustomTitle(titleTextView)

        @SuppressLint("InflateParams") // Deliberate for AlertDialog
        val feedbackLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_send_feedback, null)
        // The non-null assertion throws if the inflated layout has no view with this id.
        userFeedbackField = feedbackLayout.findViewById(R.id.scrolling_edittext)!!

        builder.setView(feedbackLayout)

        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            val trimmedFeedback = userFeedbackField.text.toString().trim {
                it.isWhitespace() || Character.isSpaceChar(it)
            }

            val spaceLessLanguages = listOf("ja", "zh", "th")
            val isSpaceLessLanguage = spaceLessLanguages.contains(Locale.getDefault().language)

            // A long text with at most one space in its first 22 characters is treated as spam,
            // except for languages written without spaces.
            val isLikelySpam = trimmedFeedback.length > 22 &&
                    !isSpaceLessLanguage &&
                    (trimmedFeedback.substring(0,22).length - trimmedFeedback.substring(0,22)
                .replace(" ", "").length) <= 1

            // Only texts longer than 10 chars that pass the spam check are sent. For example, 25
            // letters with no space are dropped, while "the app is too slow today" (25 chars, 5
            // spaces in its first 22) is sent.
            if (trimmedFeedback.length > 10 && !isLikelySpam) {
                val feedbackPrefixedWithLocale = "[${Locale.getDefault()}] $trimmedFeedback"
                // Write the feedback to the error log, stamped with the time since the session started
                FirebaseCrashlytics.getInstance().log("User feedback: $feedbackPrefixedWithLocale")
                // The same text goes out twice: once as a log line and once as the message of a
                // recorded non-fatal Throwable.
                FirebaseCrashlytics.getInstance().recordException(Throwable("User feedback: $feedbackPrefixedWithLocale"))
            }

            // The thank-you toast shows for any non-empty text, including text that was too short
            // or flagged as spam and so never sent.
            if (trimmedFeedback.isNotEmpty()) {
                Toast.makeText(
                    activity,
                    R.string.feedback_comments_sent_thank_you,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // No click handling for the other button.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    override fun onDetach() {
        super.onDetach()
        // Once the fragment is detached, onDismiss sees a null listener and schedules nothing on
        // the activity.
        this.listener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.let {
            // The listener must be a QuickSearchMiniActivity, or this cast throws.
            val miniActivity = it as QuickSearchMiniActivity
            if (QuickSearchMiniActivity.showKeyboardOnResume) {
                // The refresh runs 250 ms later on the activity's handler, and only while
                // showKeyboardOnResume is set.
                miniActivity.HANDLER.postDelayed(MiniRefreshRunnable(miniActivity), 250L)
            }
        }
        userFeedbackField.isCursorVisible = false
    }

    override fun onStart() {
        super.onStart()

        // On a phone in landscape, the keyboard state is left to the system default.
        if (QSApplication.isTablet || resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Show the keyboard on tablets, or on phones held in portrait orientation.
            val dialog = this.dialog
            val window = dialog?.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

            // Puts the cursor after the last character, so typing appends to any text already in
            // the field.
            userFeedbackField.setSelection(userFeedbackField.text.length)
        }
    }

}
