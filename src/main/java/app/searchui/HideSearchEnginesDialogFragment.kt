/*
 * Shows every search engine with a checkbox, ticked when shown, and lets the user hide some of
 * them. hiddenPositions holds the unticked indices into SearchEngineManager.allEngineIds. Row
 * clicks and checkbox clicks both update it along with the shared checked array. OK is disabled
 * whenever every engine is hidden, and that state plus hiddenPositions are saved across
 * recreation. HiddenEnginesSaveListener applies the result on OK.
 */
package app.searchui

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import android.view.LayoutInflater
import android.view.ViewGroup
import java.util.ArrayList
import net.garvovel.QuickSearch.R
import net.garvovel.QuickSearch.app.QSApplication
import search.SearchEngineManager

class HideSearchEnginesDialogFragment : DialogFragment() {
    /**
     * Set on the first getView call, after the dialog exists, so the restored disabled state of OK
     * is applied only once.
     */
    internal var initialized = false
    internal var okButtonEnabled = true
    @JvmField internal var alertDialog: AlertDialog? = null
    internal lateinit var hiddenPositions: ArrayList<Int>
    var currentSelectedPosition = 0
    var engineSelectedListener: OnEngineSelectedListener? = null

    interface OnEngineSelectedListener {
        fun onEngineSelected(engineId: Int)
    }

    /**
     * checked is the same array the fragment's item listener updates, so both click paths and
     * getView agree on each row's state.
     */
    protected class SearchEngineAdapter(private val names: Array<String?>, private val fragment: HideSearchEnginesDialogFragment, private val checked: BooleanArray, activity: FragmentActivity) :
            ArrayAdapter<String?>(activity, R.layout.list_row_alertdialog_multichoice, R.id.search_name, names) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            if (convertView == null) {
                convertView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.list_row_alertdialog_multichoice, null)
            }

            // AlertDialog buttons only exist once the dialog is shown, so a restored disabled OK
            // is applied here rather than in onCreateDialog.
            if (!fragment.initialized) {
                if (!fragment.okButtonEnabled) fragment.alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                fragment.initialized = true
            }

            val cb = convertView!!.findViewById<CheckBox>(R.id.checkbox_search_engine)!!
            cb.isChecked = checked[position]
            cb.setOnClickListener(CheckBoxClickListener(fragment, position, checked, names))

            // The base ArrayAdapter fills the name into R.id.search_name of the view passed in, so
            // the checkbox setup above is kept.
            return super.getView(position, convertView, parent)
        }

        class CheckBoxClickListener(
                private val fragment: HideSearchEnginesDialogFragment,
                private val position: Int,
                private val checked: BooleanArray,
                private val names: Array<String?>)
                : View.OnClickListener {

            /**
             * The checkbox has already toggled itself by the time this runs, so its new state is
             * read directly.
             */
            override fun onClick(v: View) {
                val isChecked = (v as CheckBox).isChecked

                if (isChecked) {
                    val existsInHidden = fragment.hiddenPositions.indexOf(position)
                    // Ticking a row that is not in hiddenPositions changes nothing, which keeps
                    // the list free of duplicates.
                    if (existsInHidden != -1) {
                        fragment.hiddenPositions.removeAt(existsInHidden)
                        checked[position] = true
                        if (!fragment.okButtonEnabled) {
                            fragment.alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            fragment.okButtonEnabled = true
                        }
                    }
                } else {
                    fragment.hiddenPositions.add(position)
                    checked[position] = false
                    // Hiding the last visible engine disables OK, so at least one engine always
                    // stays shown.
                    if (fragment.hiddenPositions.size == names.size) {
                        fragment.alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        fragment.okButtonEnabled = false
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentSelectedPosition = requireArguments().getInt("currentSelectedPosition")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Recomputes hidden indices from engineOrder: every id missing from it is hidden. Example:
        // all [10,20,30] with order [30,10] gives [1].
        SearchEngineManager.hiddenIndices.clear()
        SearchEngineManager.allEngineIds.forEach {
            if ( ! SearchEngineManager.engineOrder.contains(it)) {
                SearchEngineManager.hiddenIndices.add(SearchEngineManager.allEngineIds.indexOf(it))
            }
        }

        val names = arrayOfNulls<String>(SearchEngineManager.allEngineIds.size)
        val checked = BooleanArray(SearchEngineManager.allEngineIds.size)
        SearchEngineManager.allEngineIds.forEachIndexed() { i, it ->
            names[i] = SearchEngineManager.getName(it)
            checked[i] = true
        }

        // After recreation the user's unsaved choices replace the stored hidden indices.
        hiddenPositions = if (savedInstanceState == null) {
            ArrayList(SearchEngineManager.hiddenIndices)
        } else {
            val tmp = savedInstanceState.getIntegerArrayList("selectedPositions")
            okButtonEnabled = savedInstanceState.getBoolean("okButtonIsEnabled")
            tmp!!
        }

        hiddenPositions.forEach {
            checked[it] = false
        }

        val builder = AlertDialog.Builder(requireActivity())
        builder.setIcon(R.mipmap.garvovel_quick_search_icon)
        builder.setTitle(R.string.show_or_hide_search_engines)

        builder.setNegativeButton(android.R.string.cancel, null)

        val lv = ListView(activity)
        lv.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        lv.setDivider(null)
        lv.setDividerHeight(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lv.scrollIndicators = View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM
        }
        lv.adapter = SearchEngineAdapter(names, this, checked, requireActivity())

        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                val cb = view.findViewById<CheckBox>(R.id.checkbox_search_engine)!!
                // Unlike the checkbox listener, a row click must toggle the checkbox itself before
                // applying the same rules.
                cb.toggle()

                if (cb.isChecked) {
                    val existsInHidden = hiddenPositions.indexOf(position)
                    if (existsInHidden != -1) {
                        hiddenPositions.removeAt(existsInHidden)
                        checked[position] = true
                        if (!okButtonEnabled) {
                            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            okButtonEnabled = true
                        }
                    }
                } else {
                    hiddenPositions.add(position)
                    checked[position] = false
                    if (hiddenPositions.size == names.size) {
                        alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        okButtonEnabled = false
                    }
                }
            }
        }

        builder.setView(lv)
        builder.setOnDismissListener(DialogDismissListener(this))

        builder.setPositiveButton(android.R.string.ok, HiddenEnginesSaveListener(this))

        alertDialog = builder.create()
        return alertDialog!!
    }

    /**
     * Dropping the listener stops the fragment from holding on to its host after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        engineSelectedListener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList("selectedPositions", hiddenPositions)
        outState.putBoolean("okButtonIsEnabled", okButtonEnabled)
    }

    override fun onStart() {
        super.onStart()
        val d = dialog!!

        // On phones, limit the dialog width to a share of the screen width.
        if (QSApplication.isPhone) {
            val screenWidth = requireActivity().resources.displayMetrics.widthPixels
            val screenHeight = requireActivity().resources.displayMetrics.heightPixels
            val width: Int
            if (screenHeight > screenWidth) { // portrait mode
                // Example: a portrait screen 1080 px wide gives a dialog 950 px wide; landscape
                // uses 60%.
                width = (screenWidth * 0.88).toInt()
            } else {
                width = (screenWidth * 0.6).toInt()
            }
            d.window!!.attributes.width = width
            // Assigning the attributes back is what makes the window apply the new width.
            d.window!!.attributes = d.window!!.attributes
        }
    }
}
