/*
 * Lists the device's documents for selection, loading them off the main thread. onCreateView
 * inflates the common tab layout, sets an empty list and runs fetchAllDocs. That task reads the
 * documents in the background, then builds a DocsMusicAdapter, sorts by name, switches between the
 * list and the empty view and calls isBackPressedFragment(true) on the TabFragment. The select-all
 * checkbox calls into the adapter, which is null until the task completes, so earlier toggles do
 * nothing.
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
import phone.cloner.nearby.share.discovery.adapters.DocsMusicAdapter
import phone.cloner.nearby.share.discovery.models.MediaModel
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask
import phone.cloner.nearby.share.discovery.utils.MediaUtils

class DocsFragment(tabFragment: TabFragment? = null) : BaseFragment() {
    // The system recreates a tab with no argument; its parent is then the TabFragment.
    private val transferTabFragment by lazy { tabFragment ?: requireParentFragment() as TabFragment }
    private var adapter: DocsMusicAdapter? = null
    private var docList: ArrayList<MediaModel>? = null

    /**
     * Returns a new fragment linked to the same TabFragment, with the page index stored under
     * "position" in its arguments.
     */
    fun newInstance(position: Int): DocsFragment {
        val workFragment = DocsFragment(transferTabFragment)
        val bundle = Bundle()
        bundle.putInt("position", position)
        workFragment.arguments = bundle
        return workFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.tab_layout, container, false)
        // An empty list first keeps the later non-null assertions valid when the background step
        // exits without fetching.
        docList = ArrayList()
        fetchAllDocs()
        root!!.findViewById<CheckBox>(R.id.selectAll).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                adapter?.selectAll()
            } else {
                adapter?.clearSelected()
            }
        }
        return root
    }

    private fun fetchAllDocs() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPostExecute(result: Any?) {
                // Returns early if the fragment has detached, leaving the progress bar visible and
                // the TabFragment not notified.
                adapter = DocsMusicAdapter(activity ?: return, docList!!, transferTabFragment)
                root!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                // The sort is case-sensitive, so "Report.pdf" comes before "notes.txt", because
                // uppercase letters sort first.
                docList!!.sortWith { lhs, rhs -> lhs.name.compareTo(rhs.name) }
                checkEmptyView()
                root!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                transferTabFragment.isBackPressedFragment(true)
            }

            override fun doInBackground(vararg params: Any?): Any? {
                // Runs off the main thread, and this assignment replaces the empty list; with no
                // activity, the list stays empty.
                docList = MediaUtils().fetchDocList(activity ?: return null)
                return null
            }
        }.execute(null, null, null)
    }
    /**
     * Runs only after loading completes, so the empty text reflects the fetched result rather than
     * the initial empty list.
     */
    private fun checkEmptyView() {

        if (docList!!.isEmpty()) {
            root!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            root!!.findViewById<LinearLayout>(R.id.empty_text).visibility = View.VISIBLE
        } else {
            root!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            root!!.findViewById<LinearLayout>(R.id.empty_text).visibility = View.GONE
        }
    }
}
