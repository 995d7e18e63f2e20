package net.garvovel.QuickSearch.prefs

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceManager

import java.util.Locale

import net.garvovel.QuickSearch.R
import net.garvovel.QuickSearch.app.BaseAppCompatActivity
import net.garvovel.QuickSearch.app.QSApplication

class LocaleChooserActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QSApplication.logMessage("LocaleChooserActivity.onCreate(). savedInstanceState = " + if (savedInstanceState == null) "null" else "active")

        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR)

        // Set up the action bar with a back button
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)

            if (QSApplication.customLocale != null) {
                actionBar.setTitle(R.string.change_language_or_country)
            }
        }

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, LocaleListFragment()).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    class LocaleListFragment : ListFragment() {
        var selectedPosition: Int = 0
        private var savedPosition: Int = 0


        override fun onSaveInstanceState(saveState: Bundle) {
            super.onSaveInstanceState(saveState)

            saveState.putInt("PREVIOUS_LOCALE_LIST_POSITION", savedPosition)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            LocaleUtils.loadLocaleArrays(requireActivity())

            // Update the system language option with the current system language
            val currentLocale = (requireActivity().getApplication() as QSApplication).currentLocale
            var sysLocaleLanguage = currentLocale.getDisplayLanguage(currentLocale)
            var sysLocaleCountry = currentLocale.getDisplayCountry(currentLocale)
            // Wraps the country in brackets only when there is one. For example, en-GB gives "
            // (United Kingdom)", and a language-only locale gives "".
            sysLocaleCountry = if (sysLocaleCountry.length > 0) " ($sysLocaleCountry)" else ""
            // Row 0 of the shared array is overwritten on every view creation, so it always shows
            // the current system language.
            LOCALE_DISPLAY_LIST[0] = getString(R.string.use_system_setting) + sysLocaleLanguage + sysLocaleCountry
            // Stored as language plus country, such as "enGB" or "filPH", which getLocale splits
            // at the end of the lower-case language.
            LOCALE_CODE_LIST[0] = currentLocale.language + currentLocale.country

            // Load preselected position
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            selectedPosition = prefs.getInt("customLocaleListPosition", 0)
            // savedPosition keeps the position the screen was opened with. A restored instance
            // gets it from the bundle in onViewStateRestored instead.
            if (savedInstanceState == null)
                savedPosition = selectedPosition // first creation

            // This gives us a single choice checkbox list
            val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) R.layout.list_item_locale_chooser_single_choice else android.R.layout.simple_list_item_single_choice
            val displayNamesAdapter = ArrayAdapter(requireActivity(), layout, LOCALE_DISPLAY_LIST)
            setListAdapter(displayNamesAdapter)

            val listView = listView
            listView.itemsCanFocus = false
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            listView.setItemChecked(selectedPosition, true)
            listView.isTextFilterEnabled = true

            listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Tapping the row that is already selected does not rewrite the preference or
                    // the locale.
                    if (position != selectedPosition) {
                        // The result code is the newly chosen position, and the extra carries the
                        // position from when the screen opened, so the caller can tell whether the
                        // locale changed.
                        activity!!.setResult(position, Intent().putExtra("PREVIOUS_LOCALE_LIST_POSITION", savedPosition))
                        prefs.edit().putInt("customLocaleListPosition", position).apply()
                        selectedPosition = position
                        QSApplication.customLocale = LocaleUtils.getLocale(activity!!, position)
                    }
                }
            })
            // A result is set before any tap, so leaving without a change still returns the
            // current position.
            requireActivity().setResult(selectedPosition, Intent().putExtra("PREVIOUS_LOCALE_LIST_POSITION", savedPosition))
        }


        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            super.onViewStateRestored(savedInstanceState)

            // Restore the previously saved locale position
            if (savedInstanceState != null) {
                // This runs after onViewCreated, so the saved value replaces the one taken from
                // preferences there, and the result is reissued with it.
                savedPosition = savedInstanceState.getInt("PREVIOUS_LOCALE_LIST_POSITION")
                requireActivity().setResult(selectedPosition, Intent().putExtra("PREVIOUS_LOCALE_LIST_POSITION", savedPosition))
            }
        }

        // Facilitate getting the custom Java locale object from the string resource arrays
        companion object LocaleUtils {
            lateinit var LOCALE_DISPLAY_LIST: Array<String>
            lateinit var LOCALE_CODE_LIST: Array<String>


            /**
             * "frCA" gives Locale("fr", "CA"), "filPH" gives Locale("fil", "PH"), and "de" gives
             * Locale("de", ""). A code shorter than 2 characters gives empty language and country.
             * A position outside the list gives null.
             */
            fun getLocale(context: Context, position: Int): Locale? {
                loadLocaleArrays(context)


                // Return the corresponding localeCode from the list.
                if (position < 0 || position >= LOCALE_CODE_LIST.size)
                    return null

                var lang = "" // default for all languages
                if (LOCALE_CODE_LIST[position].length >= 2)
                    lang = LOCALE_CODE_LIST[position].takeWhile { it.isLowerCase() }

                var country = "" // default for all regions
                // A country, such as "GB" or "419", follows the language only in codes of 4 or more
                // characters; a shorter code leaves it empty.
                if (LOCALE_CODE_LIST[position].length >= 4)
                    country = LOCALE_CODE_LIST[position].substring(lang.length)

                return Locale(lang, country)
            }

            /**
             * The arrays are loaded once and shared through the companion object, so later calls
             * keep the version with row 0 already rewritten.
             */
            fun loadLocaleArrays(context: Context) {
                if (!this::LOCALE_DISPLAY_LIST.isInitialized || !this::LOCALE_CODE_LIST.isInitialized) {
                    LOCALE_DISPLAY_LIST = context.getResources().getStringArray(R.array.locale_display_list)
                    LOCALE_CODE_LIST = context.getResources().getStringArray(R.array.locale_code_list)
                }
            }
        }
    }
}
