/*
 * Shows a list of items in one layout resource and leaves filling each row to the caller's
 * itemBinder callback. Each mutator changes the items list first and then sends the matching
 * RecyclerView notification. onCreateViewHolder inflates resourceId into a bare holder, and
 * onBindViewHolder passes the holder, the position and the item at that position to itemBinder.
 */
package jp.ne.gallenor.got.util

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * 文字列や独自の型をレイアウトXMLで表示するようにする
 */
class RecyclerViewAdapter<T>(
        @LayoutRes val resourceId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "RecyclerViewAdapter"
    }

    /**
     * 位置とbindする
     */
    var itemBinder: ((RecyclerView.ViewHolder, Int, T) -> Unit)? = null

    /**
     * Editing this list directly sends no notification, so the shown rows can fall out of step
     * with it.
     */
    val items: MutableList<T> = mutableListOf()

    fun replaceAll(newItems: List<T>) {
        Log.d(TAG, "replaceAll() size=${newItems.size}")
        // Equal contents skip the reset, so replacing [a, b] with another [a, b] causes no full
        // refresh.
        if (this.items != newItems) {
            this.items.clear()
            this.items.addAll(newItems)
            notifyDataSetChanged()
        }
    }

    fun removeAll() {
        Log.d(TAG, "removeAll()")
        items.clear()
        notifyDataSetChanged()
    }

    fun addAll(appendItems: List<T>) {
        Log.d(TAG, "addAll() size=${appendItems.size}")
        this.items.addAll(appendItems)
        notifyDataSetChanged()
    }

    fun addItem(item: T) {
        addItem(items.size, item)
    }

    fun addItem(index: Int, item: T) {
        Log.d(TAG, "addItem() index=${index}, item=${item}")
        items.add(index, item)
        notifyItemInserted(index)

        // 最後でなければ後を更新する
        if (index != items.size) {
            // Rows from the insert point onward shift, so they are rebound; inserting at 1 into 3
            // items gives size 4 and rebinds positions 1 to 3.
            notifyItemRangeChanged(index, items.size - index)
        }
    }

    fun removeItemAt(index: Int) {
        Log.d(TAG, "removeItemAt() index=${index}")
        items.removeAt(index)
        notifyItemRemoved(index)

        // 最後でなければ後を更新する
        if (index != items.size) {
            // Removing index 1 from 4 items leaves 3 and rebinds positions 1 and 2, whose indices
            // moved down.
            notifyItemRangeChanged(index, items.size - index)
        }

    }

    /**
     * An item not in the list is left alone.
     */
    fun removeItem(item: T) {
        val index = items.indexOf(item)
        if (index >= 0) removeItemAt(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(resourceId, parent, false)
        // The holder keeps no view references, so itemBinder must find the row's views itself.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With no itemBinder set, rows keep the inflated layout unchanged.
        itemBinder?.invoke(holder, position, items[position])
    }
}
