/*
 * Shows a navigation menu inside a bottom sheet dialog. Choosing an entry opens another dialog
 * fragment, a mail chooser or a store page, and then dismisses the sheet. onCreateDialog sets the
 * sheet's starting height by screen orientation. It also adds a callback that shows or hides the
 * close icon as the sheet slides and dismisses the dialog when the sheet is hidden. The listeners
 * are attached in onActivityCreated, after onCreateView has inflated the layout they look up.
 */
package zendania.soundmeter.fragments

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import zendania.soundmeter.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.internal.NavigationMenuView
import com.google.android.material.navigation.NavigationView

class BottomNavigationDrawerFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_navigation_drawer, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // requireView throws if onCreateView returned no view, so these lookups depend on the
        // inflated layout.
        val navigationView = requireView().findViewById<NavigationView>(R.id.navigation_view)
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_calibration -> {
                    val fragment = CalibrationFragment()
                    // Each dialog is shown through the same fragment manager that hosts this
                    // sheet. fragment.tag is still null at this point because the fragment has not
                    // been added yet.
                    fragment.show(fragmentManager, fragment.tag)
                }
                R.id.nav_settings -> {
                    val fragment = SettingsFragment()
                    fragment.show(fragmentManager, fragment.tag)
                }
                R.id.nav_privacy_policy -> {
                    val fragment = PrivacyPolicyFragment()
                    fragment.show(fragmentManager, fragment.tag)
                }
                R.id.nav_email -> {
                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The subject
                    // is passed as an extra.
                    val mailIntent = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + "feedback@soundmeter.example")
                    )
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sound meter app")
                    startActivity(Intent.createChooser(mailIntent, "Send mail..."))
                }
                R.id.nav_pro -> goPro()
                R.id.nav_info -> {
                    val fragment = InfoFragment()
                    fragment.show(fragmentManager, fragment.tag)
                }
            }
            // The sheet is dismissed after any item, including ids not matched above. Returning
            // true marks the item as handled.
            this@BottomNavigationDrawerFragment.dismiss()
            true
        }

        val close = requireView().findViewById<ImageView>(R.id.close_imageview)
        close.setOnClickListener { dismiss() }

        disableNavigationViewScrollbars(navigationView)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet: FrameLayout? = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
            // design_bottom_sheet is the Material library's container for the sheet content. The
            // behavior attached to it controls how far the sheet opens.
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            // Half-open in portrait, fully open in landscape
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED else behavior.state =
                BottomSheetBehavior.STATE_EXPANDED
            behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // slideOffset is 0 at collapsed height and 1 when fully expanded, so the close
                    // icon is shown only past the midpoint of that range.
                    if (slideOffset > 0.5) {
                        val imageView = requireView().findViewById<ImageView>(R.id.close_imageview)
                        if (imageView != null)
                            imageView.visibility = View.VISIBLE
                    } else {
                        val imageView = requireView().findViewById<ImageView>(R.id.close_imageview)
                        if (imageView != null)
                            imageView.visibility = View.GONE
                    }
                }

                override fun onStateChanged(
                    bottomSheet: View,
                    newState: Int
                ) {
                    // Swiping the sheet away also dismisses the fragment. Reaching full expansion
                    // shows the close icon even when no slide events arrived, as when the sheet
                    // opens expanded in landscape.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) dismiss() else if (newState == BottomSheetBehavior.STATE_EXPANDED)
                        requireView().findViewById<ImageView>(R.id.close_imageview)
                            .visibility = View.VISIBLE
                }
            })
        }
        return dialog
    }

    private fun disableNavigationViewScrollbars(navigationView: NavigationView?) {
        // The cast treats the NavigationView's first child as the menu list. Turning off its
        // scrollbar hides the indicator, while the list can still scroll.
        val navigationMenuView = navigationView?.getChildAt(0) as NavigationMenuView
        navigationMenuView.isVerticalScrollBarEnabled = false
    }

    private fun goPro() {
        // The market URI is tried first. When no installed app handles it, startActivity throws,
        // and the same listing is opened as a web page instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.soundmeterpro")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.soundmeterpro")))
        }
    }
}
