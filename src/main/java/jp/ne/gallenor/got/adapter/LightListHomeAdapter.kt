package jp.ne.gallenor.got.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.IOnClickKeepUsingLightListener
import jp.ne.gallenor.got.model.Light

class LightListHomeAdapter(
    var list: List<Light>,
    var onClickUsing: IOnClickKeepUsingLightListener,
    var clickItem: ((String) -> Unit )? = null
) : RecyclerView.Adapter<LightListHomeAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LightListHomeAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_light_home, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each row hosts a horizontal nested list for one light. A layout manager, adapter and snap
     * helper are created anew on every bind; the snap helper is attached only to a nested list
     * that has none yet, since a list takes one.
     */
    override fun onBindViewHolder(holder: LightListHomeAdapter.ViewHolder, position: Int) {
        val item = list[position]
        val linearLayoutManagerOfIems = LinearLayoutManager(holder.itemView.context)
        linearLayoutManagerOfIems.orientation = LinearLayoutManager.HORIZONTAL
        holder.itemView.findViewById<RecyclerView>(R.id.rcvList).layoutManager = linearLayoutManagerOfIems
        // The whole light goes to the inner adapter. Its string callback is forwarded to
        // clickItem.
        val adapter = LightHistoryAdapter(item, onClickUsing){
            clickItem?.invoke(it)
        }
        holder.itemView.findViewById<RecyclerView>(R.id.rcvList).adapter = adapter
        // Snapping makes the horizontal list settle one page at a time.
        val snapHelper = PagerSnapHelper()
        if (holder.itemView.findViewById<RecyclerView>(R.id.rcvList).onFlingListener == null) {
            snapHelper.attachToRecyclerView(holder.itemView.findViewById(R.id.rcvList))
        }
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
