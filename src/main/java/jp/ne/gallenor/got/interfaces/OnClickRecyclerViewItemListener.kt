/*
 * A single callback that receives the clicked position as an Int.
 */
package jp.ne.gallenor.got.interfaces

interface OnClickRecyclerViewItemListener {
    fun onClick(position: Int)
}
