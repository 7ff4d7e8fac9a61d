/*
 * Shows the device's videos in a selectable RecyclerView inside a TabFragment tab. fetchVideoFiles
 * loads the list through MediaUtils in a background step. It then builds a PhotosVideosAdapter
 * tied to the parent TabFragment, hides the progress bar and switches between the list and the
 * empty view. The select-all checkbox forwards to that adapter once it exists.
 */
package phone.cloner.nearby.share.discovery.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.adapters.PhotosVideosAdapter
import phone.cloner.nearby.share.discovery.models.MediaModel
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask
import phone.cloner.nearby.share.discovery.utils.MediaUtils

class VideosFragment(tabFragment: TabFragment? = null) : BaseFragment() {
    // The system recreates a tab with no argument; its parent is then the TabFragment.
    private val transferTabFragment by lazy { tabFragment ?: requireParentFragment() as TabFragment }
    /**
     * Null until onPostExecute builds it, and rebuilt on each fetch.
     */
    private var adapter: PhotosVideosAdapter? = null
    /**
     * Also carries the fetched result from doInBackground to onPostExecute, because the task
     * itself returns null.
     */
    private var videoList: ArrayList<MediaModel>? = null
    /**
     * The new fragment shares this one's TabFragment, so calling this resolves transferTabFragment
     * first; that needs either a constructor argument or an attached parent.
     */
    fun newInstance(position: Int): VideosFragment {
        val frag = VideosFragment(transferTabFragment)
        val bundle = Bundle()
        bundle.putInt("position", position)
        frag.arguments = bundle
        return frag
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.tab_layout, container, false)
        // Starts empty so that checkEmptyView sees an empty list rather than null if the
        // background step returns early because the fragment has no activity.
        videoList = ArrayList()
        // adapter is only assigned in onPostExecute, so until loading has finished the selectAll
        // listener below selects nothing.
        fetchVideoFiles()
        root!!.findViewById<CheckBox>(R.id.selectAll)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    adapter?.selectAll()
                } else {
                    adapter?.clearSelected()
                }
            }
        return root
    }

    private fun fetchVideoFiles() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun doInBackground(vararg params: Any?): Any? {
                // Fetch the list of videos.
                videoList = MediaUtils().fetchVideoList(activity ?: return null)
                return null
            }

            override fun onPostExecute(result: Any?) {
                adapter =
                    PhotosVideosAdapter(activity ?: return, videoList!!, transferTabFragment)
                root!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
                    DefaultItemAnimator()
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                // Runs after the adapter is attached so the choice uses the freshly fetched list;
                // an empty result hides the RecyclerView and shows empty_text.
                checkEmptyView()
                root!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }.execute(null, null, null)
    }

    /**
     * Function to check whether video list is empty - show empty view, otherwise vice versa.
     */
    private fun checkEmptyView() {
        if (videoList!!.isEmpty()) {
            root!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            root!!.findViewById<LinearLayout>(R.id.empty_text).visibility = View.VISIBLE
        } else {
            root!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            root!!.findViewById<LinearLayout>(R.id.empty_text).visibility = View.GONE
        }
    }
}
