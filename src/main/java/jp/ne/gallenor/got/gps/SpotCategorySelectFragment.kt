/*
 * Lets the user pick a category for a new or existing geofence spot and saves it through GpsAPI.
 * onViewCreated reads the newInstance arguments and seeds the category from the edited spot, if
 * there is one. Tapping the category label opens SpotCategoriesFragment with this fragment as its
 * target. onActivityResult then stores the returned id and name and enables the save button.
 * Saving shows a loading dialog and calls updateGeofence for an existing spot or addGeofence for a
 * new one. Each request's completion or failure callback dismisses that dialog, and on success the
 * screen returns to the SpotListFragment back-stack entry.
 */
package jp.ne.gallenor.got.gps

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.ARGS_GOO_LOCATION
import jp.ne.gallenor.got.util.ARGS_LATITUDE
import jp.ne.gallenor.got.util.ARGS_LONGTITUDE
import jp.ne.gallenor.got.util.ARGS_RADIUS
import jp.ne.gallenor.got.util.ARGS_SPOT
import jp.ne.gallenor.got.util.ARGS_SPOT_LIST
import jp.ne.gallenor.got.util.getSpotCategory
import jp.ne.gallenor.got.util.getSpotName
import jp.ne.gallenor.got.util.showAlertDialog
import jp.ne.gallenor.got.util.showErrorAlert

