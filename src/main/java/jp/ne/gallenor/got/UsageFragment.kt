/*
 * Shows a usage page, loaded from a string resource, in a JavaScript-enabled WebView whose client
 * watches for cancel and invalid-session URLs. If the current page URL contains the cancel URL or
 * equals the invalid-session URL, navigation is stopped and SettingFragment is loaded. Any request
 * for the invalid-session URL also triggers callApiLogout, posted to the WebView's thread.
 * callApiLogout fetches the messaging token, passes it to apiLogout and, on success, logs out of
 * GooidManager and resets the activity's login state. Back first defers to checkSessionExpirate,
 * then to WebView history, then falls back to SettingFragment.
 */
package jp.ne.gallenor.got

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.ui.setting.SettingFragment

/**
 * A simple [Fragment] subclass.
 * Use the [UsageFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
@SuppressLint("SetJavaScriptEnabled")
class UsageFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_usage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // toolBar表示
        val activity = activity
        if (activity != null && activity is MainActivity) {
            activity.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tvToolBarTitle).text = ""
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                .setOnClickListener { onBackKey() }
        }

        // JavaScript and the client are both set before loadUrl, so the first page already runs
        // with them.
        requireView().findViewById<WebView>(R.id.webview)
            .settings.javaScriptEnabled = true
        requireView()
            .findViewById<WebView>(R.id.webview)
            .webViewClient = webViewClient

        requireView()
            .findViewById<WebView>(R.id.webview)
            .loadUrl(
                getString(R.string.url_usage)
            )
    }

    /**
     * As a property this is created when the fragment is constructed, so it exists before
     * onViewCreated assigns it.
     */
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            Log.d(
                "TAG",
                "shouldOverrideUrlLoading: " + request?.url
            )
            // Tests the page currently shown (view.url), not the requested URL, and uses a
            // contains match. Returning true cancels the WebView's own navigation.
            if(view?.url?.contains(getString(R.string.url_cancel)) ==true) {
                val activity = activity as? MainActivity
                activity?.loadFragment(
                    SettingFragment()
                )
                return true
            }
            // Unlike the check above, this one needs exact equality with the invalid-session URL.
            if (view?.url == getString(R.string.url_invalid_session)) {
                (activity as MainActivity).loadFragment(
                    SettingFragment()
                )
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // shouldInterceptRequest runs off the main thread, so post moves the URL check and
            // logout onto the WebView's thread. The request itself goes through unchanged via
            // super.
            view?.post(Runnable {
                if (request?.url.toString() ==
                    getString(R.string.url_invalid_session)) {
                    callApiLogout()
                }
            })
            return super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * Logs out from the API and goo ID when the session has expired.
     */
    @SuppressLint("CheckResult")
    internal fun callApiLogout() {
        // The token is fetched asynchronously; if the fetch fails, the method returns without
        // logging out.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            // The token string is sent as the device code for the logout call.
            val resultDeviceCode = task.result.toString()
            GpsAPI.getInstance().apiLogout(resultDeviceCode,
                object : GpsAPI.CompletionWithJSON<Void?> {
                    override fun completion(json: Void?) {
                        val activity = activity
                        // State is reset only for a MainActivity host: GooidManager logout,
                        // isGooIdLogined set to false and savedGroupID set to -1.
                        if (activity != null && activity is MainActivity) {
                            GooidManager.getInstance(activity).logout()
                            activity.isGooIdLogined = false
                            activity.savedGroupID = -1
                        }
                    }

                    // Failures and recalls are ignored, so the login state stays as it was.
                    override fun onFailed(errorMessage: String?) {

                    }

                    override fun onRecall() {

                    }
                })
        })
    }

    fun onBackKey() {
        val mainActivity = activity
        if (mainActivity is MainActivity) {
            // When checkSessionExpirate returns true, the back press is consumed without any
            // navigation.
            if (mainActivity.checkSessionExpirate()) {
                return
            }
        }
        // Steps back through the WebView's history before leaving for SettingFragment.
        if(requireView().findViewById<WebView>(R.id.webview).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webview).goBack()
        } else {
            val activity = activity as? MainActivity
            activity?.loadFragment(SettingFragment())
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.

         * @return A new instance of fragment UsageFragment.
         */
        @JvmStatic
        fun newInstance(): UsageFragment {
            return UsageFragment()
        }
    }
}
