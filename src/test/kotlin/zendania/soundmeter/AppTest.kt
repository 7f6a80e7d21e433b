package zendania.soundmeter

import android.Manifest
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import zendania.soundmeter.fragments.BottomNavigationDrawerFragment
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomappbar.BottomAppBar
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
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
    /**
     * The default input is a 1 kHz sine at half of full scale. A test may replace it before
     * start() or in the middle of a run.
     */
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
        // Passing false leaves RECORD_AUDIO ungranted, so the app has to ask for it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The lambda reads tone on every sample, so a later reassignment of tone changes the input
        // at once.
        ShadowAudioRecord.setSource(Microphone { tone(it) })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Lets [millis] of real time pass, running the main looper as it goes. */
    fun run(millis: Long) {
        // The looper advances by the real time elapsed, in steps of about 20 ms. This keeps
        // delayed posts in step with the microphone, which sleeps in real time.
        val looper = shadowOf(Looper.getMainLooper())
        var last = System.currentTimeMillis()
        val end = last + millis
        while (last < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /** Picks a bottom app bar menu item as a tap on it does. */
    fun menu(id: Int) {
        view<BottomAppBar>(R.id.bottom_app_bar).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the bottom app bar's navigation icon and picks [item] in the drawer it opens (0: none). */
    fun drawer(item: Int = 0): BottomNavigationDrawerFragment {
        val bar = view<BottomAppBar>(R.id.bottom_app_bar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val drawer = sheet<BottomNavigationDrawerFragment>()
        // Item 0 only opens the drawer and picks nothing.
        if (item != 0) drawer.requireView().findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return drawer
    }

    /**
     * single() fails when no fragment of type T is added, or when more than one is.
     */
    inline fun <reified T : Fragment> sheet(): T = activity.supportFragmentManager.fragments.filterIsInstance<T>().single()

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun endActivity() {
        // This is skipped when start() was never called or the activity is already destroyed.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A private field of the app's own views, read as the screen would show it. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
