/*
 * Shows a weekly report for one light: the alert texts, a per-day count graph and a count-by-time
 * graph. onViewCreated sets up the host toolbar, then reads the light from the arguments, fixes
 * the current week and starts a request for it, then builds the graph list. Each request goes
 * through getLightUpHistory, whose success callback fills the alert views (bindData) and the
 * graphs (bindGraph). The arrow buttons move dateOfData by seven days and call reloadData again. A
 * ResponRepeat answer re-certifies through MainActivity and then repeats the same request.
 */
package jp.ne.gallenor.got.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.co.ralsanor.gooid.sdk.GooidTicket
import jp.ne.gallenor.got.EditLightFragment
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.ProgressDialogFragment
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.TimelineFragment
import jp.ne.gallenor.got.adapter.AdlGraphAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.customview.AlertDialogADLReport
import jp.ne.gallenor.got.customview.LightCountDayGraph
import jp.ne.gallenor.got.customview.LightCountNumGraph
import jp.ne.gallenor.got.model.ADLLightHistory
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.util.ADLDataUtils
import jp.ne.gallenor.got.util.DateFormats

import org.json.JSONObject

/**
 * Handles its own arrow and report-link clicks through onClick. The light comes from the "light"
 * entry of the arguments passed to newInstance.
 */
