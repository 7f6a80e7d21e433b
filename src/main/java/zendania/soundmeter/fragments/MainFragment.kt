/*
 * Supplies a page view inflated from the main layout, with no state or input handling of its own.
 */
package zendania.soundmeter.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import zendania.soundmeter.R

class MainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching to the fragment manager, while container still supplies
        // the layout params.
        return inflater.inflate(R.layout.fragment_main, container, false)
    }
}
