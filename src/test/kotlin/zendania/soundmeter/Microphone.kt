package zendania.soundmeter

import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/**
 * The microphone input for ShadowAudioRecord: sample(n) gives the n-th 16-bit sample at 44.1 kHz,
 * delivered at real time from the first read.
 */
class Microphone(private val sample: (Long) -> Short) : ShadowAudioRecord.AudioRecordSource {
    private var startNanos = 0L
    private var position = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Pacing starts from the first read, not from construction.
        if (position == 0L) startNanos = System.nanoTime()
        // This is the nanoseconds until the last sample of the block is due. For example, a
        // 1764-sample block is due 40 ms after the previous one.
        val wait = startNanos + (position + sizeInShorts) * 1_000_000_000L / 44100 - System.nanoTime()
        // Thread.sleep takes the wait split into milliseconds and the remaining nanoseconds.
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        for (n in 0 until sizeInShorts) audioData[offsetInShorts + n] = sample(position + n)
        position += sizeInShorts
        return sizeInShorts
    }

    companion object {
        /** A sine of the given frequency and amplitude (0..1 of full scale). */
        fun sine(frequency: Double, amplitude: Double): (Long) -> Short =
            { n -> (amplitude * 32767 * sin(2 * PI * frequency * n / 44100)).toInt().toShort() }
    }
}
