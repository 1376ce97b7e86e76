/*
 * Lets the user type a light's code and serial number, checks both locally, and asks EnvelopeAPI
 * whether that light can be activated. getParam runs first in onViewCreated because the fields it
 * fills decide whether an earlier check response is shown again as a purchase dialog. The API
 * callback routes on the response's result and adl_report values to GpsTermsFragment,
 * AddLightTermFragment or the purchase dialog. On ResponRepeat it runs a certificate login and
 * hands over a request to re-run the check; on other outcomes it shows a parsed error. Navigation
 * and toolbar setup only happen when the host activity is MainActivity.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import java.util.HashMap

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.customview.AlertDialog1Btn
import jp.ne.gallenor.got.gps.GpsTermsFragment
import jp.ne.gallenor.got.util.DialogUtils
import jp.ne.gallenor.got.util.showAlertDialog

import org.json.JSONObject

class AddTagFragment : Fragment() {

    /**
     * Filled by getParam from arguments. hlCode and serial are read only to show a stored response
     * again; the button handler reads the EditTexts afresh instead.
     */
    var hlCode = ""
    var serial = ""
    var from = 0
    var adlReport = false
    var isFromHLAddTag = false
    /**
     * Raw JSON of an earlier activability check passed in through arguments, or empty when none.
     * Anything of length two or less, such as "{}", is ignored in onViewCreated.
     */
    var paramPostCheckLightIsActivableJson = ""
    companion object {
        const val TAG = "AddTagFragment"

        /**
         * Set the bundle before the fragment is added so getParam can read it. The keys read are
         * hellolight_code, serial_no, from, adl_report, param_is_from_hello_light_add_tag and
         * param_post_check_light_is_activable_json.
         */
        fun newInstance(b: Bundle) : AddTagFragment {
            val fr = AddTagFragment()
            fr.arguments = b
            return fr
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_add_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        // Must come before the replay check at the end of this method, which reads the fields this
        // call sets.
        getParam()

        val activity = activity
        // Toolbar, title, back area and bottom navigation belong to MainActivity. Under any other
        // host they are left as they are and the back area gets no listener.
        if (activity is MainActivity) {
            val tbView = activity.findViewById<ConstraintLayout>(R.id.toolBar)
            tbView.visibility = View.VISIBLE
            val tvView = activity.findViewById<TextView>(R.id.tvToolBarTitle)
            tvView.text = "でんきゅうの追加"
            val loView = activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
            loView.visibility = View.VISIBLE

            val bottomView: BottomNavigationView =
                activity.findViewById(R.id.navigation)
            bottomView.visibility = View.VISIBLE

            val loViewBack = activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
            // Tapping the back area calls onBackKey, which loads LightListFragment.
            loViewBack.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    onBackKey()
                }
            })
        }

        requireView().findViewById<Button>(R.id.btnQrCode).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val activity = this@AddTagFragment.activity
                if (activity is MainActivity) {
                    activity.loadFragment(ScanQRCodeFragment())
                }
            }
        })

        requireView().findViewById<Button>(R.id.btnOpenLink).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both inputs are trimmed, so leading or trailing spaces don't count toward the
                // length rules below.
                val hlcode = requireView().findViewById<EditText>(R.id.edtHlCode).text.toString().trim()
                val serial = requireView().findViewById<EditText>(R.id.edtSerial).text.toString().trim()

                // Checks run in a fixed order and stop at the first failure, each showing one
                // alert. If context is null the alert is skipped, but the click still returns
                // without calling the API.
                if (hlcode.isEmpty() && serial.isEmpty()) {
                    if (context != null) {
                        context!!.showAlertDialog(
                            message = getString(R.string.msg_hlcode_serial_empty),
                            positiveText = getString(R.string.ok)
                        )
                    }
                    return
                }
                if (hlcode.isEmpty()) {
                    if (context != null) {
                        context!!.showAlertDialog(
                            message = getString(R.string.msg_hlcode_empty),
                            positiveText = getString(R.string.ok)
                        )
                    }
                    return
                }
                if (hlcode.length != 16) {
                    if (context != null) {
                        context!!.showAlertDialog(
                            message = getString(R.string.msg_hlcode_invalid),
                            positiveText = getString(R.string.ok)
                        )
                    }
                    return
                }

                // Needs the first hyphen at index 4 and the next one, searched from index 5, at
                // index 11. For example "ABCD-EFGHIJ-KLMN" passes: four characters, hyphen, six
                // characters, hyphen, four characters, sixteen in all.
                if (hlcode.length == 16 && (hlcode.indexOf(string = "-", startIndex = 0, ignoreCase = true) != 4 ||
                            hlcode.indexOf(string = "-", startIndex = 5, ignoreCase = true) != 11)
                ) {
                    if (context != null) {
                        context!!.showAlertDialog(
                            message = getString(R.string.msg_hlcode_split_invalid),
                            positiveText = getString(R.string.ok))
                    }
                    return
                }

                if (serial.isEmpty()) {
                    if (context != null) {
                        context!!.showAlertDialog(
                            message = getString(R.string.msg_serial_empty),
                            positiveText = getString(R.string.ok)
                            )
                    }
                    return
                }
                // A serial passes only at exactly ten characters after trimming; its characters
                // themselves are not checked.
                if (serial.length != 10) {
                    if (context != null) {
                        context!!.showAlertDialog(
                           message = getString(R.string.msg_serial_invalid),
                           positiveText = getString(R.string.ok))
                    }
                    return
                }
                // Reached only when every check above has passed.
                postActivateCheckList(hlcode,serial)
            }
        })

        // A focused field gets a white background and a colorPrimary underline. When it loses
        // focus, its background is removed and the underline goes back to gray_devider.
        requireView().findViewById<EditText>(R.id.edtHlCode).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<EditText>(R.id.edtHlCode).setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.white
                        )
                    )
                    requireView().findViewById<View>(R.id.lineHlCode).setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    requireView().findViewById<EditText>(R.id.edtHlCode).background = null
                    requireView().findViewById<View>(R.id.lineHlCode).setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.gray_devider
                        )
                    )
                }
            }
        // Same focus styling for the serial field and its lineSerial underline.
        requireView().findViewById<EditText>(R.id.edtSerial).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<EditText>(R.id.edtSerial).setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.white
                        )
                    )
                    requireView().findViewById<View>(R.id.lineSerial).setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    requireView().findViewById<EditText>(R.id.edtSerial).background = null
                    requireView().findViewById<View>(R.id.lineSerial).setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.gray_devider
                        )
                    )
                }
            }

        // Shows a stored response again as soon as the view is ready, using the code, serial and
        // adl_report from the same bundle.
        if (paramPostCheckLightIsActivableJson.length > 2){
            Log.e("qqq", "AddTag paramPostCheckLightIsActivableJson: $paramPostCheckLightIsActivableJson", )
            showResult2Dialog(paramPostCheckLightIsActivableJson,hlCode,serial,adlReport)
        }
    }

    fun getParam(){
        hlCode = arguments?.getString("hellolight_code") ?: ""
        serial = arguments?.getString("serial_no") ?: ""
        // getInt and getBoolean return 0 and false for an absent key, so the elvis defaults only
        // matter when arguments itself is null.
        from = arguments?.getInt("from") ?: 0
        adlReport = arguments?.getBoolean("adl_report") ?: false
        isFromHLAddTag = arguments?.getBoolean("param_is_from_hello_light_add_tag",false) ?: false
        paramPostCheckLightIsActivableJson = arguments?.getString("param_post_check_light_is_activable_json") ?: ""
    }

    fun postActivateCheckList(hlcode: String, serial: String) {
        // Certificate token from the default shared preferences; an empty string is sent when none
        // is stored.
        var cert =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString("TOKEN_CERTIFICATION", "")
        EnvelopeAPI.getInstance().postCheckLightIsActivable(cert,
            hlcode,
            serial,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    apiResult: EnvelopeAPI.Result,
                    httpCode: Int?,
                    errorMsg: String?,
                    o: JSONObject?
                ) {
                    Log.d(TAG, "postCheckLightIsActivable: json=" + o)
                    // On success, result "0" goes on to a terms screen, result "2" leads toward
                    // purchase, and any other result value does nothing.
                    if (apiResult == EnvelopeAPI.Result.Success) {
                        // optString turns a numeric result into text, so a JSON 0 still matches
                        // "0" below.
                        val result = o!!.optString("result")
                        val adlReport = o.optBoolean("adl_report")
                        if (result == "0") {
                            // When adl_report is true the flow goes through GpsTermsFragment, with
                            // the bundle flagged as coming from this screen. Otherwise it goes
                            // straight to AddLightTermFragment.
                            if (adlReport) {
                                val activity = activity
                                if (activity is MainActivity) {
                                    val b = Bundle()
                                    b.putString("hellolight_code", hlcode)
                                    b.putString("serial_no", serial)
                                    b.putInt("from", EditLightFragment.FROM_ADD_TAG)
                                    b.putBoolean("adl_report", adlReport)
                                    b.putBoolean("param_is_from_hello_light_add_tag", true)
                                    activity.loadFragment(GpsTermsFragment.newInstance(b))
                                }
                            } else {
                                val activity = activity
                                if (activity is MainActivity) {
                                    val b = Bundle()
                                    b.putString("hellolight_code", hlcode)
                                    b.putString("serial_no", serial)
                                    b.putBoolean("adl_report", adlReport)
                                    b.putInt("from", EditLightFragment.FROM_ADD_TAG)
                                    activity.loadFragment(AddLightTermFragment.newInstance(b))
                                }
                            }
                        } else if (result == "2"){
                            if (adlReport) {
                                val activity = activity
                                if (activity is MainActivity) {
                                    val b = Bundle()
                                    b.putString("hellolight_code", hlcode)
                                    b.putString("serial_no", serial)
                                    // The whole response is put into the bundle as text so a
                                    // screen that reads this key can later call showResult2Dialog
                                    // with it.
                                    b.putString("param_post_check_light_is_activable_json",o.toString())
                                    b.putInt("from", 7)
                                    b.putBoolean("adl_report", adlReport)
                                    b.putBoolean("param_is_from_hello_light_add_tag", true)
                                    activity.loadFragment(GpsTermsFragment.newInstance(b))
                                }
                            } else {
                                // Without adl_report, the purchase dialog is shown right away from
                                // the live response.
                                showResult2Dialog(o.toString(),hlcode,serial,adlReport)
                            }
                        }
                    } else if (apiResult == EnvelopeAPI.Result.ResponRepeat) {
                        // Copies each cookie name and value from the gooidTicket into a map and
                        // logs in with it through postCertification. The callback's rePost runs
                        // this same request again with the same code and serial.
                        activity?.let {
                            if (it is MainActivity) {
                                val ticket = it.gooidManager.gooidTicket
                                // 証明書のログインをする
                                val certValues = HashMap<String, String>()
                                if (ticket.httpsCookies != null) {
                                    for (l in ticket.httpsCookies) {
                                        certValues[l.name] = l.value
                                    }
                                }
                                it.postCertification(certValues, object : MainActivity.RePostApi {
                                    override fun rePost() {
                                        postActivateCheckList(hlcode, serial)
                                    }
                                })
                            }
                        }
                    } else {
                        // Any other outcome, including ones where o may be null, is turned into a
                        // message by JSONParser.parseErrorActivable and shown in an alert.
                        val msg = JSONParser.parseErrorActivable(o)
                        if (context != null) {
                            context!!.showAlertDialog(
                                message = msg,
                                positiveText = getString(R.string.ok))
                        }
                    }
                }
            })
    }

    /**
     * Called from the toolbar back area; it does nothing unless the host is MainActivity.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        val activity = activity
        if (activity is MainActivity) {
            activity.loadFragment(LightListFragment())
        }
    }

    /**
     * jsonString must be valid JSON, or the JSONObject constructor throws a JSONException before
     * any dialog appears. The purchase fields are read from it only when the dialog's button is
     * tapped.
     */
    fun showResult2Dialog(jsonString: String ,hlCode: String , serial: String, adlReport: Boolean){
        val json = JSONObject(jsonString)
        Log.e("rrr", "showResult2Dialog json: ${Gson().toJson(json)} ", )
        DialogUtils.showDialog(context!!,
            message = "商品を購入後、必ずwebページからアプリにお戻り下さい。\n購入途中で別ページに遷移した場合、正常に処理が行われない可能性があります。",
            action = "webページへ",
            false,
            object : AlertDialog1Btn.IClick {
                override fun clickBtnAction() {
                    // optString returns an empty string for a missing key, so absent fields are
                    // passed on as empty strings instead of failing.
                    val url = json.optString("url")
                    val svcid = json.optString("svcid")
                    val str_cd = json.optString("str_cd")
                    val gds_id = json.optString("gds_id")
                    val successUrl = json.optString("success_url")
                    val failureUrl = json.optString("failure_url")

                    val activity = activity
                    if (activity is MainActivity) {
                        val b = Bundle()
                        b.putString("param_url", url)
                        b.putString("hellolight_code", hlCode)
                        b.putString("serial_no", serial)
                        b.putString("param_url_success", successUrl)
                        b.putString("param_url_fail", failureUrl)
                        b.putString("svcid", svcid)
                        b.putString("str_cd", str_cd)
                        b.putString("gds_id", gds_id)
                        // Stores this screen's TAG under pram_tag_screen, together with the
                        // purchase parameters and the light's code, serial and adl_report.
                        b.putString("pram_tag_screen", AddTagFragment.TAG)
                        b.putBoolean("adl_report", adlReport)
                        activity.loadFragment(PurchaseLightFragment.newInstance(b))
                    }
                }
            })
    }
}
