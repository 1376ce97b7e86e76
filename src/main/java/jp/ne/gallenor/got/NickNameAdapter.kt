package jp.ne.gallenor.got

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

/** Adapter */
internal class NickNameAdapter(private val dataSet: Array<NickName>)
    : RecyclerView.Adapter<NickNameAdapter.NickNameViewHolder>() {
    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    internal class NickNameViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * attachToRoot is false because RecyclerView attaches item views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): NickNameViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_nick_name_list, parent, false)

        /**
         * The holder keeps no view references; onBindViewHolder looks up nickNameIcon each time
         * and sets only the icon, never the nickname.
         */
        return NickNameViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: NickNameViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        holder.itemView.findViewById<ImageView>(R.id.nickNameIcon).apply {
            // Set image.
            setImageResource(dataSet[position].deviceIconResId)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = dataSet.size
}
