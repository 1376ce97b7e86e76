/*
 * Confirmation dialog that shows the given image with cancel and OK buttons. Each button runs its
 * optional callback and then closes the dialog.
 */
package jp.ne.gallenor.got.customview

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.util.screenWidth

class ConstractDeleteDialog(context: Context,
                            var imageResource: Int,
                             var onOkClick:(() -> Unit)? = null,
                            var onCancelClick: (() -> Unit)? = null) :
    AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState ?: Bundle())

        setContentView(R.layout.dialog_constract_delete)

        // The window width is 85% of context.screenWidth(), truncated, so 1080 gives 918. The
        // height wraps the content.
        val width = context.screenWidth()

        val params = WindowManager.LayoutParams()
        params.copyFrom(window?.attributes)
        params.width = (width * 0.85).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        // Here the callbacks run before dismiss, so the dialog is still showing while they
        // execute. A null callback just closes the dialog.
        findViewById<Button>(R.id.button2).setOnClickListener {
            onCancelClick?.invoke()
            dismiss()
        }

        findViewById<Button>(R.id.button3).setOnClickListener {
            onOkClick?.invoke()
            dismiss()
        }

        findViewById<ImageView>(R.id.imageView7).setImageResource(imageResource)
    }
}
