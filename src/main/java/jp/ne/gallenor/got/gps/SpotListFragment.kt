/*
 * Shows a device's registered geofence spots as a list split into sections, and lets the user add,
 * edit or delete them. onViewCreated reads the GooLocation argument, adjusts the host activity's
 * toolbar, sets up the adapter and the add button, and then fetches the spots through GpsAPI. Two
 * lists are kept. spotList holds the raw Geofences that are passed on to SpotSettingFragment, and
 * spotNotice is the flattened list of headers and rows that the adapter displays. spotNotice is
 * rebuilt by addSpotListToView after each fetch or delete, so the adapter must exist before
 * getGeofenceList runs.
 */
package jp.ne.gallenor.got.gps

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.adapter.SpotSettingAdapter
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.interfaces.IOnClickGeofenseListener
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.ListGeofenceResponse
import jp.ne.gallenor.got.util.SPOT_TYPE
import jp.ne.gallenor.got.util.getSpotCategory
import jp.ne.gallenor.got.util.getSpotName
import jp.ne.gallenor.got.util.showAlertDialog
import jp.ne.gallenor.got.util.showErrorAlert

class SpotListFragment : BaseFragment() {

    /**
     * Mixed list of header and placeholder strings and Geofences rows. The adapter holds this same
     * instance, so it is cleared and refilled in place and never reassigned.
     */
    private var spotNotice: ArrayList<Any> = ArrayList<Any>()
    /**
     * Raw spots as returned by the server. Its size limits the add button, and it is handed to
     * SpotSettingFragment.
     */
    private var spotList: ArrayList<Geofences> = ArrayList()

    private lateinit var adapterSpotSetting: SpotSettingAdapter
    private lateinit var gooLocation: GooLocation

    companion object {
        val TAG: String = "SpotListFragment"
        private const val ARGS_GOO_LOCATION = "ARGS_GOO_LOCATION"
        /**
         * インスタンスを生成する
         */
        fun newInstance(gooLocation: GooLocation): SpotListFragment {
            val fragment = SpotListFragment()
            val bundle = Bundle()
            // onViewCreated reads the location back under this same key, so the fragment must be
            // created through newInstance.
            bundle.putSerializable(ARGS_GOO_LOCATION, gooLocation)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_spot_list, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If arguments is null, the non-null cast throws here.
        gooLocation = arguments?.getSerializable(ARGS_GOO_LOCATION) as GooLocation

        // ツールバー設定
        (activity as? MainActivity)?.let {
            // The toolbar views belong to MainActivity, so they are changed only when the fragment
            // is hosted there.
            val textView: TextView = it.findViewById(R.id.tvToolBarTitle)
            textView.text = getString(R.string.label_spot_setting_title)

            val layoutInfo: ConstraintLayout = it.findViewById(R.id.layoutInfo)
            // The info bar and the bottom navigation are hidden, and a back control is shown in
            // their place.
            layoutInfo.visibility = View.GONE

            val navigation: BottomNavigationView = it.findViewById(R.id.navigation)
            navigation.visibility = View.GONE

            val llBack: ConstraintLayout = it.findViewById(R.id.loToolBarBack)
            llBack.visibility = View.VISIBLE
            llBack.setOnClickListener { _: View ->
                onBackKey()
            }
        }

        context?.let {
            // Tapping a row opens SpotSettingFragment in edit mode. Tapping delete only shows a
            // confirmation, and the actual delete runs from the positive button.
            adapterSpotSetting = SpotSettingAdapter(it, spotNotice,
                    object: IOnClickGeofenseListener {
                        override fun onItemClick(geofence: Geofences) {
                            editSpot(geofence)
                    }
                    override fun onItemClickDelete(geofence: Geofences) {
                        val alert = AlertDialog.Builder(requireContext())
                        // With cancel disabled, the dialog closes only when the user presses one
                        // of its two buttons.
                        alert.setCancelable(false)
                        alert.setMessage(geofence.getSpotName() + " を削除しますか？")
                        alert.setPositiveButton("はい") { _, _ ->
                            deleteGeofense(geofence)
                        }
                        alert.setNegativeButton("いいえ") { _, _ -> }
                        alert.show()
                    }

            })
        }
        requireView().findViewById<RecyclerView>(R.id.rcvSpotSetting)?.apply{
            setHasFixedSize(true)
            // Each assignment goes to the RecyclerView, because the found view is the apply
            // receiver.
            layoutManager = LinearLayoutManager(context)
            adapter = adapterSpotSetting

        }

        // リスナー設定
        val btnAdd = requireView().findViewById<Button>(R.id.btnSpotAdd)
        btnAdd.setOnClickListener {
            // When the count equals MAX_SPOT_NUM, a limit alert is shown and the settings screen
            // is not opened. Passing null as the geofence opens it for a new spot.
            if(spotList.size == SpotCategorySelectFragment.MAX_SPOT_NUM){
                context?.let {
                    it.showAlertDialog(
                            null,
                            getString(R.string.label_spot_exceed_limit),
                            getString(R.string.ok),
                            null,
                            null,
                            null
                    )
                }
                return@setOnClickListener
            }
            (activity as? MainActivity)?.addFragmentBackStack(SpotSettingFragment.newInstance(null, gooLocation, spotList))
        }

        // The loading dialog opened here is closed in either completion or onFailed.
        showDialogLoading()
        getGeofenceList()
    }

    fun editSpot(geofence: Geofences){
        (activity as? MainActivity)?.addFragmentBackStack(SpotSettingFragment.newInstance(geofence, gooLocation, spotList))
    }

    private fun getGeofenceList() {
        GpsAPI.getInstance().getGeofenceList(gooLocation.imei, context, object : GpsAPI.CompletionWithJSON<ListGeofenceResponse>{
            // Re-issues the same request whenever GpsAPI asks for a retry.
            override fun onRecall() {
                getGeofenceList()
            }

            override fun completion(json: ListGeofenceResponse?) {
                // spotList is cleared before the null check. A response without a list therefore
                // empties spotList but leaves spotNotice and the adapter showing the old rows.
                spotList.clear()
                if (json?.list != null) {
                    spotList.addAll(json.list)
                    addSpotListToView(json.list)
                    adapterSpotSetting.notifyDataSetChanged()
                }
                dismissDialogLoading()
            }

            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let { showErrorAlert(it, errorMessage) }
            }

        })
    }

