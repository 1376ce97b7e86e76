/*
 * ArrayAdapter over string pairs that shows only each pair's second element, centred, both in the
 * collapsed view and in the dropdown rows. The base adapter creates or recycles the row views;
 * these overrides only replace their text and alignment. The first element is never displayed.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class KeyValuePairAdapter(context: Context, resourceId: Int, list: List<Pair<String, String>>) : ArrayAdapter<Pair<String, String>>(context, resourceId, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        // Rows whose view is not a TextView are returned exactly as the base adapter built them.
        if (view is TextView) {
            val item = getItem(position)
            // A null item sets null text, which displays as an empty row.
            view.text = item?.second
            view.gravity = Gravity.CENTER
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)

        if (view is TextView) {
            val item = getItem(position)
            view.text = item?.second
            view.gravity = Gravity.CENTER
        }

        return view
    }
}
