/*
 * Runs the full measuring path on sines fed through the Microphone shadow. It compares the globals
 * in helpers, the activity's band arrays and the gauge's fields. Loud tones use amplitude 0.5 and
 * quiet ones 0.005, a 100-fold ratio that gives the 40 dB drop the tests expect. Tests switch tone
 * between run calls, and this takes effect at once because AppTest's source lambda reads tone for
 * every sample.
 */
package zendania.soundmeter

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import zendania.soundmeter.helpers.dbATimeDisplay
import zendania.soundmeter.helpers.dbFftAGlobalMax
import zendania.soundmeter.helpers.dbFftAGlobalRunning
import zendania.soundmeter.helpers.thirdOctave
import kotlin.math.log10
import kotlin.math.roundToInt

class MeasuringTest : AppTest() {
    /**
     * The index of a frequency in thirdOctave, matched as an exact Float, or -1 if it is absent.
     */
    private fun band(frequency: Float) = thirdOctave.toList().indexOf(frequency)

    /**
     * The index of the highest level; maxByOrNull keeps the first of equal maxima.
     */
    private fun loudestBand(levels: DoubleArray) = levels.indices.maxByOrNull { levels[it] }!!

    @Test
    fun theGaugeShowsTheMeasuredLevelAverageAndMaximum() {
        start()
        run(1500)
        // The 0.5-amplitude tone is expected to read above 90 dB after 1.5 s.
        assertTrue("level $dbATimeDisplay", dbATimeDisplay > 90)
        val gauge = view<GaugeMeter>(R.id.gaugeMeter)
        assertEquals(dbATimeDisplay.roundToInt().toString(), gauge.field("gauge"))
        // gaugeScale is twice the level, allowed to be 1 off.
        assertEquals(2 * dbATimeDisplay.toFloat(), gauge.field("gaugeScale") as Float, 1f)
        assertEquals(dbFftAGlobalRunning.roundToInt().toString(), gauge.field("avg"))
        assertEquals(dbFftAGlobalMax.roundToInt().toString(), gauge.field("max"))
        assertEquals(band(1000f), loudestBand(activity.dbBandTimeDisplay))
    }

    @Test
    fun aToneLandsInTheBandOfItsFrequency() {
        tone = Microphone.sine(2000.0, 0.5)
        start()
        run(1000)
        assertEquals(band(2000f), loudestBand(activity.dbBandTimeDisplay))
        assertEquals(band(2000f), loudestBand(activity.dbBandMax))
        assertEquals(2000, view<GaugeMeter>(R.id.gaugeMeter).field("actualFrequency"))
    }

    @Test
    fun maximumKeepsThePeakAndTheAverageIsTheEnergyMean() {
        start()
        run(1200)
        val loudLevel = dbATimeDisplay
        tone = Microphone.sine(1000.0, 0.005)
        run(1200)
        // 0.005 is 1/100 of 0.5, so the level falls by 20·log10(100) = 40 dB.
        assertEquals(loudLevel - 40, dbATimeDisplay, 1.0)
        assertEquals(loudLevel, dbFftAGlobalMax, 1.0)
        // Half the frames loud: the energy mean is 3 dB under the loud level, far above the mean of the dB values.
        assertTrue("average $dbFftAGlobalRunning", dbFftAGlobalRunning > loudLevel - 6 && dbFftAGlobalRunning < loudLevel)
    }

    @Test
    fun resetRestartsMaximumAverageCountersAndBandMaxima() {
        start()
        run(1000)
        val loudLevel = dbATimeDisplay
        tone = Microphone.sine(1000.0, 0.005)
        run(200)
        menu(R.id.app_bar_reset)
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("Reset all measuring.", ShadowToast.getTextOfLatestToast())
        // Only a few frames may have been counted since the reset.
        assertTrue(activity.fftCount < 3)
        // The band minima are kept.
        assertTrue(activity.dbBandMin[band(1000f)] > loudLevel - 40 - 10)
        run(1000)
        // After the reset, the maximum and the average reflect only the quiet tone.
        assertEquals(loudLevel - 40, dbFftAGlobalMax, 1.0)
        assertEquals(loudLevel - 40, dbFftAGlobalRunning, 1.0)
        // Band maxima restart as well, so the 1 kHz maximum equals its current level.
        assertEquals(activity.dbBandTimeDisplay[band(1000f)], activity.dbBandMax[band(1000f)], 1.0)
    }

    @Test
    fun resetCancelKeepsTheMeasuring() {
        start()
        run(1000)
        val max = dbFftAGlobalMax
        menu(R.id.app_bar_reset)
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertEquals(max, dbFftAGlobalMax, 1.0)
        // At 1764 samples a frame, one second is 25 frames, so counting went on well past ten.
        assertTrue(activity.fftCount > 10)
    }

    @Test
    fun refreshTimeSetsHowManyFramesMakeOneDisplayedLevel() {
        prefs.refreshTime = 2f
        // 50 frames of 1764 samples make two seconds; only the first frame of each is loud.
        val loud = Microphone.sine(1000.0, 0.5)
        // n / 1764 is the frame index; frame 0 and every 50th frame after it carry the loud sine,
        // and the others are silent.
        tone = { n -> if (n / 1764 % 50 == 0L) loud(n) else 0 }
        start()
        run(1000)
        // Before the first 2 s window completes, the shown level stays at the 0 that freshProcess
        // set.
        assertEquals(0.0, dbATimeDisplay, 0.0)
        run(1600)
        // One loud frame energy-averaged over 50 divides the power by 50, so the shown level is
        // 10·log10(50) ≈ 17 dB under the peak.
        assertEquals(dbFftAGlobalMax - 10 * log10(50.0), dbATimeDisplay, 0.2)
    }
}
