/*
 * Calls GaugeMeter.onGaugeChanged directly and reads its private fields to check that the level is
 * clamped and that the frequency comes from the loudest band.
 */
package zendania.soundmeter

import org.junit.Assert.assertEquals
import org.junit.Test
import zendania.soundmeter.helpers.thirdOctave

class GaugeMeterTest : AppTest() {
    @Test
    fun levelIsClampedToTheScale() {
        start()
        val gauge = view<GaugeMeter>(R.id.gaugeMeter)
        val bands = DoubleArray(thirdOctave.size)
        gauge.onGaugeChanged(150.0, 0.0, 0.0, bands)
        // 150 clamps to 120 and -5 clamps to 0; gaugeScale is twice the shown level, so 120 gives
        // 240.
        assertEquals("120" to 240f, gauge.field("gauge") to gauge.field("gaugeScale"))
        gauge.onGaugeChanged(-5.0, 0.0, 0.0, bands)
        assertEquals("0" to 0f, gauge.field("gauge") to gauge.field("gaugeScale"))
    }

    @Test
    fun loudestBandSetsTheFrequencyEvenWhenItIsTheFirst() {
        start()
        val gauge = view<GaugeMeter>(R.id.gaugeMeter)
        val bands = DoubleArray(thirdOctave.size) { 40.0 }
        bands[5] = 70.0
        gauge.onGaugeChanged(70.0, 0.0, 0.0, bands)
        // Here the angle is one tenth of the frequency. Raising band 0 above every other band
        // checks that index 0 can win the maximum search.
        assertEquals(450 to 45, gauge.field("actualFrequency") to gauge.field("angle"))
        bands[0] = 80.0
        gauge.onGaugeChanged(80.0, 0.0, 0.0, bands)
        assertEquals(50 to 5, gauge.field("actualFrequency") to gauge.field("angle"))
    }
}
