/*
 * Feeds a fixed list of light-history records to a RecyclerView. It inflates one graph item layout
 * per row and hands that row's record to its LightHistoryGraph view. The adapter keeps no per-row
 * state: every bind looks up the graph again and rebinds it, so a recycled row shows the data for
 * its current position.
 */
package jp.ne.gallenor.got.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.customview.LightHistoryGraph
import jp.ne.gallenor.got.model.ADLLightHistory

class AdlGraphAdapter(
    val data: List<ADLLightHistory>,
    val context: Context
): RecyclerView.Adapter<AdlGraphAdapter.ViewHolder>() {

    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_light_history_graph, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only items with a lightupCountDay are drawn. For the rest, the graph is cleared, as it
        // may be recycled from another item.
        if (data[position].lightupCountDay != null) {
            holder.itemView.findViewById<LightHistoryGraph>(R.id.graph_history).bindData(data[position])
        } else {
            holder.itemView.findViewById<LightHistoryGraph>(R.id.graph_history).bindData(ADLLightHistory())
        }
    }

    override fun getItemCount(): Int = data.size


}
