// Stands in for the synthetic view properties that kotlin-android-extensions generated for
// res/layout/item_gps_notification.xml: one findViewById per id the code reads.
package kotlinx.android.synthetic.main.item_gps_notification.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.ne.gallenor.got.R

val View.tvNotificationTime: TextView get() = findViewById<TextView>(R.id.tvNotificationTime)
val View.imvNotificationIcon: ImageView get() = findViewById<ImageView>(R.id.imvNotificationIcon)
val View.tvNotificationContent: TextView get() = findViewById<TextView>(R.id.tvNotificationContent)
