/*
 * Runs when OK is pressed in HideSearchEnginesDialogFragment, turning its hidden positions into
 * the new engine order, widget refresh, analytics event and stored preference. Positions index
 * SearchEngineManager.allEngineIds. Example: all ids [10,20,30,40] with hidden [1,3] gives order
 * [10,30] and the stored string "20,40,".
 */
package app.searchui

import analytics.Analytics
import android.content.DialogInterface
import androidx.preference.PreferenceManager
import java.util.ArrayList
import java.util.Collections
import net.garvovel.QuickSearch.app.QSApplication
import net.garvovel.QuickSearch.prefs.PreferencesActivity
import net.garvovel.QuickSearch.widget.SearchWidgetUpdater
import search.SearchEngineManager

class HiddenEnginesSaveListener(private val fragment: HideSearchEnginesDialogFragment) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val selected = fragment.hiddenPositions
        QSApplication.logMessage("Dialog: Show/Hide search engines -> OK")

        // Read before engineOrder is replaced, because currentSelectedPosition indexes the old
        // order.
        val currentSelectedEngineId = SearchEngineManager.engineOrder[fragment.currentSelectedPosition]

        SearchEngineManager.engineOrder = ArrayList(SearchEngineManager.allEngineIds)

        // If we remove elements in reverse index order, we don't have to
        // manage adjusting the removal index.
        // Need the reverseOrder() comparator to get descending (reverse) order.
        Collections.sort(selected, Collections.reverseOrder())
        // This sort also reorders the fragment's own hiddenPositions list, since selected is that
        // same list and not a copy.
        selected.forEach { SearchEngineManager.engineOrder.removeAt(it) }

        fragment.engineSelectedListener?.onEngineSelected(currentSelectedEngineId)
        SearchEngineManager.hiddenIndices = ArrayList(selected)
        SearchWidgetUpdater.updateWidgets(fragment.requireContext().applicationContext)

        val idList = ArrayList<Int>()
        selected.forEach {
            idList.add(SearchEngineManager.allEngineIds[it])
        }
        // Ids are sorted so the analytics detail does not depend on the order the user clicked.
        if (idList.size > 1) {
            Collections.sort(idList)
        }

        // Each id is followed by a comma, including the last, so the stored value ends with a
        // comma.
        val sb = StringBuilder(idList.size * 2)
        idList.forEach {
            sb.append(it)
            sb.append(",")
        }

        val source = if (fragment.engineSelectedListener is PreferencesActivity.PreferencesFragment) "From_Prefs_Screen" else "From_Search_Screen"
        Analytics.logEventWithDetail("Search_Engine_IDs_Hidden", idList.toString(), source)

        val sp = PreferenceManager.getDefaultSharedPreferences(fragment.context)
        sp.edit().apply {
            putString("hiddenSearchEngineIDs", sb.toString())
            apply()
        }
    }
}
