/*
 * Shows a single-choice list of the apps that can open an http link and saves the chosen one's
 * package name as the preferred browser. onCreateDialog builds the list of BrowserInfo entries
 * once, picks the initial selection, and wires BrowserAdapter into a ListView inside an
 * AlertDialog. selectedBrowserIndex is shared by the adapter's radio buttons, the saved-state
 * bundle and the OK handler. On OK the package name is written to default shared preferences under
 * "userPreferredBrowser", and the fragment tagged "PREFS_FRAGMENT" is then told through
 * updateBrowserPref.
 */
package alronex

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import java.util.Locale
import net.garvovel.QuickSearch.R
import net.garvovel.QuickSearch.app.QSApplication
import net.garvovel.QuickSearch.prefs.PreferencesActivity

class ChooseBrowserDialogFragment : DialogFragment() {
    /**
     * Stays null until the first onCreateDialog; because retainInstance is set there, the filled
     * list survives dialog recreation and is not queried again.
     */
    protected var browsers: ArrayList<BrowserInfo>? = null
    /**
     * Index into browsers, or -1 while nothing is chosen; the OK handler does nothing in that
     * case.
     */
    @JvmField var selectedBrowserIndex = NO_BROWSER_SELECTED

    inner class BrowserAdapter(val items: ArrayList<BrowserInfo>) : BaseAdapter(), View.OnClickListener {
        @JvmField val fragment = this@ChooseBrowserDialogFragment
        private val inflater: LayoutInflater = LayoutInflater.from(activity)

        override fun getItem(position: Int) = items[position]
        override fun getCount() = items.size
        override fun getItemId(position: Int) = position.toLong()

        /**
         * Recycled rows are rebound in full each call, so the holder's position and the radio
         * state must be reset here rather than kept from the row's earlier use.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val view = if (view == null) {
                inflater.inflate(R.layout.list_item_web_browser, null).also {
                    ViewHolder(
                            it.findViewById(R.id.browser_icon)!!,
                            it.findViewById(R.id.browser_name)!!,
                            it.findViewById(R.id.browser_app_id)!!,
                            it.findViewById(R.id.radiobutton)!!
                    ).let { holder -> it.tag = holder }
                }
            } else {
                view
            }
            val holder = view.tag as ChooseBrowserDialogFragment.ViewHolder

            // The adapter itself handles radio clicks, and positionInList tells it which row was
            // hit.
            holder.radioButton.setOnClickListener(this)
            holder.positionInList = position
            with(holder) {
                browserIcon.setImageDrawable(getItem(position).icon)
                browserName.text = getItem(position).label
                browserAppID.text = getItem(position).appId
                // The checked state comes from selectedBrowserIndex rather than from the view, so
                // a recycled row never shows a stale tick.
                radioButton.isChecked = (selectedBrowserIndex == position)
            }
            return view
        }

        override fun onClick(v: View) {
            // Only the inflated row root carries the ViewHolder tag, so this relies on the radio
            // button being a direct child of that root; notifyDataSetChanged then redraws every
            // row so the old tick clears.
            val holder = (v.parent as View).tag as ChooseBrowserDialogFragment.ViewHolder
            selectedBrowserIndex = holder.positionInList
            notifyDataSetChanged()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        retainInstance = true
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.choose_a_web_browser_to_open)
        builder.setIcon(R.mipmap.garvovel_quick_search_icon)

        val lv = ListView(activity)
        lv.dividerHeight = 0
        lv.divider = null
        lv.choiceMode = ListView.CHOICE_MODE_SINGLE

        if (browsers == null) {
            browsers = ArrayList()
            val pm = requireContext().packageManager
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("http://www.internet.com")

            // MATCH_ALL (API 23 and up) lists every activity that handles the intent, not only
            // those in the default category.
            val list = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                pm.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)
            } else {
                pm.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
            }

            list.forEach {
                // toString() also takes a label with spans
                val browserLabel = it.loadLabel(pm).toString()
                val appId = it.activityInfo.packageName
                val icon = it.loadIcon(pm)
                browsers!!.add(BrowserInfo(browserLabel, appId, icon))
            }

            // With exactly one handler it is selected outright; otherwise the index of the app id
            // passed in the arguments is used, and with no match the index stays at -1.
            if (list.size == 1) {
                selectedBrowserIndex = DEFAULT_POSITION
            } else {
                val preferredBrowserAppId = requireArguments().getString("DEFAULT_WEB_BROWSER_APP_ID", null)
                for (i in 0 until browsers!!.size) {
                    if (browsers!![i].appId == preferredBrowserAppId) {
                        selectedBrowserIndex = i
                        break
                    }
                }
            }

            val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            val resInfo = requireContext().packageManager.resolveActivity(httpIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // Package name is lower-cased with a fixed locale so the comparison with "android"
            // does not depend on the device language.
            val packageName = if (resInfo == null || resInfo.activityInfo == null)
                null
            else
                resInfo.activityInfo.packageName?.lowercase(Locale.ENGLISH)


            // With no default browser set, "android" resolves the intent,
            // so offer the system's "ask every time" entry at the top.
            if (packageName == "android") {
                browsers!!.add(0, BrowserInfo(getString(R.string.system_default_ask_every_time), getString(R.string.popup_list), ResourcesCompat.getDrawable(resources, R.drawable.ic_choose_browser_3x3_grid, requireActivity().theme)!!))

                // Inserting at the top shifts every real browser down by one. Example: preferred
                // browser found at index 1 becomes 2; with none found, the new entry at 0 is
                // selected.
                selectedBrowserIndex = if (selectedBrowserIndex == NO_BROWSER_SELECTED) {
                    DEFAULT_POSITION
                } else {
                    selectedBrowserIndex + 1
                }
            }
        }

        // Restore the selection after the dialog is recreated.
        if (savedInstanceState != null) {
            // A saved index overrides the one computed above; the retained list keeps the same
            // order, so it still points at the same entry.
            selectedBrowserIndex = savedInstanceState.getInt("selectedIndex")
        }

        val adapter = BrowserAdapter(browsers!!)
        lv.adapter = adapter
        lv.setOnItemClickListener(BrowserChoiceClickListener(adapter))

        builder.setView(lv)

        // Scrolls so the chosen row sits 48 dp below the top of the list and is visible when the
        // dialog opens.
        if (selectedBrowserIndex>1) {
            lv.setSelectionFromTop(selectedBrowserIndex, QSApplication.dpToPx(48f)) 
        }

        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if (selectedBrowserIndex == NO_BROWSER_SELECTED) {
                return@setPositiveButton
            }

            val localAppId = browsers!![selectedBrowserIndex].appId
            QSApplication.logMessage("ChooseBrowserDialogFragment: OK clicked for browser $localAppId at position $selectedBrowserIndex")

            val sp = PreferenceManager.getDefaultSharedPreferences(activity)
            val ed = sp.edit()
            ed.putString("userPreferredBrowser", localAppId).apply()

            activity!!.supportFragmentManager.findFragmentByTag("PREFS_FRAGMENT").let {
                (it as PreferencesActivity.PreferencesFragment).updateBrowserPref()
            }
        }

        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }

    override fun onDestroyView() {
        dialog?.let {
            // Clearing the dismiss message stops the retained fragment's dialog from being
            // dismissed when its view is torn down on a configuration change.
            if (retainInstance) it.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selectedIndex", selectedBrowserIndex)
    }

    companion object {
        private const val NO_BROWSER_SELECTED = -1
        private const val DEFAULT_POSITION = 0


    }

    /**
     * positionInList is mutable because a row view is reused for different positions.
     */
    data class ViewHolder(val browserIcon: ImageView,
                          val browserName: TextView,
                          val browserAppID: TextView,
                          val radioButton: RadioButton,
                          var positionInList: Int = 0)

    inner class BrowserInfo(val label: String,
                            val appId: String,
                            val icon: Drawable)
}
