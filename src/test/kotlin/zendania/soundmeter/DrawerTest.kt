/*
 * Checks the bottom navigation drawer opened from the app bar's navigation icon: the order of its
 * six items, closing by its close icon, and where each item leads. The privacy policy and info
 * items open a bottom sheet and close the drawer. The feedback and upgrade items start activities,
 * which are read back from the shadow activity's started-intent queue. The last test registers
 * only a browser for the web store URL and turns on activity checking, so only the web intent
 * resolves.
 */
package zendania.soundmeter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zendania.soundmeter.fragments.BottomNavigationDrawerFragment
import zendania.soundmeter.fragments.InfoFragment
import zendania.soundmeter.fragments.PrivacyPolicyFragment

class DrawerTest : AppTest() {
    private val web = "https://play.google.com/store/apps/details?id=com.example.soundmeterpro"

    @Test
    fun menuIconOpensTheDrawerAndItsCloseIconClosesIt() {
        start()
        val drawer = drawer()
        val items = drawer.requireView().findViewById<NavigationView>(R.id.navigation_view).menu
        // The list is compared exactly, so adding or reordering drawer items changes this
        // assertion.
        assertEquals(listOf(R.id.nav_calibration, R.id.nav_settings, R.id.nav_privacy_policy, R.id.nav_email, R.id.nav_pro, R.id.nav_info),
            (0 until items.size()).map { items.getItem(it).itemId })
        drawer.requireView().findViewById<View>(R.id.close_imageview).performClick()
        // A short run lets the dismiss transaction finish before isAdded is read.
        run(100)
        assertFalse(drawer.isAdded)
    }

    @Test
    fun privacyPolicyAndInfoSheetsOpenFromTheDrawer() {
        start()
        val drawer = drawer(R.id.nav_privacy_policy)
        // Picking a sheet item dismisses the drawer; sheet<T>() requires exactly one fragment of
        // the new sheet's type.
        assertFalse(drawer.isAdded)
        assertEquals(activity.getString(R.string.privacy_policy_text), (sheet<PrivacyPolicyFragment>().requireView() as TextView).text.toString())
        drawer(R.id.nav_info)
        assertEquals(activity.getString(R.string.info_text), (sheet<InfoFragment>().requireView() as TextView).text.toString())
    }

    @Test
    fun feedbackOpensAMailChooserAndGoProTheStore() {
        start()
        drawer(R.id.nav_email)
        // The mail intent arrives wrapped in a chooser, so the SENDTO intent is read from its
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Sound meter app", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        drawer(R.id.nav_pro)
        // Without activity checking, Robolectric records the market intent even though nothing
        // resolves it.
        assertEquals(Uri.parse("market://details?id=com.example.soundmeterpro"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun goProFallsBackToTheWebStoreWithoutAStoreApp() {
        start()
        // A made-up browser is the only activity that resolves the web URL.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        drawer(R.id.nav_pro)
        assertEquals(Uri.parse(web), shadowOf(activity).nextStartedActivity.data)
        // The drawer is closed on this path too.
        assertTrue(activity.supportFragmentManager.fragments.none { it is BottomNavigationDrawerFragment })
    }
}
