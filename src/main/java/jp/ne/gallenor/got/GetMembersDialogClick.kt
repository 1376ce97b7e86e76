/*
 * One-button dialog click that advances the activity's wizard to its next step.
 */
package jp.ne.gallenor.got

import jp.ne.gallenor.got.customview.AlertDialog1Btn

class GetMembersDialogClick(private val callback: GetMembersCallback) : AlertDialog1Btn.IClick {
    override fun clickBtnAction() {
        callback.activity.goToNextWizard()
    }
}
