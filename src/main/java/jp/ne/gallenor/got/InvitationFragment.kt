/*
 * Screen that asks the server for an invitation URL and, when it succeeds, opens
 * InvitationDialogFragment with that URL. The button shows a non-cancellable progress dialog and
 * calls getInvitationUrl, which sends the stored certification token to EnvelopeAPI. The
 * completion callback always clears the progress dialog first, then branches. Success parses the
 * URL and opens the dialog. ResponRepeat rebuilds cookies from MainActivity's gooidManager ticket,
 * re-posts certification and retries through the rePost callback. Any other result shows a failure
 * message, but only when the response code is 400. The toolbar back button and onBackKey both
 * replace this screen with SettingFragment.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.gps.BaseFragment
import jp.ne.gallenor.got.ui.setting.SettingFragment
import org.json.JSONObject

class InvitationFragment : Fragment() {
    /**
     * Created on first use and then reused, so repeated clicks share one progress dialog instance.
     */
    private var progressDialog: ProgressNoCancelDialogFragment? = null
    internal var invitationUrl = ""

    /**
     * If the dialog is already showing, this returns so the same fragment is not shown twice. The
     * show call needs fragmentManager, so it throws once the fragment is detached.
     */
    protected fun showDialogLoading() {
        if (progressDialog == null) {
            progressDialog = ProgressNoCancelDialogFragment().newInstance()
        }
        if (progressDialog != null) {
            if (progressDialog!!.dialog != null && progressDialog!!.dialog!!.isShowing) {
                return
            }
            progressDialog!!.show(fragmentManager!!, BaseFragment.TAG)
        }
    }

    /**
     * Does nothing unless the progress dialog exists and is showing, so it can be called on every
     * result path.
     */
    protected fun dismissDialogLoading() {
        if (progressDialog != null && progressDialog!!.dialog != null && progressDialog!!.dialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")

        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_invitation, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated: ")

        val activity = activity
        // The toolbar is set up only when the host is MainActivity; any other host leaves it as it
        // is.
        if (activity is MainActivity) {
            (activity.findViewById<View>(R.id.toolBar) as ConstraintLayout).visibility = View.VISIBLE
            (activity.findViewById<View>(R.id.tvToolBarTitle) as TextView).text = "招待"
            (activity.findViewById<View>(R.id.loToolBarBack) as ConstraintLayout).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.loToolBarBack).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    onBackKey();
                }
            })
        }

        requireView().findViewById<Button>(R.id.invitationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clicks are ignored under any other host, because the retry path depends on
                // MainActivity.
                if (this@InvitationFragment.activity is MainActivity) {
                    showDialogLoading()
                    getInvitationUrl()
                }
            }
        })
    }

    internal fun getInvitationUrl() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // A missing token is sent as an empty string; the server's answer to that is left to the
        // result branches below.
        val tokenCertification = prefs.getString("TOKEN_CERTIFICATION", "")

        EnvelopeAPI.getInstance().getInvitationUrl(tokenCertification, object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, response_code: Int?, error_detail: String?, json: JSONObject?) {
                // The progress dialog is dismissed before branching, so success, retry and failure
                // all clear it.
                dismissDialogLoading()
                if (result === EnvelopeAPI.Result.Success) {
                    Log.d(TAG, "getInvitationUrl: result=" + result + ", response_code=" + response_code + ", error_detail=" + error_detail + ", json=" + json)
                    val url = JSONParser.parseInvitationUrl(json)
                    // A null or empty URL ends the callback silently, with no dialog and no
                    // failure message.
                    if (!url.isNullOrEmpty()) {
                        try {
                            // A failure here shows the failure dialog instead. Once the fragment
                            // is detached, fragmentManager is null and the failure dialog, with no
                            // context either, shows nothing.
                            invitationUrl = JSONParser.parseInvitationUrl(json)
                            if (invitationUrl != "") {
                                val bundle = Bundle()
                                bundle.putString("invitationUrl", invitationUrl)

                                val newFragment = InvitationDialogFragment()
                                newFragment.arguments = bundle
                                // "tag" is the fragment manager tag given to the invitation
                                // dialog.
                                newFragment.show(fragmentManager!!, "tag")
                            }
                        } catch (e: Exception) {
                            failureDialog("", "")
                        }
                    }
                } else if (result === EnvelopeAPI.Result.ResponRepeat) {
                    val activity = activity
                    if (activity is MainActivity) {
                        val gooidTicket = activity.gooidManager.gooidTicket
                        // This maps cookie names to values. When names repeat, the later cookie
                        // overwrites the earlier one. A null cookie list sends an empty map.
                        val httpsCookies = HashMap<String, String>()
                        if (gooidTicket.httpsCookies != null) {
                            for (cookie in gooidTicket.httpsCookies) {
                                httpsCookies[cookie.name] = cookie.value
                            }
                        }

                        activity.postCertification(httpsCookies, object : MainActivity.RePostApi {
                            override fun rePost() {
                                // The retry calls the whole request again, so it re-reads the
                                // token from preferences rather than reusing the old value.
                                getInvitationUrl()
                            }
                        })
                    }
                } else {
                    // Non-success results with any code other than 400, or with no code, show
                    // nothing to the user.
                    if (response_code != null && response_code == 400) {
                        failureDialog("", "デバイスを登録しているユーザのみ招待可能です")
                    }
                }
            }
        })
    }

    /**
     * An empty string falls back to the default title or message, while null is passed through
     * unchanged. For example, failureDialog("", "") shows both defaults, and failureDialog("", X)
     * keeps message X.
     */
    internal fun failureDialog(title: String?, message: String?) {
        Log.d(TAG, "failureDialog: title=" + title + ", message=" + message)

        // Nothing to show once the screen has been left.
        val builder = AlertDialog.Builder(context ?: return)
        // Because the dialog cannot be cancelled, the OK button is the only way to close it.
        builder.setCancelable(false)
        builder.setTitle(if (title == "") "グループ招待" else title)
        builder.setMessage(if (message == "") "グループ招待に失敗しました。" else message)
        builder.setPositiveButton("OK") { dialogInterface, i -> }
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
    }

    override fun onPause() {
        Log.d(TAG, "onPause: ")
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        // This hides the soft keyboard for this fragment's window before the screen is swapped.
        val imm = (activity as? MainActivity)?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        (activity as? MainActivity)?.loadFragment(SettingFragment())
    }

    companion object {
        private const val TAG = "InvitationFragment"
    }
}
