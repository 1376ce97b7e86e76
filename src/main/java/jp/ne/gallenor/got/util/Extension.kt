/*
 * Top-level Android helpers for this app's screens. They cover alert dialogs, mapping device type
 * codes to icons or names, and reformatting date strings through DateFormats. They also cover
 * photo capture and picking, default SharedPreferences access, bitmap resizing, Glide request
 * options, asset reading and screen width. For photos, showSelectPhotoDialog passes the user's
 * choice to an IOnSelectPhotoListener. takePhoto then waits for PermissionHelper to grant before
 * launching the camera or gallery from the given fragment. The chosen Constant request code is
 * what the fragment's onActivityResult receives.
 */
package jp.ne.gallenor.got.util

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.IOnSelectPhotoListener

/**
 * Both buttons dismiss the dialog first and then run their optional callback, so a null callback
 * only closes it.
 */
fun Context.showAlertDialog(
    title: String? = null,
    message: String?,
    positiveText: String,
    negativeText: String? = null,
    clickPositive: (() -> Unit)? = null,
    clickNegative: (() -> Unit)? = null
) {
    val builder = AlertDialog.Builder(this).apply {
        setTitle(title)
        setMessage(message)
        // Back presses and outside taps cannot close the dialog, so only a button does.
        setCancelable(false)
        setPositiveButton(positiveText,
            object :
                DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    clickPositive?.invoke()
                }
            })
        setNegativeButton(negativeText, object :
            DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                clickNegative?.invoke()
            }
        })
    }
    builder.create().show()
}

/**
 * A message equal to Constant.ALERT_WITH_DISMISS_MESSAGE is suppressed entirely; any other message
 * gets a single OK button.
 */
fun showErrorAlert(context: Context, message: String?) {
    if (message != Constant.ALERT_WITH_DISMISS_MESSAGE) {
        context.showAlertDialog(message = message, positiveText = context.getString(R.string.ok))
    }
}

fun Context.openLinkWithBrowser(url: String?) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    startActivity(intent)
}

/**
 * Codes "1" to "4" select toilet, sofa, bathroom and door icons; any other value, null included,
 * falls back to the "other" icon.
 */
fun ImageView.setImageWithType(type: String?) {
    when (type) {
        "1" -> this.setImageResource(R.drawable.devicelist_toilet_bg_icon)
        "2" -> this.setImageResource(R.drawable.devicelist_sofa_bg_icon)
        "3" -> this.setImageResource(R.drawable.devicelist_bathroom_bg_icon)
        "4" -> this.setImageResource(R.drawable.devicelist_door_bg_icon)
        else -> this.setImageResource(R.drawable.devicelist_other_bg_icon)
    }
}

/**
 * Same code mapping as setImageWithType, but with the red icon set.
 */
fun ImageView.setImageWithTypeRed(type: String?) {
    when (type) {
        "1" -> this.setImageResource(R.drawable.devicelist_toilet_red_icon)
        "2" -> this.setImageResource(R.drawable.devicelist_sofa_red_icon)
        "3" -> this.setImageResource(R.drawable.devicelist_bathroom_red_icon)
        "4" -> this.setImageResource(R.drawable.devicelist_door_red_icon)
        else -> this.setImageResource(R.drawable.devicelist_other_red_icon)
    }
}

/**
 * "1" shows the off icon and "2" or "3" the always-on icon; anything else, null included, shows
 * the on icon.
 */
fun ImageView.setImageStatusLight(type: String?) {
    when (type) {
        "1" -> this.setImageResource(R.drawable.history_light_off_icon)
        "2", "3" -> this.setImageResource(R.drawable.history_light_always_icon)
        else -> this.setImageResource(R.drawable.history_light_on_icon)
    }
}

/**
 * All three parse helpers read the same input pattern through DateFormats.fromPartern and differ
 * only in the output pattern.
 */
fun String.parseDate(): String {
    val date: Date = DateFormats.fromPartern(this)
    return DateFormats.toParternDate(date)
}

fun String.parseDateDetailHistory(): String {
    val date: Date = DateFormats.fromPartern(this)
    return DateFormats.toParternDate2(date)
}

fun String.parseHour(): String {
    val date: Date = DateFormats.fromPartern(this)
    return DateFormats.toParternHour(date)
}

/**
 * Camera and album notify the listener before dismissing, while cancel only dismisses and never
 * calls the listener.
 */
fun Context.showSelectPhotoDialog(listener: IOnSelectPhotoListener) {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_choose_photo)

    val tvCamera = dialog.findViewById<View>(R.id.tvCamera)
    val tvAlbum = dialog.findViewById<View>(R.id.tvAlbum)
    val tvCancel = dialog.findViewById<View>(R.id.tvCancel)

    tvCamera.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            listener.onSelectCamera()
            dialog.dismiss()
        }
    })

    tvAlbum.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            listener.onSelectAlbum()
            dialog.dismiss()
        }
    })

    tvCancel.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    })
    dialog.show()
}

