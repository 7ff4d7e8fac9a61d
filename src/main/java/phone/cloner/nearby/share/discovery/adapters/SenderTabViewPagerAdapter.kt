/*
 * Supplies the pages and titles for a pager of sendable content, where only the visible page is
 * resumed. For positions 0 to 4, getItem builds a new category fragment (apps, docs, photos,
 * music, videos), each tied to the shared TabFragment. Past position 4, it returns fragments
 * registered through addFragment. The page count and titles come only from the registered lists,
 * so addFragment must be called once per page before the pager asks for items.
 */
package phone.cloner.nearby.share.discovery.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import phone.cloner.nearby.share.discovery.fragments.AppsFragment
import phone.cloner.nearby.share.discovery.fragments.DocsFragment
import phone.cloner.nearby.share.discovery.fragments.MusicFragment
import phone.cloner.nearby.share.discovery.fragments.PhotosFragment
import phone.cloner.nearby.share.discovery.fragments.TabFragment
import phone.cloner.nearby.share.discovery.fragments.VideosFragment

/**
 * Only the visible tab is moved to the resumed state.
 */
class SenderTabViewPagerAdapter(fm: FragmentManager, private val transferTabFragment: TabFragment) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()

    /**
     * Positions 0 to 4 ignore mFragmentList and create a fresh fragment on every call, so whatever
     * was registered at those indices is used only for its title.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> AppsFragment(transferTabFragment).newInstance(position)
            1 -> DocsFragment(transferTabFragment).newInstance(position)
            2 -> PhotosFragment(transferTabFragment).newInstance(position)
            3 -> MusicFragment(transferTabFragment).newInstance(position)
            4 -> VideosFragment(transferTabFragment).newInstance(position)
            else -> mFragmentList[position]
        }
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * Both lists grow together so that a page index selects the matching title; a null fragment or
     * title throws a NullPointerException before anything is added.
     */
    fun addFragment(fragment: Fragment?, title: String?) {
        mFragmentList.add(fragment!!)
        mFragmentTitleList.add(title!!)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitleList[position]
    }
}
