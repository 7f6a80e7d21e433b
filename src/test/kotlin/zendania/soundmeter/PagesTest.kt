/*
 * Covers the two pages behind the ViewPager and the app bar. Tapping the second dot moves to page
 * 1, swaps the menu, hides the navigation icon and shows a premium dialog; either dialog button
 * returns to page 0. Menu actions go through AppTest.menu, and their effects are read from prefs
 * and item titles. The plot is also drawn on an offscreen canvas to locate its peak marker. The
 * interstitial's listener is wrapped to count how often the ad closes.
 */
package zendania.soundmeter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.bottomappbar.BottomAppBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import zendania.soundmeter.helpers.thirdOctave

class PagesTest : AppTest() {
    private fun page() = view<ViewPager>(R.id.viewpager).currentItem

    private fun chartSelectTitle() = view<BottomAppBar>(R.id.bottom_app_bar).menu.findItem(R.id.app_bar_chart_select).title

    /**
     * A second's run lets the page change settle and the dialog appear before latestDialog reads
     * it.
     */
    private fun openGraphPage(): AlertDialog {
        view<View>(R.id.dot2).performClick()
        run(1000)
        return latestDialog()
    }

    @Test
    fun secondDotOpensTheSpectrumPageWithItsMenuPlotAndPremiumDialog() {
        start()
        val dialog = openGraphPage()
        assertEquals(1, page())
        assertEquals("FFT", chartSelectTitle())
        assertNull(view<BottomAppBar>(R.id.bottom_app_bar).navigationIcon)
        assertEquals(activity.getString(R.string.go_premium), dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        val bands = view<Plot>(R.id.plot).field("dbBand") as DoubleArray
        // The plot already holds band levels from the default 1 kHz tone.
        assertTrue(bands[thirdOctave.toList().indexOf(1000f)] > 80)
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        // Declining returns to the gauge page.
        assertEquals(0, page())
    }

    @Test
    fun premiumUpgradeOpensTheStoreAndGoesBackToTheGauge() {
        start()
        click(openGraphPage(), AlertDialog.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=com.example.soundmeterpro"), intent.data)
        // Upgrading also returns to page 0 after starting the store intent.
        assertEquals(0, page())
    }

    @Test
    fun chartSelectAndPeakSwitchThePlotKindMenuAndLabel() {
        start()
        openGraphPage()
        menu(R.id.app_bar_chart_select)
        // Each chart select press flips plotSelect between 0 and 1, and the item title follows the
        // flip.
        assertEquals(1, prefs.plotSelect)
        assertEquals("Third octave", chartSelectTitle())
        menu(R.id.app_bar_chart_select)
        assertEquals(0, prefs.plotSelect)
        assertEquals("FFT", chartSelectTitle())
        menu(R.id.app_bar_peak_on_off)
        assertFalse(prefs.peakSwitch)
    }

    @Test
    fun peakMarkerFollowsTheLoudestBandEvenWhenItIsTheFirst() {
        start()
        // A detached Plot laid out at 1000×600 and drawn onto a bitmap canvas computes xMaxPoint
        // without the live page.
        val plot = Plot(activity).apply { layout(0, 0, 1000, 600) }
        val canvas = Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888))
        val bands = DoubleArray(thirdOctave.size) { 40.0 }
        bands[5] = 70.0
        plot.setDataPlot(DoubleArray(882), bands, bands, bands)
        plot.draw(canvas)
        val atBandFive = plot.field("xMaxPoint") as Float
        bands[0] = 80.0
        plot.setDataPlot(DoubleArray(882), bands, bands, bands)
        plot.draw(canvas)
        // Moving the peak from band 5 to band 0 shifts the marker left by five bar widths.
        assertEquals(atBandFive - 5 * plot.field("barWeight") as Float, plot.field("xMaxPoint") as Float, 0.01f)
    }

    @Test
    fun segmentStyleIsPremiumAndSwitchesBackWhenItsDialogIsDismissed() {
        start()
        menu(R.id.app_bar_style)
        // Picking the style sets 0 at once; cancelling the premium dialog sets style back to 1.
        assertEquals(0, prefs.style)
        run(500)
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.go_premium), dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        dialog.cancel()
        run(500)
        assertEquals(1, prefs.style)
    }

    @Test
    fun backAsksBeforeExiting() {
        start()
        activity.onBackPressed()
        val dialog = latestDialog()
        // Back only shows a confirmation: the negative button keeps the activity and the positive
        // one finishes it.
        assertEquals("Are you sure you want to exit?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun interstitialShowsAfterResetAndPremiumDialogAndLoadsAgain() {
        start()
        // The app's listener is wrapped so closes can be counted while its own onAdClosed still
        // runs.
        val ad = activity.field("mInterstitialAd") as InterstitialAd
        val appListener = ad.adListener!!
        var shown = 0
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {
                shown++
                appListener.onAdClosed()
            }
        }
        menu(R.id.app_bar_reset)
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        // One close follows the confirmed reset and a second follows the premium dialog, and the
        // ad is loaded again after each.
        assertEquals(1, shown)
        assertTrue(ad.isLoaded)
        openGraphPage()
        assertEquals(2, shown)
        assertTrue(ad.isLoaded)
    }
}
