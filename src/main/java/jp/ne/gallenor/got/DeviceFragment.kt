/*
 * Shows the device menu inside MainActivity. On view creation it sets the shared toolbar title,
 * hides the back button and the information strip, and shows the toolbar and the bottom
 * navigation. Its two buttons open the light list or the position-tag list through loadFragment,
 * which replaces the screen and clears the back stack.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.ne.gallenor.got.gps.WatchPositionTagsFragment

/**
 * The devices tab: the lights ("でんきゅう") and the GPS tags ("いまここ").
 */
class DeviceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.apply {
            // Because of the as? cast, this setup is skipped rather than failing when the host is
            // not MainActivity.
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.title_device)
            findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        }
        view.findViewById<View>(R.id.btnLightDevice).setOnClickListener {
            (activity as? MainActivity)?.loadFragment(LightListFragment())
        }
        view.findViewById<View>(R.id.btnPositionTagDevice).setOnClickListener {
            (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
        }
    }
}
