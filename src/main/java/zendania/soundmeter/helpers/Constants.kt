/*
 * Holds process-wide state shared by the audio, timer and drawing code, plus small formatting
 * helpers. onStartStop flips runnableStatus and pauses or resumes both the recorder and the timer.
 * startTimer and stopTimer carry elapsed time across pauses through startTime and stopTime, which
 * TimerRunnable reads to refresh time.
 */
package zendania.soundmeter.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.widget.Toast
import java.util.Locale

const val REQUEST_AUDIO = 1
const val RECORDER_SAMPLE_RATE = 44100
const val RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO
const val RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT
const val BYTES_PER_ELEMENT = 2
const val BLOCK_SIZE_FFT = 1764

const val colorGreen = Color.GREEN
const val colorRed = Color.RED
const val colorAverage = 0xFF44BBA4.toInt()
const val colorGreyDark = 0xFF9E9E9E.toInt()
const val colorGreyLight = Color.LTGRAY

var runnableStatus = false
var time = "00:00:00"
var timerHandler = Handler()
var startTime = 0L
var stopTime: Long = 0L
@Volatile var recorder: AudioRecord? = null
/**
 * Width of one FFT bin in Hz: 44100 / 2 / 882 = 25.0, i.e. half the sample rate spread over half
 * the block size.
 */
var freqResolution = RECORDER_SAMPLE_RATE.toDouble() / 2 / (BLOCK_SIZE_FFT / 2)
var dbATimeDisplay: Double = 0.0
var dbFftAGlobalRunning: Double = 0.0
var dbFftAGlobalMax: Double = 0.0

val thirdOctave = floatArrayOf(
    50f, 100f, 180f,
    300f, 400f, 450f, 550f, 650f, 700f,
    800f, 900f, 1000f, 1100f, 1250f,
    1600f, 1700f, 1800f, 2000f, 2250f, 2500f, 2750f, 3150f,
    4000f, 4250f, 4500f,
    5000f, 6300f, 8000f, 10000f, 12500f,
    16000f, 20000f
)

fun startTimer() {
    // stopTime holds the negated elapsed time from the last stop, so startTime is shifted back by
    // it: stopping 5000 ms after starting sets stopTime to -5000, and restarting at clock 10000
    // sets startTime to 5000, so the display resumes at 00:00:05.
    startTime = stopTime + System.currentTimeMillis()
    timerHandler.postDelayed(TimerRunnable, 100)
}

fun stopTimer() {
    stopTime = startTime - System.currentTimeMillis()
    timerHandler.removeCallbacks(TimerRunnable)
}

fun onStartStop() {
    runnableStatus = !runnableStatus
    if (runnableStatus) {
        recorder?.stop()
        stopTimer()
    } else {
        recorder?.startRecording()
        startTimer()
    }
}

// Canvas artist
var scale = 0f
var centerX = 0
var centerY = 0
var canvasWidth = 0f
var canvasHeight = 0f

fun dBFormat(value: Double): String = String.format(Locale.ENGLISH, "%.1f dB", value)
fun bandFormat(value: Number): String = String.format(Locale.ENGLISH, "%.0f Hz", value.toDouble())

fun textWidth(paint: Paint, text: String): Float {
    return paint.measureText(text)
}

fun textHeight(paint: Paint): Float {
    // Half the full line height including leading, usable as a vertical offset when centring text.
    return (paint.fontMetrics.bottom - paint.fontMetrics.top + paint.fontMetrics.leading) / 2
}


// Toaster
fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
