/*
 * Starts the app once and checks the first screen: the pager on page 0, the gauge, the bar with
 * its navigation icon, the FAB and both page dots.
 */
package zendania.soundmeter

import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launchShowsTheGaugePageWithBarFabAndDots() {
        start()
        assertEquals(0, view<ViewPager>(R.id.viewpager).currentItem)
        assertNotNull(view<GaugeMeter>(R.id.gaugeMeter))
        assertNotNull(view<BottomAppBar>(R.id.bottom_app_bar).navigationIcon)
        assertNotNull(view<FloatingActionButton>(R.id.fab))
        assertNotNull(view(R.id.dot1))
        assertNotNull(view(R.id.dot2))
    }
}
