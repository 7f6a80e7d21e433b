/*
 * Shows the privacy policy layout as a bottom sheet dialog, which the drawer's privacy policy item
 * opens.
 */
package zendania.soundmeter.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import zendania.soundmeter.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PrivacyPolicyFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // False leaves attaching the view to the dialog fragment; container only lends layout
        // params.
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }
}
