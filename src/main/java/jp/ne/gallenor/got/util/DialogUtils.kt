/*
 * Every dialog here is set up the same way: it is built with the caller's text and click handler,
 * given a cancel setting, stripped of its title bar, made immune to outside taps, given a
 * transparent window background, and then shown. Only getAlertDialog1Btn returns the dialog, so
 * the caller can keep it and act on it later. The other functions return nothing. Back-press
 * cancel can be set by the caller for the two alert dialogs, is always on for the setting dialog
 * and is always off for the delete dialog.
 */
package jp.ne.gallenor.got.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import jp.ne.gallenor.got.customview.AlertDialog1Btn
import jp.ne.gallenor.got.customview.AlertDialog2Btn
import jp.ne.gallenor.got.customview.ConstractDeleteDialog
import jp.ne.gallenor.got.customview.SettingDialog

object DialogUtils {
    interface CustomDialogCallback {
        fun onClick(btnSkip: Button?)
    }

    fun showSettingDialog(
        context: Context,
        iClick: SettingDialog.IClick
    ) {
        val dialog = SettingDialog(context, iClick)
        dialog.setCancelable(true)
        // Android's Dialog needs requestWindowFeature before show() adds the content view, so this
        // call must stay ahead of show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        // The transparent background lets the custom layout draw its own shape instead of the
        // default window frame, and the !! throws if the dialog has no window.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    fun showDialog2Action(
        context: Context,
        message: String,
        action1: String,
        action2: String,
        iClick: AlertDialog2Btn.IClick,
        isCancelable: Boolean = true
    ) {
        val dialog = AlertDialog2Btn(context, message, action1, action2, iClick)
        dialog.setCancelable(isCancelable)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    fun showDialog(
        context: Context,
        message: String,
        action: String,
        isKeyIcon: Boolean,
        iClick: AlertDialog1Btn.IClick,
        isCancelable: Boolean = true
    ) {
        val dialog = AlertDialog1Btn(context, message, action, isKeyIcon, iClick)
        dialog.setCancelable(isCancelable)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    fun getAlertDialog1Btn(
        context: Context,
        message: String,
        action: String,
        isKeyIcon: Boolean,
        iClick: AlertDialog1Btn.IClick,
        isCancelable: Boolean = true
    ): AlertDialog1Btn {
        val dialog = AlertDialog1Btn(context, message, action, isKeyIcon, iClick)
        dialog.setCancelable(isCancelable)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The dialog is returned already showing, so the caller holds a live reference and can
        // dismiss it later.
        return dialog
    }

    fun showDialogConstractDelete(
        context: Context,
        imageResource: Int,
        onOkClick: (() -> Unit)? = null,
        onCancelClick: (() -> Unit)? = null
    ) {
        val dialog = ConstractDeleteDialog(context, imageResource, onOkClick, onCancelClick)
        // Here neither the back press nor an outside tap dismisses the dialog, and both callbacks
        // may be passed as null.
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

}
