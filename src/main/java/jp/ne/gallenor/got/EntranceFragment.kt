package jp.ne.gallenor.got

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.co.ralsanor.gooid.sdk.GooidAuthResult
import jp.co.ralsanor.gooid.sdk.GooidException
import jp.co.ralsanor.gooid.sdk.GooidManagerCallback
import jp.ne.gallenor.got.ui.setting.SettingFragment

/**
 * The entrance: log in with goo ID, or make a new goo ID for this service. In wizard mode it is a
 * step of the first start (no toolbar, no navigation); otherwise it is opened from the settings.
 */
class EntranceFragment : Fragment() {
    private var wizardMode = false

    fun setWizardMode(wizardMode: Boolean) {
        this.wizardMode = wizardMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_entrance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Not signed in (after the terms or a logout), the entrance is the only way on.
        if ((activity as? MainActivity)?.isGooIdLogined() == false) wizardMode = true
        (activity as? MainActivity)?.apply {
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = if (wizardMode) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.entrance)
            findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
            findViewById<BottomNavigationView>(R.id.navigation).visibility = if (wizardMode) View.GONE else View.VISIBLE
            findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener { onBackKey() }
        }
        view.findViewById<View>(R.id.btnLogin).setOnClickListener {
            (activity as? MainActivity)?.gooIdLogin(MainActivity.From.Wizard)
        }
        view.findViewById<View>(R.id.btnRegister).setOnClickListener {
            val activity = activity as? MainActivity ?: return@setOnClickListener
            // The activity's own manager: MainActivity hands it the SDK's onActivityResult.
            activity.gooidManager.registerGooidAndService(activity, object : GooidManagerCallback<GooidAuthResult> {
                override fun onSuccess(result: GooidAuthResult?) {
                    activity.from = MainActivity.From.Wizard
                    activity.isGooIdLogined = true
                    activity.initDataUser(activity.savedGroupID)
                }

                override fun onError(e: GooidException?) {
                }

                override fun onCancel() {
                }
            })
        }
    }

    /** Back from the settings' entrance returns to the settings; the wizard has no back. */
    fun onBackKey() {
        if (!wizardMode) (activity as? MainActivity)?.loadFragment(SettingFragment())
    }
}
