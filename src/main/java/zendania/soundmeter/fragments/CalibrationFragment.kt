/*
 * Shows a bottom sheet where the user sets a calibration offset and a refresh interval, each
 * written straight into prefs as its seek bar moves. onCreateView inflates the layout.
 * onActivityCreated then wires the close icon, starts a background loop that shows the level with
 * and without the offset, and maps each seek bar's progress to and from its preference.
 * onCreateDialog sets the sheet's starting height when it is shown, and ties the close icon's
 * visibility and dismissal to the sheet's state.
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
import android.widget.SeekBar
import android.widget.TextView
import zendania.soundmeter.R
import zendania.soundmeter.prefs
import zendania.soundmeter.helpers.dBFormat
import zendania.soundmeter.helpers.dbATimeDisplay
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CalibrationFragment : BottomSheetDialogFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calibration, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.close_calibration).setOnClickListener {
            dismiss()
        }

        // Refresh the original and calibrated level readouts every half second while the sheet
        // has its view
        object: Thread() {
            override fun run() {
                // The loop stops once the fragment's view is gone. That check runs only between
                // sleeps, so the posted block looks the view up again with safe calls and skips
                // any text view it cannot find.
                while (view != null) {
                    sleep(500)
                    activity?.runOnUiThread {
                        val value = view?.findViewById<TextView>(R.id.original_level_value)
                        if (value != null)
                            // The uncalibrated reading is the displayed level minus the offset;
                            // for example, a display of 70 with difference 5 shows 65.
                            value.text = dBFormat(dbATimeDisplay-prefs.difference)
                        val calibrated = view?.findViewById<TextView>(R.id.calibrated_level_value)
                        if (calibrated != null)
                            calibrated.text = dBFormat(dbATimeDisplay)
                    }
                }
            }
        }.start()

        // Progress 0..60 maps to a difference of -30..+30 by subtracting 30; for example, a stored
        // difference of -5 sets progress 25.
        requireView().findViewById<SeekBar>(R.id.difference_seek_bar).max = 60
        requireView().findViewById<SeekBar>(R.id.difference_seek_bar).progress = prefs.difference + 30
        requireView().findViewById<TextView>(R.id.calibrated_value).text = "%s dB".format(prefs.difference)
        requireView().findViewById<SeekBar>(R.id.difference_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, user: Boolean) {
                // The difference is written to prefs on every progress change, whether or not the
                // user caused it, since the user flag is not checked.
                prefs.difference = progress - 30
                requireView().findViewById<TextView>(R.id.calibrated_value).text = "%s dB".format(prefs.difference)
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {
            }

            override fun onStopTrackingTouch(seek: SeekBar?) {
            }
        })

        // Progress 0..10 counts half-second steps, covering 0..5 seconds. A stored 1.5 gives
        // progress 3, and toInt truncates, so 0.2 gives progress 0.
        requireView().findViewById<SeekBar>(R.id.refresh_time_seek_bar).max = 10
        requireView().findViewById<SeekBar>(R.id.refresh_time_seek_bar).progress = (prefs.refreshTime * 2).toInt()
        if (prefs.refreshTime < .5f)
            requireView().findViewById<TextView>(R.id.refresh_time_value).text = "Real time"
        else
            requireView().findViewById<TextView>(R.id.refresh_time_value).text = "%s sec".format(prefs.refreshTime)
        requireView().findViewById<SeekBar>(R.id.refresh_time_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, user: Boolean) {
                var newValue = progress.toFloat() / 2
                // Progress 0 would give 0 seconds, so it is raised to a 0.2 floor. That floor is
                // the only value below 0.5 that can be stored here, and it is labelled "Real
                // time".
                if (newValue < .2f)
                    newValue = .2f
                prefs.refreshTime = newValue
                if (prefs.refreshTime < .5f)
                    requireView().findViewById<TextView>(R.id.refresh_time_value).text = "Real time"
                else
                    requireView().findViewById<TextView>(R.id.refresh_time_value).text = "%s sec".format(prefs.refreshTime)
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {
            }

            override fun onStopTrackingTouch(seek: SeekBar?) {
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Half-expand the bottom sheet in portrait, expand it fully otherwise
        dialog.setOnShowListener {
            // design_bottom_sheet is the Material sheet container inside the dialog; the non-null
            // assertion requires it to exist once the dialog is shown.
            val bottomSheet = (it as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            else
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Swiping the sheet to hidden dismisses the fragment. Reaching full expansion shows
            // the close icon.
            behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss()
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        requireView().findViewById<ImageView>(R.id.close_calibration).visibility = View.VISIBLE
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // The close icon is visible only while the sheet is slid more than halfway up,
                    // and gone below that.
                    if (slideOffset > .5f)
                        requireView().findViewById<ImageView>(R.id.close_calibration).visibility = View.VISIBLE
                    else
                        requireView().findViewById<ImageView>(R.id.close_calibration).visibility = View.GONE
                }
            })
        }
        return dialog
    }
}
