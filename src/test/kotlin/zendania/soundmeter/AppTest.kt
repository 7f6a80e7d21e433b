package zendania.soundmeter

import android.Manifest
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import zendania.soundmeter.helpers.dbATimeDisplay
import zendania.soundmeter.helpers.dbFftAGlobalMax
import zendania.soundmeter.helpers.dbFftAGlobalRunning
import zendania.soundmeter.helpers.runnableStatus
import zendania.soundmeter.helpers.startTime
import zendania.soundmeter.helpers.stopTime
import zendania.soundmeter.helpers.time
import java.time.Duration

/**
 * Starts the real App and MainActivity as the Launcher does, with the microphone fed by [tone].
 * The helpers' globals and the lazily bound prefs outlive a test in Robolectric's sandbox, so they
 * are set back to a new process's values first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var tone: (Long) -> Short = Microphone.sine(1000.0, 0.5)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun freshProcess() {
        (Prefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(prefs) as SharedPreferences)
            .edit().clear().commit()
        runnableStatus = false
        stopTime = 0L
        startTime = 0L
        dbATimeDisplay = 0.0
        dbFftAGlobalRunning = 0.0
        dbFftAGlobalMax = 0.0
        time = "00:00:00"
    }

    fun start(granted: Boolean = true): MainActivity {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Microphone { tone(it) })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Lets [millis] of real time pass, running the main looper as it goes. */
    fun run(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(20))
        }
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    @After
    fun endActivity() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
