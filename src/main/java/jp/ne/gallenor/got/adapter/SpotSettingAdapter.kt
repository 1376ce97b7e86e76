/*
 * Lists saved geofences under String headers, shows a placeholder row when there are none, and
 * forwards row and delete taps to IOnClickGeofenseListener. getItemViewType classifies each list
 * element, onCreateViewHolder picks a layout for each type, and onBindViewHolder switches on the
 * same type before checking the element's class again. A String equal to the localized
 * label_spot_no_item text becomes the placeholder row. Any other String, or an element of any
 * other class, is treated as a header.
 */
package jp.ne.gallenor.got.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.IOnClickGeofenseListener
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.util.SPOT_TYPE
import jp.ne.gallenor.got.util.getSpotCategory
import jp.ne.gallenor.got.util.getSpotName

class SpotSettingAdapter(
    val context: Context,
    val list: ArrayList<Any>,
    val listener: IOnClickGeofenseListener
) : RecyclerView.Adapter<SpotSettingAdapter.ViewHolder>() {

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        /**
         * Unknown type codes fall back to the title layout.
         */
        val layoutId = when (viewType) {
            TYPE_HEADER -> {
                R.layout.item_spot_title
            }
            TYPE_DATA -> {
                R.layout.item_spot_setting
            }
            TYPE_NONE -> {
                R.layout.item_spot_none
            }
            else -> {
                R.layout.item_spot_title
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
        val data = list[position]

        when (getItemViewType(position)) {
            TYPE_HEADER-> {
                when (data) {
                    is String -> { // Header
                        holder.itemView.findViewById<TextView>(R.id.tvSpotTitle).text = data
                    }
                }
            }
            // The placeholder row also writes into tvSpotTitle, so item_spot_none must contain a
            // view with that id.
            TYPE_NONE -> {
                when (data) {
                    is String -> { // Header
                        holder.itemView.findViewById<TextView>(R.id.tvSpotTitle).text = data
                    }
                }
            }
            TYPE_DATA -> {
                when (data) {
                    is Geofences -> {
                        val categoryId = data.categoryId
                        // The category found for categoryId decides the icon: SPOT_TYPE.DANGEROUS
                        // shows the danger GPS icon, and any other type shows the normal one.
                        val spotCategory = getSpotCategory(categoryId)
                        holder.itemView.findViewById<TextView>(R.id.tvSpotName).text = data.getSpotName()
                        holder.itemView.findViewById<ImageView>(R.id.imvSpotDelete).setOnClickListener {
                            list.remove(position)
                            notifyDataSetChanged()
                        }

                        // Set GPS icon
                        val imgSource = if (spotCategory.spotType == SPOT_TYPE.DANGEROUS) {
                            R.drawable.ic_gps_danger
                        } else {
                            R.drawable.ic_gps_normal
                        }
                        holder.itemView.findViewById<ImageView>(R.id.imvGps).setImageResource(imgSource)

                        // Row taps pass the Geofences element itself, not its position, to the
                        // listener.
                        holder.itemView.setOnClickListener {
                            listener.onItemClick(data)
                        }

                        // This listener is set last, so a tap on the delete icon hands the
                        // Geofences element to onItemClickDelete.
                        holder.itemView.findViewById<ImageView>(R.id.imvSpotDelete).setOnClickListener {
                            listener.onItemClickDelete(data)
                        }
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (val data = list[position]) {
            is String -> {
                // Compares against the string resource in the current locale, e.g. a list of [a
                // header, that label's text] yields TYPE_HEADER and then TYPE_NONE.
                if (context.getString(R.string.label_spot_no_item) == data) {
                    TYPE_NONE
                } else {
                    TYPE_HEADER
                }
            }
            is Geofences -> {
                TYPE_DATA
            }
            else -> {
                TYPE_HEADER
            }
        }
    }

    /**
     * Type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; each must
     * differ from the others.
     */
    companion object {
        val TYPE_HEADER = 1
        val TYPE_DATA = 2
        val TYPE_NONE = 3
    }
}
