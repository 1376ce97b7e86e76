/*
 * Shows the terms of use for adding a light in a WebView and enables the accept button only while
 * the device has a network connection. On view creation it reads the launch arguments into fields,
 * takes over MainActivity's toolbar and bottom navigation, and shows a loading dialog that the
 * WebViewClient dismisses when a page finishes. Each onResume starts a one-second polling stream
 * that calls networkAvailable or networkUnAvailable. These two share the isLoaded flag, so the
 * page loads once per connected stretch and is reloaded after a drop. Accept passes the stored
 * arguments to EditLightFragment, and back goes to AddTagFragment. onPause stops the polling and
 * onDestroy disposes of it.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import jp.ne.gallenor.got.gps.BaseFragment

class AddLightTermFragment : BaseFragment() {

    companion object {
        /**
         * Fragmentのインスタンス生成
         */
        fun newInstance(b: Bundle): AddLightTermFragment {
            val fragment = AddLightTermFragment()
            fragment.arguments = b
            return fragment
        }

        /**
         * TAG
         */
        const val TAG = "AddLightTermFragment"
        /**
         * URL
         */
        private const val URL = "https://assets.example/terms/terms_light_b2b2c.html"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_add_light_term_of_use, container, false)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: ")
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        // The fields are filled here, and the accept listener reads them at click time to forward
        // them unchanged.
        getParam()
        activity?.let {
            if (it is MainActivity) {
                it.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
                it.findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.label_add_light_terms)
                it.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
                it.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
                it.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onBackKey()
                    }
                })
            }
        }
        view.findViewById<Button>(R.id.acceptButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                activity?.let {
                    if (it is MainActivity) {
                        it.loadFragment(EditLightFragment.newInstance(Bundle().apply {
                            putString("hellolight_code", hlCode)
                            putString("serial_no", serial)
                            putBoolean("adl_report", adlReport)
                            putInt("from", from)
                        }))
                    }
                }

            }
        })
        // The page itself is loaded by the polling in onResume, and onPageFinished below closes
        // this dialog.
        showDialogLoading()
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(aWebView: WebView, url: String) {
                super.onPageFinished(aWebView, url)
                dismissDialogLoading()
            }
        }
    }

    var hlCode = ""
    var serial = ""
    var adlReport = false
    /**
     * These defaults stay in place when the fragment is opened without arguments.
     */
    var from = 0
    /** 画面を開くときに渡された引数を取り出す */
    fun getParam() {
        hlCode = arguments?.getString("hellolight_code") ?: ""
        serial = arguments?.getString("serial_no") ?: ""
        // Bundle.getBoolean and getInt already return false or 0 for a missing key, so the elvis
        // defaults only apply when arguments is null.
        adlReport = arguments?.getBoolean("adl_report") ?: false
        from = arguments?.getInt("from") ?: 0
    }
    // RxJava
    private val subscribers = CompositeDisposable()
    override fun onResume() {
        super.onResume()
        // Resetting the flags makes each resume load the page again on the first connected tick.
        isLoaded = false
        isAlerted = false
        Log.d(TAG, "onResume: ")
        // インターネット接続の有無をpolling
        subscribers.add(Observable
            .interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError{ e: Throwable -> Log.w(TAG, "onResume: doOnError:", e) }
            .subscribe {
                if(isNetworkAvailable()){
                    networkAvailable()
                } else {
                    networkUnAvailable()
                }
            }
        )
    }

    /**
     *
     *
     * 端末がインターネットに接続されているか否かを判定する
     *
     *
     * @return 接続されている場合は true ,接続されていない場合は false
     */
    private fun isNetworkAvailable(): Boolean {
        val connManager: ConnectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var isNetwork = false
        // On M and above, the active network counts as connected if its capabilities report a
        // Wi-Fi, cellular, Ethernet or VPN transport. Older versions check only the legacy mobile,
        // Wi-Fi or Ethernet type of the active network info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork: Network? =
                connManager.activeNetwork
           activeNetwork?.let { network ->  connManager.getNetworkCapabilities(network)?.let {
            isNetwork = it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)                || it.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR)                || it.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET)                || it.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN) } }
        } else {
            val networkInfo: NetworkInfo? = connManager.activeNetworkInfo
            if (networkInfo != null) {
                val type: Int = networkInfo.type
                if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) isNetwork =
                    true
            }
        }
        return isNetwork
    }

    private var isAlerted = false
    private var isLoaded = false
    private fun networkAvailable(){
        // The cache is cleared, including disk files, before loading, so each load fetches the
        // page again. isLoaded then stops further ticks from reloading it.
        if (!isLoaded){
            requireView().findViewById<WebView>(R.id.webView).clearCache(true)
            requireView().findViewById<WebView>(R.id.webView).loadUrl(URL)
            isLoaded = true
        }
        isAlerted = false
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled= true

    }
    private fun networkUnAvailable(){
        if (!isAlerted){
            isAlerted = true
        }
        // Clearing isLoaded means the next connected tick reloads the page. For example, the ticks
        // online, offline, online produce a load, a disabled button, and then a fresh load with
        // the button enabled again.
        isLoaded = false
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled = false    }

    override fun onPause() {
        Log.d(TAG, "onPause: ")
        // clear() disposes of the current subscription but keeps the container usable, so onResume
        // can add a new poll. The dispose() call in onDestroy is final.
        subscribers.clear()
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        subscribers.dispose()
        super.onDestroy()

    }

    /**
     * Runs from the toolbar back button set up in onViewCreated.
     */
    fun onBackKey() {
        activity?.let {
            if (it is MainActivity) {
                it.loadFragment(AddTagFragment())
            }
        }
    }

}
