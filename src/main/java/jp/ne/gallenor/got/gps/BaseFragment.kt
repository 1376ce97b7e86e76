package jp.ne.gallenor.got.gps

import androidx.fragment.app.Fragment
import jp.ne.gallenor.got.ProgressNoCancelDialogFragment

open class BaseFragment : Fragment() {

  private var progressDialog: ProgressNoCancelDialogFragment? = null
  // Set from show until dismiss: the dialog itself exists only once the show transaction has run.
  private var isDialogLoadingShown = false

  companion object {
    val TAG = "BaseFragment"
  }

  /**
   * Keeps one dialog instance and shows it only when it is not already shown or on its way, so
   * repeated calls never stack dialogs.
   */
  protected fun showDialogLoading(){
    if (progressDialog == null) {
      progressDialog = ProgressNoCancelDialogFragment().newInstance()
    }
    if (progressDialog != null && !isDialogLoadingShown) {
      isDialogLoadingShown = true
      progressDialog?.show(
        fragmentManager!!,
        TAG
      )
    }
  }

  protected fun dismissDialogLoading(){
    if (progressDialog != null && isDialogLoadingShown) {
      isDialogLoadingShown = false
      progressDialog?.dismiss()
    }
  }

  /**
   * Dismisses the loading dialog so it is not left on screen after this fragment leaves the
   * foreground.
   */
  override fun onPause() {
    super.onPause()
    dismissDialogLoading()
  }
}
