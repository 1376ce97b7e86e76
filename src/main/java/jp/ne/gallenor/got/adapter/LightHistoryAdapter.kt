/*
 * Binds a `Light`'s history entries into list rows, showing one row per entry with the light's
 * name, icon, period, status image, timestamp and alert text. Every row reads the light's shared
 * fields, such as `endDate`, `adlReport` and `adlReportHasData`, and its own history entry for the
 * status. A marker (`vAdlReport`) stays visible until the ADL area is tapped in the current week:
 * the tap stores that week's key in shared preferences under the light's id. Taps on the ADL area
 * and the "keep using" button go to the listener interface, and whole-row taps go to the optional
 * lambda.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.MessageFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.IOnClickKeepUsingLightListener
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.model.getNameFromIcon
import jp.ne.gallenor.got.util.ADLDataUtils
import jp.ne.gallenor.got.util.DateFormats
import jp.ne.gallenor.got.util.SharedPrefsUtils
import jp.ne.gallenor.got.util.parseDate
import jp.ne.gallenor.got.util.parseHour
import jp.ne.gallenor.got.util.setImageStatusLight
import jp.ne.gallenor.got.util.setImageWithType

/**
 * Holds one `Light` whose `historyList` supplies the rows; `onClickUsing` receives the button and
 * ADL taps, and `clickItem` receives the light id on row taps (ignored when null).
 */
