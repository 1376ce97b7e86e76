package jp.ne.gallenor.got.util

import android.location.Geocoder
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.TextView
import java.util.Locale
import jp.ne.gallenor.got.R

/**
 * Creates a new {@link DisplayAddressAsyncTask}.
 *
 * @param textView TextView is used to display address.
 * @param latitude The latitude of location.
 * @param longitude The longitude of location.
 */
class DisplayAddressAsyncTask(
    var textView: TextView?,
    val latitude: Double,
    val longitude: Double
) :
    AsyncTask<Void?, Void?, String?>() {
    /**
     * Displays the given address in TextView.
     *
     * @param address The address.
     */
    override fun onPostExecute(address: String?) {
        super.onPostExecute(address)
        // The result is dropped when textView has been set to null.
        textView?.apply {
            text = address
        }
    }

    /**
     * This runs off the main thread because Geocoder lookups block. It returns null when no result
     * is found, which leaves the TextView empty.
     */
    override fun doInBackground(vararg params: Void?): String? {
        // This is null when textView is null, so any failure then also yields null.
        val getLocationFail: String? = textView?.context?.getString(R.string.label_get_location_fail)
        var geocoder = Geocoder(textView?.context ?: return null, Locale.JAPAN)
        try {
            // Only one result is requested, so list[0] is the only candidate.
            val list = geocoder.getFromLocation(
                latitude,
                longitude,
                1
            )
            if (list == null || list.isEmpty()) return null
            val address = list[0]
            val addressString =
                address.getAddressLine(0)
            /**
             * Return the failure message when the address has no admin area, locality or thoroughfare
             */
            if (address != null && TextUtils.isEmpty(address.adminArea)
                && TextUtils.isEmpty(address.locality) && TextUtils.isEmpty(address.thoroughfare)
            ) {
                return getLocationFail
            }
            //Example : Return 玄岳市王点区花呉 付近
            val adminArea = if (TextUtils.isEmpty(address.adminArea)) "" else address.adminArea
            val locality = if (TextUtils.isEmpty(address.locality)) "" else address.locality
            // A thoroughfare containing "Unnamed Road" is treated as absent.
            val thoroughfare =
                if (TextUtils.isEmpty(address.thoroughfare) || address.thoroughfare.contains("Unnamed Road")) "" else address.thoroughfare
            var result = "$adminArea$locality$thoroughfare 付近"
            // When both parts appear in order in the full address line, that span is kept instead.
            // For example, line "X, Aa Bb Cc 5" with adminArea "Aa" and thoroughfare "Cc" gives
            // "Aa Bb Cc 付近".
            if (!TextUtils.isEmpty(adminArea) && !TextUtils.isEmpty(thoroughfare)) {
                if (addressString.contains(adminArea) && addressString.contains(thoroughfare) &&
                    addressString.indexOf(adminArea) < addressString.indexOf(thoroughfare)
                ) {
                    result = "${addressString.substring(
                        addressString.indexOf(adminArea),
                        addressString.indexOf(thoroughfare) + thoroughfare.length
                    )} 付近"
                }
            }
            return result
        } catch (ex: java.lang.Exception) {
            // Geocoder failures, such as I/O errors or out-of-range coordinates, end here.
            return getLocationFail
        }
    }
}
