/*
 * Binds a list of Information entries to rows that show each description, and hands the tapped
 * entry's url to the listener.
 */
package jp.ne.gallenor.got

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

internal class InfoAdapter(
    val dataSet: List<Information>,
    val listener: ((url: String) -> Unit)
) :
    RecyclerView.Adapter<InfoAdapter.InfoViewHolder>() {

    internal class InfoViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoAdapter.InfoViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_information_list, parent, false)
        return InfoViewHolder(v)
    }

    override fun onBindViewHolder(holder: InfoAdapter.InfoViewHolder, position: Int) {
        // Only the description is shown, and title is not used here.
        holder.itemView.findViewById<TextView>(R.id.informationText).text = dataSet[position].description


        // The click handler uses the position captured at bind time to look up the url.
        holder.itemView.findViewById<ConstraintLayout>(R.id.informationLayout).setOnClickListener {
            Log.d("TimelineFragment", "InfoAdapter: onBindViewHolder")
            listener.invoke(dataSet[position].url)
        }

    }

    override fun getItemCount() = dataSet.size

}
