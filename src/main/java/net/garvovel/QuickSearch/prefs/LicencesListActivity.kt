/*
 * Displays a list of licence entries. The activity sets up an action bar with a back button and,
 * on first creation only, places a preference fragment in the content area. The fragment builds
 * its entries from an XML preference resource and then styles the list separators. The activity
 * handles only navigation, so the up button just closes it.
 */
package net.garvovel.QuickSearch.prefs

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat

import net.garvovel.QuickSearch.R
import net.garvovel.QuickSearch.app.BaseAppCompatActivity
import net.garvovel.QuickSearch.app.QSApplication

import androidx.core.content.ContextCompat

class LicencesListActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR)

        // Set up the action bar with a back button
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)

            // The title is replaced from the string resource only while QSApplication.customLocale
            // is non-null; otherwise the action bar title is left as it is.
            if (QSApplication.customLocale != null)
                actionBar.setTitle(R.string.open_source_licenses)
        }
        QSApplication.logMessage("LicensesListActivity.onCreate(). savedInstanceState = " + if (savedInstanceState == null) "null" else "active")

        // A restored activity gets its fragment back from the fragment manager, so adding one here
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, LicensesListFragment(), "PREFS_FRAGMENT3").commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    class LicensesListFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.prefs_licenses_list)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

            setDivider(ContextCompat.getDrawable(requireActivity(), R.drawable.divider))
            // Apply the divider height and redraw the list decorations
            setDividerHeight(QSApplication.dpToPx(0.5f))
            listView.invalidateItemDecorations()
        }
    }
}
