/*
 * Singleton dialog click listener whose onClick ignores both the dialog and the button pressed.
 */
package jp.ne.gallenor.got

import android.content.DialogInterface

object AppVerCheckDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