fun Context.takePhotoFromCamera(fragment: Fragment) {
    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // When no app can handle image capture, nothing is launched and the caller gets no result.
    if (takePictureIntent.resolveActivity(packageManager) != null) {
        fragment.startActivityForResult(takePictureIntent, Constant.REQUEST_PERMISSIONS_CODE_CAMERA)
    }
}

fun takePhotoFromGallery(fragment: Fragment) {
    val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    // The result returns to the fragment under the READ_EXTERNAL_STORAGE request code, not a
    // gallery-specific one.
    fragment.startActivityForResult(pickPhoto, Constant.REQUEST_PERMISSIONS_CODE_READ_EXTERNAL_STORAGE)
}

fun Context.takePhoto(fragment: Fragment, permissionHelper: PermissionHelper, requestCode: Int) {
    permissionHelper.request(object : PermissionHelper.PermissionCallback {
        override fun onPermissionGranted() {
            // Only the camera request code opens the camera; any other requestCode opens the
            // gallery.
            if (requestCode == Constant.REQUEST_PERMISSIONS_CODE_CAMERA)
                this@takePhoto.takePhotoFromCamera(fragment)
            else
                takePhotoFromGallery(fragment)
        }

        override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?) {}

        // Denial callbacks are empty, so a refused permission simply leaves nothing launched.
        override fun onPermissionDenied() {}

        override fun onPermissionDeniedBySystem() {}

    })
}

fun savePref(context: Context, key: String, value: String) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor?.putString(key, value)
    // apply() commits asynchronously, yet getPref called right after sees the new value through
    // the same in-memory preferences.
    editor?.apply()
}

/**
 * Returns null when the key was never saved.
 */
fun getPref(context: Context, key: String) : String? {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
}

fun TextView.setUpdateGPSHour(context: Context, updateHour: Long) {
    // updateHour is given in seconds
    val dateUpdateGPS = Calendar.getInstance(Locale.JAPANESE)
    // Seconds are converted to milliseconds, for example 90 becomes 90000.
    dateUpdateGPS.timeInMillis = updateHour * 1000
    val time = dateUpdateGPS.time

    // The string is already filled in by getString, so this format call only processes escapes
    // such as %% in the resource text.
    val textDateFormat = String.format(
        Locale.JAPAN,
        context.resources.getString(R.string.string_format_gps_update_hour, DateFormats.toParternHour(time))
    )
    this.text = textDateFormat
}


/**
 * Relies on App.instance, so it must not run before the application object exists; "4" maps to
 * entrance, not door.
 */
fun getNameFromIcon(iconValue: String) : String {

    return when (iconValue) {
        "1" -> App.instance.getString(R.string.toilet)
        "2" -> App.instance.getString(R.string.sofa)
        "3" -> App.instance.getString(R.string.bathroom)
        "4" -> App.instance.getString(R.string.entrance)
        else  -> App.instance.getString(R.string.other)
    }
}

/**
 * The longer side becomes maxSize and the other keeps the aspect ratio, truncated. For example,
 * 4000x3000 with maxSize 1000 gives a ratio of 1.333 and 1000x750. A portrait 3000x4000 gives
 * 750x1000. A square has ratio 1 and takes the else branch, giving maxSize by maxSize. Smaller
 * images are scaled up.
 */
fun Bitmap.getResizedBitmap(maxSize: Int) : Bitmap{
    var width = this.width
    var height = this.height

    val bitmapRatio = width.toFloat() / height.toFloat()
    if (bitmapRatio > 1) {
        width = maxSize
        height = (width / bitmapRatio).toInt()
    } else {
        height = maxSize
        width = (height * bitmapRatio).toInt()
    }

    return Bitmap.createScaledBitmap(this, width, height, true)
}

/**
 * Memory and disk caches are both bypassed, so the image is fetched anew on every load; the same
 * drawable serves as placeholder and error image.
 */
fun skipCacheRequestOption(): RequestOptions {
    return RequestOptions().placeholder(R.drawable.face_boy_a_red)
        .error(R.drawable.face_boy_a_red)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
}

fun AssetManager.readAssetsFile(fileName : String): String {
    // Reads the whole file as UTF-8 text, and use closes the stream even when reading throws.
    return open(fileName).bufferedReader().use{
        it.readText()
    }
}

fun Context.screenWidth() : Int{
    val displayMetrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay
        .getMetrics(displayMetrics)
    // Width in pixels of the default display in its current orientation.
    return  displayMetrics.widthPixels

}
