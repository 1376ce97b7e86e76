/*
 * Builds the home screen from two server loads plus data already held by MainActivity. On view
 * creation it shows the toolbar and bottom navigation, gives each list a layout manager and
 * attaches the tag adapter to the shared gooLocations list. It then shows MainActivity's notices
 * and alerts and starts two independent loads. The lights load replaces lights and the light
 * adapter on success, or re-certifies and retries. The tag load refills gooLocations in place and
 * then asks for each tag's latest message to set its SOS and unread flags. Both loads end in
 * showEmpty, and row taps return through the two listener interfaces to open other fragments via
 * MainActivity.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.ne.gallenor.got.adapter.GooLocationAdapter
import jp.ne.gallenor.got.adapter.LightListHomeAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.gps.CurrentLocationFragment
import jp.ne.gallenor.got.gps.EnergySettingFragment
import jp.ne.gallenor.got.gps.GpsNotificationListFragment
import jp.ne.gallenor.got.gps.SpotListFragment
import jp.ne.gallenor.got.interfaces.IOnClickGooLocationListener
import jp.ne.gallenor.got.interfaces.IOnClickKeepUsingLightListener
import jp.ne.gallenor.got.model.GooLatestMessage
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.Light
import jp.ne.gallenor.got.ui.ADLDetailsFragment
import jp.ne.gallenor.got.util.SOS_STATE
import jp.ne.gallenor.got.util.getPref
import jp.ne.gallenor.got.util.getSavedNotificationData
import jp.ne.gallenor.got.util.openLinkWithBrowser
import org.json.JSONObject

/**
 * Home: every light's latest status, the GPS tag cards, the notices (MainActivity's information
 * strip) and the disaster alerts of the user's region.
 */
class TimelineFragment : Fragment(), IOnClickKeepUsingLightListener, IOnClickGooLocationListener {

