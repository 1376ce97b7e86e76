/*
 * Edits or registers a light, collecting a room icon, two notification hours, a room name and, for
 * ADL-report lights, a gender and age, then sends them through EnvelopeAPI.postAddLight.
 * onViewCreated reads the arguments with getParam, builds the icon pager, wires the buttons and
 * picker dialogs, and then replaces the defaults with values from an existing Light. The listeners
 * and both post methods share state through fields: icon, litTime, leaveTime, genderStr, ageStr
 * and lightID. A successful save goes to ADLDetailsFragment or LightListFragment, ResponRepeat
 * re-certifies through MainActivity and retries, and any other result shows an alert. For
 * FROM_PURCHASE, postAddLightFromQR runs at once and keeps the returned light_id for the later
 * save.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.HashMap
import jp.ne.gallenor.got.adapter.PageImageAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.customview.EditLightViewPager
import jp.ne.gallenor.got.gps.GpsTermsFragment
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.ui.ADLDetailsFragment
import jp.ne.gallenor.got.util.DialogChooseGender
import jp.ne.gallenor.got.util.DialogChooseNumber
import jp.ne.gallenor.got.util.showAlertDialog
import org.json.JSONObject

class EditLightFragment : Fragment() {

    companion object {
        private const val TAG = "EditLightFragment"
        /**
         * Values for the "from" argument; this class branches only on FROM_PURCHASE,
         * FROM_ADLDETAIL, FROM_QRCODE and FROM_ADD_TAG.
         */
        const val FROM_QRCODE = 1
        const val FROM_LIGHT_LIST = 2
        const val FROM_ADD_TAG = 3
        const val FROM_PURCHASE = 4
        const val FROM_ADLDETAIL = 5
        const val FROM_QRCODE_WITH_RESULT_2 = 6
        const val FROM_ADD_TAG_WITH_RESULT_2 = 7

        /**
         * The bundle is read in getParam. Keys: "light", "hellolight_code", "serial_no", "from",
         * "svcid", "str_cd", "gds_id", "adl_report".
         */
        fun newInstance(b: Bundle): EditLightFragment {
            // The arguments are attached before the fragment is shown, so getParam can read them
            // in onViewCreated.
            val result =
                EditLightFragment()
            result.arguments = b
            return result
        }
    }

    /**
     * These two lists run in parallel: index i of each is pager page i, and initViewPager fills
     * both in the same order.
     */
    val listIcon = ArrayList<Int>()
    val listString = ArrayList<String>()
    /**
     * Assigned in initViewPager; onPageSelected reads its count to find the last page.
     */
    lateinit var adapter: PageImageAdapter
    /**
     * Created in onViewCreated, shown before each request and dismissed in the response callbacks.
     */
    private var progressDialog: ProgressDialogFragment? = null

    /**
     * Set in getParam before any use. Arguments without a code or serial leave these as "".
     */
    lateinit var hlCode: String
    lateinit var serial: String
    /**
     * Holds one of the FROM_* codes, or 0 when the argument is absent.
     */
    var from: Int = 0
    /**
     * Stays null for a new light unless a purchase post has stored the server's light_id. Done
     * replaces it with the Light's own lightId when that is present, and it is sent as the light
     * to update.
     */
    var lightID: String? = null
    /**
     * litTime and leaveTime are sent to the server as strings; their defaults match initLit and
     * initLeave, and dialog picks or the Light's stored values replace them.
     */
    var litTime = "8"
    var leaveTime = "3"
    var a = "3"
    /**
     * Holds the server icon code (1, 2, 3, 4 or 9) from getCurrentItem, not the pager index.
     */
    var icon: Int = 0
    /**
     * Pager index, kept in step by onPageSelected and by the next and back buttons.
     */
    var currentPage = 0
    var light: Light? = null
    var svcid = ""
    var strCd = ""
    var gdsId = ""
    var adlReport = false
    /**
     * These four are the numeric current choices; each is handed to its picker as the start value
     * and updated by the picker callback.
     */
    var initLit = 8
    var initLeave = 3
    var initGender = 1
    var initAge = 75

    /**
     * Both stay null unless ADL mode or a picker sets them, and they are sent to the server as
     * they stand.
     */
    var genderStr: String? = null
    var ageStr: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_light, container, false)
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart: ")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onStart: ")
    }

    override fun onDestroyView() {
        Log.d(TAG, "onDestroyView: ")
        super.onDestroyView()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroyView: ")

        super.onDestroy()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate: ")
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        progressDialog = ProgressDialogFragment().newInstance(this, targetRequestCode)
        val activity = activity
        // The toolbar is set up only under MainActivity, and its back area is routed to onBackKey
        // so the screen can decide where to go.
        if (activity is MainActivity) {
            val toolBar: ConstraintLayout = activity.findViewById(R.id.toolBar)
            toolBar.visibility = View.VISIBLE
            val title: TextView = activity.findViewById(R.id.tvToolBarTitle)
            title.text = "でんきゅうの編集"
            val back: ConstraintLayout = activity.findViewById(R.id.loToolBarBack)
            back.visibility = View.VISIBLE
            val navigation: BottomNavigationView = activity.findViewById(R.id.navigation)
            navigation.visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                onBackKey()
            }
        }
        // getParam must come first because the code below reads light, from and adlReport;
        // initViewPager must set the adapter before getCurrentItem, which returns 1 for page 0.
        getParam()

        initViewPager()
        icon = getCurrentItem()

        // The pager starts on page 0, so there is no earlier page to go back to.
        requireView().findViewById<LinearLayout>(R.id.imvBack).visibility = View.GONE
        // The step image appears only when a new light is being registered, that is, when no Light
        // was passed.
        if (light != null) {
            requireView().findViewById<ImageView>(R.id.imvStep).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.imvStep).visibility = View.VISIBLE
        }
        // ADL mode is on when either the Light or the argument asks for it. The pager is held on
        // page 0 (icon 1) with paging off, and the room name and arrows are hidden. Gender
        // defaults to "1" and age to initAge (75) unless the Light carries them; for example, a
        // Light age of "80" gives initAge 80 and ageStr "80".
        if (light?.adlReport == true || adlReport) {
            requireView().findViewById<LinearLayout>(R.id.llAdl).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvDescription).text =
                resources.getString(R.string.register_setting_ai)
            ageStr = initAge.toString()
            genderStr = "1"
            requireView().findViewById<EditLightViewPager>(R.id.viewPager).currentItem = 0
            requireView().findViewById<EditLightViewPager>(R.id.viewPager).setPagingEnabled(false)
            if (light?.gender != null) {
                // The stored gender and age must be numeric strings, because toInt throws on
                // anything else.
                initGender = light?.gender?.toInt()!!
                genderStr = light?.gender
            }
            if (light?.age != null) {
                initAge = light?.age?.toInt()!!
                ageStr = light?.age
            }
            // A code of 1 shows the male label, and any other value shows the female label.
            if (initGender == 1) {
                requireView().findViewById<TextView>(R.id.tvGender).text =
                    resources.getString(R.string.male)
            } else {
                requireView().findViewById<TextView>(R.id.tvGender).text =
                    resources.getString(R.string.female)
            }
            requireView().findViewById<Group>(R.id.groupRoomName).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.imvNext).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.imvBack).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llAdl).visibility = View.GONE
        }

        // The age label is filled in every mode, from initAge.
        requireView().findViewById<TextView>(R.id.tvAge).text = "${initAge}歳"
        // Next stops at the last page (size 5, index 4). For example, on page 3 it moves to page
        // 4, and onPageSelected then shows the room name field.
        requireView().findViewById<LinearLayout>(R.id.imvNext).setOnClickListener {
            if (currentPage + 1 < listIcon.size) {
                requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(++currentPage)
                icon = getCurrentItem()
            }
        }
        // Back stops at page 0; the pre-decrement updates currentPage before the pager moves.
        requireView().findViewById<LinearLayout>(R.id.imvBack).setOnClickListener {
            if (currentPage - 1 >= 0) {
                requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(--currentPage)
                icon = getCurrentItem()
            }
        }
        requireView().findViewById<ImageView>(R.id.imvClearText).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edtRoomName).setText("")
        }
        // The hour picker's callback updates the label, the string sent to the server and initLit,
        // so reopening the picker starts at the last choice.
        requireView().findViewById<LinearLayout>(R.id.llNotifyDayTime).setOnClickListener {
            val dialog = DialogChooseNumber().apply {
                this.value = initLit
                this.callback = {
                    this@EditLightFragment.requireView().findViewById<TextView>(R.id.tvChooseHour1).text =
                        "" + it + "時"
                    litTime = "" + it
                    initLit = it
                }
            }
            dialog.show(fragmentManager!!, "")
        }
        // This is the same picker with the OTHER type; its result feeds leaveTime and initLeave.
        requireView().findViewById<LinearLayout>(R.id.llNotifyOther).setOnClickListener {
            val dialog = DialogChooseNumber().apply {
                this.value = initLeave
                this.type = DialogChooseNumber.TYPE_CHOOSE_HOUR.OTHER
                this.callback = {
                    this@EditLightFragment.requireView().findViewById<TextView>(R.id.tvChooseHour2).text =
                        "" + it + "時間経過"
                    leaveTime = "" + it
                    initLeave = it
                }
            }
            dialog.show(fragmentManager!!, "")
        }
        // The gender choice updates the label, initGender for the next opening and genderStr for
        // the request.
        requireView().findViewById<LinearLayout>(R.id.llGender).setOnClickListener {
            val dialog = DialogChooseGender().apply {
                this.value = initGender
                this.callback = {
                    if (it == 1) {
                        this@EditLightFragment.requireView().findViewById<TextView>(R.id.tvGender).text =
                            this@EditLightFragment.resources.getString(R.string.male)
                    } else {
                        this@EditLightFragment.requireView().findViewById<TextView>(R.id.tvGender).text =
                            this@EditLightFragment.resources.getString(R.string.female)
                    }
                    initGender = it
                    genderStr = "$it"
                }
            }
            dialog.show(fragmentManager!!, "")
        }
        // The age picker uses the AGE type; its result updates the label, initAge and ageStr.
        requireView().findViewById<LinearLayout>(R.id.llAge).setOnClickListener {
            val dialog = DialogChooseNumber().apply {
                this.value = initAge
                this.type = DialogChooseNumber.TYPE_CHOOSE_HOUR.AGE
                this.callback = {
                    this@EditLightFragment.requireView().findViewById<TextView>(R.id.tvAge).text =
                        "" + it + "歳"
                    initAge = it
                    ageStr = "$it"
                }
            }
            dialog.show(fragmentManager!!, "")
        }
        // Validation reads the label texts, not litTime or leaveTime, checking both labels first,
        // then each one, and stops at the first alert.
        requireView().findViewById<Button>(R.id.btnDone).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.tvChooseHour1).text.toString().isEmpty()
                && requireView().findViewById<TextView>(R.id.tvChooseHour2).text.toString()
                    .isEmpty()
            ) {
                context?.showAlertDialog(
                    message = getString(R.string.msg_lit_off_leave_on_empty),
                    positiveText = getString(R.string.ok)
                )
                return@setOnClickListener
            }
            if (requireView().findViewById<TextView>(R.id.tvChooseHour1).text.toString().isEmpty()
            ) {
                context?.showAlertDialog(
                    message = getString(R.string.msg_lit_off_empty),
                    positiveText = getString(R.string.ok)
                )
                return@setOnClickListener
            }
            if (requireView().findViewById<TextView>(R.id.tvChooseHour2).text.toString().isEmpty()
            ) {
                context?.showAlertDialog(
                    message = getString(R.string.msg_leave_on_empty),
                    positiveText = getString(R.string.ok)
                )
                return@setOnClickListener
            }
            // Icon 9 is the last, "other" page, the only one that shows the room name field, so
            // only that page requires a non-blank name.
            if (icon == 9) {
                val roomName = requireView().findViewById<EditText>(R.id.edtRoomName).text.toString()
                if (roomName.trim().isEmpty()) {
                    context?.showAlertDialog(
                        message = getString(R.string.msg_room_name_empty),
                        positiveText = getString(R.string.ok)
                    )
                    return@setOnClickListener
                }
            }
            // The dialog stays up until postAddLight's callback dismisses it. An existing Light's
            // id takes priority; otherwise lightID keeps any value stored by a purchase post.
            progressDialog?.show(fragmentManager!!, TAG)
            light?.apply {
                if (this.lightId != null) {
                    lightID = this.lightId
                }
            }
            postAddLight()
        }

        // The defaults are set after the listeners are wired, and the Light's stored values
        // override them below.
        initLit = 8
        requireView().findViewById<TextView>(R.id.tvChooseHour1).text = "" + initLit + "時"
        initLeave = 3
        requireView().findViewById<TextView>(R.id.tvChooseHour2).text = "" + initLeave + "時間経過"

        // Maps a stored icon code back to its page, the reverse of getCurrentItem; for example,
        // "9" selects page 4. An unknown code leaves the pager where it is.
        light?.apply {
            when (this.icon) {
                "1" -> requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(0)
                "2" -> requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(1)
                "3" -> requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(2)
                "4" -> requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(3)
                "9" -> requireView().findViewById<EditLightViewPager>(R.id.viewPager)
                    .setCurrentItem(4)
            }
            // currentPage is read back here so the next and back buttons count from the restored
            // page.
            currentPage = requireView().findViewById<EditLightViewPager>(R.id.viewPager).currentItem
            litTime = this.litoffnotificationTime
            leaveTime = this.leaveonnotificationTime
            // The labels and pickers change only for non-empty stored hours; toInt needs numeric
            // strings.
            if (!this@EditLightFragment.litTime.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.tvChooseHour1).text =
                    this@EditLightFragment.litTime + "時"
                initLit = this@EditLightFragment.litTime.toInt()
            }
            if (!this@EditLightFragment.leaveTime.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.tvChooseHour2).text =
                    this@EditLightFragment.leaveTime + "時間経過"
                initLeave = this@EditLightFragment.leaveTime.toInt()
            }
            // The literal text "null" is treated as no room name.
            if (!this.roomName.isNullOrEmpty() && this.roomName != "null") {
                requireView().findViewById<EditText>(R.id.edtRoomName).setText(this.roomName)
            }
        }

        // A purchase flow registers at once with the defaults and the current page, so the
        // server's light_id is in lightID before the user presses Done.
        if (from == FROM_PURCHASE) {
            postAddLightFromQR()
        }
    }

    /**
     * Reads the token from default shared preferences ("" when absent) and sends every field, with
     * the room name trimmed. On success, FROM_ADLDETAIL copies the new hours, gender and age into
     * the Light so the details screen shows them; other sources return to the light list.
     * ResponRepeat re-certifies and calls this method again through rePost. Any other result shows
     * the server's message, or a generic one when there is none.
     */
    fun postAddLight() {
        val token = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("TOKEN_CERTIFICATION", "")
        EnvelopeAPI.getInstance().postAddLight(
            token,
            lightID,
            hlCode,
            serial,
            icon.toString(),
            requireView().findViewById<EditText>(R.id.edtRoomName).text.toString().trim(),
            litTime,
            leaveTime,
            svcid,
            strCd,
            gdsId,
            genderStr,
            ageStr
        ) { result: EnvelopeAPI.Result, responseCode: Int?, _: String?, json: JSONObject ->
            Log.d(TAG, "postAddLight: json : $json")
            if (result == EnvelopeAPI.Result.Success) {
                if (from == FROM_ADLDETAIL) {
                    Bundle().let {
                        light?.litoffnotificationTime = litTime
                        light?.leaveonnotificationTime = leaveTime
                        light?.gender = genderStr
                        light?.age = ageStr
                        it.putParcelable("light", light)
                        val adlDetailsFragment =
                            ADLDetailsFragment.newInstance(
                                it
                            )
                        (activity as? MainActivity)?.loadFragment(adlDetailsFragment)
                    }
                } else {
                    val lightListFragment = LightListFragment()
                    (activity as? MainActivity)?.loadFragment(lightListFragment)
                }
            } else if (result == EnvelopeAPI.Result.ResponRepeat) { // try again
                val activity = activity
                if (activity is MainActivity) {
                    val gooidTicket = activity.gooidManager.gooidTicket
                    // Builds the cookie map from the ticket's cookies, keyed by name; if a name
                    // repeats, the later value wins.
                    val cookie: MutableMap<String, String> = HashMap()
                    val httpsCookies = gooidTicket.httpsCookies
                    if (httpsCookies != null) {
                        for (httpCookie in httpsCookies) {
                            cookie[httpCookie.name] = httpCookie.value
                        }
                    }
                    activity.postCertification(
                        cookie,
                        object : MainActivity.RePostApi {
                            override fun rePost() {
                                postAddLight()
                            }
                        })
                }
            } else {
                val errMsg = JSONParser.parseError(json)
                if (errMsg.isNullOrEmpty()) {
                    context?.showAlertDialog(
                        message = getString(R.string.err_not_define),
                        positiveText = getString(R.string.ok)
                    )
                } else {
                    context?.showAlertDialog(
                        message = errMsg, positiveText = getString(R.string.ok)
                    )
                }
            }
            progressDialog?.dismiss()
        }
    }

    /**
     * Sends the same request as postAddLight but takes the light id straight from the Light and
     * does not navigate. On success it keeps the returned light_id for the later save; org.json's
     * optString gives "" rather than null when the key is absent. Retry and error handling mirror
     * postAddLight.
     */
    fun postAddLightFromQR() {
        val token = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("TOKEN_CERTIFICATION", "")
        progressDialog?.show(fragmentManager!!, TAG)
        EnvelopeAPI.getInstance().postAddLight(
            token, light?.lightId, hlCode, serial, icon.toString(),
            requireView().findViewById<EditText>(R.id.edtRoomName).text.toString().trim(),
            litTime, leaveTime, svcid, strCd, gdsId, genderStr, ageStr
        ) { result: EnvelopeAPI.Result, responseCode: Int?, _: String?, json: JSONObject ->
            Log.d(TAG, "postAddLight: json : $json")
            if (result == EnvelopeAPI.Result.Success) {
                val newLightId = json.optString("light_id")
                if (newLightId != null) {
                    lightID = newLightId
                }
            } else if (result == EnvelopeAPI.Result.ResponRepeat) { // try again
                val activity = activity
                if (activity is MainActivity) {
                    val gooidTicket = activity.gooidManager.gooidTicket
                    val cookie: MutableMap<String, String> = HashMap()
                    val httpsCookies = gooidTicket.httpsCookies
                    if (httpsCookies != null) {
                        for (httpCookie in httpsCookies) {
                            cookie[httpCookie.name] = httpCookie.value
                        }
                    }
                    activity.postCertification(
                        cookie,
                        object : MainActivity.RePostApi {
                            override fun rePost() {
                                postAddLightFromQR()
                            }
                        })
                }
            } else {
                val errMsg = JSONParser.parseError(json)
                if (errMsg.isNullOrEmpty()) {
                    context?.showAlertDialog(
                        message = getString(R.string.err_not_define),
                        positiveText = getString(R.string.ok)
                    )
                } else {
                    context?.showAlertDialog(
                        message = errMsg, positiveText = getString(R.string.ok)
                    )
                }
            }
            progressDialog?.dismiss()
        }
        progressDialog?.dismiss()
    }

    /**
     * The five pages come in a fixed order: toilet, sofa, bathroom, entrance, other.
     * getCurrentItem and the icon-restore block in onViewCreated both depend on this order, so the
     * three must change together.
     */
    fun initViewPager() {
        listIcon.add(R.drawable.devicelist_toilet_bg_icon)
        listIcon.add(R.drawable.devicelist_sofa_bg_icon)
        listIcon.add(R.drawable.devicelist_bathroom_bg_icon)
        listIcon.add(R.drawable.devicelist_door_bg_icon)
        listIcon.add(R.drawable.devicelist_other_bg_icon)

        listString.add(getString(R.string.toilet))
        listString.add(getString(R.string.sofa))
        listString.add(getString(R.string.bathroom))
        listString.add(getString(R.string.entrance))
        listString.add(getString(R.string.other))

        requireView().findViewById<TextView>(R.id.tvDescriptionImage).text = listString[0]
        adapter = PageImageAdapter(listIcon)
        requireView().findViewById<EditLightViewPager>(R.id.viewPager).adapter = adapter
        requireView().findViewById<EditLightViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    Log.d("", ": ")
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    Log.d("", ": ")
                }

                // On each page change this updates currentPage, the caption and icon. Only the
                // last page shows the room name and hides next, and page 0 hides back. A Light
                // with adlReport set hides all three whatever the page; this check reads the Light
                // only, not the argument.
                override fun onPageSelected(position: Int) {
                    currentPage = position
                    requireView().findViewById<TextView>(R.id.tvDescriptionImage).text =
                        listString[position]
                    if (position == adapter.count - 1) {
                        requireView().findViewById<Group>(R.id.groupRoomName).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.imvNext).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.imvNext).visibility =
                            View.VISIBLE
                        requireView().findViewById<Group>(R.id.groupRoomName).visibility =
                            View.GONE
                    }
                    if (position == 0) {
                        requireView().findViewById<LinearLayout>(R.id.imvBack).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.imvBack).visibility =
                            View.VISIBLE
                    }
                    if (light != null) {
                        if (light!!.adlReport) {
                            requireView().findViewById<Group>(R.id.groupRoomName).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.imvNext).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.imvBack).visibility =
                                View.GONE
                        }
                    }
                    icon = getCurrentItem()
                }
            })
    }

    /**
     * Missing keys fall back to "", 0 or false, so later code never sees null for these fields
     * except light.
     */
    fun getParam() {
        light = arguments?.getParcelable("light")
        hlCode = arguments?.getString("hellolight_code") ?: ""
        serial = arguments?.getString("serial_no") ?: ""
        from = arguments?.getInt("from") ?: 0
        svcid = arguments?.getString("svcid") ?: ""
        strCd = arguments?.getString("str_cd") ?: ""
        gdsId = arguments?.getString("gds_id") ?: ""
        adlReport = arguments?.getBoolean("adl_report") ?: false
    }

    // Maps the selected pager page to the icon code sent to the server
    fun getCurrentItem(): Int {
        // Page 4 yields 9, not 5, and any other index falls back to 1; for example, page 2
        // (bathroom) gives 3.
        return when (requireView().findViewById<EditLightViewPager>(R.id.viewPager).currentItem) {
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            4 -> 9
            else -> 1
        }
    }

    /**
     * The checks run in priority order. A FROM_ADLDETAIL launch returns the Light unchanged to its
     * details screen, and any other existing Light goes back to the list. A new light from the QR
     * or add-tag flow returns to GpsTermsFragment, carrying the code, serial and ADL flag, always
     * marked FROM_ADD_TAG. Everything else goes to the list.
     */
    fun onBackKey() {
        if (from == FROM_ADLDETAIL) {
            Bundle().let {
                it.putParcelable("light", light)
                val adlDetailsFragment =
                    ADLDetailsFragment.newInstance(
                        it
                    )
                (activity as? MainActivity)?.loadFragment(adlDetailsFragment)
            }
        } else if (light != null) {
            Log.d(TAG, "onBackKey: ")
            (activity as? MainActivity)?.loadFragment(LightListFragment())
        } else if (from == FROM_QRCODE || from == FROM_ADD_TAG) {
            (activity as? MainActivity)?.let {
                val bundle = Bundle()
                bundle.putString("hellolight_code", hlCode)
                bundle.putString("serial_no", serial)
                bundle.putInt("from", FROM_ADD_TAG)
                bundle.putBoolean("adl_report", adlReport)
                bundle.putBoolean(
                    "param_is_from_hello_light_add_tag",
                    true
                )

                it.loadFragment(
                    GpsTermsFragment.newInstance(
                        bundle
                    )
                )
            }
        } else {
            Log.d(TAG, "onBackKey: ")
            (activity as? MainActivity)?.loadFragment(LightListFragment())
        }
    }
}
