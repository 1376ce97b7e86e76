/*
 * Shows a tracked device's latest position on a Google map, together with its geofence spots and,
 * when toggled on, nearby disaster shelter markers. onViewCreated reads the GooLocation from the
 * arguments and starts the shelter fetch. It then binds the MapView, whose async callback
 * positions the camera, starts the avatar image load and fetches the spots. A Handler runnable
 * calls reload every 10 seconds, and reload reposts itself after each response; onPause nulls the
 * runnable so the chain stops, and onResume rebuilds it. bousaiMarkers are built in bousaiList
 * order, and marker clicks rely on that index match.
 */
package jp.ne.gallenor.got.gps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PatternItem

import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.TimelineFragment
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.api.response.BaseApiResponse
import jp.ne.gallenor.got.api.response.BousaiListData
import jp.ne.gallenor.got.model.Bousai
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.ListGeofenceResponse
import jp.ne.gallenor.got.util.ARGS_GOO_LOCATION
import jp.ne.gallenor.got.util.MAP_ZOOM_DEFAULT_LEVEL_RADIUS
import jp.ne.gallenor.got.util.SOS_STATE
import jp.ne.gallenor.got.util.showErrorAlert
import jp.ne.gallenor.got.util.showAvatarOnMap
import jp.ne.gallenor.got.util.showGooLocation
import jp.ne.gallenor.got.util.drawSpotsWithRadius
import jp.ne.gallenor.got.util.getBousaiCategory
import jp.ne.gallenor.got.util.showMarkerOriginal

/**
 * Registers itself as the map's marker-click listener in bindView, so shelter selection and
 * info-window switching go through onMarkerClick.
 */
class CurrentLocationFragment : BaseFragment(), GoogleMap.OnMarkerClickListener {
    /**
     * Null means polling is stopped: reload reposts only while this is non-null, and onPause
     * clears it.
     */
    private var updateLocationRunnable: Runnable? = null
    private var updateLocationHandler: Handler = Handler()

    internal var isShowBousai = false
    /**
     * Markers are appended in bousaiList order, so position i here is matched to bousaiList[i]
     * when a marker is clicked.
     */
    private var bousaiMarkers = ArrayList<Marker>()
    private var bousaiList = ArrayList<Bousai>()
    /**
     * Holds the marker whose info window is open, so the next click can hide it before showing
     * another.
     */
    private var lastClickedMarker: Marker? = null

    private lateinit var gooLocation: GooLocation
    private var isSosState = false
    internal var googleMap: GoogleMap? = null
    internal var spotList = ArrayList<Geofences>()
    private var avatarMarker: Marker? = null
    private var avatarRound: Circle? = null
    private var avatarBitmap: Bitmap? = null
    /**
     * Set by loadSpot on both success and failure; the reload and shelter buttons ignore taps
     * until then.
     */
    private var isFinishLoadSpot: Boolean = false
    /**
     * Default pixel sizes, replaced in onViewCreated by fractions of the screen width. For
     * example, a width of 1080 gives 83 for the small size and 115 for the large one.
     */
    private var MARKER_BOUSAI_SIZE_S = 70
    private var MARKER_BOUSAI_SIZE_L = 120
    /**
     * Filled in onViewCreated and also passed to drawSpotsWithRadius when spots are drawn.
     */
    private val displayMetrics = DisplayMetrics()
    /**
     * Only removed on a map click, and only if it has been initialized; nothing in this class
     * assigns it.
     */
    internal lateinit var marker: Marker

