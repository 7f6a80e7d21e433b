/*
 * Drives the calibration sheet, opened from the drawer, against the default 1 kHz tone. It checks
 * that the difference bar offsets every level the app reports and that the refresh-time bar maps
 * positions to seconds. Each test starts the app through AppTest and lets real time run so frames
 * get measured. It then reads prefs and the sheet's text views. One test watches for threads named
 * after the fragment to prove that dismissing the sheet ends its refresh loop.
 */
package zendania.soundmeter

import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import zendania.soundmeter.fragments.CalibrationFragment
import zendania.soundmeter.helpers.dbATimeDisplay

class CalibrationTest : AppTest() {
    private fun openSheet() = drawer(R.id.nav_calibration).let { sheet<CalibrationFragment>().requireView() }

    private fun text(sheet: android.view.View, id: Int) = sheet.findViewById<TextView>(id).text.toString()

    @Test
    fun differenceBarSpansMinusToPlusThirtyAndIsAddedToEveryMeasuredLevel() {
        start()
        // Measuring for 1.2 s gives a steady uncalibrated level to compare against.
        run(1200)
        val level = dbATimeDisplay
        val sheet = openSheet()
        val bar = sheet.findViewById<SeekBar>(R.id.difference_seek_bar)
        // The range 0..60 with 30 at rest encodes -30..+30 dB, so position 40 stores a difference
        // of 10 (40 - 30).
        assertEquals(60, bar.max)
        assertEquals(30, bar.progress)
        bar.progress = 40
        assertEquals(10, prefs.difference)
        assertEquals("10 dB", text(sheet, R.id.calibrated_value))
        run(1200)
        // Within 0.5 dB, the reported level rises by the 10 dB difference, while the original
        // level label keeps the uncorrected value.
        assertEquals(level + 10, dbATimeDisplay, 0.5)
        assertEquals(level, text(sheet, R.id.original_level_value).removeSuffix(" dB").toDouble(), 0.5)
        assertEquals(level + 10, text(sheet, R.id.calibrated_level_value).removeSuffix(" dB").toDouble(), 0.5)
    }

    @Test
    fun closingTheSheetEndsItsRefreshAndSkipsOneAlreadyPosted() {
        start()
        // Refresh threads are found by class names that begin with the fragment's name, such as
        // its nested classes; threads that existed before the sheet opened are subtracted.
        fun refreshThreads() = Thread.getAllStackTraces().keys.filter { it.javaClass.name.startsWith(CalibrationFragment::class.java.name) }
        val before = refreshThreads()
        openSheet()
        sheet<CalibrationFragment>().dismiss()
        // Sleeping and then running the looper gives an already posted refresh the chance to fire
        // after dismissal; it must leave no thread behind.
        Thread.sleep(600)
        run(1200)
        assertTrue((refreshThreads() - before).isEmpty())
    }

    @Test
    fun refreshBarHasAFloorOfAFifthAndCallsShortTimesRealTime() {
        start()
        val sheet = openSheet()
        val bar = sheet.findViewById<SeekBar>(R.id.refresh_time_seek_bar)
        // Position 1 is the default 0.5 s. Position 0 is floored at 0.2 s and labelled Real time.
        // Position 10 gives 5 s, so the steps above the floor are half a second.
        assertEquals(1, bar.progress)
        assertEquals("0.5 sec", text(sheet, R.id.refresh_time_value))
        bar.progress = 0
        assertEquals(0.2f, prefs.refreshTime)
        assertEquals("Real time", text(sheet, R.id.refresh_time_value))
        bar.progress = 10
        assertEquals(5f, prefs.refreshTime)
        assertEquals("5.0 sec", text(sheet, R.id.refresh_time_value))
    }

    @Test
    fun reopeningKeepsARefreshTimeTheBarCannotShow() {
        // 0.7 s falls between bar steps (0.7 / 0.5 = 1.4), so the bar shows position 1 while the
        // label and the stored pref keep 0.7.
        prefs.refreshTime = 0.7f
        start()
        val sheet = openSheet()
        assertEquals(1, sheet.findViewById<SeekBar>(R.id.refresh_time_seek_bar).progress)
        assertEquals("0.7 sec", text(sheet, R.id.refresh_time_value))
        assertEquals(0.7f, prefs.refreshTime)
    }
}
