/*
 * Binds each NewModel in list to a news row showing its post date and content, and makes a tap
 * open that item's url in the browser. list is read directly on each bind and count.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.NewModel
import jp.ne.gallenor.got.util.openLinkWithBrowser

/**
 * News rows: post date and content. A tap opens the item's url in the browser. The caller adds
 * pages to list and notifies.
 */
class NotifyAdapter(var list: ArrayList<NewModel>) :
    RecyclerView.Adapter<NotifyAdapter.NotifyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notify_list, parent, false)
        return NotifyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: NotifyViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.tvNotifyDate).text = item.postDate
        holder.itemView.findViewById<TextView>(R.id.tvNotifyContent).text = item.content
        // The listener is set again on every bind because rows are recycled, and it captures the
        // bound item so a tap opens the url of the row shown.
        holder.itemView.setOnClickListener {
            it.context.openLinkWithBrowser(item.url)
        }
    }

    inner class NotifyViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
