/*
 * Shows the notifications of one GooLocation as a paged list that grows each time the
 * RecyclerViewWithLoadMore asks for more. onViewCreated reads the location from the arguments,
 * loads the per-imei saved data from preferences, sets up the MainActivity toolbar, and attaches
 * the adapter before registering itself as the load-more listener. onLoadMore advances pageIndex
 * and requests that page from GpsAPI. A successful response goes through handleData, which appends
 * the items and reports the count to the list. On page 1 it also stores the first item's
 * createTime for this imei.
 */
package jp.ne.gallenor.got.gps

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.TimelineFragment
import jp.ne.gallenor.got.adapter.GpsNotificationAdapter
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.customview.RecyclerViewWithLoadMore
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.AllGooNotification
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.GooNotification
import jp.ne.gallenor.got.model.GooNotificationResponse
import jp.ne.gallenor.got.model.SavedLatestNotification
import jp.ne.gallenor.got.util.ARGS_GOO_LOCATION
import jp.ne.gallenor.got.util.getPref
import jp.ne.gallenor.got.util.getSavedNotificationData
import jp.ne.gallenor.got.util.savePref
import jp.ne.gallenor.got.util.showErrorAlert

class GpsNotificationListFragment : BaseFragment(), RecyclerViewWithLoadMore.OnLoadMoreListener {

    companion object {
        val TAG = "GpsNotificationListFrg"

        /**
         * The location travels in the arguments because onViewCreated casts it back from there,
         * and that cast throws when the argument is missing.
         */
        fun newInstance(gooLocation: GooLocation): GpsNotificationListFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARGS_GOO_LOCATION, gooLocation)
            val fragment = GpsNotificationListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var gooLocation : GooLocation

    /**
     * Starts at 0 and is raised before every request, so the first request asks for page 1 and the
     * next for page 2. A failed request lowers it back.
     */
    private var pageIndex: Int = 0

    /**
     * Stays null until the first successful response sets it.
     */
    private var hasNextPage: Boolean? = null

    /**
     * The adapter receives this same list, so handleData changes it in place and then calls
     * notifyDataSetChanged.
     */
    private val gpsNotifications: ArrayList<GooNotification> = ArrayList()

    /**
     * Holds one entry per imei. The whole map is written back to preferences, so entries for other
     * devices are kept alongside this one.
     */
    private val saveNotificationMap = HashMap<String, SavedLatestNotification>()

    private lateinit var adapterGpsNotification: GpsNotificationAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification_list, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fragment built without newInstance fails at this cast.
        gooLocation = arguments?.getSerializable(ARGS_GOO_LOCATION) as GooLocation

        readSavedNotificationData()

        activity?.let {
            if (it is MainActivity) {
                val tvToolBarTitle = it.findViewById<TextView>(R.id.tvToolBarTitle)
                tvToolBarTitle.text = getString(R.string.label_notification_list)

                val layoutInfo = it.findViewById<ConstraintLayout>(R.id.layoutInfo)
                layoutInfo.visibility = View.GONE

                val bottomNavigationView = it.findViewById<BottomNavigationView>(R.id.navigation)
                bottomNavigationView.visibility = View.GONE

                val loToolBarBack = it.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                loToolBarBack.visibility = View.VISIBLE

                loToolBarBack.setOnClickListener {
                    onBackKey()
                }
            }
        }

        val listener = object : OnClickRecyclerViewItemListener {
            override fun onClick(position: Int) {
            }
        }

        // Must be assigned before any response arrives, because handleData calls
        // notifyDataSetChanged on this lateinit field.
        adapterGpsNotification = GpsNotificationAdapter(gpsNotifications, gooLocation, listener)

        requireView().findViewById<RecyclerViewWithLoadMore>(R.id.rcvNotifications)?.let {
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = adapterGpsNotification
        }

