/*
 * Feeds a list of GooLocation entries to a RecyclerView and leaves all per-row work to
 * GooMapHolder. The holder receives the click listener and display metrics when it is created, and
 * each item with its position when it is bound.
 */
package jp.ne.gallenor.got.adapter

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.gps.GooMapHolder
import jp.ne.gallenor.got.interfaces.IOnClickGooLocationListener
import jp.ne.gallenor.got.model.GooLocation

class GooLocationAdapter(var displayMetrics: DisplayMetrics, var context: Context?, var list: List<GooLocation>, var listener: IOnClickGooLocationListener) : RecyclerView.Adapter<GooMapHolder>() {
    companion object {
        const val TAG = "GooLocationAdapter"
    }

    /**
     * Each new holder gets the same listener and display metrics that the adapter holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GooMapHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_goo_location, parent, false)
        return GooMapHolder(view, listener, displayMetrics)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every bind supplies both the entry and its index.
     */
    override fun onBindViewHolder(holder: GooMapHolder, position: Int) {
        holder.bindView(list[position], position)
    }
}
