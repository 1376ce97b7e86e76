/*
 * Shows Places autocomplete predictions as rows of name and address and hands the tapped
 * prediction back to the caller. The caller supplies both the list and the
 * IOnPredictionClickListener, and the adapter reads the list only by position.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import jp.ne.gallenor.got.R

class SpotSearchResultAdapter(
    var list: ArrayList<AutocompletePrediction>,
    var listener: IOnPredictionClickListener
) : RecyclerView.Adapter<SpotSearchResultAdapter.ViewHolder>() {

    inner class ViewHolder(v: View) :
        RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_search_spot_result, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val item = list[position]
        // A null style argument leaves the matched text unstyled; the primary text fills the name
        // view and the full text fills the address view.
        holder.itemView.findViewById<TextView>(R.id.tvSpotName).text = item.getPrimaryText(null).toString()
        holder.itemView.findViewById<TextView>(R.id.tvSpotAddress).text = item.getFullText(null).toString()

        // The listener receives the whole prediction, not its position.
        holder.itemView.setOnClickListener {
            listener.onClickPrediction(item)
        }
    }

    interface IOnPredictionClickListener {
        fun onClickPrediction(autocompletePrediction: AutocompletePrediction)
    }
}
