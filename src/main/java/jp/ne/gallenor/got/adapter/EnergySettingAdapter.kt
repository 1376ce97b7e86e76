/*
 * Binds each EnergySetting to a row showing its type and time-distance text, puts a check mark on
 * the row whose time equals the interval last passed to setInterval, and reports a tapped row's
 * list position to the listener.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.EnergySetting
import kotlinx.android.synthetic.main.item_energy_setting.view.*

class EnergySettingAdapter(var list: List<EnergySetting>, var listener: OnClickRecyclerViewItemListener) : RecyclerView.Adapter<EnergySettingAdapter.ViewHolder>() {

    // Stays null until setInterval is called, so until then no row shows the check mark.
    private var interval: Int? = null

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_energy_setting, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val setting = list[position]
        holder.itemView.tvSettingType.text = setting.type
        holder.itemView.tvSettingTime.text = setting.timeDistance
        // Check mark only on the row matching the selected interval
        holder.itemView.imvCheck.visibility = if (interval != null && interval == (setting.time)) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            listener.onClick(position)
        }
    }

    // Only stores the value; rows already on screen keep their old check mark until RecyclerView
    // rebinds them.
    fun setInterval(interval: Int) {
        this.interval = interval
    }
}
