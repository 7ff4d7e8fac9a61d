/*
 * Shows the device's apps as a selectable list, loaded off the main thread. onCreateView inflates
 * the shared tab layout, starts with an empty list and launches loadAllApps. That task fetches the
 * apps in the background and, on completion, builds the adapter, sorts the list, updates the empty
 * view and tells the TabFragment through isBackPressedFragment(true). The select-all checkbox
 * forwards to the adapter, which stays null until loading finishes, so toggling it earlier has no
 * effect.
 */
package phone.cloner.nearby.share.discovery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.adapters.AppsAdapter
import phone.cloner.nearby.share.discovery.models.Apps
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask
import phone.cloner.nearby.share.discovery.utils.MediaUtils

class AppsFragment(tabFragment: TabFragment? = null) : BaseFragment() {
    // The system recreates a tab with no argument; its parent is then the TabFragment.
    private val transferTabFragment by lazy { tabFragment ?: requireParentFragment() as TabFragment }

    private var adapter: AppsAdapter? = null
    private var appsList: ArrayList<Apps>? = null

    /**
     * Builds a separate fragment rather than configuring this one; the tab index travels in the
     * arguments under "position".
     */
    fun newInstance(position: Int): AppsFragment {
        val workFragment = AppsFragment(transferTabFragment)
        val bundle = Bundle()
        bundle.putInt("position", position)
        workFragment.arguments = bundle
        return workFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.tab_layout, container, false)
        // Starts with an empty list so checkEmptyView and the adapter have a non-null list even if
        // the background fetch returns early.
        appsList = ArrayList()
        loadAllApps()
        root!!.findViewById<CheckBox>(R.id.selectAll).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                adapter?.selectAll()
            } else {
                adapter?.clearSelected()
            }
        }
        return root
    }

    private fun loadAllApps() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPostExecute(result: Any?) {
                // If the fragment has already left its activity, setup stops here, and the
                // progress bar stays visible.
                adapter = AppsAdapter(activity ?: return, appsList!!, transferTabFragment)
                root!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                // Sorting uses String.compareTo, which is case-sensitive: "Zoom" sorts before
                // "apps", because uppercase letters come first.
                appsList!!.sortWith { lhs, rhs -> lhs.name.compareTo(rhs.name) }
                checkEmptyView()
                root!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                transferTabFragment.isBackPressedFragment(true)
            }

            override fun doInBackground(vararg params: Any?): Any? {
                // With no activity attached, the list keeps the empty value from onCreateView, and
                // the screen then shows the empty view.
                appsList = MediaUtils().fetchAppsList(activity ?: return null)
                return null
            }
        }.execute(null, null, null)
    }

    /**
     * Shows either the list or the empty-state layout, never both, based on whether any apps were
     * loaded.
     */
    private fun checkEmptyView() {
        if (appsList!!.isEmpty()) {
            root!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            root!!.findViewById<LinearLayout>(R.id.empty_text).visibility = View.VISIBLE
        } else {
            root!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            root!!.findViewById<LinearLayout>(R.id.empty_text).visibility = View.GONE
        }
    }
}
