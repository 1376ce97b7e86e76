/*
 * Shows lights as rows with a serial number, a name worked out from the light, and an icon image.
 * Tapping a row passes that Light to the optional clickItem callback.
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
import jp.ne.gallenor.got.model.getNameFromIcon
import jp.ne.gallenor.got.util.setImageWithTypeRed

/**
 * list is a var, but nothing in this adapter calls a notify method when it is replaced. The caller
 * has to notify the adapter after assigning a new list.
 */
class LightAdapter(var list: List<Light>, var clickItem: ((Light) -> Unit)? = null) :
    RecyclerView.Adapter<LightAdapter.LightViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LightViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_light_list, parent, false)
        return LightViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: LightViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.tvID).text = item.serialNo
        holder.itemView.findViewById<TextView>(R.id.tvName).text = item.getNameFromIcon()
        // The image is picked from item.icon through setImageWithTypeRed.
        holder.itemView.findViewById<ImageView>(R.id.imvIcon).setImageWithTypeRed(item.icon)
        holder.itemView.setOnClickListener {
            clickItem?.invoke(item)
        }
    }

    inner class LightViewHolder(v: View) : RecyclerView.ViewHolder(v)

}
