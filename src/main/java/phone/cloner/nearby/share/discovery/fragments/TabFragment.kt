/*
 * Hosts a five-tab pager of Apps, Docs, Photos, Music and Videos pickers that all share this
 * fragment's senderModelList, and sends that list to SenderActivity when the send card is tapped.
 * Each tab fragment is built with a reference to this fragment, and sendButtonVisible and
 * removeItemAfterUnCheck are the public hooks for reflecting selection changes. Back presses are
 * intercepted from onCreate and lead to the home destination only after
 * isBackPressedFragment(true) has armed the flag.
 */
package phone.cloner.nearby.share.discovery.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.activities.SenderActivity
import phone.cloner.nearby.share.discovery.adapters.SenderTabViewPagerAdapter

class TabFragment : BaseFragment() {
    /**
     * Set by isBackPressedFragment and cleared on the next back press that navigates, so each trip
     * home needs it set again; while it is false, back presses are consumed and nothing happens.
     */
    private var isBack: Boolean = false
    private val tabIcons = intArrayOf(
        R.drawable.apps,
        R.drawable.ic_baseline_insert_drive_file_24,
        R.drawable.photo,
        R.drawable.music,
        R.drawable.video
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    if (isBack) {
                        isBack = false
                        findNavController().navigate(
                            R.id.homeFragment
                        )
                    }
                }
            }
        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is at least started and is removed when the fragment is destroyed; because it
        // is enabled, it takes every back press away from the activity's default handling.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_tab, container, false)
        senderModelList = ArrayList()

        // With five pages, a limit of 5 covers every other page from any tab, so no tab's page is
        // torn down while swiping.
        root!!.findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = 5
        root!!.findViewById<ViewPager>(R.id.viewpager).adapter =
            SenderTabViewPagerAdapter(
                childFragmentManager,
                this
            )

        // Replaces the adapter set just above with one holding the five tab fragments;
        // setupWithViewPager must come after this so it builds its tabs from the final adapter.
        initViewPager(root!!.findViewById(R.id.viewpager))

        root!!.findViewById<TabLayout>(R.id.tabs)
            .setupWithViewPager(root!!.findViewById<ViewPager>(R.id.viewpager), true)
        // Relies on the page order from initViewPager matching tabIcons index by index;
        // getTabAt(i)!! throws if the pager yields fewer than five tabs.
        setupTabIcons()
        root!!.findViewById<MaterialCardView>(R.id.sendBtn).setOnClickListener {
            if (isLocationEnabled()) {
                val intent = Intent(requireContext(), SenderActivity::class.java)
                intent.putExtra("nearbyList", senderModelList)
                redirectActivityWithAds(intent, true)
            } else {
                locationEnableDialog()
            }
        }
        loadAdmobInters()
        refreshAd(root!!)

        return root
    }

    private fun setupTabIcons() {
        root!!.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.setIcon(tabIcons[0])
        root!!.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.setIcon(tabIcons[1])
        root!!.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.setIcon(tabIcons[2])
        root!!.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.setIcon(tabIcons[3])
        root!!.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.setIcon(tabIcons[4])
    }

    private fun initViewPager(viewpager: ViewPager) {
        val adapter = SenderTabViewPagerAdapter(childFragmentManager, this)
        adapter.addFragment(AppsFragment(this), getString(R.string.apps))
        adapter.addFragment(DocsFragment(this), getString(R.string.docs))
        adapter.addFragment(PhotosFragment(this), getString(R.string.photos))
        adapter.addFragment(MusicFragment(this), getString(R.string.music))
        adapter.addFragment(VideosFragment(this), getString(R.string.videos))
        viewpager.adapter = adapter
    }

    fun sendButtonVisible() {
        // For example, with three entries selected the card is shown and the toast reads "Selected
        // file(s) are: 3"; at zero entries the card is hidden again.
        if (senderModelList!!.size > 0) {
            root!!.findViewById<MaterialCardView>(R.id.sendBtn).visibility = View.VISIBLE
            showToast("Selected file(s) are: " + senderModelList!!.size)
        } else {
            root!!.findViewById<MaterialCardView>(R.id.sendBtn).visibility = View.GONE
        }
    }

    /**
     * Removes every entry with the given path. Exceptions are printed and swallowed.
     */
    fun removeItemAfterUnCheck(path: String) {
        try {
            // Walks from the end so removeAt never shifts an index not yet visited; with matches
            // at 1 and 2, index 2 is removed first, then index 1, and both go.
            for (i in senderModelList!!.size - 1 downTo 0) {
                if (path == senderModelList!![i].path) senderModelList!!.removeAt(i)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isBackPressedFragment(isBack: Boolean) {
        this.isBack = isBack
    }

}
