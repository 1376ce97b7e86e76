/*
 * Shows contract status entries of two kinds in one RecyclerView. getItemViewType sends Shopify
 * entries to one layout and all others to another, and onCreateViewHolder inflates the holder for
 * that type. onBindViewHolder then calls the holder's onBind, which rereads the entry from
 * contructState by position. Both holders load the avatar through Glide with
 * skipCacheRequestOption, fill in IMEI, status and name, show dates via DateFormats, and pass the
 * entry to the optional clickItem callback when the check button is tapped.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.MessageFormat
import java.util.Calendar
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.ContractStatusList
import jp.ne.gallenor.got.util.DateFormats
import jp.ne.gallenor.got.util.skipCacheRequestOption

class GpsContractStatusAdapter(var contructState: List<ContractStatusList>, var clickItem: ((ContractStatusList) -> Unit)? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        // Any view type other than 2 gets the right-list layout, so the type values here must stay
        // in step with getItemViewType.
        when (viewType) {
            2 -> {
                holder =
                    ShopifyListViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_shopify_gps_contract_state, parent, false)
                    )
            }
            else -> {
                holder =
                    RightListViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_right_gps_contract_state, parent, false)
                    )

            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return contructState.size
    }

    // 2: Shopify contract, 1: any other contract
    override fun getItemViewType(position: Int): Int {
        return when (contructState[position]) {
            is ContractStatusList.ShopifyGpsContractState -> {
                2
            }
            else -> {
                1
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class was picked from the entry's view type, so each holder normally finds
        // its own entry kind in onBind.
        when (holder) {
            is RightListViewHolder -> holder.onBind(position)
            is ShopifyListViewHolder -> holder.onBind(position)
        }
    }

    inner class RightListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun onBind(position: Int) {
            // An entry of any other kind falls to the empty branch, and the row keeps whatever it
            // showed before.
            when (val contractState = contructState[position]) {
                is ContractStatusList.RightListGpsContactState -> {
                    Glide.with(itemView.context)
                        .load(contractState.avatar)
                        .apply(skipCacheRequestOption())
                        .into(itemView.findViewById<ImageView>(R.id.imvIcon))
                    itemView.findViewById<TextView>(R.id.tvImei).text =
                        MessageFormat.format(itemView.context.getString(R.string.label_imei), contractState.imei)
                    itemView.findViewById<TextView>(R.id.tvContractStatus).text = contractState.contractStatus
                    itemView.findViewById<TextView>(R.id.tvContractName).text = contractState.contractName

                    // Visibility is set in both branches because holders are reused; otherwise a
                    // row hidden for one entry would stay hidden for the next entry that has a
                    // start date.
                    if (contractState.startAt == null) {
                        itemView.findViewById<TextView>(R.id.textView45).visibility = View.GONE
                    } else {
                        itemView.findViewById<TextView>(R.id.textView45).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.textView45).text =
                            "契約開始日：" + "${DateFormats.dateFormatHelloLight(contractState.startAt!!)}"
                    }

                    // Next renewal is the first day of next month
                    val calendar = Calendar.getInstance()
                    // Worked example: on 15 March the day is set to 1 (1 March), then one month is
                    // added, giving 1 April, and the time of day is kept. The date depends only on
                    // today, not on the entry, so every row shows the same value.
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.add(Calendar.MONTH, 1)
                    itemView.findViewById<TextView>(R.id.textView44).text =
                        "次回更新日：" + DateFormats.dateFormatFromMiliseconds(calendar.timeInMillis)
                    // The listener is replaced on every bind so that it captures the current
                    // entry; if clickItem is null, a tap does nothing.
                    itemView.findViewById<Button>(R.id.btnCheck).setOnClickListener {
                        clickItem?.invoke(contractState)
                    }
                }
                else -> {}
            }
        }
    }

    inner class ShopifyListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun onBind(position: Int) {
            when (val contractState = contructState[position]) {
                is ContractStatusList.ShopifyGpsContractState -> {
                    Glide.with(itemView.context)
                        .load(contractState.avatar)
                        .apply(skipCacheRequestOption())
                        .into(itemView.findViewById<ImageView>(R.id.imvIcon))

                    // A missing IMEI is replaced with fixed placeholder text before it is put into
                    // the label.
                    itemView.findViewById<TextView>(R.id.tvImei).text =
                        MessageFormat.format(itemView.context.getString(R.string.label_imei), contractState.imei ?: "未登録")
                    itemView.findViewById<TextView>(R.id.tvContractStatus).text = contractState.contractStatus
                    itemView.findViewById<TextView>(R.id.tvContractName).text = contractState.contractName
                    itemView.findViewById<Button>(R.id.btnCheck).setOnClickListener {
                        clickItem?.invoke(contractState)
                    }
                    // The button shows only while endAt is null; INVISIBLE rather than GONE keeps
                    // its space, so the row layout does not shift.
                    itemView.findViewById<Button>(R.id.btnCheck).visibility =
                        if (contractState.endAt == null) View.VISIBLE else View.INVISIBLE

                    // Same show-or-hide pattern as the right-list rows, reset on each bind because
                    // holders are reused.
                    if (contractState.startAt == null) {
                        itemView.findViewById<TextView>(R.id.tvUpdateAt).visibility = View.GONE
                    } else {
                        itemView.findViewById<TextView>(R.id.tvUpdateAt).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvUpdateAt).text =
                            "契約開始日：" + "${DateFormats.dateFormatHelloLight(contractState.startAt ?: "")}"
                    }

                    // Unlike the right-list rows, the renewal date comes from the entry's renewAt
                    // rather than from today's date.
                    itemView.findViewById<TextView>(R.id.tvRenewAt).text =
                        "次回更新日：" + "${DateFormats.dateFormatHelloLight(contractState.renewAt ?: "")}"
                }
                else -> {}
            }
        }

    }
}
