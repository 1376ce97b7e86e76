/*
 * Shows the notification-subscription screen under the activity toolbar, which it makes visible
 * with a fixed title and a back control. Both that back control and onBackKey replace this screen
 * with a new ScanQRCodeFragment. Tapping the image opens a fixed web address in whichever app
 * handles ACTION_VIEW.
 */
package jp.ne.gallenor.got

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

class SubcribeNotificationFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subcribe_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.let {
            it.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            it.findViewById<TextView>(R.id.tvToolBarTitle).text = "通知受信登録"
            it.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE

            // The listener is set on the activity's shared toolbar view, so it replaces any
            // listener that an earlier screen installed there.
            it.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                .setOnClickListener { this.onBackKey() }
        }

        requireView().findViewById<ImageView>(R.id.imvHelloLight).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://www.google.com")
            )
            // startActivity throws ActivityNotFoundException if no installed app can handle the
            // intent.
            startActivity(intent)
        }
    }

    fun onBackKey() {
        (activity as? MainActivity)?.loadFragment(ScanQRCodeFragment())
    }
}
