/*
 * Shows light-usage history as graphs built from a JSON asset bundled with the app. The view is
 * set up first: a vertical RecyclerView is bound to an AdlGraphAdapter backed by the mutable
 * adlHistory list, and then bindData loads the asset, passes it to ADLDataUtils, swaps it into
 * that same list and feeds two custom graph views. bindView must run only after the layout is
 * inflated, because both it and bindData look views up through requireView.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import jp.ne.gallenor.got.adapter.AdlGraphAdapter
import jp.ne.gallenor.got.customview.LightCountDayGraph
import jp.ne.gallenor.got.customview.LightCountNumGraph
import jp.ne.gallenor.got.model.ADLLightHistory
import jp.ne.gallenor.got.util.ADLDataUtils

class ADLGraphFragment : Fragment() {

    companion object {
        /**
         * Fragmentのインスタンス生成
         */
        fun newInstance(b: Bundle): ADLGraphFragment {
            val fragment = ADLGraphFragment()
            fragment.arguments = b
            return fragment
        }
        /**
         * TAG
         */
        private const val TAG = "ADLGraphFragment"

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_adl_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindView()
    }
    var adlHistory = ArrayList<ADLLightHistory>()
    var graphAdapter: AdlGraphAdapter? = null
    private fun bindView() {
        // A single empty entry lets the adapter show one row before the real data is loaded.
        adlHistory .add(ADLLightHistory())
        // The adapter is built only when a context is attached, but bindData below runs either
        // way.
        context?.let {
        graphAdapter = AdlGraphAdapter(
        adlHistory,it)
        requireView().apply {
            findViewById<RecyclerView>(R.id.rcv_graph)?.apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                adapter = graphAdapter
            }
        }}

        bindData()
    }

    fun bindData() {
        val lightHistory = loadJson(context, ADLLightHistory::class.java , "adl_data.json")

        ADLDataUtils.getLightHistoryData(lightHistory)
        // The list object is shared with the adapter, so it is changed in place and then
        // notifyDataSetChanged redraws the row from the loaded history.
        adlHistory.clear()
        adlHistory.add(lightHistory)
        graphAdapter?.notifyDataSetChanged()
        // The height scales the default dimension by the graph maximum in tenths, using integer
        // math with the multiplication done first. For example, a maximum of 20 and a 300px
        // default give 20 * 300 / 10 = 600px.
        var graphHeight = ADLDataUtils.getGraphMax(lightHistory) * resources.getDimensionPixelOffset(R.dimen.height_graph_default) / 10
        requireView().findViewById<LightCountDayGraph>(R.id.graph_light_count).layoutParams.height = graphHeight
        requireView().findViewById<LightCountDayGraph>(R.id.graph_light_count).bindData(lightHistory, ADLDataUtils.getGraphMax(lightHistory))

        requireView().findViewById<LightCountNumGraph>(R.id.graph_light_time).bindData(lightHistory.lightupCountTime)
    }

    /**
     * Opens the named asset and lets Gson map the streamed JSON onto dataClass, returning the
     * parsed object.
     */
    fun <T>loadJson(context: Context?,dataClass:Class<T>?, jsonFileName: String?):T{
        var mInputStream :InputStream? = null
        try
        {
            mInputStream = context!!.assets.open(jsonFileName!!)
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
        val reader = JsonReader(InputStreamReader(mInputStream))
        return Gson().fromJson<T>(reader, dataClass)
    }
}
