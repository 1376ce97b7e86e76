/*
 * Shows a terms page in a WebView inside MainActivity and sends the accept and back actions to
 * other screens, picked by the "from" argument. onViewCreated reads the arguments through
 * getParam, then sets up the toolbar, the accept button and a loading dialog that onPageFinished
 * closes. onResume starts a one-second poll that calls networkAvailable or networkUnAvailable.
 * Those two share the isLoaded and isAlerted flags, so the page loads once per connection and the
 * accept button is disabled while offline. onPause stops the poll and onDestroy disposes it for
 * good.
 */
package jp.ne.gallenor.got.gps

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import jp.ne.gallenor.got.AddTagFragment
import jp.ne.gallenor.got.EditLightFragment
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.ScanQRCodeFragment

class GpsTermsFragment : BaseFragment()
{
    companion object {
        /**
         * The bundle becomes the fragment's arguments; getParam later reads its "hellolight_code",
         * "serial_no", "from", "adl_report", "param_is_from_hello_light_add_tag" and
         * "param_post_check_light_is_activable_json" keys.
         */
        fun newInstance(b: Bundle): GpsTermsFragment {
            val fragment = GpsTermsFragment()
            fragment.arguments = b
            return fragment
        }
        const val TAG = "GpsTermsFragment"
        const val SCREEN_FROM = 1
        /**
         * networkAvailable loads this page unless isFromHLAddTag is true, in which case it loads
         * URL_HL.
         */
        private const val URL = "https://terms.example/terms/terms_gps.html"
        private const val URL_HL = "https://terms.example/terms/payment_instructions.html"
    }

    /**
     * Read once in onViewCreated to show or hide the accept button, so it has to be set before the
     * view is created.
     */
    var acceptButtonVisible = true
    var hlCode = ""
    var serial = ""
    /**
     * Chooses where the accept button and onBackKey navigate; it is 0 when the argument is
     * missing.
     */
    var from = 0
    var adlReport = false
    var isFromHLAddTag = false
    var paramPostCheckLightIsActivableJson = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")

        return inflater.inflate(R.layout.fragment_gps_terms, container, false)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: ")
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        // This has to run first, because the button handler and networkAvailable read the fields
        // it fills.
        getParam()

