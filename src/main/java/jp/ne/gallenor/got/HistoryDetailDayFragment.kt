/*
 * Lists one day of a light's history. onViewCreated reads the light id and the date from the
 * arguments, titles the shared toolbar with the date, binds the list, and requests that day from
 * the envelope API using the stored API key. On success the adapter's list is replaced by the
 * parsed entries. On ResponRepeat the key is renewed through MainActivity.postCertification with
 * the ticket's cookies, and the same request is sent again. Back pops the activity's back stack.
 */
package jp.ne.gallenor.got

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
import jp.ne.gallenor.got.adapter.HistoryDayAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import org.json.JSONObject

/**
 * One day of a light's history (arguments light_id and date), opened from HistoryDetailFragment.
 */
class HistoryDetailDayFragment : Fragment() {
    /**
     * Built once per fragment instance and reused; each successful load empties and refills its
     * list.
     */
    private val adapter = HistoryDayAdapter(ArrayList())
    private var lightId = ""
    private var date = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_detail_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty string, which is still sent to the API as it is.
        lightId = arguments?.getString(Constant.KEY_LIGHT_ID) ?: ""
        date = arguments?.getString(Constant.KEY_DATE) ?: ""
        (activity as? MainActivity)?.apply {
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.title_history_day, date)
            findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener { onBackKey() }
        }
        val list = view.findViewById<RecyclerView>(R.id.rcvHistoryDay)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        getLightHistoryDay()
    }

    private fun getLightHistoryDay() {
        // Read again on every call, so a retry after renewal sends the key that postCertification
        // has just stored under this name.
        val token = PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN_CERTIFICATION", "")
        EnvelopeAPI.getInstance().postLightHistoryDay(token, lightId, date, object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, responseCode: Int?, errorDetail: String?, json: JSONObject?) {
                Log.d(TAG, "postLightHistoryDay: result=$result, responseCode=$responseCode")
                // Results other than Success and ResponRepeat are only logged, and the list stays
                // as it was.
                if (result == EnvelopeAPI.Result.Success) {
                    // Clearing before adding keeps a retry or a second load from showing entries
                    // twice; a null parse leaves the list empty.
                    adapter.list.clear()
                    JSONParser.parseHistoryList(json)?.let { adapter.list.addAll(it) }
                    adapter.notifyDataSetChanged()
                } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                    // The renewal needs MainActivity; once the fragment is detached, the retry is
                    // dropped.
                    val activity = activity as? MainActivity ?: return
                    val cookies = HashMap<String, String>()
                    // Without a ticket or without cookies, the map stays empty and is sent that
                    // way.
                    activity.gooidManager.gooidTicket?.httpsCookies?.forEach { cookies[it.name] = it.value }
                    activity.postCertification(cookies, object : MainActivity.RePostApi {
                        override fun rePost() {
                            getLightHistoryDay()
                        }
                    })
                }
            }
        })
    }

    fun onBackKey() {
        (activity as? MainActivity)?.backStackFragment()
    }

    companion object {
        private const val TAG = "HistoryDetailDayFragment"
    }
}
