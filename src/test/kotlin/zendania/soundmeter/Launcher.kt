package zendania.soundmeter

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import zendania.soundmeter.helpers.dbATimeDisplay
import zendania.soundmeter.helpers.dbFftAGlobalMax
import zendania.soundmeter.helpers.dbFftAGlobalRunning
import zendania.soundmeter.helpers.time
import java.io.File

/**
 * The start: does the host's part and no more. Builds the real App and MainActivity, grants
 * RECORD_AUDIO, feeds the microphone from a 16-bit mono 44.1 kHz WAV (-Dwav=FILE, header skipped,
 * paced at real time, looped), runs -Dseconds=N (default 5), prints the levels the app computed
 * and saves a screenshot (-Dshot=FILE, default target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : AppTest() {
    @Test
    fun launch() {
        // There is no default input, so the run stops with this message when no file is given.
        val wav = System.getProperty("wav") ?: error("give the microphone input as -Dwav=FILE")
        val seconds = (System.getProperty("seconds") ?: "5").toLong()
        val shot = File(System.getProperty("shot") ?: "target/screen.png")
        val pcm = readWav(File(wav))
        // The sample index wraps modulo the sample count, so the file loops for as long as the run
        // lasts.
        tone = { pcm[(it % pcm.size).toInt()] }
        start()
        run(seconds * 1000)
        println("Current %.1f dB, average %.1f dB, maximum %.1f dB, elapsed %s".format(dbATimeDisplay, dbFftAGlobalRunning, dbFftAGlobalMax, time))
        val view = activity.window.decorView
        // The decor view has its size after setup(), so the bitmap matches the window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the folder for the default target/screen.png when it does not exist.
        shot.absoluteFile.parentFile.mkdirs()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.absolutePath}")
    }

    /** The samples after the "data" chunk header of a 16-bit little-endian PCM WAV. */
    private fun readWav(file: File): ShortArray {
        val bytes = file.readBytes()
        // Skips the 12-byte RIFF/WAVE header. Each chunk after it is a 4-byte id and a 4-byte
        // little-endian size.
        var start = 12
        while (String(bytes, start, 4, Charsets.US_ASCII) != "data")
            // Moves past a non-data chunk: 8 header bytes plus its size.
            start += 8 + ((bytes[start + 4].toInt() and 0xFF) or ((bytes[start + 5].toInt() and 0xFF) shl 8) or
                ((bytes[start + 6].toInt() and 0xFF) shl 16) or ((bytes[start + 7].toInt() and 0xFF) shl 24))
        start += 8
        // The low byte is masked to 0..255 while the high byte keeps its sign, so 0x00 0x80 gives
        // -32768.
        return ShortArray((bytes.size - start) / 2) { ((bytes[start + 2 * it].toInt() and 0xFF) or (bytes[start + 2 * it + 1].toInt() shl 8)).toShort() }
    }
}
