/*
 * Lists invitation requests, one row per InvitationRequestModel. Each row shows a nickname,
 * request date, passcode and icon, and has allow and deny buttons. Both buttons report through
 * OnClickInvitationItemListener, passing the row's model and a status string. The caller decides
 * what to do with the request and whether to change list.
 */
package jp.ne.gallenor.got.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.invitaion.InvitationRequestModel

class InvitationRequestAdapter(
    var list: MutableList<InvitationRequestModel>,
    var onClickInvitationItemListener: OnClickInvitationItemListener
) :
    RecyclerView.Adapter<InvitationRequestAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_invitation_request_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val invitationRequestModel = list[position]
        try {
            holder.itemView.findViewById<TextView>(R.id.tv_request_invitation_nick_name).text =
                invitationRequestModel?.nickname
            holder.itemView.findViewById<TextView>(R.id.tv_request_invitation_date_time).text =
                invitationRequestModel?.request_date
            holder.itemView.findViewById<TextView>(R.id.tv_request_invitation_code).text =
                invitationRequestModel?.passcode
            // The model's icon value is looked up by name among this app's drawable resources. It
            // only shows an image if it matches a drawable name.
            holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(
                App.instance.resources.getIdentifier(
                    invitationRequestModel?.icon,
                    "drawable",
                    App.instance.packageName
                )
            )
        } catch (e: Exception) {
            // errors while binding the item views are ignored
        }

        // The listeners are set outside the try block, so the buttons still report even if binding
        // the texts or icon threw. The allow button sends 1.
        holder.itemView.findViewById<Button>(R.id.btn_invitation_request_allow).setOnClickListener {
            onClickInvitationItemListener.onInvitationItemClick(invitationRequestModel, "1")
        }

        // The cancel button sends 0, the deny value.
        holder.itemView.findViewById<Button>(R.id.btn_invitation_request_cancel)
            .setOnClickListener {
                onClickInvitationItemListener.onInvitationItemClick(invitationRequestModel, "0")
            }

    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Gets one call per button tap, carrying the model of the row whose button was tapped.
     */
    interface OnClickInvitationItemListener {
        /**
         * approveStatus : = 0: deny
         *                 = 1: allow
         */
        fun onInvitationItemClick(request: InvitationRequestModel, approveStatus: String)
    }

}
