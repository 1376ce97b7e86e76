/*
 * Lists spot categories under String section headers in a RecyclerView and reports taps by adapter
 * position. getItemViewType picks a row's view type from the runtime class of its list element,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. All three read
 * the same shared list, so it must not change between those calls without a notify.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.util.SPOT_CATEGORY

class SpotCategoryAdapter(
    var list: ArrayList<Any>,
    var listener: OnClickRecyclerViewItemListener
) : RecyclerView.Adapter<SpotCategoryAdapter.ViewHolder>() {
    /**
     * View type codes that getItemViewType returns and onCreateViewHolder reads back; they must
     * stay distinct.
     */
    companion object {
        val TYPE_HEADER = 1
        val TYPE_DATA = 2
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        /**
         * Only TYPE_HEADER gets the title layout; every other code falls to the category layout.
         */
        val layoutId = when (viewType) {
            TYPE_HEADER -> {
                R.layout.item_spot_title
            }
            else -> {
                R.layout.item_spot_category
            }
        }
        val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        list[position].let {
            when (it) {
                is String -> { // Header
                    holder.itemView.findViewById<TextView>(R.id.tvSpotTitle).text = it
                }
                is SPOT_CATEGORY -> {
                    holder.itemView.findViewById<TextView>(R.id.tvSpotCategory).text = it.categoryName
                    holder.itemView.setOnClickListener {
                        listener.onClick(position)
                    }
                }
            }
        }
        // Every row, headers included, sends the position it was bound at to the listener, e.g.
        // tapping the third element of [header, category, category] passes 2.
        holder.itemView.setOnClickListener {
            listener.onClick(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (list[position]) {
            is String -> {
                TYPE_HEADER
            }
            is SPOT_CATEGORY -> {
                TYPE_DATA
            }
            else -> {
                TYPE_HEADER
            }
        }
    }
}
