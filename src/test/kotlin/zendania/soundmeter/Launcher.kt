package zendania.soundmeter

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import zendania.soundmeter.helpers.dbATimeDisplay
import zendania.soundmeter.helpers.dbFftAGlobalMax
import zendania.soundmeter.helpers.dbFftAGlobalRunning
import zendania.soundmeter.helpers.time
import java.io.File
import java.time.Duration

/**
 * The start: does the host's part and no more. Builds the real App and MainActivity, grants
 * RECORD_AUDIO, feeds the microphone from a 16-bit mono 44.1 kHz WAV (-Dwav=FILE, header skipped,
 * paced at real time, looped), runs -Dseconds=N (default 5), prints the levels the app computed
 * and saves a screenshot (-Dshot=FILE, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val wav = System.getProperty("wav") ?: error("give the microphone input as -Dwav=FILE")
        val seconds = (System.getProperty("seconds") ?: "5").toLong()
        val shot = File(System.getProperty("shot") ?: "target/screen.png")
        val pcm = readWav(File(wav))
        ShadowAudioRecord.setSource(Microphone { pcm[(it % pcm.size).toInt()] })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            looper.idleFor(Duration.ofMillis(50))
        }
        println("Current %.1f dB, average %.1f dB, maximum %.1f dB, elapsed %s".format(dbATimeDisplay, dbFftAGlobalRunning, dbFftAGlobalMax, time))
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        shot.absoluteFile.parentFile.mkdirs()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.absolutePath}")
        controller.pause().stop().destroy()
    }

    /** The samples after the "data" chunk header of a 16-bit little-endian PCM WAV. */
    private fun readWav(file: File): ShortArray {
        val bytes = file.readBytes()
        var start = 12
        while (String(bytes, start, 4, Charsets.US_ASCII) != "data")
            start += 8 + ((bytes[start + 4].toInt() and 0xFF) or ((bytes[start + 5].toInt() and 0xFF) shl 8) or
                ((bytes[start + 6].toInt() and 0xFF) shl 16) or ((bytes[start + 7].toInt() and 0xFF) shl 24))
        start += 8
        return ShortArray((bytes.size - start) / 2) { ((bytes[start + 2 * it].toInt() and 0xFF) or (bytes[start + 2 * it + 1].toInt() shl 8)).toShort() }
    }
}
