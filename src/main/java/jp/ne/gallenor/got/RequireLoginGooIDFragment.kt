/*
 * Shows a full-screen prompt to log in. The activity's toolbar and bottom navigation are hidden,
 * and the login button asks MainActivity to start the login, tagged as coming from the wizard.
 * Nothing here makes those bars visible again, so that is left to the screen shown next.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The wizard fragment.
 */
class RequireLoginGooIDFragment : Fragment() {

    companion object {
        private const val TAG = "RequireLoginGooID"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_require_login_gooid, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.apply {
            this.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.GONE
            this.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
        }
        // Nothing happens on click when the host is not MainActivity.
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {
            (activity as? MainActivity)?.gooIdLogin(MainActivity.From.Wizard)
        }
    }

}
