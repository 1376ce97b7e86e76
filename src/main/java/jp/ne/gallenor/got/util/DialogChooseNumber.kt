/*
 * Shows a bottom sheet with a wheel of integers and passes the chosen number itself, not its row,
 * to callback when OK is tapped. type decides the range before the list is built: NORMAL gives
 * 0..23, AGE gives 20..150 with cycling turned off, and anything else gives 3..24. Both type and
 * value must be set before the view is created, because onViewCreated reads each of them once.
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

class DialogChooseNumber : BottomSheetDialogFragment() {

    enum class TYPE_CHOOSE_HOUR {
        NORMAL, OTHER, AGE
    }

    var callback: ((Int) -> Unit)? = null
    /**
     * The starting number; its index in the list becomes the preselected row.
     */
    var value: Int = 0
    var type: TYPE_CHOOSE_HOUR = TYPE_CHOOSE_HOUR.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list: MutableList<Int> = ArrayList()
        // Only AGE turns cycling off; the other ranges keep whatever the layout sets.
        if (this.type == TYPE_CHOOSE_HOUR.NORMAL) {
            for (i: Int in 0..23) {
                list.add(i)
            }
        } else if (this.type == TYPE_CHOOSE_HOUR.AGE) {
            requireView().findViewById<WheelPicker>(R.id.wheelPicker).isCyclic = false
            for (age: Int in 20..150) {
                list.add(age)
            }
        } else {
            for (i: Int in 3..24) {
                list.add(i)
            }
        }

        requireView().findViewById<WheelPicker>(R.id.wheelPicker).setData(list)

        // Stores the number shown in the row, so in AGE the row at position 5 gives 25.
        requireView().findViewById<WheelPicker>(R.id.wheelPicker).setOnItemSelectedListener { picker, data, position ->
            this.value = list[position]
        }

        // indexOf gives -1 when value is outside the range, as with the default 0 under AGE or
        // OTHER.
        val pos: Int = list.indexOf(value)

        // Deferred by 100 ms so the wheel has laid out its data before it scrolls to pos; a dialog
        // closed by then has no view.
        Handler( ).postDelayed(object : Runnable {
            override fun run() {
                view?.findViewById<WheelPicker>(R.id.wheelPicker)?.setSelectedItemPosition(pos)
            }
        }, 100)

        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@DialogChooseNumber.dismiss()
            }
        })
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@DialogChooseNumber.dismiss()
                // Reports value as the listener wrote it, or the starting value unchanged if the
                // listener never fired.
                this@DialogChooseNumber.callback?.invoke(this@DialogChooseNumber.value)
            }
        })
    }
}
