/*
 * Settings menu dialog with three text entries. Two of them report the choice to IClick as an
 * integer code, and tvClose only dismisses without any callback.
 */
package jp.ne.gallenor.got.customview

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import jp.ne.gallenor.got.R

class SettingDialog(
    context: Context,
    val iClick: IClick
) : View.OnClickListener,
    AlertDialog(context) {

    /**
     * Codes passed to clickBtn: 0 for the AI watching entry and 1 for device removal.
     */
    companion object {
        val AIWATCHING_CLICK = 0
        val DEVICE_CLICK = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState ?: Bundle())

        setContentView(R.layout.setting_dialog_layout)

        findViewById<TextView>(R.id.tvClose).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAiWatching).setOnClickListener(this)
        findViewById<TextView>(R.id.tvDeviceRemoval).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Each branch dismisses before calling back, so the dialog is already closed when the
        // receiver handles the choice.
        when (v.id) {
            R.id.tvAiWatching -> {
                dismiss()
                iClick.clickBtn(AIWATCHING_CLICK)
            }
            R.id.tvDeviceRemoval -> {
                dismiss()
                iClick.clickBtn(DEVICE_CLICK)
            }
            R.id.tvClose -> {
                dismiss()
            }
        }
    }

    interface IClick {
        fun clickBtn(type: Int)
    }
}
