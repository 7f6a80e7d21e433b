/*
 * Rebuilds the shared time string as hours, minutes and seconds elapsed since startTime, then
 * reposts itself every 100 ms until stopTimer removes it.
 */
package zendania.soundmeter.helpers

import java.util.Locale

object TimerRunnable : Runnable {
    override fun run() {
        val elapsedTime = System.currentTimeMillis() - startTime
        val elapsedSeconds = elapsedTime / 1000
        val stopHour = (elapsedSeconds / 60 / 60)
        val elapsedMinutes = (elapsedSeconds / 60)
        val stopMinute = elapsedMinutes % 60
        val stopSecond = elapsedSeconds % 60
        time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", stopHour, stopMinute, stopSecond)
        timerHandler.postDelayed(this, 100)
    }
}
