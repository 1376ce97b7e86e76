/*
 * Shows a web page about a light extension with JavaScript enabled and the activity's toolbar and
 * bottom navigation hidden, and lets the user go on to a contract confirmation screen. The Light
 * passed in the arguments under "light" supplies the URLs forwarded to GpsConfirmContractFragment.
 * That fragment gets this one as its target with request code 1008, and a RESULT_OK answer for
 * that code sends the user to the timeline. Back navigation first walks the WebView's history and
 * only then leaves, choosing the destination from the source page argument.
 */
package jp.ne.gallenor.got

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.ne.gallenor.got.gps.BaseFragment
import jp.ne.gallenor.got.gps.GpsConfirmContractFragment
import jp.ne.gallenor.got.model.Light

class LightContinueContractFragment : BaseFragment() {

    companion object {

        const val TAG = "LightContinueContract"
        /**
         * Wraps the given bundle as the arguments; readParameter expects the light under "light"
         * and the source page under "ARGS_SOURCE_TO_LIGHT_CONTRACT".
         */
        fun newInstance(b: Bundle): LightContinueContractFragment {

            return LightContinueContractFragment().apply {
                arguments = b
            }
        }
    }

    lateinit var url: String
    lateinit var sourcePage: String


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_continue_contract_light, container, false)
    }

    var light: Light? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        view.findViewById<ImageView>(R.id.btnKeepUsing)
            .setImageResource(R.drawable.btn_go_to_contract)
        // Must run before onBackKey or the button handler are used, since sourcePage is lateinit
        // and light stays null until it is read here.
        readParameter()
        (activity as? MainActivity)?.apply {
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.GONE
            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
        }

        view.findViewById<LinearLayout>(R.id.lnBack).setOnClickListener {
            onBackKey()
        }
        view.findViewById<ImageView>(R.id.btnKeepUsing).setOnClickListener {
            // With no light in the arguments, the tap does nothing.
            light?.let {
                val fragment = GpsConfirmContractFragment.newInstance(Bundle().apply {
                    putString("param_url", it.url)
                    putString("param_url_success", it.successUrl)
                    putString("param_url_fail", it.failureUrl)
                    putString("type", "TYPE_LIGHT")
                    putParcelable("light", light)

                }).apply {
                    // Request code 1008 is the value onActivityResult checks to send a confirmed
                    // contract to the timeline.
                    setTargetFragment(this@LightContinueContractFragment, 1008)
                }
                (activity as? MainActivity)?.addFragmentToBackStack(fragment, "GpsConfirmContract")
            }
        }
        setupWebView()
    }


    private fun setupWebView() {
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true;
        requireView().findViewById<WebView>(R.id.webview)
            .loadUrl("https://static.example/light_extension/index.html")
    }

    fun readParameter() {
        light = arguments?.getParcelable("light")
        // A missing argument becomes an empty string, which onBackKey treats like any source other
        // than the timeline.
        sourcePage = arguments?.getString("ARGS_SOURCE_TO_LIGHT_CONTRACT") ?: ""
    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        if (requireView().findViewById<WebView>(R.id.webview).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webview).goBack()
        } else {
            // Only the exact value "TimelineFragment" returns to the timeline. Every other source,
            // including an empty one, opens the history detail for the same light, passing both
            // its id and the light itself.
            if ("TimelineFragment".equals(sourcePage)) {
                (activity as? MainActivity)?.loadFragment(TimelineFragment())
            } else {
                (activity as? MainActivity)?.loadFragment(HistoryDetailFragment().apply {
                    arguments = Bundle().apply {
                        putString(Constant.KEY_LIGHT_ID, light?.lightId)
                        putParcelable("light", light)
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Contract confirmed: go back to the timeline
        if (requestCode == 1008 && resultCode == Activity.RESULT_OK) {
            (activity as? MainActivity)?.loadFragment(TimelineFragment())
        }
    }

}
