/*
 * Shows the app's settings as a bottom sheet and writes each change straight into the shared
 * `prefs` object. When the activity is created, the switches and summaries are filled from
 * `prefs`, and then one click listener is attached per control. `dbWarningEnable` greys out the
 * warning-related rows whenever the dB warning switch is off. The level and time pickers save both
 * the chosen index and the matching value. `onCreateDialog` sets the sheet's first height from the
 * orientation and shows or hides the close icon as the sheet is dragged.
 */
package zendania.soundmeter.fragments

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat

import zendania.soundmeter.R
import zendania.soundmeter.prefs

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.fragment_settings.view.*

class SettingsFragment : BottomSheetDialogFragment() {

    // Parallel to `warningLevelValues`: the index saved in `prefs.warningLevelItem` reads both
    // arrays, so index 3 gives the label "60 dB" and the value 60.
    private val warningLevelItems = arrayOf( "30 dB", "40 dB", "50 dB", "60 dB", "70 dB", "80 dB", "90 dB", "100 dB", "110 dB", "120 dB" )
    private val warningLevelValues = arrayOf( 30, 40, 50, 60, 70, 80, 90, 100, 110, 120 )

    // Parallel to `warningTimeValues`, whose entries are milliseconds; for example, index 4 gives
    // "1 min" and 60000.
    private val warningTimeItems = arrayOf( "5 sec", "10 sec", "15 sec", "30 sec", "1 min", "2 min", "5 min", "10 min", "30 min" )
    private val warningTimeValues = longArrayOf( 5000, 10000, 15000, 30000, 60000, 120000, 300000, 600000, 1800000 )


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {

        // `attachToRoot` is false because the dialog fragment adds the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }


    // Runs after `onCreateView`, so `requireView()` has a view to return here.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<Switch>(R.id.keepScreenOnSwitch).isChecked = prefs.keepScreenOn
        requireView().findViewById<Switch>(R.id.dbWarningSwitch).isChecked = prefs.warningSwitch

        // Called after the warning switch is restored, so the dependent rows match the stored
        // state.
        dbWarningEnable()

        // The stored indices are used as array positions unchecked; they must lie in 0..9 for the
        // level and 0..8 for the time.
        requireView().findViewById<TextView>(R.id.dbWarningValueSummary).text = warningLevelItems[prefs.warningLevelItem]
        requireView().findViewById<TextView>(R.id.dbWarningTimeSummary).text = warningTimeItems[prefs.warningTimeItem]

        requireView().findViewById<Switch>(R.id.vibrateSwitch).isChecked = prefs.vibrateSwitch
        requireView().findViewById<Switch>(R.id.soundSwitch).isChecked = prefs.soundSwitch


        requireView().findViewById<ImageView>(R.id.close_settings).setOnClickListener {
            dismiss()
        }

        // The click arrives after the switch has toggled, so `isChecked` already holds the new
        // state.
        requireView().findViewById<Switch>(R.id.keepScreenOnSwitch).setOnClickListener {
            prefs.keepScreenOn = requireView().findViewById<Switch>(R.id.keepScreenOnSwitch).isChecked
        }

        requireView().findViewById<Switch>(R.id.dbWarningSwitch).setOnClickListener {
            prefs.warningSwitch = requireView().findViewById<Switch>(R.id.dbWarningSwitch).isChecked

            dbWarningEnable()
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.dbWarningValueLayout).setOnClickListener {
            // `dbWarningEnable` never disables this layout, so it still gets clicks; this check
            // keeps the picker shut while warnings are off.
            if(requireView().dbWarningSwitch.isChecked) {
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle("Set dB warning value")
                // The stored index is preselected, and tapping an item closes the dialog at once,
                // so no confirm button is needed.
                builder.setSingleChoiceItems(warningLevelItems, prefs.warningLevelItem) { dialogInterface, i ->
                    prefs.warningLevelItem = i
                    // Index and value are written together, so the two prefs always refer to the
                    // same entry.
                    prefs.warningLevelValue = warningLevelValues[i]
                    requireView().dbWarningValueSummary.text = warningLevelItems[i]
                    dialogInterface.dismiss()
                }
                builder.show()
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.dbWarningTimeLayout).setOnClickListener {
            if(requireView().dbWarningSwitch.isChecked) {
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle("Set time value")
                builder.setSingleChoiceItems(warningTimeItems, prefs.warningTimeItem) { dialogInterface, i ->
                    prefs.warningTimeItem = i
                    prefs.warningTimeValue = warningTimeValues[i]
                    requireView().dbWarningTimeSummary.text = warningTimeItems[i]
                    dialogInterface.dismiss()
                }
                builder.show()
            }
        }

        requireView().findViewById<Switch>(R.id.vibrateSwitch).setOnClickListener {
            prefs.vibrateSwitch = requireView().vibrateSwitch.isChecked
        }

        requireView().findViewById<Switch>(R.id.soundSwitch).setOnClickListener {
            prefs.soundSwitch = requireView().soundSwitch.isChecked
        }
    }

    // Copies the warning switch state onto ten title, summary and switch views; the two clickable
    // layouts are left enabled.
    private fun dbWarningEnable() {
        requireView().dbWarningValueTitle.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().dbWarningValueSummary.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().dbWarningTimeTitle.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().dbWarningTimeSummary.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().vibrateSwitch.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().vibrateTitle.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().vibrateSummary.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().soundSwitch.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().soundTitle.isEnabled = requireView().dbWarningSwitch.isChecked
        requireView().soundSummary.isEnabled = requireView().dbWarningSwitch.isChecked
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet container only exists once the dialog is shown, so the behavior is looked up
        // here.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet: FrameLayout? = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)

            // Portrait opens at half height, while landscape opens fully expanded.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            } else {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

            behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // The close icon shows only once the sheet is dragged past the halfway point.
                    if (slideOffset > 0.5) {
                        requireView().close_settings.visibility = View.VISIBLE
                    } else {
                        requireView().close_settings.visibility = View.GONE
                    }
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Dismissing on `STATE_HIDDEN` removes the fragment after a swipe-away, and
                    // reaching `STATE_EXPANDED` shows the icon even if `onSlide` never passed 0.5.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) dismiss()
                    else if (newState == BottomSheetBehavior.STATE_EXPANDED)
                        requireView().close_settings.visibility = View.VISIBLE
                }
            })
        }
        return dialog
    }

}