    /**
     * リストにスポットを追加する共通メソッド
     */
    private fun addSpotListToView(geofences: List<Geofences>) {
        // Rebuilds the display list from scratch, so calling it again never duplicates rows.
        spotNotice.clear()

        // カテゴリごとに分ける
        val normalSpot = ArrayList<Geofences>()
        val dangerSpot = ArrayList<Geofences>()
        for (spot in geofences) {
            val categoryId = spot.categoryId
            val category = getSpotCategory(categoryId)
            // Any category whose type is not NORMAL is placed in the danger section.
            if (category.spotType == SPOT_TYPE.NORMAL) {
                normalSpot.add(spot)
            } else {
                dangerSpot.add(spot)
            }
        }

        // For example, two normal spots and no danger spots give five rows: normal header, spot,
        // spot, danger header, and the no-item label. If there is no context, spotNotice stays
        // empty after the clear.
        context?.let {
            // 通常スポット
            spotNotice.add(getString(R.string.label_spot_normal))
            if (normalSpot.size > 0) {
                spotNotice.addAll(normalSpot)
            } else {
                spotNotice.add(getString(R.string.label_spot_no_item))
            }

            // 危険スポット
            spotNotice.add(getString(R.string.label_spot_danger))
            if (dangerSpot.size > 0) {
                spotNotice.addAll(dangerSpot)
            } else {
                spotNotice.add(getString(R.string.label_spot_no_item))
            }
        }
    }

    fun deleteGeofense(geofence : Geofences) {
        showDialogLoading()
        // Deletes by the spot's id. On success the local copy is updated and redrawn without
        // fetching the list again.
        GpsAPI.getInstance().deleteGeofence(gooLocation.imei, geofence.id, object : GpsAPI.CompletionWithJSON<Any?>{
            override fun onRecall() {
                deleteGeofense(geofence)
            }

            override fun completion(json: Any?) {
                // Removes the entry equal to the deleted spot, then rebuilds the sectioned list
                // from what remains.
                spotList.remove(geofence)
                addSpotListToView(spotList)
                adapterSpotSetting.notifyDataSetChanged()
                dismissDialogLoading()
            }

            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let {
                    showErrorAlert(
                            it,
                            errorMessage
                    )
                }
            }

        })
    }
    /**
     * The toolbar back control is routed here and behaves like the activity's own back press.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.onBackPressed()
    }
}
