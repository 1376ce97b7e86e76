/*
 * Shows a one-button alert whose message and button label come from the constructor, and reports
 * the button press through IClick. When showKeyIcon is true, the key image is shown, the button
 * text turns dark red and the message is centred. Otherwise the image is hidden and the default
 * text colour and alignment are used. The dialog listens to its own button and closes before it
 * calls back.
 */
package jp.ne.gallenor.got.customview

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.ne.gallenor.got.R

class AlertDialog1Btn(context: Context, val message: String, val action: String
                      , val showKeyIcon: Boolean, val iClick: IClick) : View.OnClickListener,
    AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A null saved state is replaced with an empty Bundle before the base setup runs.
        super.onCreate(savedInstanceState ?: Bundle())

        setContentView(R.layout.alert_dialog_layout)

        findViewById<TextView>(R.id.tv_message).text = message
        findViewById<TextView>(R.id.btn_action).text = action
        if (showKeyIcon) {
            findViewById<ImageView>(R.id.ivKey).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btn_action).setTextColor(context.resources.getColor(R.color.colorButtonRedDark))
            findViewById<TextView>(R.id.tv_message).textAlignment = View.TEXT_ALIGNMENT_CENTER
            findViewById<LinearLayout>(R.id.lnMessage).gravity = Gravity.CENTER_HORIZONTAL
        }
        else {
            findViewById<ImageView>(R.id.ivKey).visibility = View.GONE
            findViewById<TextView>(R.id.btn_action).setTextColor(context.resources.getColor(R.color.text_main_black))
            findViewById<TextView>(R.id.tv_message).textAlignment = View.TEXT_ALIGNMENT_INHERIT
            findViewById<LinearLayout>(R.id.lnMessage).gravity = Gravity.NO_GRAVITY
        }
        // The listener is attached after setContentView, because findViewById needs the inflated
        // layout to find the button.
        findViewById<TextView>(R.id.btn_action).setOnClickListener(this@AlertDialog1Btn)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_action) {
            dismiss()
            iClick.clickBtnAction()
        }
    }

    interface IClick {
        fun clickBtnAction()
    }
}