    companion object {
        val TAG = "CurrentLocationFragment"
        /**
         * Delay in milliseconds between location polls.
         */
        private const val DURATION_RELOAD = 10000L

        /**
         * onViewCreated casts this argument back without a null check, so the fragment needs this
         * argument to be present.
         */
        fun newInstance(gooLocation: GooLocation): CurrentLocationFragment {
            val arg = Bundle()
            arg.putSerializable(ARGS_GOO_LOCATION, gooLocation)
            val fragment = CurrentLocationFragment()
            fragment.arguments = arg
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_current_location, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If activity is null, displayMetrics keeps a width of 0 and both marker sizes become 0.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        MARKER_BOUSAI_SIZE_S = (displayMetrics.widthPixels * 0.0769).toInt()
        MARKER_BOUSAI_SIZE_L = (displayMetrics.widthPixels * 0.1065).toInt()
        gooLocation = (arguments?.getSerializable(ARGS_GOO_LOCATION) as GooLocation)
        isSosState = gooLocation.sosState == SOS_STATE.SOS
        // Starts before the map is ready; the results are only stored and are drawn when the
        // shelter toggle is switched on.
        loadBousai()
        bindView(gooLocation)
        // Opens the spot list screen rather than reloading, and only once loadSpot has finished.
        requireView().findViewById<ImageButton>(R.id.btnReload).setOnClickListener {
            if (!isFinishLoadSpot) {
                return@setOnClickListener
            }
            (activity as? MainActivity)?.addFragmentBackStack(SpotListFragment.newInstance(gooLocation), SpotListFragment.TAG)
        }

        requireView().findViewById<ImageButton>(R.id.btnBousai).setOnClickListener {
            if (!isFinishLoadSpot) {
                return@setOnClickListener
            }
            // Flips the flag, swaps the icon to match, then draws all shelters or clears them.
            isShowBousai = !isShowBousai
            requireView().findViewById<ImageButton>(R.id.btnBousai).setImageResource(if (isShowBousai) R.drawable.ic_bousai else R.drawable.ic_bousai_gray)
            if (isShowBousai) {
                drawBousai()
            } else {
                hideBousai()
            }
        }
        requireView().findViewById<View>(R.id.btnHistory).setOnClickListener {
            (activity as? MainActivity)?.loadFragment(HistoricalLocationFragment.newInstance(gooLocation))
        }
        // Schedules the first location poll; the SOS stop request is sent once per view creation.
        initRunnable()
        checkStopSos()
    }

    /**
     * A device that arrives in the SOS state gets one stop request; the response and any failure
     * are ignored.
     */
    private fun checkStopSos() {
        if (isSosState) {
            val imei = gooLocation.imei
            stopSos(imei)
        }
    }

    private fun stopSos(imei: String) {
        GpsAPI.getInstance().stopSos(imei, object : GpsAPI.CompletionWithJSON<BaseApiResponse<Any>> {
            // Repeats the same request whenever the API calls back with onRecall.
            override fun onRecall() {
                stopSos(imei)
            }

            override fun completion(json: BaseApiResponse<Any>?) {
            }

            override fun onFailed(errorMessage: String) {
            }
        })
    }

    /**
     * On the first call, creates the runnable. On later calls, cancels the pending post so only
     * one stays queued. In both cases it schedules a reload after DURATION_RELOAD.
     */
    private fun initRunnable() {
        if (updateLocationRunnable == null)
            updateLocationRunnable = Runnable {
                reload()
            }
        else
            updateLocationRunnable?.let {
                updateLocationHandler.removeCallbacks(it)
            }
        updateLocationRunnable?.let {
            updateLocationHandler.postDelayed(it, DURATION_RELOAD)
        }
    }

    /**
     * Glide loads the avatar as a bitmap and redraws the avatar marker when it is ready; if
     * loading fails, a bundled face image is used instead.
     */
    fun showAvatarOnMap(context: Context, imageUrl: String?) {
        Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                    avatarBitmap = bitmap
                    showAvatarMarker(gooLocation)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // do nothing
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    avatarBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.face_boy_a_red)
                    showAvatarMarker(gooLocation)
                }
            })
    }

    /**
     * Replaces spotList with the server list and redraws it; a null response leaves the list empty
     * and draws nothing.
     */
    internal fun loadSpot() {
        GpsAPI.getInstance().getGeofenceList(gooLocation.imei, context, object : GpsAPI.CompletionWithJSON<ListGeofenceResponse> {
            override fun onRecall() {
                // Retries by issuing a fresh request.
                loadSpot()
            }

            override fun completion(json: ListGeofenceResponse?) {
                isFinishLoadSpot = true
                spotList.clear()
                json?.let {
                    spotList.addAll(it.list)
                    drawSpots(spotList)
                }
            }

            override fun onFailed(errorMessage: String) {
                isFinishLoadSpot = true
                context?.let { context ->
                    showErrorAlert(context, errorMessage)
                }
            }
        })
    }

    /**
     * googleMap.clear() removes every overlay, including the avatar, the circle and the spots, so
     * refreshMap redraws the avatar and spots afterwards.
     */
    private fun hideBousai() {
        removeBousaiMarker()
        googleMap?.clear()
        requireView().findViewById<LinearLayout>(R.id.viewBousaiInfo).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.viewUserInfo).visibility = View.VISIBLE
        refreshMap()
    }

    /**
     * Fetches the newest position, updates gooLocation, and redraws the avatar and address only
     * while the view still has its MapView.
     */
    private fun reload() {
        GpsAPI.getInstance().getLatestLocation(gooLocation.imei, object : GpsAPI.CompletionWithJSON<GooLocation?> {
            override fun onRecall() {
                reload()
            }

            override fun completion(json: GooLocation?) {
                if (json != null) {
                    gooLocation = json
                    view?.findViewById<MapView>(R.id.map)?.let {
                        showAvatarMarker(gooLocation)
                        requireView().findViewById<TextView>(R.id.tvLocation).showGooLocation(gooLocation)
                    }
                }
                // Reposts the runnable to continue the 10-second chain. Once onPause has nulled
                // the runnable, a late response does not restart polling.
                if (updateLocationRunnable != null) {
                    updateLocationHandler.postDelayed(updateLocationRunnable!!, DURATION_RELOAD)
                }
            }

            // A failed poll still schedules the next one before showing the error.
            override fun onFailed(errorMessage: String) {
                if (updateLocationRunnable != null) {
                    updateLocationHandler.postDelayed(updateLocationRunnable!!, DURATION_RELOAD)
                }
                context?.let { context ->
                    showErrorAlert(context, errorMessage)
                }
            }
        })
    }

    /**
     * Shelters are fetched once, around the position given at creation. The list is replaced only
     * by a non-empty result, so an empty or null response keeps the previous entries, and failures
     * are silent.
     */
    private fun loadBousai() {
        GpsAPI.getInstance().getBousaiCenterList(context, gooLocation.latitude, gooLocation.longitude, object : GpsAPI.CompletionWithJSON<BousaiListData?> {
            override fun completion(data: BousaiListData?) {
                if (data != null) {
                    if (data.bousaiCenterList != null && data.bousaiCenterList.size != 0) {
                        bousaiList.clear()
                        bousaiList.addAll(data.bousaiCenterList)
                    }
                }
            }

            override fun onRecall() {
                loadBousai()
            }

            override fun onFailed(errorMessage: String) {

            }
        })
    }

    /**
     * Redraws every shelter at the small, unfocused size.
     */
    internal fun drawBousai() {
        removeBousaiMarker()
        for (bousai in bousaiList)
            drawBousai(bousai, false)
    }

    /**
     * Redraws all shelters, enlarging only the one equal to selectedBousai.
     */
    private fun drawBousai(selectedBousai: Bousai) {
        removeBousaiMarker()
        for (b in bousaiList) {
            drawBousai(b, selectedBousai == b)
        }
    }

    /**
     * Removes each marker from the map and empties the list, so a redraw never stacks duplicates.
     */
    private fun removeBousaiMarker() {
        if (bousaiMarkers.size == 0)
            return
        for (bM in bousaiMarkers) {
            bM.remove()
        }
        bousaiMarkers.clear()
    }

    private fun drawBousai(bousai: Bousai, isSelected: Boolean) {
        val size = if (isSelected) MARKER_BOUSAI_SIZE_L else MARKER_BOUSAI_SIZE_S
        // Keeps a 165:192 width-to-height ratio with integer division; a size of 83 gives
        // 192*83/165 = 96.
        val sizeHeight = 192 * size / 165
        val bousaiCategoryIcon = getBousaiCategory(bousai.icon_type)
        val view = googleMap?.let { map ->
            map.showMarkerOriginal(BitmapFactory.decodeResource(resources, if (isSelected) bousaiCategoryIcon.focusResource else bousaiCategoryIcon.unfocusResource), LatLng(bousai.location.lat, bousai.location.lon), size, sizeHeight)
        }
        // If the map is not ready yet, no marker is added.
        if (view != null)
            bousaiMarkers.add(view)
    }

    /**
     * MapView.onCreate must run before getMapAsync. In the callback, spotList is cleared before
     * setMapLocation, so its drawSpots draws nothing; loadSpot then fills and draws the spots once
     * the map exists.
     */
    private fun bindView(gooLocation: GooLocation) {
        requireView().findViewById<MapView>(R.id.map).let { mMapView ->
            mMapView.onCreate(null)
            mMapView.getMapAsync { googleMap: GoogleMap ->
                MapsInitializer.initialize(mMapView.context)
                this.googleMap = googleMap
                googleMap.clear()
                spotList.clear()
                setMapLocation(googleMap, gooLocation)
                googleMap.setOnMarkerClickListener(this)
                loadSpot()
                // Draws shelters that were toggled on before the map was ready.
                if (isShowBousai) {
                    drawBousai()
                }
            }
        }
        // The address text is set at once, without waiting for the map.
        requireView().findViewById<TextView>(R.id.tvLocation).let {
            it.showGooLocation(gooLocation)
        }
    }

    /**
     * Centres the camera on the device at the default zoom. A map click removes the `marker`
     * field's marker if one was set.
     */
    internal fun setMapLocation(googleMap: GoogleMap, gooLocation: GooLocation) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(gooLocation.latitude, gooLocation.longitude), MAP_ZOOM_DEFAULT_LEVEL_RADIUS))
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(lng: LatLng) {
                if (this@CurrentLocationFragment::marker.isInitialized)
                    marker.remove()
            }
        })
        // The avatar marker appears only after the Glide load completes.
        context?.let { showAvatarOnMap(it, gooLocation.imageUrl) }
        drawSpots(spotList)
    }

    /**
     * Redraws what the map keeps after clear(), namely the avatar and the spots.
     */
    private fun refreshMap() {
        showAvatarMarker(gooLocation)
        drawSpots(spotList)
    }

    /**
     * Does nothing when the context or the map is missing.
     */
    private fun drawSpots(spotList: ArrayList<Geofences>) {
        context?.let { context ->
            googleMap?.let { map ->
                context.drawSpotsWithRadius(map, spotList, displayMetrics, null)
            }
        }
    }

    /**
     * Removes the previous marker and circle first, so repeated polls do not stack overlays. The
     * marker needs a loaded bitmap, and it carries a label only in the SOS state.
     */
    private fun showAvatarMarker(gooLocation: GooLocation) {
        avatarMarker?.remove()
        avatarRound?.remove()
        googleMap?.let { map ->
            avatarBitmap?.let {
                val lat = gooLocation.latitude
                val lng = gooLocation.longitude
                val speed = 1f
                avatarMarker = activity?.showAvatarOnMap(map, lat, lng, it, speed, if (isSosState) getString(R.string.label_imakoko1) else null)
            }

            // Dotted outline, made of dots separated by 20-pixel gaps.
            val dotSpan = 20f
            val patternDotted: List<PatternItem> = listOf(Dot(), Gap(dotSpan))
            // A 50-metre circle around the position, drawn even when no avatar bitmap has loaded
            // yet.
            context?.let { context ->
                avatarRound = googleMap?.addCircle(CircleOptions()
                    .center(LatLng(gooLocation.latitude, gooLocation.longitude))
                    .fillColor(ContextCompat.getColor(context, R.color.colorCircleAvatar))
                    .strokePattern(patternDotted)
                    .strokeWidth(15f)
                    .strokeColor(ContextCompat.getColor(context, R.color.colorSpotNormalDot))
                    .radius(50.0))
            }
        }
    }

    /**
     * The back key returns to a new TimelineFragment.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(TimelineFragment())
    }

    /**
     * Forwards the pause to the MapView and cancels the queued poll. Nulling the runnable also
     * stops an in-flight reload from reposting.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.map).onPause()
        if (updateLocationRunnable != null) {
            updateLocationHandler.removeCallbacks(updateLocationRunnable!!)
        }
        updateLocationRunnable = null
    }

    /**
     * Resumes the MapView and starts a fresh polling chain.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.map).onResume()
        initRunnable()
    }

    override fun onDestroyView() {
        // The MapView is destroyed while the fragment view still exists, before super.
        requireView().findViewById<MapView>(R.id.map).onDestroy()
        super.onDestroyView()
    }

    /**
     * A click on a shelter marker redraws that shelter enlarged and shows its details. Any other
     * marker hides the shelter panel and moves the info window to that marker. Returning true
     * consumes the click, so the map's default handling does not run.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (bousaiMarkers.size > 0) {
            for (i in 0..bousaiMarkers.size - 1) {
                val bM = bousaiMarkers[i]
                if (marker != null && marker == bM) {
                    // The redraw replaces every marker object, but bousaiList is unchanged, so
                    // index i still names the same shelter.
                    drawBousai(bousaiList[i])
                    showBousaiInfo(bousaiList[i])
                    return true
                }
            }
        }
        showBousaiInfo(null)
        lastClickedMarker?.hideInfoWindow()
        lastClickedMarker = marker
        lastClickedMarker?.showInfoWindow()
        return true
    }

    /**
     * With null, shows the user panel; otherwise, shows the shelter panel with its name, address
     * and first category.
     */
    private fun showBousaiInfo(bousai: Bousai?) {
        if (bousai == null) {
            requireView().findViewById<LinearLayout>(R.id.viewBousaiInfo).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.viewUserInfo).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewBousaiInfo).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.viewUserInfo).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvBousaiName).let {
                it.text = bousai.name
            }
            requireView().findViewById<TextView>(R.id.tvBousaiAddress).let {
                it.text = bousai.address
            }
            // The category text is set only when the shelter has at least one category.
            if (bousai.bousaiCategories != null && bousai.bousaiCategories.size > 0) {
                requireView().findViewById<TextView>(R.id.tvBousaiCategory).let {
                    it.text = bousai.bousaiCategories[0].name
                }
            }
        }
    }
}
