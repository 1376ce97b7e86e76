/*
 * Turns off the shifting animation of a BottomNavigationView. It uses reflection to set the menu
 * view's private mShiftingMode field to false, then unchecks every item. If the field is missing
 * or cannot be accessed, the stack trace is printed and the items stay as they were.
 */
package jp.ne.gallenor.got

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

object BottomNavigationViewHelper {
    fun disableShiftMode(view: BottomNavigationView) {
        // Assumes the first child is the menu view; any other child makes this cast throw.
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            // Restores the field's accessibility once the write is done.
            shiftingMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setChecked(false)
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }
}
