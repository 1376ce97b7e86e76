/*
 * Shows a contract page in a WebView, but only after the gooid ticket has been refreshed.
 * onViewCreated reads the two URLs from the arguments, sets up the MainActivity toolbar and its
 * back button, then starts the refresh. On success the WebView loads url. On cancel or error, a
 * dialog asks the user to log in again and then logs out through MainActivity.
 * ConfirmWebViewClient checks every navigation: a URL containing urlSuccess switches to
 * ContractStateFragment, and any other URL opens in the same WebView. Back first walks the WebView
 * history, then returns to ContractStateFragment.
 */
package jp.ne.gallenor.got

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import jp.co.ralsanor.gooid.sdk.GooidAuthResult
import jp.co.ralsanor.gooid.sdk.GooidException
import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.co.ralsanor.gooid.sdk.GooidManagerCallback

class ConfirmContractFragment : Fragment() {

    /**
     * The first page loaded; readParameter sets it to an empty string when the argument is absent.
     */
    var url: String? = null
    // Light申込し完了時にロードするURL
    var urlSuccess: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        val view = inflater.inflate(R.layout.fragment_confrim_contract, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        // Must run before the refresh, since setupWebView and ConfirmWebViewClient read both URLs.
        readParameter()

        // The toolbar is only set up when the host is MainActivity; any other host leaves it
        // untouched.
        activity?.let { it ->
            if (it is MainActivity) {

                // ToolBar
                val toolBar = it.findViewById<ConstraintLayout>(R.id.toolBar)
                toolBar.visibility = View.VISIBLE

                // ToolBar(Title)
                val tvToolBarTitle = it.findViewById<TextView>(R.id.tvToolBarTitle)
                tvToolBarTitle.text = "契約状況"

                // ToolBar(Back)
                val loToolBarBack = it.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                loToolBarBack.visibility = View.VISIBLE
                val loToolBarBackListener = object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        onBackKey()
                    }
                }
                loToolBarBack.setOnClickListener(loToolBarBackListener)

                // 閉じるボタン非表示
                requireView().findViewById<ImageView>(R.id.btnClose).visibility = View.INVISIBLE

            }
        }

        // Loading the page waits for this asynchronous ticket refresh.
        refreshGooIdTicket()
    }

    private fun setupWebView() {

        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).webViewClient = ConfirmWebViewClient()
        url?.let {
            requireView().findViewById<WebView>(R.id.webview).loadUrl(it)
        }
    }

    // トークンを更新する
    fun refreshGooIdTicket() {
        val previousTicket = GooidManager.getInstance(activity).gooidTicket
        GooidManager.getInstance(activity).refreshGooidTicket(previousTicket , object : GooidManagerCallback<GooidAuthResult> {
            override fun onSuccess(gooidAuthResult: GooidAuthResult) {
                // The callback can arrive after the view is gone, and requireView in setupWebView
                // would then throw.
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
        // Giving an empty-string default keeps urlSuccess non-null, so the !! in
        // ConfirmWebViewClient holds once this has run.
        urlSuccess = arguments?.getString("param_url_success") ?: ""
        url = arguments?.getString("param_url") ?: ""
    }

    /**
     * ハードウェア戻るボタン押下イベント
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        val webView = requireView().findViewById<WebView>(R.id.webview)
        // For example, after page A links to page B, one back press returns to A and a second
        // switches to ContractStateFragment.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            (activity as? MainActivity)?.let {
                it.loadFragment(ContractStateFragment())
            }
        }
    }

    private fun logout() {
        // Nothing to ask once the screen has been left.
        val alertDialog = AlertDialog.Builder(context ?: return)
        // Not cancelable, so the only way out is OK, which logs out.
        alertDialog.setCancelable(false)
        alertDialog.setMessage("gooIDのセッションが切れたため再度ログインをお願いします")
        alertDialog.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { di, i ->
            (activity as? MainActivity)?.let {
                it.logout()
            }
        })
        alertDialog.show()
    }

    /**
     * WebViewClient(申し込み完了)
     */
    inner class ConfirmWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.w("AddLight url", url)

            // For example, with urlSuccess "done", a request for ".../done?id=1" switches to
            // ContractStateFragment and does not load in the WebView.
            if (url.contains(urlSuccess!!)) {
                (activity as? MainActivity)?.let {
                    it.loadFragment(ContractStateFragment())
                }
            } else {
                view.loadUrl(url)
            }
            // Returning true after loading the URL ourselves keeps every redirect in this WebView
            // and passes each one through the check above.
            return true
        }
    }

    companion object {
        private const val TAG = "ConfirmContractFragment"

        /**
         * Expects a bundle holding "param_url" and "param_url_success", which readParameter reads
         * later.
         */
        fun newInstance(b: Bundle): ConfirmContractFragment {
            val confirmContractFragment = ConfirmContractFragment()
            confirmContractFragment.arguments = b
            return confirmContractFragment
        }
    }
}
