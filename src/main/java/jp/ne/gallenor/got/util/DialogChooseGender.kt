/*
 * Shows a bottom sheet with a non-cyclic two-item wheel, male then female from string resources,
 * and passes the 1-based choice to callback when OK is tapped. A caller may set value before
 * showing the sheet to choose the preselected row. The wheel listener then overwrites value as the
 * user scrolls, and Cancel closes the sheet without calling back.
 */
package jp.ne.gallenor.got.util

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import jp.ne.gallenor.got.R

class DialogChooseGender : BottomSheetDialogFragment() {

    /**
     * While this is null, OK still dismisses the sheet but reports nothing.
     */
    var callback: ((Int) -> Unit)? = null
    lateinit var list: ArrayList<String>
    /**
     * Starts at 1, the first row; it must be set before the view is created to preselect a row,
     * because the delayed selection reads it.
     */
    var value = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is the only place list is filled, so reading it before the view exists throws for
        // an uninitialized lateinit.
        this.list = ArrayList()
        list.add(this.resources.getString(R.string.male))
        list.add(this.resources.getString(R.string.female))
        requireView().findViewById<WheelPicker>(R.id.wheelPicker).setData(list)
        requireView().findViewById<WheelPicker>(R.id.wheelPicker).isCyclic = false

        // value is 1-based: position 0 maps to 1
        requireView().findViewById<WheelPicker>(R.id.wheelPicker).setOnItemSelectedListener { picker, data, position ->
            this.value = position + 1
        }

        // Preselection is posted 100 ms later, after the wheel has taken its data; a dialog closed
        // by then has no view and nothing to preselect.
        Handler( ).postDelayed(object : Runnable {
            override fun run() {
                view?.findViewById<WheelPicker>(R.id.wheelPicker)?.setSelectedItemPosition(this@DialogChooseGender.value - 1)
            }
        }, 100)

        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@DialogChooseGender.dismiss()
            }
        })
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@DialogChooseGender.dismiss()
                // Runs after dismiss and reports value as the listener last wrote it, or as it was
                // set beforehand if the listener never fired.
                this@DialogChooseGender.callback?.invoke(this@DialogChooseGender.value)
            }
        })
    }
}
