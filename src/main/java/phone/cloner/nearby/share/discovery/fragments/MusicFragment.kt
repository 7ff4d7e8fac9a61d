/*
 * Fills a tab with the list from MediaUtils.fetchMusicList. The list is loaded through a
 * CoroutinesAsyncTask, with the progress bar shown while loading, and is then bound to a
 * DocsMusicAdapter that also holds the owning TabFragment. musicList, adapter and root are shared
 * by onCreateView, the task and checkEmptyView. A selectAll checkbox selects or clears every item
 * through the adapter once it exists.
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
import phone.cloner.nearby.share.discovery.adapters.DocsMusicAdapter
import phone.cloner.nearby.share.discovery.models.MediaModel
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask
import phone.cloner.nearby.share.discovery.utils.MediaUtils

class MusicFragment(tabFragment: TabFragment? = null):BaseFragment() {
    // The system recreates a tab with no argument; its parent is then the TabFragment.
    private val transferTabFragment by lazy { tabFragment ?: requireParentFragment() as TabFragment }
    private var musicList: ArrayList<MediaModel>? = null
    private var adapter: DocsMusicAdapter? = null

    /**
     * Reading transferTabFragment here resolves the lazy value, so this must be called on an
     * instance that was given a TabFragment or is attached under one, or requireParentFragment
     * throws; the new tab shares that TabFragment, and "position" is not read in this class.
     */
    fun newInstance(position: Int): MusicFragment {
        val f = MusicFragment(transferTabFragment)
        val args = Bundle()
        args.putInt("position", position)
        f.arguments = args
        return f
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.tab_layout, container, false)

        // Starting with an empty list keeps the !! reads valid when doInBackground returns early
        // for lack of an activity.
        musicList = ArrayList()

        fetchMusicFiles()

        // adapter stays null until onPostExecute builds it, so toggling the box before then has no
        // effect on the list.
        root!!.findViewById<CheckBox>(R.id.selectAll).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                adapter?.selectAll()
            } else {
                adapter?.clearSelected()
            }
        }

        return root
    }

    private fun fetchMusicFiles() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root!!.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPostExecute(aVoid: Any?) {
                // activity ?: return leaves onPostExecute at once when the fragment is detached,
                // so no adapter is built and the progress bar stays visible.
                adapter = DocsMusicAdapter(
                    activity ?: return,
                    musicList!!,
                    transferTabFragment
                )
                root!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
                    DefaultItemAnimator()
                root!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                checkEmptyView()
                root!!.findViewById<View>(R.id.progressBar).visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Any?): Any? {
                // The fetched list replaces the empty one set in onCreateView; with no activity,
                // the empty list stays.
                musicList = MediaUtils().fetchMusicList(activity ?: return null)
                return null
            }
        }.execute(null, null, null)
    }

    private fun checkEmptyView() {
        // An empty list hides the RecyclerView and shows empty_text, and any other size does the
        // reverse, so exactly one of the two is visible.
        if (musicList!!.isEmpty()) {
            root!!.findViewById<View>(R.id.recyclerView).visibility = View.GONE
            root!!.findViewById<View>(R.id.empty_text).visibility = View.VISIBLE
        } else {
            root!!.findViewById<View>(R.id.recyclerView).visibility = View.VISIBLE
            root!!.findViewById<View>(R.id.empty_text).visibility = View.GONE
        }
    }

}
