/*
 * Shows a contract confirmation page in a WebView and reports the outcome back to the target
 * fragment once navigation reaches a success or failure URL. On view creation it reads the URLs
 * and type from its arguments, hides the activity's toolbar and bottom navigation, then refreshes
 * the goo ID ticket; the page is loaded only from that refresh's success callback, while cancel or
 * error shows a logout dialog. The WebView client compares navigations with both URLs, and a match
 * calls finishBilling, which sets stopAccessUrl so later matches are ignored. For the light type
 * an addKouken request runs before the result is returned.
 */
package jp.ne.gallenor.got.gps

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.co.ralsanor.gooid.sdk.GooidAuthResult
import jp.co.ralsanor.gooid.sdk.GooidException
import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.co.ralsanor.gooid.sdk.GooidManagerCallback
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.model.Light

class GpsConfirmContractFragment : BaseFragment() {
    lateinit var successUrl: String
    lateinit var url: String
    lateinit var failureUrl: String
    var type: String? = null
    /**
     * Set true once a result is being delivered, so both client hooks stop reacting; setupWebView
     * resets it before each load.
     */
    var stopAccessUrl = false

    /**
     * Read only when type is "TYPE_LIGHT"; addKouken sends its serialNo and gdsId.
     */
    var light: Light? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_confrim_contract_gps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        readParameter()
        (activity as? MainActivity)?.apply {
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.GONE
            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.lnBack).setOnClickListener {
            onBackKey()
        }

        // The page is not loaded here but only after the ticket refresh succeeds.
        refreshGooIdTicket()
    }

    private fun setupWebView(){
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).webViewClient = ConfirmWebViewClient()
        showDialogLoading()
        stopAccessUrl = false
        requireView().findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    fun refreshGooIdTicket() {
        val gmInstance = GooidManager.getInstance(activity)
        val gooidTicket = gmInstance.gooidTicket
        GooidManager.getInstance(activity).refreshGooidTicket(gooidTicket, object : GooidManagerCallback<GooidAuthResult> {
            override fun onSuccess(gooidAuthResult: GooidAuthResult) {
                // The callback can arrive after the view is destroyed, and setupWebView uses
                // requireView, which would throw then.
                if (view != null) setupWebView()
            }

            override fun onCancel() {
                logout()
            }

            override fun onError(e: GooidException) {
                logout()
            }

        })
    }

    fun readParameter() {
        // Missing arguments become empty strings, and matchesUrl never matches an empty target, so
        // that outcome is never detected.
        successUrl = arguments?.getString("param_url_success") ?: ""
        url = arguments?.getString("param_url") ?: ""
        failureUrl = arguments?.getString("param_url_fail") ?: ""
        
        // Get type and light from arguments
        type = arguments?.getString("type")
        if ("TYPE_LIGHT" == type) {
            light = arguments?.getParcelable<Light>("light")
        }
    }

    inner class ConfirmWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning true stops the load, so onPageStarted does not see the same URL;
            // stopAccessUrl keeps either hook from delivering twice.
            view?.url?.let { url ->
                if (stopAccessUrl) return false

                if (matchesUrl(url, successUrl)) {
                    finishBilling(Activity.RESULT_OK)
                    return true
                } else if (matchesUrl(url, failureUrl)) {
                    finishBilling(Activity.RESULT_CANCELED)
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            url?.let {
                if (stopAccessUrl) return

                if (matchesUrl(it, successUrl)) {
                    finishBilling(Activity.RESULT_OK)
                    return
                } else if (matchesUrl(it, failureUrl)) {
                    finishBilling(Activity.RESULT_CANCELED)
                    return
                }
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            dismissDialogLoading()
        }
    }

    private fun matchesUrl(url: String, target: String): Boolean {
        if (target.isEmpty() || !url.startsWith(target)) return false
        if (url.length == target.length) return true
        val last = target[target.length - 1]
        if (last == '/' || last == '?' || last == '&' || last == '#') return true
        val next = url[target.length]
        return next == '?' || next == '#' || next == '/' || (next == '&' && target.contains('?'))
    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        // Steps back through web history first; the result is cancelled only when there is no
        // history left.
        if (requireView().findViewById<WebView>(R.id.webview).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webview).goBack()
        } else {
            finishBilling(Activity.RESULT_CANCELED)
        }
    }

    private fun finishBilling(resultCode: Int){
        // Set before the API call so navigation events during it cannot start a second delivery.
        stopAccessUrl = true
        if ("TYPE_LIGHT" == type){
            showDialogLoading()
            addKouken(resultCode)
        } else {
            backWithResult(resultCode)
        }
    }

    private fun addKouken(resultCode: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Falls back to an empty token when none is stored.
        val token = preferences.getString("TOKEN_CERTIFICATION", "")
        light?.let {
            // The callback ignores its three arguments, so the original result code is passed on
            // whatever the request's outcome.
            EnvelopeAPI.getInstance().addKouken(token, it.serialNo, it.gdsId) { _, _, _ ->
                dismissDialogLoading()
                backWithResult(resultCode)
            }
        }
    }

    private fun backWithResult(resultCode: Int) {
        // Calls onActivityResult directly on the target fragment with request code 1008 and an
        // empty Intent, then pops this fragment.
        targetFragment?.onActivityResult(1008, resultCode, Intent())
        (activity as? MainActivity)?.backStackFragment()
    }

    private fun logout() {
        context?.let {
            AlertDialog.Builder(it).apply {
                // Not cancelable, so the only way out is OK, which logs out through MainActivity.
                setCancelable(false)
                setMessage(it.getString(R.string.label_token_expired))
                setPositiveButton(android.R.string.ok) { _, _ ->
                    (activity as? MainActivity)?.logout()
                }
            }.show()
        }
    }

    companion object{
        const val TAG = "GpsConfirmContract"

        /**
         * The bundle is used as the arguments; readParameter reads "param_url",
         * "param_url_success", "param_url_fail", "type" and "light" from it.
         */
        fun newInstance(b: Bundle): GpsConfirmContractFragment {
            return GpsConfirmContractFragment().apply {
                arguments = b
            }
        }
    }
}
