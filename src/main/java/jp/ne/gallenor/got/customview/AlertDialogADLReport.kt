/*
 * Shows the alert_dialog_adlreport layout. Because of setCancelable(false), back presses and
 * outside taps are ignored, so the close image is what dismisses it.
 */
package jp.ne.gallenor.got.customview

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import jp.ne.gallenor.got.R

class AlertDialogADLReport(context: Context) :
    AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_dialog_adlreport)

        setCancelable(false)

        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }

    }
}
