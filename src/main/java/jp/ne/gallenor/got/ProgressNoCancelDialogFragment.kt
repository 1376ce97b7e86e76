/*
 * Progress dialog with no cancel control, which NotifySettingFragment shows and dismisses around
 * its server requests. The dialog is built on the host activity, which must be a MainActivity, and
 * it is made non-cancelable once the activity is created. newInstance is called on an existing
 * instance and returns a new one with empty arguments.
 */
package jp.ne.gallenor.got

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

class ProgressNoCancelDialogFragment : DialogFragment() {

    fun newInstance(): ProgressNoCancelDialogFragment {
        val fragment = ProgressNoCancelDialogFragment()
        val args = Bundle()
        fragment.arguments = args
        return fragment
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "onCreateDialog: ")
        return Dialog(activity as MainActivity, R.style.ProgressDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_progress_no_cancel_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated: ")
        // Back presses and outside taps leave the dialog up, so it closes only when code calls
        // dismiss().
        isCancelable = false
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
    }

    override fun onPause() {
        Log.d(TAG, "onPause: ")
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
    }

    companion object {
        /**
         * This is the same tag string that ProgressDialogFragment uses, so log lines from the two
         * classes cannot be told apart by tag.
         */
        private const val TAG = "ProgressDialogFragment"
    }
}
