// Stands in for the synthetic view properties that kotlin-android-extensions generated for
// res/layout/item_history_detail.xml: one findViewById per id the code reads.
package kotlinx.android.synthetic.main.item_history_detail.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.ne.gallenor.got.R

val View.tvHourStart: TextView get() = findViewById<TextView>(R.id.tvHourStart)
val View.tvTime: TextView get() = findViewById<TextView>(R.id.tvTime)
val View.imvStatus: ImageView get() = findViewById<ImageView>(R.id.imvStatus)
val View.tvTitleStatus: TextView get() = findViewById<TextView>(R.id.tvTitleStatus)
