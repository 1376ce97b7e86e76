/*
 * Shows a list of Light history entries, one row per entry. Each row shows a formatted time from
 * updated, its hour and minute, a status icon and a status title. Tapping a row hands that entry
 * to the optional clickItem callback. The adapter reads list directly, so the list's size and
 * order decide the rows.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.util.parseDateDetailHistory
import jp.ne.gallenor.got.util.setImageStatusLight

class HistoryDetailAdapter(var list: ArrayList<Light>, var clickItem: ((Light) -> Unit)? = null) : RecyclerView.Adapter<HistoryDetailAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history_detail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: HistoryDetailAdapter.ViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.tvHourStart).text = item.updated.parseDateDetailHistory()
        //get hour and minute from the time part
        val hour = item.updated.split(" ")[1].split(":")
        val time = "${hour[0]}:${hour[1]}"
        holder.itemView.findViewById<TextView>(R.id.tvTime).text = time
        holder.itemView.findViewById<ImageView>(R.id.imvStatus).setImageStatusLight(
            item.status
        )
        // Codes 1 to 3 each get their own title. Code 4 and every other value share one title.
        holder.itemView.findViewById<TextView>(R.id.tvTitleStatus).text = when (item.status) {
            "1" -> {
                "長時間消灯"
            }

            "2" -> {
                "長時間点灯"
            }

            "3" -> {
                "異常点灯"
            }

            "4" -> {
                "正常"
            }

            else -> {
                "正常"
            }
        }

        holder.itemView.setOnClickListener {
            clickItem?.invoke(item)
        }
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
