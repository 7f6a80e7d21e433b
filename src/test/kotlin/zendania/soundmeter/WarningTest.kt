/*
 * Checks the loud-level warning: a 500 ms vibration followed by a pause of the warning time, the
 * notification sound playing with no vibration when vibrating is switched off, and silence below
 * the warning level. The vibrations helper steps run in 20 ms slices and samples the shadow
 * vibrator after each one.
 */
package zendania.soundmeter

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.os.Vibrator
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WarningTest : AppTest() {
    /** Runs [millis] and counts the vibrations that start, each ended at once. */
    private fun vibrations(millis: Long): Int {
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        var count = 0
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            run(20)
            if (shadowOf(vibrator).isVibrating) {
                count++
                assertEquals(500L, shadowOf(vibrator).milliseconds)
                // Cancelling the pulse clears isVibrating, so each pulse is counted once and the
                // next one can be seen.
                vibrator.cancel()
            }
        }
        return count
    }

    @Test
    fun aLoudLevelVibratesThenWaitsTheWarningTime() {
        prefs.warningSwitch = true
        prefs.warningTimeValue = 5000
        start()
        // The first window holds the pulse given at start; the second ends 8000 ms in, so it holds
        // the one pulse that follows the 5000 ms wait.
        assertEquals(1, vibrations(3000))
        assertEquals(1, vibrations(5000))
    }

    @Test
    fun soundPlaysWithoutVibrationAndNothingGoesOffBelowTheLevel() {
        prefs.warningSwitch = true
        prefs.vibrateSwitch = false
        prefs.warningLevelValue = 120
        // The host's notification sound, with the ring volume up.
        val app = RuntimeEnvironment.getApplication()
        // This registers a 60 s duration with no preparation delay, so the shadow media player can
        // play the default notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), ShadowMediaPlayer.MediaInfo(60_000, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        start()
        assertEquals(0, vibrations(1200))
        val sound = activity.field("sound") as Ringtone
        assertFalse(sound.isPlaying)
        // Dropping the warning level from 120 to 90 must set off the sound within 1200 ms.
        prefs.warningLevelValue = 90
        run(1200)
        assertTrue(sound.isPlaying)
        assertEquals(0, vibrations(100))
    }
}
