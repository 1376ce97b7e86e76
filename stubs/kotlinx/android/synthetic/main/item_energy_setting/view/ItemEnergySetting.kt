// Stands in for the synthetic view properties that kotlin-android-extensions generated for
// res/layout/item_energy_setting.xml: one findViewById per id the code reads.
package kotlinx.android.synthetic.main.item_energy_setting.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.ne.gallenor.got.R

val View.tvSettingType: TextView get() = findViewById<TextView>(R.id.tvSettingType)
val View.tvSettingTime: TextView get() = findViewById<TextView>(R.id.tvSettingTime)
val View.imvCheck: ImageView get() = findViewById<ImageView>(R.id.imvCheck)
