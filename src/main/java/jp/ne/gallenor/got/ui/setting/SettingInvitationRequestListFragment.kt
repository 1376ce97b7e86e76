/*
 * Shows the pending invitation requests in a vertical list and lets the user approve or refuse
 * each one. When the view is created, it sets up the host activity's toolbar, attaches the adapter
 * to the list field and starts a load. Each load or answer reads the stored certification token,
 * shows a progress dialog and calls EnvelopeAPI asynchronously. On success the adapter's rows and
 * the empty-state text are updated, while a ResponRepeat result re-certifies through MainActivity
 * with the current cookies and then repeats the same call. Row clicks come back through
 * onInvitationItemClick, and the progress dialog is dismissed on each reply, on pause and on
 * destroy.
 */
package jp.ne.gallenor.got.ui.setting

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.ProgressDialogFragment
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.adapter.InvitationRequestAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.customview.AlertDialog1Btn
import jp.ne.gallenor.got.model.invitaion.InvitationRequestModel
import jp.ne.gallenor.got.util.DialogUtils

import org.json.JSONObject

/**
 * Acts as the adapter's click listener, so each row's approve or refuse tap arrives as a call
 * carrying that row's model and status string.
 */
class SettingInvitationRequestListFragment : Fragment(), InvitationRequestAdapter.OnClickInvitationItemListener {

