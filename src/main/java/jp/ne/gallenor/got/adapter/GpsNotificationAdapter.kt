/*
 * Shows a list of GooNotification records as rows, each with a time, an icon and a message about a
 * single GooLocation. onCreateViewHolder inflates the row layout and keeps the parent's Context.
 * onBindViewHolder then uses that Context for Glide and string resources, so binding depends on a
 * holder having been created first. The item's listType chooses the icon and the message resource.
 * The private highlight helpers format that resource and colour and bold the inserted arguments in
 * the result. Tapping a row passes the bound position to the listener.
 */
package jp.ne.gallenor.got.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.GooNotification
import jp.ne.gallenor.got.util.DateFormats
import kotlinx.android.synthetic.main.item_gps_notification.view.*

class GpsNotificationAdapter(
    var list: ArrayList<GooNotification>,
    var gooLocation: GooLocation,
    var listener: OnClickRecyclerViewItemListener
) : RecyclerView.Adapter<GpsNotificationAdapter.ViewHolder>() {
    // Reassigned on every onCreateViewHolder call. Because it is lateinit, reading it before any
    // holder has been created throws UninitializedPropertyAccessException.
    private lateinit var context: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_gps_notification, parent, false)
        )
    }

    // Reads the mutable list on every call, so after the list is replaced or edited the caller
    // must notify the adapter to keep rows in step.
    override fun getItemCount(): Int {
        return list.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        val createTime = item.createTime
        if (createTime != null) {
            holder.itemView.tvNotificationTime.text = DateFormats.getTimeNotification(createTime)
        }

        // listType is matched against literal strings. A value matching no branch leaves both the
        // icon and the message unset for this bind.
        if (item.listType != null) {
            when (item.listType) {
                "ONLINE" -> {
                    Glide.with(context).load(R.drawable.ic_notification_device_full_wave)
                        .into(holder.itemView.imvNotificationIcon)
                    // The location name and the literal "タグ" are both passed as format arguments,
                    // and both get coloured and bold.
                    holder.itemView.tvNotificationContent.text = highlightTextInStringFormat(
                        context,
                        R.string.notification_device_enable_online,
                        gooLocation.name,
                        "タグ"
                    )
                }
                "OFFLINE", "LOST" -> {
                    // OFFLINE and LOST share one icon and one message; nothing on the row tells
                    // them apart.
                    Glide.with(context).load(R.drawable.ic_notification_device_enable)
                        .into(holder.itemView.imvNotificationIcon)
                    holder.itemView.tvNotificationContent.text = highlightTextInStringFormat(
                        context,
                        R.string.notification_device_enable_string_format,
                        gooLocation.name,
                        "タグ"
                    )
                }
                "SOS" -> {
                    Glide.with(context).load(R.drawable.ic_notification_sos)
                        .into(holder.itemView.imvNotificationIcon)
                    // The SOS text is built from item.content alone. The location name is used
                    // only to find the part to bold, not as a format argument.
                    holder.itemView.tvNotificationContent.text = highlightSosInStringFormat(
                        context,
                        R.string.notification_sos_string_format,
                        item,
                        gooLocation.name
                    )
                }
                "LOWPOWER" -> {
                    Glide.with(context).load(R.drawable.ic_notification_device_disable)
                        .into(holder.itemView.imvNotificationIcon)
                    // The battery value is a third format argument and is never highlighted; only
                    // the name and "タグ" are bolded.
                    holder.itemView.tvNotificationContent.text = highlightTextInStringFormat2(
                        context,
                        R.string.notification_device_low_battery,
                        gooLocation.name,
                        "タグ",
                        item.battery.toString()
                    )
                }
                "GEO_IN" -> {
                    Glide.with(context).load(R.drawable.ic_notification_move_in_zone)
                        .into(holder.itemView.imvNotificationIcon)
                    // For zone entry and exit, item.name is the second argument, so it is
                    // highlighted next to the location name.
                    holder.itemView.tvNotificationContent.text = highlightTextInStringFormat(
                        context,
                        R.string.notification_move_in_zone_string_format,
                        gooLocation.name,
                        item.name
                    )
                }
                "GEO_OUT" -> {
                    Glide.with(context).load(R.drawable.ic_notification_leave_zone)
                        .into(holder.itemView.imvNotificationIcon)
                    holder.itemView.tvNotificationContent.text = highlightTextInStringFormat(
                        context,
                        R.string.notification_leave_zone_string_format,
                        gooLocation.name,
                        item.name
                    )
                }
            }
        }

        // The listener is replaced on each bind, so a recycled view reports the position from its
        // most recent binding.
        holder.itemView.setOnClickListener {
            listener.onClick(position)
        }
    }

    // Keeps no fields of its own; rows are reached through synthetic view lookups on itemView.
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    // Formats idString with value.content and bolds the first occurrence of input1 in the result.
    // A text without input1 (an older message under the tag's former name) stays unbolded.
    private fun highlightSosInStringFormat(
        context: Context,
        @StringRes idString: Int,
        value: GooNotification,
        input1: String
    ): SpannableString {
        /**
         * Resolved again on every call, so it follows the theme of the Context that was passed in.
         */
        val colorTxt = ContextCompat.getColor(context, R.color.textColorPrimary)
        val nStr = context.resources.getString(idString, value.content)
        val spannableString = SpannableString(nStr)
        val nInStrPosStart1 = nStr.indexOf(input1)
        if (nInStrPosStart1 < 0) return spannableString
        val nInStrPosEnd1 = nInStrPosStart1 + input1.length
        spannableString.setSpan(
            ForegroundColorSpan(colorTxt),
            nInStrPosStart1,
            nInStrPosEnd1,
            0
        )
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            nInStrPosStart1,
            nInStrPosEnd1,
            0
        )
        return spannableString
    }

    // Formats the resource with input1 and input2, then colours and bolds the first input1 and the
    // first input2 found after input1. Example: the text "Ken's tag is on" with input1 "Ken" spans
    // 0 to 3. The search for "tag" starts at index 3 and finds it at relative index 3, so the span
    // runs from 6 to 9.
    private fun highlightTextInStringFormat(
        context: Context,
        @StringRes idString: Int,
        input1: String,
        input2: String
    ): SpannableString {
        val colorTxt = ContextCompat.getColor(context, R.color.textColorPrimary)
        val nStr = context.resources.getString(idString, input1, input2)
        val spannableString = SpannableString(nStr)
        val nInStrPosStart1 = nStr.indexOf(input1)
        val nInStrPosEnd1 = nInStrPosStart1 + input1.length
        spannableString.setSpan(
            ForegroundColorSpan(colorTxt),
            nInStrPosStart1,
            nInStrPosEnd1,
            0
        )
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            nInStrPosStart1,
            nInStrPosEnd1,
            0
        )

        // Searching only after input1's end stops input2 from matching inside input1, for example
        // when input2 is a substring of the name.
        val nStr2 = nStr.substring(nInStrPosEnd1)
        val nInStrPosStart2 = nInStrPosEnd1 + nStr2.indexOf(input2)
        val nInStrPosEnd2 = nInStrPosStart2 + input2.length
        spannableString.setSpan(
            ForegroundColorSpan(colorTxt),
            nInStrPosStart2,
            nInStrPosEnd2,
            0
        )
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            nInStrPosStart2,
            nInStrPosEnd2,
            0
        )

        return spannableString
    }

    // Same two-span highlighting as highlightTextInStringFormat. input3 is only a format argument
    // and gets no span.
    private fun highlightTextInStringFormat2(
        context: Context,
        @StringRes idString: Int,
        input1: String,
        input2: String,
        input3: String
    ): SpannableString {
        val colorTxt = ContextCompat.getColor(context, R.color.textColorPrimary)
        val nStr = context.resources.getString(idString, input1, input2, input3)
        val spannableString = SpannableString(nStr)
        val nInStrPosStart1 = nStr.indexOf(input1)
        val nInStrPosEnd1 = nInStrPosStart1 + input1.length
        spannableString.setSpan(
            ForegroundColorSpan(colorTxt),
            nInStrPosStart1,
            nInStrPosEnd1,
            0
        )
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            nInStrPosStart1,
            nInStrPosEnd1,
            0
        )

        // As above, input2 is looked for only after the end of input1.
        val nStr2 = nStr.substring(nInStrPosEnd1)
        val nInStrPosStart2 = nInStrPosEnd1 + nStr2.indexOf(input2)
        val nInStrPosEnd2 = nInStrPosStart2 + input2.length
        spannableString.setSpan(
            ForegroundColorSpan(colorTxt),
            nInStrPosStart2,
            nInStrPosEnd2,
            0
        )
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            nInStrPosStart2,
            nInStrPosEnd2,
            0
        )

        return spannableString
    }
}
