/*
 * Singleton dialog click listener whose onClick does nothing with the dialog or the button.
 */
package jp.ne.gallenor.got

import android.content.DialogInterface

object FailureDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
