/*
 * Exercises pausing and resuming measurement from the gauge's drawn button and from the FAB on the
 * spectrum page. It reads runnableStatus, the recorder's state and the elapsed time text. The
 * gauge button is hit with a raw ACTION_DOWN at the centre of the rectangle stored in its private
 * fields. The last test calls TimerRunnable and the timer helpers directly, without the activity,
 * to check the formatting and that a stop followed by a start pauses the count.
 */
package zendania.soundmeter

import android.media.AudioRecord
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import zendania.soundmeter.helpers.TimerRunnable
import zendania.soundmeter.helpers.recorder
import zendania.soundmeter.helpers.runnableStatus
import zendania.soundmeter.helpers.startTime
import zendania.soundmeter.helpers.startTimer
import zendania.soundmeter.helpers.stopTimer
import zendania.soundmeter.helpers.time

class StartStopTest : AppTest() {
    /**
     * Parses HH:MM:SS into seconds; for example, 01:02:05 gives 3725.
     */
    private fun seconds() = time.split(":").map { it.toInt() }.let { (h, m, s) -> h * 3600 + m * 60 + s }

    private fun tapGaugeButton() {
        val gauge = view<GaugeMeter>(R.id.gaugeMeter)
        val x = ((gauge.field("buttonLeft") as Float) + (gauge.field("buttonRight") as Float)) / 2
        val y = ((gauge.field("buttonTop") as Float) + (gauge.field("buttonBottom") as Float)) / 2
        val now = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, and the gauge toggles on it.
        gauge.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    }

    @Test
    fun gaugeButtonAndFabPauseAndResumeRecordingAndTime() {
        start()
        run(1200)
        tapGaugeButton()
        // runnableStatus true marks the paused state, with the recorder stopped.
        assertTrue(runnableStatus)
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder!!.recordingState)
        val stoppedAt = seconds()
        run(2000)
        // The time text holds still while paused.
        assertEquals(stoppedAt, seconds())
        tapGaugeButton()
        assertFalse(runnableStatus)
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder!!.recordingState)
        run(1100)
        // 1.1 s after resuming, the time has moved on by 1 or 2 seconds from where it stopped, not
        // from launch.
        assertTrue("$stoppedAt then $time", seconds() in stoppedAt + 1..stoppedAt + 2)
        // The FAB shows on the spectrum page.
        view<View>(R.id.dot2).performClick()
        run(500)
        val fab = view<FloatingActionButton>(R.id.fab)
        fab.performClick()
        run(500)
        assertTrue(runnableStatus)
        // While paused the FAB shows the start icon; while running it shows the stop icon.
        assertEquals(R.drawable.ic_start, shadowOf(fab.drawable).createdFromResId)
        fab.performClick()
        run(500)
        assertFalse(runnableStatus)
        assertEquals(R.drawable.ic_stop, shadowOf(fab.drawable).createdFromResId)
    }

    @Test
    fun elapsedTimeIsKeptAcrossARecreate() {
        start()
        run(2200)
        controller.recreate()
        run(1000)
        // 2.2 s before and 1 s after the recreate reach 3 s only if the start time survives the
        // recreate.
        assertTrue(time, seconds() >= 3)
    }

    @Test
    fun timerShowsHoursMinutesSecondsAndResumesAfterAStop() {
        // 3,725,000 ms is 1 h 2 min 5 s.
        startTime = System.currentTimeMillis() - 3_725_000
        TimerRunnable.run()
        assertEquals("01:02:05", time)
        stopTimer()
        Thread.sleep(1500)
        startTimer()
        TimerRunnable.run()
        // The 1.5 s stop adds nothing, so the timer resumes from 01:02:05.
        assertEquals("01:02:05", time)
        stopTimer()
    }
}