    /**
     * Assigned in onViewCreated before the first load, since every API reply and the empty-state
     * check read it.
     */
    lateinit var adapter: InvitationRequestAdapter
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * Handed to the adapter at creation; a successful load replaces this field with the parsed
     * list and copies the rows into adapter.list.
     */
    var list = mutableListOf<InvitationRequestModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invitation_request_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Toolbar setup runs only when the host is MainActivity; under any other host the toolbar
        // is left as it is.
        val mainActivity = activity
        if(mainActivity != null && mainActivity is MainActivity) {
            mainActivity.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE

            val title = mainActivity.findViewById<TextView>(R.id.tvToolBarTitle)
            title.text = getString(R.string.label_invitation_request_list)

            mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            // The back button in the shared toolbar goes through onBackKey to the settings screen.
            mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackKey()
                }
            })
        }

        // Rows are laid out top to bottom in list order.
        val linearLayout = LinearLayoutManager(context)
        linearLayout.orientation = RecyclerView.VERTICAL
        linearLayout.reverseLayout = false
        requireView().findViewById<RecyclerView>(R.id.rcvList).layoutManager = linearLayout

        // Created once per view; both API calls show it, and every reply, onPause and onDestroy
        // dismiss it.
        progressDialog = ProgressDialogFragment().newInstance(this, getTargetRequestCode())

        adapter = InvitationRequestAdapter(list, this)
        requireView().findViewById<RecyclerView>(R.id.rcvList).adapter = adapter
        // Sets the empty-state text for whatever rows the list holds now, before the first load
        // answers.
        checkIfListIsEmptyAndShowNoListTextView()

        getInvitationRequestList()
    }

    fun getInvitationRequestList() {
        // A screen already left (an answer or a re-certification that came late) reloads nothing.
        if (!isAdded) return
        // A missing token becomes an empty string, which is still sent to the API.
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val certToken = sp.getString("TOKEN_CERTIFICATION", "")
        // Unlike the approve call, this one requires a fragment manager; the isAdded check above
        // returns first when the fragment is detached.
        progressDialog?.show(
            fragmentManager!!,
            SettingInvitationRequestListFragment::class.java.simpleName
        )
        EnvelopeAPI.getInstance()
            .getInvitationRequestList(certToken, object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    result: EnvelopeAPI.Result?,
                    reponseCode: Int?,
                    error_detail: String?,
                    json: JSONObject?
                ) {
                    Log.d(
                        TAG,
                        "postLightHome:result= " + result + ",reponseCode=" + reponseCode + ", error_detail=" + error_detail + ", json=" + json
                    )
                    progressDialog?.dismiss()
                    // Only Success and ResponRepeat are handled; any other result just closes the
                    // progress dialog and leaves the current rows in place.
                    if (result == EnvelopeAPI.Result.Success) {
                        //let's save list here
                        list = JSONParser.parseInvitaionRequestListResponse(json).request_list.toMutableList()
                        // The parsed rows are copied into adapter.list in place, then one full
                        // refresh redraws every row.
                        adapter.list.clear()
                        adapter.list.addAll(list)
                        adapter.notifyDataSetChanged()


                        //let's save status here
                        val isNotEmpty = list.isNotEmpty()
                        // Tells MainActivity through its LiveData whether any request remains;
                        // postValue allows this to run from whatever thread the API replies on.
                        if(isNotEmpty) {
                            (activity as? MainActivity)?.isGetInvitationRequestListNotEmptyLivedata()?.postValue(true)
                        } else {
                            (activity as? MainActivity)?.isGetInvitationRequestListNotEmptyLivedata()?.postValue(false)
                        }

                        checkIfListIsEmptyAndShowNoListTextView()
                    } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                        // A reply that arrives after the fragment has detached has no activity and
                        // stops here.
                        val mainActivity = activity ?: return
                        if (mainActivity is MainActivity) {
                            val gooidTicket = mainActivity.getGooidManager().gooidTicket

                            // Cookies are keyed by name, so a later cookie with the same name
                            // overwrites an earlier one; a null cookie list leaves the map empty.
                            val cookies: HashMap<String, String> = HashMap()
                            gooidTicket.httpsCookies?.let {
                                for (cookie in it) cookies[cookie.name] =
                                    cookie.value
                            }
                            // The rePost callback runs the whole load again, reading the token
                            // anew.
                            mainActivity.postCertification(
                                cookies,
                                object : MainActivity.RePostApi {
                                    override fun rePost() {
                                        getInvitationRequestList()
                                    }
                                })
                        }
                    }
                }
            })
    }

    /**
     * Sends one approve or refuse answer for the requester identified by from_user_id, passing
     * approveStatus through unchanged.
     */
    fun invitationRequestRequestApprove(
        invitationRequestModel: InvitationRequestModel,
        approveStatus: String
    ) {
        // Preferences are read through App.instance, so reading the token does not need this
        // fragment to be attached.
        val sp = PreferenceManager.getDefaultSharedPreferences(App.instance)
        val certToken = sp.getString("TOKEN_CERTIFICATION", "")
        // A screen already left (a re-certification that came late) still sends the answer.
        fragmentManager?.let { progressDialog?.show(it, SettingInvitationRequestListFragment::class.java.simpleName) }
        EnvelopeAPI.getInstance().postInvitationRequestApprove(
            certToken,
            invitationRequestModel.from_user_id,
            approveStatus,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    result: EnvelopeAPI.Result?,
                    reponseCode: Int?,
                    error_detail: String?,
                    json: JSONObject?
                ) {
                    Log.d(
                        TAG,
                        "invitationRequestRequestApprove:result= " + result + ",reponseCode=" + reponseCode + ", error_detail=" + error_detail + ", json=" + json
                    )
                    progressDialog?.dismiss()
                    // On success the answered row is removed locally instead of reloading,
                    // MainActivity.getInvitationRequestList is called, and a confirmation dialog
                    // names the requester.
                    if (result == EnvelopeAPI.Result.Success) {
                        // remove drops the first row equal to the model passed in; if none
                        // matches, the rows stay as they were.
                        adapter.list.remove(invitationRequestModel)
                        adapter.notifyDataSetChanged()
                        (activity as? MainActivity)?.getInvitationRequestList()
                        showInvitationRequestRequestApproveAlert(
                            invitationRequestModel,
                            approveStatus
                        )
                        checkIfListIsEmptyAndShowNoListTextView()
                    } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                        val mainActivity = activity ?: return
                        if (mainActivity is MainActivity) {
                            val gooidTicket = mainActivity.getGooidManager().gooidTicket

                            val cookies: HashMap<String, String> = HashMap()
                            gooidTicket.httpsCookies?.let {
                                for (cookie in it) cookies[cookie.name] =
                                    cookie.value
                            }
                            // The rePost callback sends the same model and status again.
                            mainActivity.postCertification(
                                cookies,
                                object : MainActivity.RePostApi {
                                    override fun rePost() {
                                        invitationRequestRequestApprove(
                                            invitationRequestModel,
                                            approveStatus
                                        )
                                    }
                                })
                        }
                    } else {
                        // Any other result shows the generic error dialog and reloads the list, so
                        // the rows reflect the server's current state.
                        showDialogError()
                        getInvitationRequestList()
                    }
                }
            })
    }

    /**
     * The only call in this file passes no argument, so the default empty string leads to the
     * fallback text "Error!"; a null detail does the same. Returns early when detached, since
     * requireContext would throw.
     */
    fun showDialogError(error_detail: String? = "") {
        if (!isAdded) return
        val msgError = if (error_detail.isNullOrEmpty()) "Error!" else error_detail
        DialogUtils.showDialog(
            requireContext(),
            msgError,
            "閉じる",
            false,
            object : AlertDialog1Btn.IClick {
                // Closing the dialog needs no further action.
                override fun clickBtnAction() {
                }
            })
    }

    /**
     * An approveStatus of "1" picks the member-added message; any other value, such as "2", picks
     * the refusal message. Both messages start with the requester's nickname, and nothing is shown
     * once the fragment is detached.
     */
    private fun showInvitationRequestRequestApproveAlert(invitationRequestModel: InvitationRequestModel, approveStatus: String) {
        if (!isAdded) return
        val msgApproved = if(approveStatus.equals("1")) {
            invitationRequestModel.nickname + "さんがメンバーに追加されました。"
        } else {
            invitationRequestModel.nickname + "さんの参加リクエストを拒否しました。"
        }
        DialogUtils.showDialog(requireContext(), msgApproved, "閉じる", false, object : AlertDialog1Btn.IClick {
            override fun clickBtnAction() {
            }
        })
    }

    fun checkIfListIsEmptyAndShowNoListTextView() {
        // Checked after every load and every approval so the empty-state text matches the rows
        // shown. A screen left before the answer has no view to update.
        if (adapter.list != null && adapter.list.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.tv_no_list_item)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.tv_no_list_item)?.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces this screen with a new SettingFragment; under any other host it only logs.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        val mainActivity = activity
        if(mainActivity != null && mainActivity is MainActivity) {
            mainActivity.loadFragment(SettingFragment())
        }
    }

    /**
     * Each row click goes straight to the API, with no confirmation step in between.
     */
    override fun onInvitationItemClick(request: InvitationRequestModel, approveStatus: String) {
        invitationRequestRequestApprove(request, approveStatus)
    }

    /**
     * Dismissing here keeps the progress dialog from staying up while the screen is not in front;
     * a reply that arrives later calls dismiss again.
     */
    override fun onPause() {
        Log.d(TAG, "onPause: ")
        progressDialog?.dismiss()
        super.onPause()
    }

    /**
     * Dismisses once more, covering a dialog shown after onPause by a reply or retry that arrived
     * late.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        progressDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SettingInvitationFra"
    }
}
