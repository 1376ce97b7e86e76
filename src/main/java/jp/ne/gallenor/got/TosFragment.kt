/*
 * Shows the terms page in a WebView and lets the user accept it, with an extra connectivity gate
 * in wizard mode. onCreateView reads groupId and the login flag from the arguments. onViewCreated
 * sets up the host MainActivity's toolbar and the accept button. Outside wizard mode, onResume
 * loads the page directly. In wizard mode it starts a once-per-second poll that loads the page on
 * the first connected tick, and while offline it disables the button and shows one alert; isLoaded
 * and isAlerted are reset on each resume so this cycle restarts. Accepting stores both acceptance
 * keys, then continues to EntranceFragment or initDataUser depending on the login flag.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import jp.ne.gallenor.got.ui.setting.SettingFragment

/**
 * A simple [Fragment] subclass.
 */
class TosFragment : Fragment() {
    /**
     * Holds the polling subscription. clear() in onPause leaves it usable for the next onResume,
     * while dispose() in onDestroy ends it for good.
     */
    private val subscribers = CompositeDisposable()
    /**
     * This class only reads the flag, defaulting to false, so it must be set before the view is
     * created to get wizard behaviour.
     */
    var isWizardMode: Boolean = false
    var isGooIdLogined: Boolean = false
    /**
     * Stays -1 when no argument is supplied; it is passed to initDataUser when a logged-in user
     * accepts.
     */
    var groupId: Int = -1
    /**
     * True once the page has loaded in the current connected stretch; it is set false when the
     * network drops, so reconnecting reloads the page.
     */
    private var isLoaded = false
    /**
     * Limits the offline dialog to one per outage: it is set after the dialog is shown and cleared
     * on the next connected tick.
     */
    private var isAlerted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        val bundle = arguments
        if (bundle != null) {
            groupId = bundle.getInt("groupId", -1)
            isGooIdLogined = bundle.getBoolean(Constant.KEY_IS_GOOID_LOGINED, false)
        }
        return inflater.inflate(R.layout.fragment_tos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        // toolBar表示
        val activity = activity
        // Only a MainActivity host gets the toolbar changes; any other host skips them.
        if (activity != null && activity is MainActivity) {
            activity.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tvToolBarTitle).text = "利用規約"
            activity.findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
            // Outside wizard mode a back control is shown and routed to onBackKey; in wizard mode
            // the toolbar gives no way back.
            if (!isWizardMode) {
                activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility =
                    View.VISIBLE
                activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                    .setOnClickListener { v: View? -> onBackKey() }
            } else {
                activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.GONE
            }
        }
        if (!isWizardMode) {
            // Outside wizard mode the button is hidden, but the listener below is still attached.
            requireView().findViewById<Button>(R.id.acceptButton).visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.acceptButton).setOnClickListener {
            val activity = activity
            if (activity != null && activity is MainActivity) {
                val pref =
                    PreferenceManager.getDefaultSharedPreferences(context)
                val editor = pref.edit()
                // Acceptance counts only when both keys are true, so a user holding just one key
                // gets both written again.
                val isTermAccepted = pref.getBoolean("TermAccepted", false) && pref.getBoolean(Constant.KEY_ACCEPT_124, false)
                // Written on the first acceptance of these terms (also by a user of the earlier
                // ones), and both keys are always set together.
                if (!isTermAccepted) {
                    editor.putBoolean("TermAccepted", true)
                    editor.putBoolean(Constant.KEY_ACCEPT_124, true)
                    editor.apply()
                }
                // Not logged in leads to EntranceFragment; logged in calls initDataUser with
                // groupId, which is -1 if no argument was given.
                if (!isGooIdLogined) {
                    activity.loadFragment(EntranceFragment())
                } else {
                    activity.initDataUser(groupId)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reset so that each resume loads the page again and can alert again.
        isLoaded = false
        isAlerted = false
        Log.d(TAG, "onResume: ")
        if (!isWizardMode) {
            // The cache is cleared before each load, so the page is fetched again rather than
            // served from a stored copy.
            requireView().findViewById<WebView>(R.id.webView).clearCache(true)
            requireView().findViewById<WebView>(R.id.webView).loadUrl(URL)
        } else {
            // The first tick fires at once (delay 0), then one follows every second, observed on
            // the main thread so views can be touched. Polling runs until onPause clears it.
            subscribers.add(
                Observable.interval(0, 1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { throwable: Throwable? ->
                        Log.w(
                            TAG,
                            "onResume: doOnError:",
                            throwable
                        )
                    }
                    .subscribe { aLong: Long? ->
                        if (isNetworkAvailable()) {
                            netWorkAvaiable()
                        } else {
                            netWorkUnAvaiable()
                        }
                    }
            )
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = requireContext().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23+ the device is online only if the active network's capabilities list Wi-Fi,
        // cellular, Ethernet, Bluetooth or VPN transport; a null network or null capabilities
        // gives false. Older versions use activeNetworkInfo.isConnected.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //API23から有効なネットワーク情報の取得方法
            val network = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } else {
            val nwInfo = connectivityManager.activeNetworkInfo
            //API23未満の非推奨メソッド
            nwInfo != null && nwInfo.isConnected
        }
    }

    private fun netWorkAvaiable() {
        // Loads once per connected stretch; the null check keeps requireActivity from throwing
        // when the fragment is detached.
        if (!isLoaded && activity != null) {
            requireActivity().runOnUiThread {
                requireView().findViewById<WebView>(R.id.webView).clearCache(true)
                requireView().findViewById<WebView>(R.id.webView).loadUrl(URL)
                isLoaded = true
            }
        }
        isAlerted = false
        // Re-enabled on every connected tick, which also undoes the disabling done while offline.
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled = true
    }

    private fun netWorkUnAvaiable() {
        if (!isAlerted) {
            // Empty strings make alertDialog fall back to its built-in title and message.
            alertDialog("", "")
            isAlerted = true
        }
        isLoaded = false
        // Keeps acceptance blocked for as long as the poll sees no network.
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled = false
    }

    private fun alertDialog(title: String, message: String) {
        Log.d(TAG, "alertDialog: title=$title, message=$message")
        val builder = AlertDialog.Builder(
            requireContext()
        )
        // The dialog cannot be cancelled, so only OK closes it, and the OK handler does nothing
        // more.
        builder.setCancelable(false)
        builder.setTitle(if (title != "") title else "ネットワーク未接続")
        builder.setMessage(
            if (message != "") message else ("本体がネットワークに接続されていません。" +
                    " " +
                    "初回起動時はネットワーク環境が必要です。")
        )
        builder.setPositiveButton("OK") { dialogInterface: DialogInterface?, i: Int -> }
        builder.show()
    }

    override fun onPause() {
        Log.d(TAG, "onPause: ")
        subscribers.clear()
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        // After dispose the container drops any later add, so this runs only at the end of the
        // fragment's life.
        subscribers.dispose()
        super.onDestroy()
    }
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        // In wizard mode a back press does nothing here.
        if (!isWizardMode) {
            val mainActivity = activity as? MainActivity?
            if (mainActivity != null) {
                mainActivity.loadFragment(SettingFragment())
            }
        }
    }

    companion object {
        private const val TAG = "TosFragment"
        private const val URL = "https://s3-ap-northeast-1.amazonaws.com/goo-of-things/terms/terms.html"

    }
}
