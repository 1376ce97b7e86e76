// Stands in for the synthetic view properties that kotlin-android-extensions generated for
// res/layout/fragment_spot_search.xml: one findViewById per id the code reads.
package kotlinx.android.synthetic.main.fragment_spot_search.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.R

val View.edtSpot: EditText get() = findViewById<EditText>(R.id.edtSpot)
val View.rcvSpots: RecyclerView get() = findViewById<RecyclerView>(R.id.rcvSpots)
val View.imvClearText: ImageView get() = findViewById<ImageView>(R.id.imvClearText)
