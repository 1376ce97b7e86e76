/*
 * Shows Light records as history rows. Each row has the update time formatted by
 * parseDateDetailHistory, an hour and minute cut from the same string, a status icon and a status
 * label.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.util.parseDateDetailHistory
import jp.ne.gallenor.got.util.setImageStatusLight
import kotlinx.android.synthetic.main.item_history_detail.view.*

class HistoryDayAdapter(var list: ArrayList<Light>) :
    RecyclerView.Adapter<HistoryDayAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history_detail, parent, false)
        )
    }

    override fun getItemCount(): Int = list.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(list[position]) {
            val startTime = this.updated
            holder.itemView.tvHourStart.text = startTime.parseDateDetailHistory()
            // updated must hold a space and then a colon-separated time. Example: "D 08:15:30"
            // splits into "08:15:30", which becomes "08:15". A value with no space or no colon
            // throws IndexOutOfBoundsException.
            val split = updated.split(" ")
            val time = split[1].split(":")
            val timeStart = time[0] + ":" + time[1]
            holder.itemView.tvTime.text = timeStart
            holder.itemView.imvStatus.setImageStatusLight(this.status)
            // Only "1" and "2" have labels of their own; every other status value shows "正常".
            holder.itemView.tvTitleStatus.text = when (this.status) {
                "1" -> "点灯開始"
                "2" -> "継続点灯"
                else -> {
                    "正常"
                }
            }
        }
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
