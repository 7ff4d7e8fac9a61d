/*
 * Fills a tab with the list from MediaUtils.fetchPhotoList, loaded through a CoroutinesAsyncTask
 * that shows the progress bar before loading and hides it after binding. The results go into a
 * PhotosVideosAdapter along with the owning TabFragment. The same photosList, adapter and root
 * fields are read by onCreateView, the task and checkEmptyView. The selectAll checkbox forwards to
 * the adapter's selectAll or clearSelected.
 */
package phone.cloner.nearby.share.discovery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.adapters.PhotosVideosAdapter
import phone.cloner.nearby.share.discovery.models.MediaModel
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask
import phone.cloner.nearby.share.discovery.utils.MediaUtils

class PhotosFragment(tabFragment: TabFragment? = null) : BaseFragment() {
    // The system recreates a tab with no argument; its parent is then the TabFragment.
    private val transferTabFragment by lazy { tabFragment ?: requireParentFragment() as TabFragment }
    private var photosList: ArrayList<MediaModel>? = null
    private var adapter: PhotosVideosAdapter? = null

    /**
     * Building the copy reads transferTabFragment, which forces the lazy lookup; on an instance
     * created without a TabFragment and not yet attached under one, requireParentFragment throws.
     * The "position" argument is stored but is not read in this class.
     */
    fun newInstance(position: Int): PhotosFragment {
        val f = PhotosFragment(transferTabFragment)
        val args = Bundle()
        args.putInt("position", position)
        f.arguments = args
        return f
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        root = inflater.inflate(R.layout.tab_layout, container, false)
        // A non-null empty list is in place before the task runs, so checkEmptyView's !! holds
        // even if doInBackground finds no activity and skips the fetch.
        photosList = ArrayList()
        fetchPhotosList()

        // Before onPostExecute assigns adapter, the safe calls do nothing, so an early toggle does
        // not select any items.
        root!!.findViewById<CheckBox>(R.id.selectAll).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                adapter?.selectAll()
            } else {
                adapter?.clearSelected()
            }
        }

        return root
    }

    private fun fetchPhotosList() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root!!.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPostExecute(aVoid: Any?) {
                // If the fragment has lost its activity, the return exits onPostExecute before
                // anything is bound, and the progress bar is not hidden.
                adapter = PhotosVideosAdapter(activity ?: return,
                    photosList!!,
                    transferTabFragment)
                root!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
                    DefaultItemAnimator()
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                checkEmptyView()
                root!!.findViewById<View>(R.id.progressBar).visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Any?): Any? {
                // When activity is null, the fetch is skipped and the empty list from onCreateView
                // remains.
                photosList = MediaUtils().fetchPhotoList(activity ?: return null)
                return null
            }
        }.execute(null, null, null)
    }

    private fun checkEmptyView() {
        // With zero photos, only empty_text is shown; with one or more, only the RecyclerView is
        // shown.
        if (photosList!!.isEmpty()) {
            root!!.findViewById<View>(R.id.recyclerView).visibility = View.GONE
            root!!.findViewById<View>(R.id.empty_text).visibility = View.VISIBLE
        } else {
            root!!.findViewById<View>(R.id.recyclerView).visibility = View.VISIBLE
            root!!.findViewById<View>(R.id.empty_text).visibility = View.GONE
        }
    }
}
