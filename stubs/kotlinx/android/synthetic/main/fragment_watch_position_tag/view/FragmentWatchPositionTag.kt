// Stands in for the synthetic view properties that kotlin-android-extensions generated for
// res/layout/fragment_watch_position_tag.xml: one findViewById per id the code reads.
package kotlinx.android.synthetic.main.fragment_watch_position_tag.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R

val View.rcvPositionTags: RecyclerView get() = findViewById<RecyclerView>(R.id.rcvPositionTags)
val View.btnAddPositionTag: Button get() = findViewById<Button>(R.id.btnAddPositionTag)
val View.cardShowTermsAndCondition: CardView get() = findViewById<CardView>(R.id.cardShowTermsAndCondition)
val View.tvNoTags: TextView get() = findViewById<TextView>(R.id.tvNoTags)
