/*
 * Shows a modal dialog while recording, and the stop button is its only exit. newInstance
 * registers the calling fragment and a request code as the target. Pressing stop reports
 * RESULT_CANCELED with no data to that target through onActivityResult, then dismisses the dialog.
 * Back presses and outside taps are turned off in onActivityCreated, so the target learns that
 * recording ended only through cancel. The dialog is built on the MainActivity host, so the
 * fragment has to be shown from that activity.
 */
package jp.ne.gallenor.got

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * Display dialog while recording.
 */
class RecordDialogFragment : DialogFragment() {
    companion object {
        private const val TAG = "RecordDialogFragment"
    }

    /**
     * Called on an existing instance but returns a new fragment; the target and request code set
     * here are what cancel reads later.
     */
    fun newInstance(
        target: Fragment,
        requestCode: Int
    ): RecordDialogFragment {
        val fragment = RecordDialogFragment()
        Log.d(
            TAG, "newInstance: fragment: " + fragment + ", target=" + target + ", requestCode=" + requestCode
        )
        fragment.setTargetFragment(target, requestCode)
        fragment.arguments = Bundle()
        return fragment
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "onCreateDialog: ")
        // The cast throws if the host activity is not MainActivity.
        return Dialog(activity as MainActivity, R.style.ProgressDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_record_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated: ")
        // Set here, once the dialog exists, so back presses and outside touches cannot close it.
        isCancelable = false
        val btStop: Button = requireView().findViewById<Button>(R.id.btStop)
        btStop.setOnClickListener(View.OnClickListener {
            Log.d(TAG, "btStop clicked.")
            cancel(dialog)
        })
    }

    fun cancel(dialog: DialogInterface?) {
        Log.d(
            TAG, "onCancel: target=" + getTargetFragment()
                .toString() + ", targetRequestCode=" + getTargetRequestCode()
        )
        val target = targetFragment
        // With no target, the result is dropped and the dialog still closes.
        if (target != null) {
            target.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
        }
        dismiss()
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
}