class ADLDetailsFragment : Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "ADLDetailsFragment"
        fun newInstance(b: Bundle) =
                ADLDetailsFragment().apply {
                    arguments = b
                }
    }

    /**
     * Created once per view in onViewCreated. It is shown before each request and dismissed in the
     * callback, onPause and onDestroy.
     */
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * Any day within the week now on screen. reloadData derives both week bounds from it.
     */
    var dateOfData: Date? = null
    /**
     * The end of the week that was current when the view was made. It is set only in initData and
     * is the limit the right arrow cannot step past.
     */
    var endCurrentDate: Date? = null
    var light : Light? = null

    /**
     * Holds exactly one entry: a blank one from bindView, replaced by each successful answer in
     * bindGraph.
     */
    var adlHistory: ArrayList<ADLLightHistory> = ArrayList()
    var graphAdapter : AdlGraphAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG , "onCreateView: " )
        return inflater.inflate(R.layout.fragment_adl_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG , "onViewCreated: " )
        val mainActivity = activity
        if (mainActivity != null && mainActivity is MainActivity) {
            mainActivity.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            mainActivity.findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
            // The title text "AIレポート" is fixed here. The back area and the settings text get
            // listeners that lead to the timeline and to the light settings screen.
            mainActivity.findViewById<TextView>(R.id.tvToolBarTitle).text = "AIレポート"
            mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            mainActivity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
            mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackKey()
                }
            })
            mainActivity.findViewById<TextView>(R.id.tvADLDetailsSetting).visibility = View.VISIBLE
            mainActivity.findViewById<TextView>(R.id.tvADLDetailsSetting).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    gotoLightAISettingFragment()
                    return
                }
            })
        }
        // Created before readParameter and initData, because the first request in initData shows
        // this dialog.
        progressDialog = ProgressDialogFragment().newInstance(this, targetRequestCode)
        // readParameter must run before initData, since the request made inside initData returns
        // at once while light is still null.
        readParameter()

        initData()
        bindView()
    }

    fun readParameter() {
        val data = arguments
        // Yields null when the "light" entry is missing. In that case no
        // history is ever requested.
        light = data?.getParcelable<Light>("light")
    }

    fun bindView(){
        // Seeds the list with a blank entry so the graph list has one row before any answer
        // arrives. bindGraph later clears and refills this same list object rather than assigning
        // a new one, and then notifies graphAdapter.
        adlHistory.add(ADLLightHistory())
        context?. let {
            graphAdapter = AdlGraphAdapter(adlHistory, it)
            // Nested scrolling is turned off for the graph list.
            requireView().findViewById<RecyclerView>(R.id.rcv_graph).isNestedScrollingEnabled = false
            requireView().findViewById<RecyclerView>(R.id.rcv_graph) ?.apply {
                this.setHasFixedSize(true)
                val layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
                this.layoutManager = layoutManager
                this.adapter = graphAdapter
            }
        }

    }

    fun bindGraph(data: ADLLightHistory) {
        adlHistory.clear()
        adlHistory.add(data)
        graphAdapter?.notifyDataSetChanged()


        // The day graph gets the data together with a maximum that ADLDataUtils.getGraphMax works
        // out from it. The time graph gets only lightupCountTime.
        requireView().findViewById<LightCountDayGraph>(R.id.graph_light_count).bindData(data, ADLDataUtils.getGraphMax(data))
        requireView().findViewById<LightCountNumGraph>(R.id.graph_light_time).bindData(data.lightupCountTime)

        val avenger = ADLDataUtils.getAverageLightCountDay(data)
        requireView().findViewById<TextView>(R.id.tv_light_count_avenger).text = avenger.toString()

        // With no items, the message text and view are shown in each of the three graph areas.
        // Otherwise all six are hidden, so switching weeks always restores the right state.
        if(!data.hasItems){
            requireView().findViewById<TextView>(R.id.tvMessageGraph).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.viewGrapth).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvMessageCountDay).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.viewCountDay).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvMessageCountNum).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.viewCountNum).visibility = View.VISIBLE

        }else{
            requireView().findViewById<TextView>(R.id.tvMessageGraph).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewGrapth).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tvMessageCountDay).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewCountDay).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tvMessageCountNum).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewCountNum).visibility = View.GONE
        }

    }

    private fun initData() {
        // Only the current instant is kept from this calendar. The Locale.US week rules are not
        // carried into dateOfData, because a Date holds no locale.
        val calendar = Calendar.getInstance(Locale.US)
        dateOfData = calendar.time
        // Computed once here. Later arrow moves change dateOfData but never this limit.
        endCurrentDate = ADLDataUtils.getEndWeekDateByDay(dateOfData)

        requireView().findViewById<ImageView>(R.id.iv_arrow_left_image).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_arrow_right_image).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvReadReport).setOnClickListener(this)
        reloadData()
    }

    private fun reloadData() {

        val startCalendar = ADLDataUtils.getStartWeekDateByDay(dateOfData)
        var endCalendar = ADLDataUtils.getEndWeekDateByDay(dateOfData)

        // When ADLDataUtils.compareWeek is true for the shown date, the right arrow is made
        // INVISIBLE rather than GONE, so the header keeps its layout.
        if (ADLDataUtils.compareWeek(dateOfData)) {
            requireView().findViewById<ImageView>(R.id.iv_arrow_right_image).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_arrow_right_image).visibility = View.VISIBLE
        }
        Log.w("getPeriodTimeAlert", "Calendar: ${DateFormats.dateToString(startCalendar)} ${DateFormats.dateToString(endCalendar)}")
        requireView().findViewById<TextView>(R.id.tvDate).text = ADLDataUtils.getPeriodTimeSelect(startCalendar, endCalendar)
        requireView().findViewById<TextView>(R.id.tvAlertPeriod).text = ADLDataUtils.getPeriodTimeAlert(startCalendar)
        val periodLightCount = ADLDataUtils.getPeriodLightCount(startCalendar, endCalendar)
        // Both labels reuse the same period text, with "の平均" or "の合計" appended.
        requireView().findViewById<TextView>(R.id.tv_light_count_day).text = periodLightCount + "の平均"
        requireView().findViewById<TextView>(R.id.tv_light_count_time).text = periodLightCount + "の合計"
        // Reset to "0" before the request, so a figure from the previous week is not shown while
        // the new one loads. bindGraph overwrites it on success.
        requireView().findViewById<TextView>(R.id.tv_light_count_avenger).text = "0"

        // Both bounds are sent as strings formatted by DateFormats.dateToString.
        getLightUpHistory(DateFormats.dateToString(startCalendar), DateFormats.dateToString(endCalendar))

    }

    /**
     * Fills the alert section from one parsed answer. Every view is set to visible or gone
     * explicitly, because the same views are reused as the user moves between weeks.
     */
    fun bindData(data: ADLLightHistory) {
        if (data.adlAlert != null) {

            // endOfPage from the server decides whether the left arrow can be used. The right
            // arrow is governed separately in reloadData.
            if(data.endOfPage) requireView().findViewById<ImageView>(R.id.iv_arrow_left_image).visibility = View.INVISIBLE
            else requireView().findViewById<ImageView>(R.id.iv_arrow_left_image).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvAlertComment).visibility = View.VISIBLE
            // A non-null noResultTxt replaces the result block: only that text is shown. Otherwise
            // the result and a comment that ends in the clickable annotation are shown.
            if(data.adlAlert.noResultTxt != null){
                requireView().findViewById<LinearLayout>(R.id.llAlertResult).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAlertComment2).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAlertComment).text =  data.adlAlert.noResultTxt
            }else{
                requireView().findViewById<LinearLayout>(R.id.llAlertResult).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAlertComment2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAlertResult).text = data.adlAlert.result
                getEndClickableString(data.adlAlert.comment)
            }

            // Keys "1" and "2" share one view and key "3" uses another. Any other non-empty key
            // leaves both views as they were from the previous week.
            if(data.adlAlert.beforeComment!= null && !data.adlAlert.beforeComment.key.isNullOrEmpty()){
                if(data.adlAlert.beforeComment.key.equals("1") || data.adlAlert.beforeComment.key.equals("2")) {
                    requireView().findViewById<TextView>(R.id.tvBeforeComment1and2).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvBeforeComment1and2).text = data.adlAlert.beforeComment.text
                    requireView().findViewById<TextView>(R.id.tvBeforeComment3).visibility = View.GONE
                }else if(data.adlAlert.beforeComment.key.equals("3")) {
                    requireView().findViewById<TextView>(R.id.tvBeforeComment3).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvBeforeComment3).text = data.adlAlert.beforeComment.text
                    requireView().findViewById<TextView>(R.id.tvBeforeComment1and2).visibility = View.GONE
                }
            }else{
                requireView().findViewById<TextView>(R.id.tvBeforeComment1and2).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvBeforeComment3).visibility = View.GONE
            }
        }else {
            requireView().findViewById<LinearLayout>(R.id.llAlertResult).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAlertComment).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAlertComment2).visibility = View.GONE
        }

    }

    /**
     * Requests history from fromDate to toDate for light's serialNo, using the token saved under
     * "TOKEN_CERTIFICATION" (an empty string when none is stored).
     */
    fun getLightUpHistory(fromDate: String, toDate: String) {
        if (light == null) return
        // A fragment no longer attached (left while re-certifying) requests nothing.
        progressDialog?.show(fragmentManager ?: return, "ADLDetailsFragment")
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val token = prefs.getString("TOKEN_CERTIFICATION", "")
        // light!! holds here only because of the null check at the top of this method.
        EnvelopeAPI.getInstance().getADLLightUpHistory(token, light!!.serialNo, fromDate, toDate,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    result: EnvelopeAPI.Result?,
                    responseCode: Int?,
                    errorDetail: String?,
                    json: JSONObject?
                ) {
                    // Dismissed first, for every kind of result, so the dialog does not stay up
                    // after a failure.
                    progressDialog?.dismiss()
                    Log.d(
                        "TimelineFragment",
                        "getLightUpHistory:result= " + result + ",reponseCode=" + responseCode + ", error_detail=" + errorDetail + ", json=" + json
                    )
                    when (result) {
                        EnvelopeAPI.Result.Success -> {
                            var data: ADLLightHistory =
                                JSONParser.parseADLLightUpHistory(json)
                            // A screen left before the answer has no view to show it in.
                            if (view == null) return
                            bindData(data)
                            bindGraph(data)
                        }
                        // Copies the cookies from the GooidTicket into a name-to-value map; a
                        // repeated name keeps its last value. After postCertification completes,
                        // rePost calls this method again with the same dates, so the retry fetches
                        // the same week.
                        EnvelopeAPI.Result.ResponRepeat -> {
                            val mainActivity = activity
                            if (mainActivity != null && mainActivity is MainActivity) {
                                val manager = mainActivity.gooidManager
                                val ticket: GooidTicket =
                                    manager.getGooidTicket()
                                val cookies: HashMap<String, String> =
                                    HashMap<String, String>()
                                ticket.getHttpsCookies()?.let {
                                    for (cookie in it) {
                                        cookies[cookie.name] = cookie.value
                                    }
                                }
                                mainActivity.postCertification(cookies, object :
                                    MainActivity.RePostApi {
                                    override fun rePost() {
                                        getLightUpHistory(fromDate, toDate)
                                    }
                                })

                            }
                        }
                        else -> {
                        }
                    }
                }
            }

            )
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG , "onResume: " )
    }

    override fun onPause() {
        Log.d(TAG , "onPause: " )
        // Dismissing here and in onDestroy keeps the dialog from outliving the screen when a
        // request is still open.
        this.progressDialog?.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG , "onDestroy: " )
        this.progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Hides the settings text that onViewCreated made visible on the host, so other screens do not
     * show it.
     */
    override fun onDetach() {
        val mainActivity = activity
        mainActivity?.let {
            it.findViewById<TextView>(R.id.tvADLDetailsSetting).visibility = View.GONE
        }
        super.onDetach()
    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        val mainActivity = activity
        if (mainActivity != null && mainActivity is MainActivity) {
            // Back always opens a new TimelineFragment instead of popping a back stack.
            mainActivity.loadFragment(TimelineFragment())
        }
    }

    /**
     * Passes the same light on, with FROM_ADLDETAIL telling EditLightFragment where it was opened
     * from.
     */
    fun gotoLightAISettingFragment() {
        val bundle: Bundle = Bundle()
        bundle.putParcelable("light", light)
        bundle.putInt("from", EditLightFragment.FROM_ADLDETAIL)
        val fragment = EditLightFragment.newInstance(bundle)
        val mainActivity = activity
        if (mainActivity != null && mainActivity is MainActivity) {
            mainActivity.loadFragment(fragment)
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            // Moving back has no lower limit here; the left arrow's visibility, set from
            // endOfPage, is the only bound.
            R.id.iv_arrow_left_image -> {
                var calendar = Calendar.getInstance()
                calendar.time = dateOfData
                calendar.add(Calendar.DAY_OF_YEAR, -7)
                dateOfData = calendar.time
                reloadData()
            }
            R.id.iv_arrow_right_image ->{
                var calendar = Calendar.getInstance()
                calendar.time = dateOfData
                calendar.add(Calendar.DAY_OF_YEAR, 7)

                // The step is accepted only when the moved date is still before endCurrentDate.
                // Example: with endCurrentDate on day D and dateOfData on D−3, the new date is
                // D+4, which is not earlier, so dateOfData and the view stay unchanged.
                if (calendar.timeInMillis < endCurrentDate!!.time) {
                    dateOfData = calendar.time
                    reloadData()
                }
            }
            R.id.tvReadReport ->{
                context?.let{
                    // Opens the report dialog without a title bar and with a transparent window
                    // background. A touch outside does not close it. The annotation link in
                    // getEndClickableString opens the same dialog.
                    val dialog = AlertDialogADLReport(it)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.show()
                }

            }
        }
    }

    /**
     * Appends the four-character marker "（注釈）" to the comment and makes only that marker
     * clickable. Example: for the comment "abc" the text has length 7, and the span covers offsets
     * 3 to 7.
     */
    private fun getEndClickableString(newString: String) {
        val ssb: SpannableString = SpannableString(newString + "（注釈）")
        val clickableSpan = object : ClickableSpan() {
             // Colours the marker with textColorLink and removes the underline. Without a context,
             // the default link look is kept.
             override fun updateDrawState(ds: TextPaint) {
                context?.let{
                    ds.color=ContextCompat.getColor(it, R.color.textColorLink)
                    ds.isUnderlineText = false
                }
            }

           override fun onClick(widget: View) {
               context?.let{
                   val dialog = AlertDialogADLReport(it)
                   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                   dialog.setCanceledOnTouchOutside(false)
                   dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                   dialog.show()
               }
            }
        }
        ssb.setSpan(clickableSpan, ssb.length - 4, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tvAlertComment).text = ssb
        // LinkMovementMethod is what delivers taps to the ClickableSpan. Without it, the marker
        // would not respond.
        requireView().findViewById<TextView>(R.id.tvAlertComment).movementMethod = LinkMovementMethod.getInstance()
    }

}
