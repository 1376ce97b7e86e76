/*
 * Two-button form of the alert: the message and both button labels come from the constructor. The
 * dialog listens to both buttons itself and sends each press to its own IClick method.
 */
package jp.ne.gallenor.got.customview

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import jp.ne.gallenor.got.R

class AlertDialog2Btn(context: Context, val message: String, val action1: String
                      , val action2: String, val iClick: IClick?) : View.OnClickListener,
    AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState ?: Bundle())

        setContentView(R.layout.alert_dialog_horizontal_layout)
        findViewById<TextView>(R.id.tv_message).text = message
        findViewById<TextView>(R.id.btn_action1).text = action1
        findViewById<TextView>(R.id.btn_action2).text = action2

        findViewById<TextView>(R.id.btn_action1).setOnClickListener(this@AlertDialog2Btn)
        findViewById<TextView>(R.id.btn_action2).setOnClickListener(this@AlertDialog2Btn)
    }

    override fun onClick(v: View) {
        // Either button closes the dialog first. When iClick is null, a press only dismisses the
        // dialog.
        when (v.id) {
            R.id.btn_action1 -> {
                dismiss()
                iClick?.clickBtnAction1()
            }
            R.id.btn_action2 -> {
                dismiss()
                iClick?.clickBtnAction2()
            }
        }
    }

    /**
     * clickBtnAction1 answers btn_action1, and clickBtnAction2 answers btn_action2.
     */
    interface IClick {
        fun clickBtnAction1()
        fun clickBtnAction2()
    }
}