class LightHistoryAdapter(
    var light: Light,
    var onClickUsing: IOnClickKeepUsingLightListener,
    var clickItem: ((String) -> Unit)? = null
) : RecyclerView.Adapter<LightHistoryAdapter.HistoryViewHolder>() {

    /**
     * The row count follows `historyList` as it is when the list is laid out, so changes to
     * `light` need an adapter notify to show.
     */
    override fun getItemCount(): Int = light.historyList.count()

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val history = light.historyList[position]
        // The period text and "keep using" panel are cleared first, so a recycled row does not
        // keep them when this light has no end date.
        holder.itemView.findViewById<TextView>(R.id.tvPeriod).text = ""
        holder.itemView.findViewById<ConstraintLayout>(R.id.viewKeepUsing).visibility = View.GONE
        val endDate = light.endDate
        // Both null and empty end dates leave the period and button hidden; otherwise the button
        // hands the whole light to `onItemClick`.
        if (!endDate.isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.tvPeriod).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvPeriod).text =
                MessageFormat.format(
                    holder.itemView.context.getString(R.string.label_light_period),
                    DateFormats.convertEndDate(endDate)
                )
            holder.itemView.findViewById<ConstraintLayout>(R.id.viewKeepUsing).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.btnKeepUsing).setOnClickListener {
                onClickUsing.onItemClick(light)
            }
        }
        // 行動部分
        if (light.adlReportHasData) {
            // The stored value is the week key saved by the ADL tap handler below for this
            // `lightId`, or null if it was never tapped.
            val dateKey: String? = SharedPrefsUtils.getStringPreference(holder.itemView.context, light.lightId)
            val calendar = Calendar.getInstance(Locale.US)
            val now = calendar.time
            // The key spans the week that contains now, so a key saved last week no longer matches
            // once a new week starts.
            val keyCurrent =
                ADLDataUtils.getPeriodTimeKeyData(
                    ADLDataUtils.getStartWeekDateByDay(now),
                    ADLDataUtils.getEndWeekDateByDay(now)
                )
            // The marker is hidden only when a stored key equals the current week's key; a missing
            // key or an older week shows it.
            if (dateKey != null) {
                if (dateKey == keyCurrent) {
                    holder.itemView.findViewById<View>(R.id.vAdlReport).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<View>(R.id.vAdlReport).visibility = View.VISIBLE
                }
            } else {
                holder.itemView.findViewById<View>(R.id.vAdlReport).visibility = View.VISIBLE
            }
        } else {
            holder.itemView.findViewById<View>(R.id.vAdlReport).visibility = View.GONE
        }
        if (light.adlReport) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.tvADL).visibility = View.VISIBLE
            // With `adlReport` set, the ADL area is shown and the name reads as the AI variant;
            // otherwise the plain name is shown and the area is hidden.
            holder.itemView.findViewById<TextView>(R.id.tvName).text = "でんきゅうAI"
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.tvADL).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvName).text = "でんきゅう"
        }
        // The listener is set on every bind regardless of visibility; `setOnClickListener` also
        // makes the view clickable, which the status-0 branch below overrides afterward.
        holder.itemView.findViewById<ConstraintLayout>(R.id.tvADL).setOnClickListener {
            // This repeats the bind-time week-key calculation, so the saved key equals the one
            // that bind compares against and the marker stays hidden on the next bind in that
            // week.
            if (light.adlReportHasData) {
                val dateKey : String? =
                    SharedPrefsUtils.getStringPreference(holder.itemView.context, light.lightId)
                val calendar = Calendar.getInstance(Locale.US)
                val now = calendar.time
                val keyCurrent =
                    ADLDataUtils.getPeriodTimeKeyData(
                        ADLDataUtils.getStartWeekDateByDay(now),
                        ADLDataUtils.getEndWeekDateByDay(now)
                    )
                if (dateKey != null) {
                    // The preference is written only when the stored key differs from the current
                    // one or is missing.
                    if (dateKey != keyCurrent)
                            SharedPrefsUtils.setStringPreference(
                                holder.itemView.context, light.lightId,
                                keyCurrent
                            )
                } else {
                    SharedPrefsUtils.setStringPreference(
                        holder.itemView.context, light.lightId,
                        keyCurrent
                    )
                }

            }
            // The listener is notified whether or not ADL data exists, after any key write.
            onClickUsing.onADLItemClick(light)
        }
        holder.itemView.findViewById<TextView>(R.id.tvCategory).text = light.getNameFromIcon()
        holder.itemView.findViewById<ImageView>(R.id.imvCategory).setImageWithType(light.icon)
        // The status is passed as its decimal string, for example 2 becomes "2".
        holder.itemView.findViewById<ImageView>(R.id.imvStatus).setImageStatusLight("${history.status}")
        holder.itemView.findViewById<TextView>(R.id.tvDate).text = history.updated.parseDate()
        holder.itemView.findViewById<TextView>(R.id.tvTime).text =
            "${history.updated.parseHour()}時点の情報"
        holder.itemView.findViewById<TextView>(R.id.tvAlert).text =
            when (history.status) {
                1 -> "24時間以上、消灯"
                2 -> "長時間、つけっぱなし"
                3 -> history.message
                4 -> "24時間以内に点灯あり"
                else -> ""
            }
        // The update time and today are both read in the Asia/Tokyo zone, so "same day" means the
        // same Tokyo calendar date whatever the device zone is.
        val date = DateFormats.fromPartern(history.updated)
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        calendar.time = date
        val today = Calendar.getInstance()
        today.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        today.timeInMillis = System.currentTimeMillis()
        // Today is cut to midnight, but only year, month and day are compared below, so the cut
        // does not change the result.
        today[Calendar.HOUR_OF_DAY] = 0
        today[Calendar.MINUTE] = 0
        today[Calendar.SECOND] = 0
        today[Calendar.MILLISECOND] = 0
        val drawableShow =
            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_info)!!
        val wrappedDrawableShow = DrawableCompat.wrap(drawableShow)
        // Tint choice: an entry updated today gets the primary color unless its status is 4, and
        // any earlier day always gets gray; for example, status 2 today is primary and status 2
        // yesterday is gray.
        if (calendar[Calendar.YEAR] == today[Calendar.YEAR] &&
            calendar[Calendar.MONTH] == today[Calendar.MONTH] &&
            calendar[Calendar.DAY_OF_MONTH] == today[Calendar.DAY_OF_MONTH]
        ) {
            val updateColor: Int = if (history.status == 4)
                ContextCompat.getColor(holder.itemView.context, R.color.gray)
            else ContextCompat.getColor(
                holder.itemView.context,
                R.color.colorPrimary
            )
            // `mutate()` keeps this tint from being shared with other uses of the same drawable.
            DrawableCompat.setTint(wrappedDrawableShow.mutate(), updateColor)
            wrappedDrawableShow.setBounds(
                0,
                0,
                wrappedDrawableShow.intrinsicWidth,
                wrappedDrawableShow.intrinsicHeight
            )
        } else {
            val updateColor = ContextCompat.getColor(holder.itemView.context, R.color.gray)
            DrawableCompat.setTint(wrappedDrawableShow.mutate(), updateColor)
            wrappedDrawableShow.setBounds(
                0,
                0,
                wrappedDrawableShow.intrinsicWidth,
                wrappedDrawableShow.intrinsicHeight
            )
        }
        // The empty panel's background is reset to transparent on every bind.
        holder.itemView.findViewById<LinearLayout>(R.id.llEmpty).setBackgroundColor(
            ContextCompat.getColor(
                holder.itemView.context,
                R.color.bg_transparent
            )
        )
        // Status 0 is treated as an empty entry: the message shows instead of the alert, and the
        // ADL area is made non-clickable, which must come after its listener is set above.
        if (history.status == 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvAlert).visibility = View.GONE
            holder.itemView.findViewById<ConstraintLayout>(R.id.tvADL).isClickable = false
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tvAlert).visibility = View.VISIBLE
            holder.itemView.findViewById<ConstraintLayout>(R.id.tvADL).isClickable = true
        }
        // Status 4 switches the alert, name and period to the gray styling, and removes the
        // alert's compound drawables; other statuses get the layout's styling back.
        if (history.status == 4) {
            holder.itemView.findViewById<TextView>(R.id.tvAlert).background =
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.text_frame
                )
            holder.itemView.findViewById<TextView>(R.id.tvName)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.gray
                    )
                )
            holder.itemView.findViewById<TextView>(R.id.tvPeriod)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.gray
                    )
                )
            holder.itemView.findViewById<TextView>(R.id.tvAlert).setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.gray
                )
            )
            holder.itemView.findViewById<TextView>(R.id.tvAlert).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            // A recycled holder may have shown status 4: back to the layout's styling.
            val primary = ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary)
            holder.itemView.findViewById<TextView>(R.id.tvAlert).background = null
            holder.itemView.findViewById<TextView>(R.id.tvName).setBackgroundColor(primary)
            holder.itemView.findViewById<TextView>(R.id.tvPeriod).setBackgroundColor(primary)
            holder.itemView.findViewById<TextView>(R.id.tvAlert).setTextColor(primary)
        }
        // Row taps on status-0 entries are ignored; other rows pass the light id, not the history
        // entry, to `clickItem`.
        holder.itemView.setOnClickListener {
            if (history.status != 0) clickItem?.invoke(light.lightId)
        }
    }

    /**
     * `attachToRoot` is false because RecyclerView adds the row itself; the parent is still passed
     * so layout params come from it.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HistoryViewHolder =
        HistoryViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_light_history, parent, false)
        )

    /**
     * The holder keeps no view references, so each bind looks its views up again with
     * `findViewById`.
     */
    inner class HistoryViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
