/*
 * Shows two push-notification switches, loads their saved state from the server and sends each
 * change back, keeping a no-cancel progress dialog up while a request is out. onViewCreated sets
 * up the host activity's toolbar, fills `list` with two entries and starts the list request.
 * getNotificationConfigList copies the server's statuses into `list` and the switches, and only
 * then attaches the switch listeners, each of which calls postConfigNotify. When a request answers
 * ResponRepeat, both requests build a cookie map from the activity's ticket, call
 * postCertification and run themselves again from rePost. `list` is the shared record of what the
 * server holds, read when a failed change has to be undone.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import jp.ne.gallenor.got.adapter.PushSetting
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.ui.setting.SettingFragment
import org.json.JSONObject
import java.net.HttpCookie

class NotifySettingFragment : Fragment() {

    /**
     * Set only in onDestroyView; the list request's Success branch checks it so that an answer
     * arriving after the view is gone does not touch the missing views.
     */
    var isDestroyView = false
    private lateinit var progressDialog: ProgressNoCancelDialogFragment
    /**
     * Index 0 stands for server type "4" and switchButton, index 1 for type "5" and
     * switchButtonLocation; a status of "1" means on.
     */
    var list: ArrayList<PushSetting> = ArrayList()
    var isFirst = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notify_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupDialogLoading()

        activity?.let {
            (it as? MainActivity)?.let { activity ->
                activity.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.tvToolBarTitle).text = "プッシュ通知設定"
                activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility =
                    View.VISIBLE
                activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onBackKey()
                        }
                    })
            }
        }

        // The order of these two adds fixes the index mapping that the rest of the class relies
        // on.
        list.add(PushSetting("でんきゅう", "通知"))
        list.add(PushSetting("いまここ", "全て"))

        // The dialog stays up until the list request answers (a ResponRepeat, until its retry
        // answers).
        showDialogLoading()
        getNotificationConfigList()
    }

    private fun setupDialogLoading() {
        progressDialog = ProgressNoCancelDialogFragment().newInstance()
    }

    fun getNotificationConfigList() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Falls back to an empty token when none is stored, and the request is still sent.
        val token = sharedPreferences.getString("TOKEN_CERTIFICATION", "")

        EnvelopeAPI.getInstance().postConfigNotifyList(
            token,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    result: EnvelopeAPI.Result?,
                    code: Int?,
                    message: String?,
                    json: JSONObject?
                ) {
                    Log.d(TAG, "postConfigNotifyList: json=$json")
                    if (result == EnvelopeAPI.Result.Success) {

                        if (!isDestroyView) {

                            dismissDialogLoading()

                            // If the parsed list is null or empty, the switches keep their layout
                            // state, but the listeners below are still attached.
                            val notify = JSONParser.parseConfigList(json)
                            if (notify != null && notify.size > 0) {

                                // Entries of any type other than "4" or "5" are ignored; if a type
                                // repeats, the last entry wins.
                                for (model in notify) {
                                    if (model.type == "4") {
                                        list[0].status = model.status
                                    }
                                    if (model.type == "5") {
                                        list[1].status = model.status
                                    }
                                }
                                // The switches are set before any listener exists, so loading the
                                // saved state does not send it back to the server; any status
                                // other than "1" leaves a switch off.
                                view!!.findViewById<Switch>(R.id.switchButton).isChecked =
                                    list[0].status == "1"
                                view!!.findViewById<Switch>(R.id.switchButtonLocation).isChecked =
                                    list[1].status == "1"
                            }

                            // Each toggle shows the dialog first, and the dialog stays up until
                            // postConfigNotify's answer dismisses it.
                            view!!.findViewById<Switch>(R.id.switchButton)
                                .setOnCheckedChangeListener(object :
                                    CompoundButton.OnCheckedChangeListener {
                                    override fun onCheckedChanged(
                                        buttonView: CompoundButton?,
                                        isChecked: Boolean
                                    ) {
                                        showDialogLoading()
                                        postConfigNotify(isChecked)
                                    }
                                })

                            view!!.findViewById<Switch>(R.id.switchButtonLocation)
                                .setOnCheckedChangeListener(object :
                                    CompoundButton.OnCheckedChangeListener {
                                    override fun onCheckedChanged(
                                        buttonView: CompoundButton?,
                                        isChecked: Boolean
                                    ) {
                                        showDialogLoading()
                                        postConfigNotify(isChecked, "5")
                                    }
                                })
                        }
                    } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                        activity?.let {
                            (it as? MainActivity)?.let { activity ->

                                val restoreTicket = activity.gooidManager.gooidTicket

                                // Maps each cookie name to its value for postCertification; if a
                                // name repeats, the later cookie's value replaces the earlier one.
                                val jar: MutableMap<String, String> = HashMap()
                                if (restoreTicket.httpsCookies != null) {
                                    var cookie: HttpCookie
                                    for (i in restoreTicket.httpsCookies.indices) {
                                        cookie = restoreTicket.httpsCookies.get(i)
                                        jar[cookie.name] = cookie.value
                                    }
                                }

                                // The retry in rePost issues the whole list request again with a
                                // freshly read token.
                                activity.postCertification(jar, object : MainActivity.RePostApi {
                                    override fun rePost() {
                                        getNotificationConfigList()
                                    }
                                })
                            }
                        }
                    } else {
                        // For any other result, the dialog closes and the switches keep whatever
                        // state they have.
                        dismissDialogLoading()
                    }
                }

            }
        )
    }

    /**
     * `type` selects the setting: "4" maps to index 0 and switchButton, and any other value maps
     * to index 1 and switchButtonLocation. For example, ("5", true) stores "1" in list[1] on
     * success.
     */
    fun postConfigNotify(isChecked: Boolean, type: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val token = sharedPreferences.getString("TOKEN_CERTIFICATION", "")

        EnvelopeAPI.getInstance().postConfigNotify(
            token,
            type,
            isChecked,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    result: EnvelopeAPI.Result?,
                    code: Int?,
                    message: String?,
                    json: JSONObject?
                ) {
                    Log.d(TAG, "postConfigNotify: json=$json")
                    if (result == EnvelopeAPI.Result.Success) {

                        dismissDialogLoading()
                        // What the server now holds, for putting the switch back after a failure.
                        list[if (type == "4") 0 else 1].status = if (isChecked) "1" else "0"

                        Log.d(TAG, "user_id: ${json!!.optString("user_id")}")
                    } else if (result == EnvelopeAPI.Result.ResponRepeat) {

                        activity?.let {
                            (it as? MainActivity)?.let { activity ->

                                val restoreTicket = activity.gooidManager.gooidTicket

                                val jar: MutableMap<String, String> = HashMap()
                                if (restoreTicket.httpsCookies != null) {
                                    for (cookie in restoreTicket.httpsCookies) {
                                        jar[cookie.name] = cookie.value
                                    }
                                }

                                // The retry repeats the same change, so the dialog shown for the
                                // first try stays up until the retry answers.
                                activity.postCertification(jar, object : MainActivity.RePostApi {
                                    override fun rePost() {
                                        postConfigNotify(isChecked, type)
                                    }
                                })
                            }
                        }
                    } else {
                        // The switch goes back to what the server holds (its listener then sends
                        // that state, which changes nothing) before the dialog goes.
                        view?.findViewById<Switch>(if (type == "4") R.id.switchButton else R.id.switchButtonLocation)
                            ?.isChecked = list[if (type == "4") 0 else 1].status == "1"
                        dismissDialogLoading()
                    }
                }

            }
        )
    }
    
    /**
     * Used by the notification switch; it always sends type "4".
     */
    fun postConfigNotify(isChecked: Boolean) {


        postConfigNotify(isChecked, "4")
    }


    fun showDialogLoading() {
        // Skips show() when the dialog is already showing (drawn or not yet), so a second request
        // before the first returns doesn't add it twice.
        if (progressDialog.dialog?.isShowing != true) {
            // Needs a fragment manager, so it must only be called while the fragment is attached.
            progressDialog.show(fragmentManager!!, TAG)
        }
    }

    fun dismissDialogLoading() {
        // Dismisses only while the dialog is showing, so a second dismiss, or one with no dialog
        // up, does nothing.
        if (progressDialog.dialog?.isShowing == true) {
            progressDialog.dismiss()
        }
    }

    /**
     * Leaves the screen by having the host activity load a new SettingFragment; it does nothing if
     * the host is not a MainActivity.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(SettingFragment())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isDestroyView = true
    }

    companion object {
        private const val TAG = "NotifySettingFragment"
    }
}
