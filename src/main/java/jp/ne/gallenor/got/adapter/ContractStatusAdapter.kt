/*
 * Shows a list of contract states in a RecyclerView, choosing between two row layouts by the
 * item's subtype. getItemViewType maps each item to a type number and onCreateViewHolder inflates
 * the matching holder. onBindViewHolder then calls that holder's onBind, which reads the item from
 * contructState by position. Both holders fill the icon, room label, serial, contract name and
 * status, show or hide the start date, and pass the bound item to the optional clickItem callback
 * when the check button is tapped.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.ContractStatusList
import jp.ne.gallenor.got.util.DateFormats
import jp.ne.gallenor.got.util.setImageWithTypeRed

class ContractStatusAdapter (
    var contructState: List<ContractStatusList>,
    var clickItem: (( ContractStatusList) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){


    // view type 2: Shopify contract, 1: any other contract
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> ShopifyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shopify_contract_state, parent, false))
            else -> RightViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_right_contract_state, parent, false))
        }
    }

    /**
     * Only the ShopifyContractState subtype yields 2, so RightListContactState and any other
     * subtype all use RightViewHolder.
     */
    override fun getItemViewType(position: Int): Int =
        if (contructState[position] is ContractStatusList.ShopifyContractState) 2 else 1

    override fun getItemCount(): Int = contructState.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is RightViewHolder -> holder.onBind(position)
            is ShopifyViewHolder -> holder.onBind(position)
        }

    }

    inner class RightViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun onBind(position: Int) {
            // Subtypes other than RightListContactState can reach this holder through the else
            // branch of the view type, and for them this bind sets nothing.
            if (contructState[position] is ContractStatusList.RightListContactState) {
                val contractState = (contructState[position] as ContractStatusList.RightListContactState)
                itemView.findViewById<ImageView>(R.id.imvIcon).setImageWithTypeRed(contractState.icon.toString())
                itemView.findViewById<TextView>(R.id.tvApartment).text = getRoomName(contractState.icon, contractState.roomName)
                itemView.findViewById<TextView>(R.id.tvId).text = contractState.serialNo
                itemView.findViewById<TextView>(R.id.tvLightName).text = contractState.contractName
                itemView.findViewById<TextView>(R.id.tvStatus).text = contractState.contractStatus

                // next renewal is the first day of the next month
                val calendar = Calendar.getInstance()
                // For a current date of 15 March this gives 1 April; in December, adding a month
                // rolls the year over to 1 January.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, 1)
                itemView.findViewById<TextView>(R.id.textView42).text = "次回更新日：${DateFormats.dateFormatFromMiliseconds(calendar.timeInMillis)}"

                // GONE removes the label's space when there is no start date. VISIBLE has to be
                // set again in the other branch because rows are recycled.
                contractState.startAt?.let {
                    itemView.findViewById<TextView>(R.id.textView43).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.textView43).text = "契約開始日：${DateFormats.dateFormatHelloLight(it)}"
                } ?: run {
                    itemView.findViewById<TextView>(R.id.textView43).visibility = View.GONE
                }

                // The listener is replaced on every bind so it captures this position's item; when
                // clickItem is null, taps do nothing.
                itemView.findViewById<Button>(R.id.btnCheck).setOnClickListener { clickItem?.invoke(contractState) }
            }
        }

    }

    inner class ShopifyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun onBind(position: Int) {
            if (contructState[position] is ContractStatusList.ShopifyContractState) {
                val contractState = (contructState[position] as ContractStatusList.ShopifyContractState)
                itemView.findViewById<ImageView>(R.id.imvIcon).setImageWithTypeRed(contractState.icon.toString())
                itemView.findViewById<TextView>(R.id.textView47).text = getRoomName(contractState.icon, contractState.roomName)
                itemView.findViewById<TextView>(R.id.tvSerialNo).text = contractState.serialNo ?: "未登録"
                itemView.findViewById<TextView>(R.id.tvStatus).text = contractState.contractStatus
                itemView.findViewById<TextView>(R.id.tvLightName).text = contractState.contractName

                contractState.startAt?.let {
                    itemView.findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.textView).text = "契約開始日：${DateFormats.dateFormatHelloLight(contractState.startAt ?: "")}"
                } ?: run {
                    itemView.findViewById<TextView>(R.id.textView).visibility = View.GONE
                }
                // INVISIBLE keeps the button's space, so an ended contract (non-null endAt) hides
                // the check button without shifting the layout.
                itemView.findViewById<Button>(R.id.btnCheck).visibility = contractState.endAt?.let { View.INVISIBLE } ?: View.VISIBLE

                // Unlike the other holder, this renewal date comes from the item's renewAt; a null
                // renewAt passes an empty string to the formatter.
                itemView.findViewById<TextView>(R.id.textView15).text = "次回更新日：${DateFormats.dateFormatHelloLight(contractState.renewAt ?: "")}"

                itemView.findViewById<Button>(R.id.btnCheck).setOnClickListener { clickItem?.invoke(contractState) }
            }
        }
    }

    /**
     * Icon codes "1" to "4" map to room labels from string resources; any other code, such as "5",
     * gets the generic other label.
     */
    fun getNameFromIcon(iconValue : String): String = when(iconValue) {
        "1" -> App.instance.getString(R.string.toilet)
        "2" -> App.instance.getString(R.string.sofa)
        "3" -> App.instance.getString(R.string.bathroom)
        "4" -> App.instance.getString(R.string.entrance)
        else -> App.instance.getString(R.string.other)
    }

    /**
     * A non-empty roomName always wins. Otherwise a non-null icon picks a label by code, and a
     * null icon falls back to other. For example, icon 3 with roomName "" gives the bathroom
     * label.
     */
    private fun getRoomName(icon: Int?, roomName: String?): String? = icon?.let { if (roomName.isNullOrEmpty()) getNameFromIcon(it.toString()) else roomName } ?: if (roomName.isNullOrEmpty()) App.instance.getString(R.string.other) else roomName
}
