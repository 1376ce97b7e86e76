/*
 * Lets the user choose a gender and an age for a light passed in the fragment arguments, sends
 * both to the server, and then returns to the details screen. readParameter fills the two labels,
 * so it must run after the view exists. The dialog callbacks keep the string and integer forms of
 * each value in step. postADSetting posts with the stored token. On success it writes the values
 * back into light and calls onBackKey. On ResponRepeat it asks MainActivity to re-certify and then
 * retries itself.
 */
package jp.ne.gallenor.got.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.util.DialogChooseGender
import jp.ne.gallenor.got.util.DialogChooseNumber

import org.json.JSONObject

class ADLSettingFragment : Fragment() {

    /**
     * Read from the "light" argument by readParameter; postADSetting and onBackKey both use it,
     * and postADSetting asserts it is non-null.
     */
    var light: Light? = null
    /**
     * String forms sent to the API; the defaults "1" and "60" are kept when light has no gender or
     * age.
     */
    var genderStr: String? = "1"
    var ageStr: String? = "60"
    /**
     * Integer forms that seed the dialogs and labels; 1 shows the male label, any other value
     * shows female.
     */
    var initGender: Int = 1
    var initAge: Int = 60

    companion object {
        /**
         * The bundle is expected to hold a Parcelable Light under "light", which readParameter
         * reads later.
         */
        fun newInstance(b: Bundle): ADLSettingFragment {
            val fragment = ADLSettingFragment()
            fragment.arguments = b
            return fragment
        }

        const val TAG = "ADLSettingFragment"

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_adl_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        //Toolbarの変更
        val activity = activity
        // The toolbar is changed only when the host is MainActivity; its back area routes to
        // onBackKey.
        if(activity is MainActivity) {
            activity.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
            activity.findViewById<TextView>(R.id.tvToolBarTitle).text = resources.getText(R.string.adl_setting)
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener { onBackKey() }
            activity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        }

        // Safe to touch the view here, because onViewCreated runs after onCreateView has inflated
        // the layout.
        readParameter()

        requireView().findViewById<RelativeLayout>(R.id.llGender).setOnClickListener {
            val genderDialog = DialogChooseGender()
            // Updates the label and both stored forms, so the next dialog opens on the chosen
            // value and the post sends it.
            genderDialog.callback = { gender: Int -> run {
                if(gender == 1){
                    requireView().findViewById<TextView>(R.id.tvGender).text = resources.getString(R.string.male)
                }else{
                    requireView().findViewById<TextView>(R.id.tvGender).text = resources.getString(R.string.female)
                }
                initGender = gender
                genderStr = gender.toString()
            } }
            genderDialog.value = initGender
            genderDialog.show(fragmentManager!!,"")
        }

        requireView().findViewById<RelativeLayout>(R.id.llAge).setOnClickListener {
            val ageDialog = DialogChooseNumber()
            ageDialog.callback = { age: Int -> run {
                requireView().findViewById<TextView>(R.id.tvAge).text = "$age" + "歳"
                initAge = age
                ageStr = age.toString()
            } }
            ageDialog.value = initAge
            ageDialog.type = DialogChooseNumber.TYPE_CHOOSE_HOUR.AGE
            ageDialog.show(fragmentManager!!,"")
        }

        requireView().findViewById<Button>(R.id.btnSetting).setOnClickListener {
            postADSetting()
        }

    }

    /**
     * Copies gender and age from light when present, for example gender "2" gives initGender 2 and
     * the female label. toInt throws NumberFormatException on a non-numeric string.
     */
    fun readParameter(){
        this.light = arguments?.getParcelable<Light>("light")

        if(light?.gender != null) {
            genderStr = light?.gender
            initGender = light?.gender?.toInt()!!
        }
        if(light?.age!= null){
            ageStr = light?.age
            initAge = light?.age?.toInt()!!
        }

        if(initGender == 1){
            requireView().findViewById<TextView>(R.id.tvGender).text = resources.getString(R.string.male)
        }else{
            requireView().findViewById<TextView>(R.id.tvGender).text = resources.getString(R.string.female)
        }
        requireView().findViewById<TextView>(R.id.tvAge).text = "$initAge" + "歳"
    }

    fun postADSetting(){
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // Falls back to an empty string when no token has been stored.
        val token = preference.getString("TOKEN_CERTIFICATION","")
        val envelopeApi = EnvelopeAPI.getInstance()
        envelopeApi.let {
            it.postADLLightAISetting(token, light!!.serialNo,genderStr,ageStr,object : EnvelopeAPI.CompletionWithJSON{
                override fun completion(result: EnvelopeAPI.Result?, reponseCode: Int?, error_detail: String?, json: JSONObject?) {
                    Log.d("TimelineFragment","postADLLightAISetting:result= $result" + ",reponseCode=" + reponseCode + ", error_detail=" + error_detail + ", json=" + json)

                    when(result){
                        // The parsed list is only logged. light is updated before onBackKey, so
                        // the details screen receives the new values.
                        EnvelopeAPI.Result.Success -> {
                            val infoList = JSONParser.parseADLAlert(json)
                            Log.e("rrr", "postADLLightAISetting infoList: $infoList")
                            light!!.gender = genderStr
                            light!!.age = ageStr
                            onBackKey()
                        }
                        // Copies the ticket's cookies into a name-to-value map, where a repeated
                        // name keeps the last value. After certification, the rePost callback runs
                        // postADSetting again.
                        EnvelopeAPI.Result.ResponRepeat ->{
                            val fragmentActivity = activity
                            if(fragmentActivity is MainActivity){
                                val gooidTicket = fragmentActivity.gooidManager.getGooidTicket()
                                val cookies = HashMap<String,String>()
                                gooidTicket.httpsCookies?.let{cookieArr ->
                                    cookieArr.forEach { cookie ->
                                        cookies[cookie.name] = cookie.value
                                    }
                                }
                                fragmentActivity.postCertification(cookies, object : MainActivity.RePostApi{
                                    override fun rePost() {
                                        postADSetting()
                                    }
                                })
                            }
                        }
                        else -> {}
                    }
                }
            } )
        }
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

    /**
     * Opens a new ADLDetailsFragment carrying the current light, but only when the host is
     * MainActivity.
     */
    fun onBackKey() {
        Log.d("ADLDetailsFragment", "onBackKey: ")
        val bundle = Bundle()
        bundle.putParcelable("light", light)
        val fragment = ADLDetailsFragment.newInstance(bundle)
        val activity = activity
        if(activity is MainActivity) {
            activity.loadFragment(fragment)

        }

    }

}
