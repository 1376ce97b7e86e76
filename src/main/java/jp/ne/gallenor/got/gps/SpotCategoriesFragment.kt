/*
 * Shows a tappable list of spot categories and sends the chosen one back to whichever fragment
 * opened it. Section-header strings and SPOT_CATEGORY entries share one list. Tapping either
 * "other" entry first asks for a custom name in a dialog; tapping any other category returns its
 * result at once. addSpot calls the target fragment's onActivityResult with
 * REQUEST_SELECT_CATEGORY and then pops this screen off the back stack. The caller has to build
 * this fragment with newInstance and set itself as the target fragment.
 */
package jp.ne.gallenor.got.gps

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.adapter.SpotCategoryAdapter
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.ARGS_GOO_LOCATION
import jp.ne.gallenor.got.util.ARGS_LATITUDE
import jp.ne.gallenor.got.util.ARGS_LONGTITUDE
import jp.ne.gallenor.got.util.SPOT_CATEGORY

class SpotCategoriesFragment : BaseFragment() {

    companion object {
        val TAG = "SpotCategoriesFragment"
        fun newInstance(gooLocation: GooLocation, currentLat: Double, currentLong: Double): SpotCategoriesFragment {
            val args = Bundle()
            args.putSerializable(ARGS_GOO_LOCATION, gooLocation)
            args.putDouble(ARGS_LATITUDE, currentLat)
            args.putDouble(ARGS_LONGTITUDE, currentLong)
            val fragment = SpotCategoriesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var gooLocation: GooLocation

    private var latitude: Double? = 0.0
    private var longitude: Double? = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_spot_categories, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This needs the arguments from newInstance, because the non-null cast throws when the
        // location is missing.
        gooLocation = arguments?.getSerializable(ARGS_GOO_LOCATION) as GooLocation
        latitude = arguments?.getDouble(ARGS_LATITUDE)
        longitude = arguments?.getDouble(ARGS_LONGTITUDE)

        // Section headers are plain strings, selectable entries are SPOT_CATEGORY values
        val spotCategories = arrayListOf<Any>()
        // The header goes at index 0, so taps on it are ignored by the type check in the click
        // listener below.
        spotCategories.add(getString(R.string.label_spot_normal))
        spotCategories.add(SPOT_CATEGORY.HOME)
        spotCategories.add(SPOT_CATEGORY.SCHOOL)
        spotCategories.add(SPOT_CATEGORY.LESSION)
        spotCategories.add(SPOT_CATEGORY.SCHOOL_CHILD)
        spotCategories.add(SPOT_CATEGORY.FRIEND_HOME)
        spotCategories.add(SPOT_CATEGORY.PARK)
        spotCategories.add(SPOT_CATEGORY.OTHER_NORMAL)
        // The second header sits at index 8, between OTHER_NORMAL and STRANGERS, so the danger
        // entries start at index 9.
        spotCategories.add(getString(R.string.label_spot_danger))
        spotCategories.add(SPOT_CATEGORY.STRANGERS)
        spotCategories.add(SPOT_CATEGORY.RAISE_VOICE)
        spotCategories.add(SPOT_CATEGORY.MOLESTER)
        spotCategories.add(SPOT_CATEGORY.ACCIDENT)
        spotCategories.add(SPOT_CATEGORY.OTHER_DANGER)

        val rcvSpotCategories = requireView().findViewById<RecyclerView>(R.id.rcvSpotCategories)

        if (rcvSpotCategories != null) {
            rcvSpotCategories.setHasFixedSize(true)
            rcvSpotCategories.layoutManager = LinearLayoutManager(rcvSpotCategories.context)
            val spotCategoryAdapter = SpotCategoryAdapter(
                    spotCategories,
                    object : OnClickRecyclerViewItemListener {
                        override fun onClick(position: Int) {
                            // Positions that hold a header string fail this check, so tapping a
                            // header does nothing.
                            if (spotCategories[position] is SPOT_CATEGORY) {
                                selectCategory(spotCategories[position] as SPOT_CATEGORY)
                            }

                        }
                    })
            rcvSpotCategories.adapter = spotCategoryAdapter
        }
    }

    private fun selectCategory(spotCategory: SPOT_CATEGORY) {
        // Matching is done on id. Only the two "other" entries ask for a free-text name, and every
        // other category returns with a null name.
        if (spotCategory.id == SPOT_CATEGORY.OTHER_DANGER.id || spotCategory.id == SPOT_CATEGORY.OTHER_NORMAL.id) {
            showInputCategoryNameDialog(spotCategory)
        } else
            addSpot(spotCategory, null)
    }

    private fun showInputCategoryNameDialog(spotCategory: SPOT_CATEGORY) {
        // If the fragment is detached, context is null and neither the dialog nor a result is
        // produced.
        context?.let {
            val dialog = Dialog(it)

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_input_category_name)

            val etCategoryName = dialog.findViewById<EditText>(R.id.tvCategoryName)
            val btnOk = dialog.findViewById<View>(R.id.btnOk)
            val btnCancel = dialog.findViewById<View>(R.id.btnCancel)

            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })
            btnOk.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val categoryName = etCategoryName.text.toString()
                    // Only a zero-length name is rejected, so a name made only of spaces is
                    // accepted. On rejection the dialog stays open with a short toast.
                    if (TextUtils.isEmpty(categoryName)) {
                        Toast.makeText(context, "カテゴリ名を入力してください", Toast.LENGTH_SHORT).show()
                    } else {
                        dialog.dismiss()
                        // The dialog is closed before the result is sent, because addSpot pops
                        // this fragment right away.
                        addSpot(spotCategory, etCategoryName.text.toString())
                    }
                }
            })
            dialog.show()
        }
    }

    /**
     * The result goes straight to the target's onActivityResult rather than through the framework.
     * If targetFragment is null, nothing is delivered but the screen still pops.
     */
    fun addSpot(spotCategory: SPOT_CATEGORY, otherName: String?) {
        val data = Intent()
        data.putExtra(Constant.SP_CATEGORY_ID, spotCategory.id)
        // The name extra is only added for the "other" entries, so the receiver's getStringExtra
        // returns null for fixed categories.
        if (otherName != null) {
            data.putExtra(Constant.ARGS_CATEGORY_NAME, otherName)
        }
        targetFragment?.onActivityResult(
                Constant.REQUEST_SELECT_CATEGORY,
                Activity.RESULT_OK,
                data)
        (activity as MainActivity).backStackFragment()
    }

    /**
     * Leaving this way sends no result, so the target keeps whatever category it held before.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as MainActivity).backStackFragment()
    }
}
