/*
 * Blocking progress dialog with a cancel path that reports back to a target fragment. newInstance
 * is called on an existing instance and returns a new one that holds the target and request code.
 * The dialog is built on the host activity, which must be a MainActivity, and onActivityCreated
 * makes it non-cancelable and hides btCancel. cancel() sends RESULT_CANCELED with the request code
 * to the target's onActivityResult and then dismisses the dialog, so the target hears of the
 * cancel before the dialog goes.
 */
package jp.ne.gallenor.got

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

class ProgressDialogFragment : DialogFragment() {

    fun newInstance(target: Fragment, requestCode: Int): ProgressDialogFragment {
        val fragment = ProgressDialogFragment()
        Log.d(TAG, "newInstance: fragment: $fragment, target=$target, requestCode=$requestCode")
        fragment.setTargetFragment(target, requestCode)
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
        return inflater.inflate(R.layout.fragment_progress_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated: ")
        // Back presses and outside taps no longer close the dialog, so only cancel() or dismiss()
        // can end it.
        isCancelable = false

        // The button is hidden, so its click handler cannot fire from the UI; cancel() runs only
        // when code calls it.
        view!!.findViewById<Button>(R.id.btCancel).visibility =
            View.GONE
        view!!.findViewById<Button>(R.id.btCancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Log.d(TAG, "btCancel clicked.")
                    cancel()
                }
            })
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
        private const val TAG = "ProgressDialogFragment"
    }

    fun cancel() {
        Log.d(TAG, "onCancel: target=$targetFragment, targetRequestCode=$targetRequestCode")
        // With no target set, nothing is reported and the dialog is simply dismissed.
        if (targetFragment != null) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
        }
        dismiss()
    }
}
