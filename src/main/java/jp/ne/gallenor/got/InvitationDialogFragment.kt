/*
 * Shows a themed dialog with an invitation URL taken from the "invitationUrl" argument and a title
 * built from the current user's profile nickname, and lets the user copy or share both.
 * onCreateDialog reads the argument into invitationUrl before any view exists, and onViewCreated
 * then fills the two TextViews. onActivityCreated wires the two buttons, which read the text
 * already placed in the views rather than the field. Each button closes the dialog after it acts.
 */
package jp.ne.gallenor.got

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import jp.ne.gallenor.got.api.db.DBWrapper

class InvitationDialogFragment() : DialogFragment() {

    /**
     * Stays empty when there are no arguments or the key is absent, and in that case tvUrl shows
     * nothing.
     */
    private var invitationUrl: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "onCreateDialog: ")

        val args = arguments
        if (args != null) {
            invitationUrl = args.getString("invitationUrl", "")
            Log.d(TAG, "onCreateView: invitationUrl=" + invitationUrl)
        }

        // The cast requires the host to be MainActivity; any other host makes it throw
        // ClassCastException.
        return Dialog(activity as MainActivity, R.style.AppDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")

        return inflater.inflate(R.layout.fragment_invitation_dialog, container)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated: ")

        // When getProfile returns null, tvTitle keeps the text from the layout.
        DBWrapper.getProfile(DBWrapper.getUser())?.let {
            requireView().findViewById<TextView>(R.id.tvTitle).text = it.nickname + "さんから招待が来ています。"
        }

        // This relies on onCreateDialog having already run, because invitationUrl is set there.
        requireView().findViewById<TextView>(R.id.tvUrl).text = invitationUrl;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated: ")

        requireView().findViewById<TextView>(R.id.tvCopyButton).setOnClickListener {
            Log.d(TAG, "tvCopyButton clicked.")
            // The cast throws if activity is null or the service is missing, so this listener only
            // works while the dialog is attached.
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The title and the URL are joined by a blank line, so a title T and a URL U become
            // "T\n\nU".
            val text = StringBuilder(requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
                    .append("\n\n").append(requireView().findViewById<TextView>(R.id.tvUrl).text.toString()).toString()
            // The clip label is empty; only the text matters to apps that paste it.
            val clip = ClipData.newPlainText("", text)
            clipboard.setPrimaryClip(clip)

            val toast = Toast.makeText(requireContext(), "招待メッセージをコピーしました。", Toast.LENGTH_SHORT)
            // The toast is centred and shifted up by 100 pixels (y offset -100).
            toast.setGravity(Gravity.CENTER, 0, -100)
            toast.show()

            dismiss()
        }

        requireView().findViewById<TextView>(R.id.tvShareButton).setOnClickListener {
            Log.d(TAG, "tvShareButton clicked.")
            val builder: ShareCompat.IntentBuilder = ShareCompat.IntentBuilder.from(requireActivity())
            val text = StringBuilder(requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
                    .append("\n\n").append(requireView().findViewById<TextView>(R.id.tvUrl).text.toString()).toString()
            builder.setText(text)
            // The subject carries only the title, while the body carries the title plus the URL.
            builder.setSubject(requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
            builder.setType("text/plain")
            builder.startChooser()
            // The dialog closes straight after startChooser; the chooser runs as its own activity,
            // so closing the dialog does not stop it.
            dismiss()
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
        private const val TAG = "InvitationDialog"
    }
}
