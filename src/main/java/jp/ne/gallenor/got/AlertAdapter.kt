package jp.ne.gallenor.got

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The listener gets the tapped row's title and description, in that order.
 */
class AlertAdapter (val context: Context?, val dataSet: List<Information>, val listener: (String, String) -> Unit) :
    RecyclerView.Adapter<AlertAdapter.AlertViewHolder>() {
    /**
     * Provide a reference return the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access return all the views for a data item in a view holder
     */
    inner class AlertViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v)
    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_alert_list, parent, false)
        return AlertViewHolder(v)
    }
    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
        // Preferences are read on every bind, so a changed region shows once rows are rebound,
        // without a new adapter.
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val areaName = pref.getString("region_pref_name","")
        val cityName = pref.getString("region_city_name","")
        // Area and city are joined with no separator, e.g. area "A" and city "B" give "防災情報(AB)".
        // A missing city defaults to "", giving "防災情報(A)".
        holder.itemView.findViewById<TextView>(R.id.alertTitleHeader).text =
            if (areaName != "") { "防災情報(" + areaName + cityName + ")" } else { "防災情報" }
        val s = SpannableString(dataSet[position].title)
        // The underline runs from index 0 to the title's length, covering the whole title.
        s.setSpan(UnderlineSpan(), 0, dataSet[position].title.length, 0)
        holder.itemView.findViewById<TextView>(R.id.alertTitleText).text = s
        holder.itemView.findViewById<TextView>(R.id.alertDescriptionText).text = dataSet[position].description
        // The whole cell container takes the tap, not just the title text.
        holder.itemView.findViewById<ConstraintLayout>(R.id.alertContext).setOnClickListener(View.OnClickListener {
            Log.d("TimelineFragment","AlertAdapter: onBindViewHolder")
            listener(dataSet[position].title, dataSet[position].description)
        })
    }
    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    override fun getItemCount() = dataSet.size
}
