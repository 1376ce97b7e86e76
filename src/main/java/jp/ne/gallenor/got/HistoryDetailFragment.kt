/*
 * Shows a paged history list for one light, loaded through EnvelopeAPI.postLightHistory.
 * onViewCreated reads the light id and Light from the arguments, sets up the host toolbar and an
 * optional end-date banner, builds the adapter and scroll listener, then asks for the first page.
 * getLightHistory appends each returned page to the adapter. The scroll listener calls it again
 * when the last row is fully visible. That listener and the completion callback share page,
 * isLoading and isEndData. A retry-required result re-certifies through MainActivity and then
 * repeats the same request, and tapping a row opens a per-day view for that row's date.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.MessageFormat
import java.util.HashMap
import java.util.Objects

import jp.ne.gallenor.got.adapter.HistoryDetailAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.util.DateFormats

import org.json.JSONObject

class HistoryDetailFragment : Fragment() {
    /**
     * Id sent with every history request and passed on to the day view, and an empty string when
     * the arguments lack it.
     */
    lateinit var lightId: String
    private lateinit var adapter: HistoryDetailAdapter

    /**
     * Zero-based page index sent with each request. It advances after a successful response only,
     * so a failed or re-certified request asks for the same page again.
     */
    internal var page: Int = 0
    /**
     * True from the scroll listener's request until its completion callback runs, so scrolling
     * does not start a second load meanwhile.
     */
    internal var isLoading = false
    /**
     * Set once a successful response has no entries, after which the scroll listener stops asking
     * for pages.
     */
    internal var isEndData = false

    /**
     * Null when the "light" argument is missing or is not a Light, and then the end-date banner
     * stays hidden.
     */
    private var light: Light? = null
    private var endDate: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lightId = arguments?.getString(Constant.KEY_LIGHT_ID) ?: ""
        light = arguments?.getParcelable<Parcelable>("light") as? Light

        // The banner is hidden first and shown below only when the light has a non-empty end date.
        requireView().findViewById<ConstraintLayout>(R.id.viewEndDate).visibility = View.GONE
        light?.let { it ->
            if(!it.endDate.isNullOrEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.viewEndDate).visibility = View.VISIBLE
                // Formats the caution string resource with the converted end date as its first
                // argument.
                requireView().findViewById<TextView>(R.id.informationText).text =
                    MessageFormat.format(
                        context?.getString(R.string.label_light_period_caution),
                        DateFormats.convertEndDate(it.endDate!!)
                    )


                // Tapping the banner opens the continue-contract screen with the same Light and
                // this fragment's name as the source tag.
                requireView().findViewById<ConstraintLayout>(R.id.viewEndDate).setOnClickListener{
                    (activity as? MainActivity)?.loadFragment(LightContinueContractFragment.newInstance(Bundle().also {
                        it.putParcelable("light", light)
                        it.putString(Constant.ARGS_SOURCE_TO_LIGHT_CONTRACT, "HistoryDetailFragment")
                    }))
                }
            }
        }

        // Each new view starts again from the first page, matching the adapter below, which also
        // starts empty.
        page = 0

        Log.d(TAG, "onViewCreated: ")

        // The toolbar is changed only when the host is MainActivity, and its back button routes to
        // onBackKey.
        activity?.apply {
            if (this is MainActivity) {
                findViewById<ConstraintLayout>(R.id.toolBar).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.tvToolBarTitle).text =
                    "でんきゅうの履歴"
                findViewById<ConstraintLayout>(R.id.layoutInfo).visibility =
                    View.GONE

                findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility =
                    View.VISIBLE
                findViewById<ConstraintLayout>(R.id.loToolBarBack)
                    .setOnClickListener {
                        this@HistoryDetailFragment.onBackKey()
                    }
            }
        }

        // The row-click callback gets the tapped Light and keeps only the part of its updated
        // value before the first space, or the whole value if it has none, as the date for
        // HistoryDetailDayFragment, which is pushed onto the back stack.
        adapter = HistoryDetailAdapter(arrayListOf<Light>(), {
            (activity as? MainActivity)?.apply {
                val fragment = HistoryDetailDayFragment()
                var list = it.updated.split(" ")
                var bundle = Bundle()

                bundle.putString(Constant.KEY_LIGHT_ID, this@HistoryDetailFragment.lightId)
                bundle.putString(Constant.KEY_DATE, list[0])

                fragment.arguments = bundle

                addFragmentBackStack(fragment)
            }
        })

        var recycleView = requireView().findViewById<RecyclerView>(R.id.rcvHistoryDetail)
        recycleView.layoutManager = LinearLayoutManager(recycleView.context)
        recycleView.adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.rcvHistoryDetail).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager =
                    Objects.requireNonNull(recyclerView.layoutManager) as LinearLayoutManager?
                // Load the next page once the last item is fully visible
                if (isLoading || layoutManager == null
                    || layoutManager.findLastCompletelyVisibleItemPosition() != adapter.itemCount - 1 || isEndData
                ) {
                    return
                }

                getLightHistory()
                // Set after the request is issued and stays true until the completion callback
                // clears it.
                isLoading = true
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // The first page is requested directly, without going through the scroll guard.
        getLightHistory()
    }

    fun getLightHistory() {


        // The certification token comes from the default shared preferences, and is an empty
        // string if none is stored.
        var token = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
            .getString("TOKEN_CERTIFICATION", "")

        // Sends the token, the light id and the current page, and the callback below handles every
        // outcome.
        EnvelopeAPI.getInstance().postLightHistory(token, lightId, page,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(
                    result: EnvelopeAPI.Result,
                    reponseCode: Int?,
                    errorDetail: String?,
                    json: JSONObject?
                ) {
                    Log.d(TAG, "postLightHistory: result= $result" + ",reponseCode=$reponseCode" +
                                ", error_detail=$errorDetail" + ",json=$json")
                    if (result == EnvelopeAPI.Result.Success) {
                        // A null or empty parse result marks the end of the data, and page still
                        // advances because the result was a success.
                        var list = JSONParser.parseHistoryList(json)
                        if (list != null && list.size != 0) {
                            // Pages are appended in the order they arrive, and the whole list is
                            // redrawn.
                            adapter.list.addAll(list)
                            adapter.notifyDataSetChanged()
                        } else {
                            isEndData = true
                        }
                    }
                    else
                    {
                        // The retry runs through rePost after certification, with the same page.
                        if(result == EnvelopeAPI.Result.ResponRepeat){
                            // Only a MainActivity host can re-certify, so with any other host the
                            // request simply ends here without a retry.
                            if(activity != null &&
                                activity is MainActivity)
                            {
                                // Re-certify with the goo ID cookies, then retry the request
                                var gooidTicket = (activity as MainActivity).gooidManager.getGooidTicket()

                                // Cookie names map to values, a repeated name keeps its last
                                // value, and null httpsCookies leave the map empty.
                                var tmpCookie = HashMap<String, String>()

                                gooidTicket.httpsCookies?.forEach{ cookie ->
                                    tmpCookie.put(cookie.name,cookie.value)
                                }
                                (activity as MainActivity).postCertification(tmpCookie, object:MainActivity.RePostApi{
                                    override fun rePost() {
                                        // Calls the same method again, and because page did not
                                        // advance it asks for the same page.
                                        getLightHistory()
                                    }
                                })
                            }

                        }
                    }

                    // Clearing isLoading, whatever the result, lets scrolling trigger the next load
                    // again.
                    if (result == EnvelopeAPI.Result.Success) page++
                    isLoading = false
                }

            })

    }



    /**
     * Back goes to a new TimelineFragment through the host's loadFragment, and nothing happens if
     * the host is not MainActivity.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        ((activity as? MainActivity)?.loadFragment(TimelineFragment()))
    }

    companion object {
        private const val TAG = "HistoryDetailFragment"
    }
}
