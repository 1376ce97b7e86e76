/*
 * Binds each GooLocation in list to a row with its name and an avatar loaded by Glide, and
 * forwards a tap to the listener as the row's position in list, leaving the listener to look up
 * the tag.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.skipCacheRequestOption

/**
 * GPS tag rows: avatar and name. A tap reports the row position to the listener.
 */
class PositionTagAdapter(var list: ArrayList<GooLocation>, var listener: OnClickRecyclerViewItemListener) :
    RecyclerView.Adapter<PositionTagAdapter.ViewHolder>() {

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_position_tag, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tag = list[position]
        holder.itemView.findViewById<TextView>(R.id.tvTagName).text = tag.name
        // Loads imageUrl into the row's avatar with the options from skipCacheRequestOption;
        // Glide.with on the item view ties the load to that view.
        Glide.with(holder.itemView).load(tag.imageUrl).apply(skipCacheRequestOption())
            .into(holder.itemView.findViewById<ImageView>(R.id.imvTagAvatar))
        holder.itemView.setOnClickListener {
            // The position captured at bind time is reported, and the listener is expected to
            // index this same list with it.
            listener.onClick(position)
        }
    }
}
