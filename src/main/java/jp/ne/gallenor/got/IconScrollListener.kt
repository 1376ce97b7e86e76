/*
 * Reports the index of the first visible item to func while a list scrolls, but only when that
 * index differs from the last one reported, so repeated scroll events on the same leading item
 * cause one call.
 */
package jp.ne.gallenor.got

import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class IconScrollListener(
    val layoutManager: LinearLayoutManager,
    val func: ((Int) -> Unit)
) : RecyclerView.OnScrollListener() {

    /**
     * Starts at -1 so the first scroll event reports whatever position is first visible.
     */
    private var position = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        layoutManager.let { manager ->
            val findFirstVisibleItemPosition =
                manager.findFirstVisibleItemPosition()
            Log.d(
                "IconScrollListener",
                "dx=$dx, dy=$dy, item=$findFirstVisibleItemPosition"
            )
            // Skips the callback when the leading item has not changed, for example during small
            // scrolls inside one item.
            if (position != findFirstVisibleItemPosition) {
                position = findFirstVisibleItemPosition
                func(findFirstVisibleItemPosition)
            }
        }
    }
}
