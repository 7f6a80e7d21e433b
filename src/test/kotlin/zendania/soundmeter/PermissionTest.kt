/*
 * Walks the microphone permission flow with RECORD_AUDIO withheld. The app asks at launch, a
 * denial followed by a resume shows a snackbar with the rationale, and its action asks again. Once
 * the permission is granted, a resume starts the recorder. Results are delivered by calling
 * onRequestPermissionsResult by hand, since Robolectric records the requests without answering
 * them.
 */
package zendania.soundmeter

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zendania.soundmeter.helpers.recorder

class PermissionTest : AppTest() {
    @Test
    fun microphoneIsAskedForThenExplainedAfterARefusalAndRecordsOnceGranted() {
        start(granted = false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // No recorder exists while the permission is missing.
        assertNull(recorder)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denial is acted on only after a pause and resume.
        controller.pause().resume()
        run(100)
        val rationale = activity.findViewById<TextView>(R.id.snackbar_text)!!
        assertEquals(activity.getString(R.string.permission_audio_rationale), rationale.text.toString())
        activity.findViewById<TextView>(R.id.snackbar_action)!!.performClick()
        val askedAgain = shadowOf(activity).lastRequestedPermission
        // The snackbar action makes a new request rather than leaving the earlier one as the last.
        assertNotSame(asked, askedAgain)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(askedAgain.requestCode, askedAgain.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.pause().resume()
        // With the permission granted in the shadow application and the result answered as
        // granted, the resume leaves the recorder recording.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder!!.recordingState)
    }
}
