/*
 * Supplies the two pages of a pager and builds a new fragment for each requested position. It
 * gives every page a null title.
 */
package zendania.soundmeter.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import zendania.soundmeter.fragments.GraphFragment
import zendania.soundmeter.fragments.MainFragment

class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment? {
        // Positions other than 0 and 1 leave this null. getCount limits paging to exactly those
        // two positions.
        var fragment: Fragment? = null
        when (position) {
            0 -> fragment = MainFragment()
            1 -> fragment = GraphFragment()
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }

    override fun getCount(): Int {
        return 2
    }
}
