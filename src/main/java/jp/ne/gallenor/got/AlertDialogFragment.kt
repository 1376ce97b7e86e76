/*
 * Shows a title and a description, taken from the fragment arguments, in a themed dialog whose OK
 * button closes it. onCreateDialog copies the "alertTitle" and "alertDescription" arguments into
 * the two fields and builds a plain Dialog. onCreateView supplies the layout, onViewCreated puts
 * the fields into the text views, and onActivityCreated wires the OK button. The fields must be
 * filled in onCreateDialog, which a DialogFragment runs before its view is created, or
 * onViewCreated would show empty text.
 */
package jp.ne.gallenor.got

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class AlertDialogFragment : DialogFragment() {
    /**
     * Empty until onCreateDialog reads the arguments; a missing key also leaves it empty.
     */
    private var alertTitle = ""
    private var alertDescription = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "onCreateDialog: ")
        arguments?.let {
            alertTitle = it.getString("alertTitle", "")
            alertDescription = it.getString("alertDescription", "")
            Log.d(TAG, "onCreateView: alertTitle=$alertTitle, alertDescription=$alertDescription")
        }
        // The host activity must be MainActivity, otherwise this cast throws ClassCastException.
        return Dialog(activity as MainActivity, R.style.AppDialogTheme)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_alert_dialog, container)
    }
    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        requireView().findViewById<TextView>(R.id.tvTitle).text = alertTitle
        requireView().findViewById<TextView>(R.id.tvDescription).text = alertDescription
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated: ")
        // The button only exists once the view is created, so this wiring relies on running after
        // onViewCreated.
        requireView().findViewById<Button>(R.id.btOK)
            .setOnClickListener {
                Log.d(TAG, "btOK clicked.")
                this.dismiss()
            }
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
        private const val TAG = "AlertDialogFragment"
    }
}