        // The listener is registered before the refresh call, so any load the refresh starts
        // reaches onLoadMore.
        requireView().findViewById<RecyclerViewWithLoadMore>(R.id.rcvNotifications).addLoadMoreListener(this)
        requireView().findViewById<RecyclerViewWithLoadMore>(R.id.rcvNotifications).performRefreshData()
    }

    private fun getNotifications(offset: Int, limit: Int) {
        // Paging follows pageIndex alone; offset and limit are only carried along for the retry.
        GpsAPI.getInstance().getAllMessageList(gooLocation.imei, pageIndex, context, object : GpsAPI.CompletionWithJSON<GooNotificationResponse> {

                // The retry reuses the current pageIndex without raising it, so the same page is
                // fetched again.
                override fun onRecall() {
                    getNotifications(offset, limit)
                }

                // If json or its allGooNotification is null, only the loading dialog is dismissed.
                override fun completion(json: GooNotificationResponse?) {
                    dismissDialogLoading()

                    json?.let {
                        it.allGooNotification?.let { allGooNotification ->
                            handleData(allGooNotification)
                        }

                    }
                }

                override fun onFailed(errorMessage: String?) {
                    dismissDialogLoading()
                    // The failed page is asked for again on the next scroll.
                    pageIndex -= 1
                    view?.findViewById<RecyclerViewWithLoadMore>(R.id.rcvNotifications)?.loadFailed()
                    context?.let {
                        showErrorAlert(it, errorMessage)
                    }
                }
            })
    }

    /**
     * If the stored list repeats an imei, the first entry is kept. Without a context, the map
     * stays empty.
     */
    private fun readSavedNotificationData() {
        context?.let {
            val notifications = getSavedNotificationData(getPref(it,  Constant.SP_NOTIFICATION_DATA))
            if (notifications != null) {
                for (notification in notifications) {
                    if (!saveNotificationMap.containsKey(notification.imei)) {
                        saveNotificationMap[notification.imei] = notification
                    }
                }
            }
        }
    }

    /**
     * Page 1 replaces the list instead of adding to it, so a refresh does not duplicate items.
     * Only then is the first item saved as the latest one seen for this imei.
     */
    private fun handleData(allGooNotification: AllGooNotification) {
        hasNextPage = allGooNotification.hasNextPage

        if (allGooNotification.currentPage == 1) {
            gpsNotifications.clear()

            if ((allGooNotification.list?.size ?: 0) > 0) {
                allGooNotification.list?.get(0)?.let {
                    saveReadNotification(it)
                }
            }
        }

        allGooNotification.list?.let {
            gpsNotifications.addAll(it)
            // The list learns how many items arrived; a null list is reported as 0 in the branch
            // below.
            view?.findViewById<RecyclerViewWithLoadMore>(R.id.rcvNotifications)?.finishLoad(it.size, allGooNotification.hasNextPage)
        } ?: run {
            view?.findViewById<RecyclerViewWithLoadMore>(R.id.rcvNotifications)?.finishLoad(0, allGooNotification.hasNextPage)
        }

        adapterGpsNotification.notifyDataSetChanged()
    }

    /**
     * Overwrites the entry for this imei with the item's createTime and a true flag. If createTime
     * is null, the map is unchanged but preferences are still rewritten.
     */
    private fun saveReadNotification(gooNotification: GooNotification) {
        gooNotification.createTime?.let { createTime ->
            saveNotificationMap[gooLocation.imei] = SavedLatestNotification(
                    gooLocation.imei,
                    createTime.toLong(),
                    true)
        }

        context?.let {
            // Serialises every value in the map, so entries for other imeis survive the save.
            val json = Gson().toJson(saveNotificationMap.values)
            savePref(it, Constant.SP_NOTIFICATION_DATA, json)
        }
    }


    /**
     * Returns to the timeline by loading a new TimelineFragment. Nothing happens if the host is
     * not a MainActivity.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(TimelineFragment())
    }

    override fun onLoadMore(offset: Int, limit: Int) {
        // The increment comes before the request so that onFailed's decrement restores the
        // previous page number.
        pageIndex += 1
        showDialogLoading()
        getNotifications(offset, limit)
    }
}
