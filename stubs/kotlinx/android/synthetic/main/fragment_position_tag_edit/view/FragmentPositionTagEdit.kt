// Stands in for the synthetic view properties that kotlin-android-extensions generated for
// res/layout/fragment_position_tag_edit.xml: one findViewById per id the code reads.
package kotlinx.android.synthetic.main.fragment_position_tag_edit.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import de.hdodenhof.circleimageview.CircleImageView
import jp.ne.gallenor.got.R

val View.edtPositionTagName: EditText get() = findViewById<EditText>(R.id.edtPositionTagName)
val View.imvProfifle: CircleImageView get() = findViewById<CircleImageView>(R.id.imvProfifle)
val View.btnEditPositionTag: Button get() = findViewById<Button>(R.id.btnEditPositionTag)
val View.btnRemovePositionTag: Button get() = findViewById<Button>(R.id.btnRemovePositionTag)