class SpotCategorySelectFragment : BaseFragment() {
    companion object {
        val TAG = "SpotCategorySelectFragment"
        /**
         * The save handler compares spotList.size to this value with ==, so adding is refused only
         * when exactly this many spots exist.
         */
        val MAX_SPOT_NUM = 10
        fun newInstance(spot: Geofences?, spotList: ArrayList<Geofences>, radius: Int, gooLocation: GooLocation, currentLat: Double, currentLong: Double): SpotCategorySelectFragment {
            val args = Bundle()
            args.putSerializable(ARGS_GOO_LOCATION, gooLocation)
            args.putInt(ARGS_RADIUS, radius)
            args.putDouble(ARGS_LATITUDE, currentLat)
            args.putDouble(ARGS_LONGTITUDE, currentLong)
            args.putParcelable(ARGS_SPOT, spot)
            args.putParcelableArrayList(ARGS_SPOT_LIST, spotList)
            val fragment = SpotCategorySelectFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This 50 survives only when arguments is null. Bundle.getInt returns 0 for a missing key.
     */
    private var radius: Int = 50
    private var spot: Geofences? = null
    private lateinit var gooLocation: GooLocation
    private var latitude: Double? = 0.0
    private var longitude: Double? = 0.0
    private lateinit var spotList: ArrayList<Geofences>

    /**
     * A value of 0 means no category has been chosen yet. It is also the default that
     * onActivityResult uses when the id extra is absent.
     */
    private var spotCategoryID: Int = 0
    /**
     * A null value means the category's own name is shown; a value is a custom name or the edited
     * spot's name.
     */
    private var spotName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_spot_select, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gooLocation = arguments?.getSerializable(ARGS_GOO_LOCATION) as GooLocation
        radius = arguments?.getInt(ARGS_RADIUS) ?: radius
        latitude = arguments?.getDouble(ARGS_LATITUDE)
        longitude = arguments?.getDouble(ARGS_LONGTITUDE)
        spot = arguments?.getParcelable(ARGS_SPOT)
        // This cast throws if arguments or the spot list are missing.
        spotList = arguments?.getParcelableArrayList<Geofences>(ARGS_SPOT_LIST) as ArrayList<Geofences>

        // Editing an existing spot can be saved right away; a new spot needs a category first
        requireView().findViewById<Button>(R.id.btnSpotSetting).isEnabled = spot != null

        // Seeding from the edited spot lets a save without re-picking keep its category id and
        // name.
        spot?.let {
            getSpotCategory(it.categoryId)
            requireView().findViewById<TextView>(R.id.viewSelectCategory).text = it.getSpotName()
            spotCategoryID = it.categoryId
            spotName = it.getSpotName()
        }

        requireView().findViewById<TextView>(R.id.viewSelectCategory).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var spotCategoriesFragment: SpotCategoriesFragment? = null
                // Bundle.getDouble returns 0.0 for a missing key, so these are null only when
                // arguments is null. In that case the tap opens nothing.
                if (latitude != null && longitude != null) {
                    spotCategoriesFragment = SpotCategoriesFragment.newInstance(gooLocation,
                            latitude!!,
                            longitude!!)
                    // Setting the target is what lets SpotCategoriesFragment.addSpot call
                    // onActivityResult on this fragment.
                    spotCategoriesFragment.setTargetFragment(this@SpotCategorySelectFragment, Constant.REQUEST_SELECT_CATEGORY)
                }

                if (spotCategoriesFragment != null)
                    (activity as? MainActivity)?.addFragmentToBackStack(spotCategoriesFragment, SpotCategoriesFragment.TAG)
            }

        })

        requireView().findViewById<Button>(R.id.btnSpotSetting).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // let returns Unit here, so the branch after ?: runs only when spot is null, that
                // is, for a new spot.
                spot?.let {
                    showDialogLoading()
                    updateGeofence(it)
                }
                        ?: if (spotList.size == MAX_SPOT_NUM) {
                            context?.let {
                                it.showAlertDialog(null,
                                        getString(R.string.label_spot_exceed_limit),
                                        getString(R.string.ok),
                                        null,
                                        null)
                            }
                        } else {
                            showDialogLoading()
                            addGeofence()
                        }
            }
        })
    }

    /**
     * SpotCategoriesFragment.addSpot calls this directly with REQUEST_SELECT_CATEGORY and
     * RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constant.REQUEST_SELECT_CATEGORY && resultCode == Activity.RESULT_OK) {
            data?.let {
                spotCategoryID = it.getIntExtra(Constant.SP_CATEGORY_ID, 0)
                // The stored name is overwritten even when it becomes null. Picking a fixed
                // category after a custom one clears the old custom name.
                spotName = it.getStringExtra(Constant.ARGS_CATEGORY_NAME)
            }

            // If data was null, the previous id is kept. For an edited spot that still enables
            // saving and refreshes the label.
            if (spotCategoryID != 0) {
                requireView().findViewById<Button>(R.id.btnSpotSetting).isEnabled = true

                val spotCategory = getSpotCategory(spotCategoryID)

                // For example, picking OTHER_NORMAL with the name "Library" shows "Library", while
                // picking PARK shows its categoryName.
                if (!TextUtils.isEmpty(spotName))
                    requireView().findViewById<TextView>(R.id.viewSelectCategory).text = spotName
                else
                    requireView().findViewById<TextView>(R.id.viewSelectCategory).text = spotCategory.categoryName
            }
        }
    }

    private fun addGeofence() {
        // The fields are read when the call is made, so a retry sends whatever values they hold at
        // that moment.
        GpsAPI.getInstance().addGeofence(gooLocation.imei, spotName, spotCategoryID, radius, latitude, longitude, object : GpsAPI.CompletionWithJSON<Any> {
            // The onRecall callback retries by sending the same add request again. The loading
            // dialog stays up until completion or onFailed runs.
            override fun onRecall() {
                addGeofence()
            }

            // The response body is not used; success only closes the loading dialog and navigates.
            override fun completion(json: Any?) {
                dismissDialogLoading()
                goToSpotListScreen()
            }

            // On failure the dialog is closed and the error is shown, but the screen stays put so
            // the user can try again.
            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let {
                    showErrorAlert(it, errorMessage)
                }
            }
        })
    }

    private fun updateGeofence(spot: Geofences) {
        // spot.id picks which existing geofence is updated, and the other values come from this
        // fragment's fields.
        GpsAPI.getInstance().updateGeofence(spot.id, gooLocation.imei, spotName, spotCategoryID, radius, latitude, longitude, object : GpsAPI.CompletionWithJSON<Any> {

            override fun onRecall() {
                updateGeofence(spot)
            }

            override fun completion(json: Any?) {
                dismissDialogLoading()
                // The back stack is popped to the SpotListFragment entry, which also removes this
                // screen.
                goToSpotListScreen()
            }

            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let {
                    showErrorAlert(it, errorMessage)
                }
            }
        })
    }

    private fun goToSpotListScreen() {
        (activity as? MainActivity)?.backStackFragment(SpotListFragment.TAG)
    }

    /**
     * Going back this way pops without saving, so any category chosen here is discarded.
     */
    fun onBackKey() {
        (activity as? MainActivity)?.backStackFragment()
    }
}