    /**
     * Replaced as a whole by each successful lights load; showEmpty reads it, and openHistory
     * searches it for the tapped light.
     */
    private var lights: List<Light> = ArrayList()
    /**
     * The tag adapter holds this same list object, so loads change it in place and notify rather
     * than assigning a new list; tag callbacks index into it by row position.
     */
    private val gooLocations = ArrayList<GooLocation>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timeline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.apply {
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.title_home)
            findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.GONE
            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        }
        // All three lists need a layout manager before rows can show; the light adapter arrives
        // only after its response, and the alert adapter comes from showInformation.
        for (id in intArrayOf(R.id.rcvLight, R.id.rcvGooLocation, R.id.rcvAlert)) {
            view.findViewById<RecyclerView>(id).layoutManager = LinearLayoutManager(context)
        }
        // Attached while the list is still empty, so a later clear and addAll followed by
        // notifyDataSetChanged is enough to show loaded tags.
        view.findViewById<RecyclerView>(R.id.rcvGooLocation).adapter =
            GooLocationAdapter(resources.displayMetrics, context, gooLocations, this)
        showInformation()
        loadLights()
        loadGooLocations()
    }

    /** Notices in the activity's strip, disaster alerts in this screen's list. */
    fun showInformation() {
        // Without a MainActivity host there are no notices or alerts to show, so nothing changes.
        val activity = activity as? MainActivity ?: return
        val notices = activity.notices
        // The strip is collapsed when there are no notices, so it takes no space.
        activity.findViewById<ConstraintLayout>(R.id.layoutInfo).visibility =
            if (notices.isEmpty()) View.GONE else View.VISIBLE
        // Both adapters get copies of the activity's lists, so later changes there show only when
        // showInformation runs again.
        activity.findViewById<RecyclerView>(R.id.rcvInformation).adapter =
            InfoAdapter(ArrayList(notices)) { url -> context?.openLinkWithBrowser(url) }
        // The view may be gone when this runs; the notice strip is still updated, only the alert
        // list is skipped.
        view?.findViewById<RecyclerView>(R.id.rcvAlert)?.adapter =
            AlertAdapter(context, ArrayList(activity.alerts)) { title, description ->
                val dialog = AlertDialogFragment()
                dialog.arguments = bundleOf("alertTitle" to title, "alertDescription" to description)
                dialog.show(parentFragmentManager, "AlertDialogFragment")
            }
    }

    override fun onDestroyView() {
        // The strip belongs to the activity and outlives this view, so it is hidden when the home
        // view goes away.
        activity?.findViewById<ConstraintLayout>(R.id.layoutInfo)?.visibility = View.GONE
        super.onDestroyView()
    }

    private fun loadLights() {
        // With no stored token the request is sent with an empty string.
        val token = PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN_CERTIFICATION", "")
        EnvelopeAPI.getInstance().postLightHome(token, object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, responseCode: Int?, errorDetail: String?, json: JSONObject?) {
                Log.d(TAG, "postLightHome: result=$result, responseCode=$responseCode")
                // The response can arrive after the view is destroyed; then it is dropped.
                val view = view ?: return
                if (result == EnvelopeAPI.Result.Success) {
                    lights = JSONParser.parseLightList(json)
                    view.findViewById<RecyclerView>(R.id.rcvLight).adapter =
                        LightListHomeAdapter(lights, this@TimelineFragment) { lightId -> openHistory(lightId) }
                    showEmpty()
                } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                    val activity = activity as? MainActivity ?: return
                    val cookies = HashMap<String, String>()
                    // Cookies are keyed by name, so a later cookie with the same name overwrites
                    // an earlier one; with no ticket the map stays empty.
                    activity.gooidManager.gooidTicket?.httpsCookies?.forEach { cookies[it.name] = it.value }
                    activity.postCertification(cookies, object : MainActivity.RePostApi {
                        override fun rePost() {
                            loadLights()
                        }
                    })
                }
            }
        })
    }

    /** The user's tags, each with whether a message is unread and whether it is in SOS. */
    private fun loadGooLocations() {
        GpsAPI.getInstance().getDeviceList(object : GpsAPI.CompletionWithJSON<List<GooLocation>> {
            override fun completion(list: List<GooLocation>?) {
                // A null list, or a view already gone, leaves the previous tags in place.
                if (view == null || list == null) return
                gooLocations.clear()
                gooLocations.addAll(list)
                showEmpty()
                // Stored read records are loaded once for all tags and are null if the context is
                // gone, in which case any newest message counts as unread.
                val saved = context?.let { getSavedNotificationData(getPref(it, Constant.SP_NOTIFICATION_DATA)) }
                for (gooLocation in list) {
                    // One request per tag; each answer updates only its own tag and refreshes the
                    // whole list, in whatever order they arrive.
                    GpsAPI.getInstance().getLatestMessage(gooLocation.imei, object : GpsAPI.CompletionWithJSON<GooLatestMessage> {
                        override fun completion(latest: GooLatestMessage?) {
                            val sos = latest?.sosMessage
                            // SOS only when an SOS message exists and its stop value is 0; stop 1,
                            // or no answer at all, gives NONE.
                            gooLocation.sosState = if (sos != null && sos.stop == 0) SOS_STATE.SOS else SOS_STATE.NONE
                            val newest = latest?.latestMessage?.createTime
                            val read = saved?.firstOrNull { it.imei == gooLocation.imei }?.createdTime
                            // Unread when a newest message exists and either no read record
                            // matches this imei or the newest time is later; for example, newest 5
                            // against read 3 gives true, and equal times give false.
                            gooLocation.hasNewNotification = newest != null && (read == null || newest > read)
                            view?.findViewById<RecyclerView>(R.id.rcvGooLocation)?.adapter?.notifyDataSetChanged()
                        }

                        override fun onFailed(message: String?) {
                        }

                        override fun onRecall() {
                        }
                    })
                }
                // Shows the new tag list at once, before any per-tag answer arrives.
                view?.findViewById<RecyclerView>(R.id.rcvGooLocation)?.adapter?.notifyDataSetChanged()
            }

            override fun onFailed(message: String?) {
            }

            override fun onRecall() {
            }
        })
    }

    private fun showEmpty() {
        // For example, no lights and two tags gives GONE; the text shows only when both lists are
        // empty.
        view?.findViewById<TextView>(R.id.tvEmpty)?.visibility =
            if (lights.isEmpty() && gooLocations.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openHistory(lightId: String) {
        val fragment = HistoryDetailFragment()
        // Passes the id and the matching Light, which is null if lights no longer contains that
        // id.
        fragment.arguments = bundleOf(Constant.KEY_LIGHT_ID to lightId, "light" to lights.firstOrNull { it.lightId == lightId })
        (activity as? MainActivity)?.loadFragment(fragment)
    }

    override fun onItemClick(light: Light) {
        (activity as? MainActivity)?.loadFragment(LightContinueContractFragment.newInstance(
            bundleOf("light" to light, Constant.ARGS_SOURCE_TO_LIGHT_CONTRACT to "TimelineFragment")))
    }

    override fun onADLItemClick(light: Light) {
        (activity as? MainActivity)?.loadFragment(ADLDetailsFragment.newInstance(bundleOf("light" to light)))
    }

    /**
     * Positions come from the adapter built on this same list, so they index the tag that was
     * tapped.
     */
    override fun onClickLocation(position: Int) {
        (activity as? MainActivity)?.loadFragment(CurrentLocationFragment.newInstance(gooLocations[position]))
    }

    override fun onEnergySetting(postion: Int) {
        val fragment = EnergySettingFragment()
        fragment.arguments = bundleOf("bundle_to_energy_setting_fragment" to gooLocations[postion])
        (activity as? MainActivity)?.loadFragment(fragment)
    }

    override fun onSpotSetting(postion: Int) {
        (activity as? MainActivity)?.addFragmentBackStack(SpotListFragment.newInstance(gooLocations[postion]), SpotListFragment.TAG)
    }

    override fun onClickNotification(position: Int) {
        (activity as? MainActivity)?.loadFragment(GpsNotificationListFragment.newInstance(gooLocations[position]))
    }

    override fun onClickHelp() {
        // Opens the help page outside the app.
        context?.openLinkWithBrowser(Constant.TIMELINE_HELP_URL)
    }

    companion object {
        private const val TAG = "TimelineFragment"
    }
}