        val parent = activity
        // The toolbar is set up only when the host is MainActivity; its back area calls onBackKey,
        // the same routing as the back key.
        if (parent != null && parent is MainActivity) {
            parent.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            parent.findViewById<TextView>(R.id.tvToolBarTitle).setText(getString(R.string.label_terms))
            parent.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            parent.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
            parent.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                onBackKey()
            }
        }


        if (acceptButtonVisible){
            requireView().findViewById<Button>(R.id.acceptButton).visibility = View.VISIBLE
        }else{
            requireView().findViewById<Button>(R.id.acceptButton).visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.acceptButton).setOnClickListener {
           // from 1 or 3 opens EditLightFragment with from 3, from 6 opens ScanQRCodeFragment, and
           // from 7 opens AddTagFragment, which is also passed from 6. Any other value, including
           // the default 0, goes to GpsScanQRCodeFragment through addFragmentBackStack. For
           // example, from=7 hands AddTagFragment the same bundle keys that the from=6 branch
           // builds.
           if (from == 3 || from == 1){
               (activity as? MainActivity)?.loadFragment(
                   EditLightFragment.newInstance(Bundle().apply {
                       putString("hellolight_code", hlCode)
                       putString("serial_no", serial)
                       putInt("from", 3)
                       putBoolean("adl_report", adlReport)

                   })
               )
           }else if (from == 6){
               (activity as? MainActivity)?.loadFragment(
                   ScanQRCodeFragment.newInstance(Bundle().apply {
                       putString("hellolight_code", hlCode)
                       putString("serial_no", serial)
                       putString("param_post_check_light_is_activable_json", paramPostCheckLightIsActivableJson)
                       putInt("from", 6)
                       putBoolean("adl_report", adlReport)
                       putBoolean("param_is_from_hello_light_add_tag", true)
                   })
               )
           }else if (from == 7){
               Log.e("qqq","Gpw terms FROM_ADD_TAG_WITH_RESULT_2")
               (activity as? MainActivity)?.loadFragment(
                   AddTagFragment.newInstance(Bundle().apply {
                       putString("hellolight_code", hlCode)
                       putString("serial_no", serial)
                       putString("param_post_check_light_is_activable_json", paramPostCheckLightIsActivableJson)
                       putInt("from", 6)
                       putBoolean("adl_report", adlReport)
                       putBoolean("param_is_from_hello_light_add_tag", true)
                   })
               )
           }else {
               (activity as? MainActivity)?.addFragmentBackStack(GpsScanQRCodeFragment())
           }
        }

        // The dialog stays open until the WebView finishes a page, so it remains up while no
        // network has been found and nothing has loaded.
        showDialogLoading()
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                dismissDialogLoading()
            }
        }
    }

    /**
     * Each missing key, or missing arguments altogether, falls back to "", 0 or false.
     */
    fun getParam(){
        hlCode = arguments?.getString("hellolight_code")?:""
        serial = arguments?.getString("serial_no")?:""
        from = arguments?.getInt("from")?:0
        adlReport = arguments?.getBoolean("adl_report")?:false
        isFromHLAddTag = arguments?.getBoolean("param_is_from_hello_light_add_tag")?:false
        paramPostCheckLightIsActivableJson = arguments?.getString("param_post_check_light_is_activable_json")?:""
    }

    /**
     * isLoaded stops each poll tick from reloading the page; networkUnAvailable clears it so the
     * page reloads once the connection returns.
     */
    private var isLoaded = false
    private var isAlerted = false
    private val subscribers = CompositeDisposable()
    override fun onResume() {
        super.onResume()

        // Resetting both flags on every resume means the first tick after a resume reloads the
        // page.
        isLoaded = false
        isAlerted = false

        Log.d(TAG, "onResume: ")
        // interval(0, 1, SECONDS) fires at once and then every second; the result is observed on
        // the main thread because the handlers touch views.
        subscribers.add(
            Observable
                .interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { Log.w(TAG, "onResume: doOnError:", it) }
                .subscribe{
                    // The check returns Boolean?, so it is compared with true instead of being
                    // used directly.
                    if (isNetworkAvailable() == true) {
                        networkAvailable()
                    } else {
                        networkUnAvailable()
                    }
                }
        )
    }

    // ネットワーク接続有無
    private fun isNetworkAvailable(): Boolean? {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and up, a network counts as usable when the active network has Wi-Fi,
        // cellular, Ethernet or VPN transport. Older versions check the legacy network type for
        // mobile, Wi-Fi or Ethernet, so VPN is not counted there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nwInfo = cm.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(nwInfo) ?: return false
            return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } else {
            val networkInfo = cm.activeNetworkInfo
            if (networkInfo != null) {
                when(networkInfo.type){
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_ETHERNET -> return true
                    else->return false
                }
            } else{
                return false
            }
        }
    }

    private fun networkAvailable() {
        if (isLoaded.not()) {
            // The cache is cleared before each load so the terms are fetched fresh after every
            // reconnect or resume.
            requireView().findViewById<WebView>(R.id.webView).clearCache(true)
            if (isFromHLAddTag){
                requireView().findViewById<WebView>(R.id.webView).loadUrl(URL_HL)
            }else{
                requireView().findViewById<WebView>(R.id.webView).loadUrl(URL)
            }

            isLoaded = true
        }
        isAlerted = false
        // The accept button is enabled on every online tick, matching networkUnAvailable, which
        // disables it on every offline tick.
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled = true
    }
    private fun networkUnAvailable() {
        if (isAlerted.not()) {
            isAlerted = true
        }
        isLoaded = false
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled = false
    }

    private fun alertDialog(title: String, message: String) {
        Log.d(TAG, "alertDialog: title=" + title + ", message=" + message)
        val builder = AlertDialog.Builder(this.requireContext())
        builder.setCancelable(false)
        // An empty title or message is replaced by the built-in Japanese network-missing text; the
        // dialog cannot be cancelled, so only OK closes it.
        builder.setTitle(if (title == "") "ネットワーク未接続" else title)
        builder.setMessage(if (message == "") "本体がネットワークに接続されていません。 初回起動時はネットワーク環境が必要です。" else message)
        builder.setPositiveButton("OK"){_, _ ->

        }
        builder.show()
    }

    override fun onPause() {
        Log.d(TAG, "onPause: ")
        // clear() disposes the running interval but leaves the composite reusable, so the next
        // onResume can add a new poll; dispose() in onDestroy makes it reject later additions.
        subscribers.clear()
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        subscribers.dispose()
        super.onDestroy()
    }



    fun onBackKey() {
        // from 1 or 6 returns to a new ScanQRCodeFragment and from 3 or 5 to a new AddTagFragment,
        // both without arguments; every other value, including 7, falls back to the activity's
        // onBackPressed.
        when (from) {
            1,
            6->{
                (activity as? MainActivity)?.loadFragment(ScanQRCodeFragment())
            }
            5,
            3->{
                (activity as? MainActivity)?.loadFragment(AddTagFragment())
            }
            else->{
                (activity as? MainActivity)?.onBackPressed()
            }
        }

    }

}
