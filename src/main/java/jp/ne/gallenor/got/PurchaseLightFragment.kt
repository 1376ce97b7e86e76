/*
 * Hosts a full-screen WebView purchase flow. On view creation it reads its arguments, hides the
 * activity's toolbar and bottom navigation, and refreshes the login ticket before any page loads.
 * Only a successful ticket refresh calls setupWebView, which loads url through
 * ConfirmWebViewClient; cancel or error instead shows a blocking dialog that logs the user out.
 * The client checks each navigation: a URL containing urlSuccess moves to EditLightFragment with
 * the light's identifiers, one containing urlFaild returns to ScanQRCodeFragment flagged as
 * failed, and any other URL loads in place. The back control walks WebView history first, then
 * leaves to the screen named by tagScreen.
 */
package jp.ne.gallenor.got

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.co.ralsanor.gooid.sdk.GooidAuthResult
import jp.co.ralsanor.gooid.sdk.GooidException
import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.co.ralsanor.gooid.sdk.GooidManagerCallback

class PurchaseLightFragment : Fragment() {
    var url: String? = null
    var urlSuccess: String? = null
    var urlFaild: String? = null
    var hlCode: String? = null
    var serialNo: String? = null
    var adlReport = false
    /**
     * These identifiers are read from the arguments and passed on unchanged to EditLightFragment
     * by openEditLight; tagScreen chooses where onBackKey leaves to.
     */
    var svcid = ""; var strCd = ""; var gdsId = ""; var tagScreen = ""

    companion object {

        private const val TAG = "PurchaseLightFragment"

        /**
         * The bundle should carry the keys readParameter looks up; a missing string becomes empty,
         * and a missing adl_report becomes false.
         */
        fun newInstance(b: Bundle): PurchaseLightFragment {
            val fragment = PurchaseLightFragment()
            fragment.arguments = b
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_confrim_contract, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        readParameter()

        (activity as? MainActivity)?.apply {
            this.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.GONE
            this.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.lnBack).setOnClickListener {
            onBackKey()
        }

        // Runs after readParameter, so by the time the page loads (only after a successful
        // refresh) url and both match URLs are already set.
        refreshGooIdTicket()
    }

    private fun setupWebView() {
        // Setup WebView
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).webViewClient = ConfirmWebViewClient()

        // A null url returns early and leaves the WebView blank.
        requireView().findViewById<WebView>(R.id.webview).loadUrl(url ?: return)
    }

    /**
     * get a new ticket.
     */
    fun refreshGooIdTicket() {
        GooidManager.getInstance(activity).refreshGooidTicket(
            GooidManager.getInstance(activity).gooidTicket,
            object : GooidManagerCallback<GooidAuthResult> {
                override fun onSuccess(result: GooidAuthResult) {
                    // The callback can arrive after the view is destroyed; this check keeps
                    // setupWebView from calling requireView with no view present.
                    if (view != null) setupWebView()
                }

                override fun onCancel() {
                    logout()
                }

                override fun onError(e: GooidException) {
                    logout()
                }
            }
        )
    }

    fun readParameter() {
        url = arguments?.getString("param_url") ?: ""
        urlSuccess = arguments?.getString("param_url_success") ?: ""
        urlFaild = arguments?.getString("param_url_fail") ?: ""
        hlCode = arguments?.getString("hellolight_code") ?: ""
        serialNo = arguments?.getString("serial_no") ?: ""

        svcid = arguments?.getString("svcid") ?: ""
        strCd = arguments?.getString("str_cd") ?: ""
        gdsId = arguments?.getString("gds_id") ?: ""

        tagScreen = arguments?.getString("pram_tag_screen") ?: ""

        adlReport = arguments?.getBoolean("adl_report") ?: false

        Log.w("AddLight", "$svcid $strCd $gdsId")
    }

    fun openEditLight() {
        // Handle Link
        (activity as? MainActivity)?.apply {
            // Restores the bottom navigation hidden in onViewCreated before switching screens.
            this.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
            val b = Bundle()
            b.putString("hellolight_code", hlCode)
            b.putString("serial_no", serialNo)
            b.putInt("from", 4)
            b.putString("svcid", svcid)
            b.putString("str_cd", strCd)
            b.putString("gds_id", gdsId)
            b.putBoolean("adl_report", adlReport)
            loadFragment(EditLightFragment.newInstance(b))
        }
    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        // WebView history is used up first, so back steps through visited pages before leaving the
        // fragment.
        if (requireView().findViewById<WebView>(R.id.webview).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webview).goBack()
        } else {
            // Only the exact tag ScanQRCodeFragment returns there; any other value, including the
            // empty default, goes to AddTagFragment.
            if (tagScreen == "ScanQRCodeFragment") {
                (activity as? MainActivity)?.findViewById<BottomNavigationView>(R.id.navigation)?.visibility =
                    View.VISIBLE
                (activity as? MainActivity)?.loadFragment(ScanQRCodeFragment())
            } else {
                (activity as? MainActivity)?.findViewById<BottomNavigationView>(R.id.navigation)?.visibility =
                    View.VISIBLE
                (activity as? MainActivity)?.loadFragment(AddTagFragment())
            }


        }
    }

    /**
     * Display ticket removed message dialog.
     */
    private fun logout() {
        // Nothing to ask once the screen has been left.
        val builder = AlertDialog.Builder(context ?: return)
        // The dialog cannot be cancelled, so OK is the only way out, and OK runs
        // MainActivity.logout.
        builder.setCancelable(false)
        builder.setMessage("gooIDのセッションが切れたため再度ログインをお願いします")
        builder.setPositiveButton(
            android.R.string.ok
        ) { _, _ -> (activity as? MainActivity)?.logout() }
        builder.show()
    }

    inner class ConfirmWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.w("AddLight url", url)

            // Success is tested before failure, so a URL containing both strings counts as
            // success. The !! relies on readParameter having set both fields before the first page
            // loaded.
            if (url.contains(urlSuccess!!)) {
                openEditLight();
            } else if (url.contains(urlFaild!!)) {
                (activity as? MainActivity)?.findViewById<BottomNavigationView>(R.id.navigation)?.visibility =
                View.VISIBLE
                (activity as? MainActivity)?.loadFragment(ScanQRCodeFragment.newInstance(Bundle().apply {
                    // The param_fail_result flag set to true is what sets this return apart from
                    // the plain one in onBackKey.
                    this.putBoolean(
                        "param_fail_result", true
                    )
                }))
            } else {
                // Loading the URL in the same WebView and returning true keeps every navigation
                // inside this fragment instead of passing it to another app.
                view.loadUrl(url)
            }
            return true
        }
    }
}
