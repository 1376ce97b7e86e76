/*
 * Shows one device's location history for a chosen day on a Google map, with a seek bar that trims
 * the shown track to a share of that day's points. Once the map is ready, the day's track pages,
 * SOS messages and geofence spots are requested through GpsAPI, and each result is added to
 * fragment-level lists. When the last track page arrives, the points are sorted by time and the
 * map is rebuilt: it is cleared, then spots, SOS marks, track dots and a dotted polyline are
 * drawn. The avatar marker goes on the last point inside the seek bar window. Picking a new date
 * empties the lists and runs the same loads again; every drawing step does nothing while googleMap
 * is still null.
 */
package jp.ne.gallenor.got.gps

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.TimelineFragment
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.api.db.entity.SosMessage
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.model.GooHistoricalTrack
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.ListGeofenceResponse
import jp.ne.gallenor.got.util.ARGS_GOO_LOCATION
import jp.ne.gallenor.got.util.DateFormats
import jp.ne.gallenor.got.util.MAP_SOS_MARK_SIZE
import jp.ne.gallenor.got.util.MAP_ZOOM_DEFAULT_LEVEL_RADIUS
import jp.ne.gallenor.got.util.drawSpotsWithRadius
import jp.ne.gallenor.got.util.showAvatarOnMap
import jp.ne.gallenor.got.util.showErrorAlert
import jp.ne.gallenor.got.util.showMarkerOriginal

class HistoricalLocationFragment : BaseFragment(), GoogleMap.OnCameraIdleListener {
    private lateinit var gooLocation: GooLocation
    /**
     * Null until onMapReady, and every drawing call goes through googleMap?., so anything drawn
     * before that point is silently skipped.
     */
    internal var googleMap: GoogleMap? = null
    private var avatarMarker: Marker? = null
    private var avatarRoundMarker: Marker? = null
    /**
     * Marker whose info window is open, so that clicking another marker closes it first.
     */
    internal var lastClickedMarker: Marker? = null
    /**
     * Cached avatar image from the first Glide load or its fallback; once it is set, later seek
     * bar moves reuse it through showAvatarMarker instead of loading again.
     */
    private var avatarBitmap: Bitmap? = null
    private lateinit var trackBitmap: Bitmap
    private lateinit var sosBitmap: Bitmap
    /**
     * Selected day; starts at the current moment, and the date picker changes only year, month and
     * day, so the time of day stays as it was.
     */
    internal var calendar: Calendar = Calendar.getInstance()
    private val displayMetrics = DisplayMetrics()
    /**
     * All track points of the selected day, appended page by page and sorted by gpsTime when
     * paging ends.
     */
    internal var gooHistoryLocationByDate: ArrayList<GooLocation> = ArrayList()
    /**
     * Leading part of gooHistoryLocationByDate up to the seek bar position, rebuilt by
     * getListLocationOnMap.
     */
    private var gooHistoryLocationByTime: ArrayList<GooLocation> = ArrayList()
    private var spotList = ArrayList<Geofences>()
    /**
     * SOS messages of the selected day, filled by loadSosMessages and drawn by drawSosMessages.
     */
    private var sosMessageByDate: ArrayList<SosMessage> = ArrayList()
    private var sosMessages: ArrayList<SosMessage> = ArrayList()
    private var polyline: Polyline? = null
    /**
     * Track marker size in pixels; onViewCreated sets it to 4% of the screen width. For example,
     * 1080 px gives 43, which makes the polyline 14 px wide with 21 px gaps.
     */
    private var MAP_TRACK_SIZE = 50
    private val MAP_ZOOM_SHOW_SMALL_DOT = 18f
    /**
     * Becomes true when the SOS request either completes or fails; showLoadingIfNeed reads it.
     */
    private var isFinishFirstLoad = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_historical_location, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reset on each new view so that showLoadingIfNeed shows the dialog again until this
        // view's first SOS request returns.
        isFinishFirstLoad = false
        super.onViewCreated(view, savedInstanceState)
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // Truncated to an Int, e.g. 720 px wide gives 28.8, which becomes 28.
        MAP_TRACK_SIZE = (displayMetrics.widthPixels * 0.04).toInt()

        // The fragment must be created through newInstance; if the argument is missing, the cast
        // throws.
        gooLocation = arguments?.getSerializable(ARGS_GOO_LOCATION) as GooLocation
        // Both bitmaps are decoded here once per view and recycled in onDestroy.
        this.trackBitmap = BitmapFactory.decodeResource(
            context?.resources,
            R.drawable.ic_track
        )
        this.sosBitmap = BitmapFactory.decodeResource(
            context?.resources,
            R.drawable.ic_thunder
        )
        bindView(this.gooLocation)
        setupTimeSeekBar()
        setupDatePicker()
    }

    private fun setupTimeSeekBar() {
        // setMin exists only from API 26; below that, the bar's minimum is already 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireView().findViewById<AppCompatSeekBar>(R.id.timeSeekBar).min = 0
        }
        // Progress is read as a percentage of the day's points by getListLocationOnMap.
        requireView().findViewById<AppCompatSeekBar>(R.id.timeSeekBar).max = 100
        requireView().findViewById<AppCompatSeekBar>(R.id.timeSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }

                // Runs on every progress change, including changes made from code. It re-filters
                // the track and moves the avatar without clearing the map (false), so the drawn
                // track markers stay in place.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    showHistoricalLocation(false)
                }

            })
    }

    private fun setupDatePicker() {
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar months are 0-based, hence month + 1 in the label.
        requireView().findViewById<TextView>(R.id.tvDateTime).text = String.format(
            Locale.JAPAN,
            resources.getString(
                R.string.date_format,
                year,
                month + 1,
                day,
                DateFormats.getDayOfWeek(context, calendar.time)
            )
        )
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutDateTime)
            .setOnClickListener {
                context?.let {
                    val dialog = DatePickerDialog(
                        it,
                        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                            calendar.set(Calendar.YEAR, year)
                            calendar.set(Calendar.MONTH, month)
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            // Both lists are emptied first because the loads append or replace
                            // into them, and paging restarts at page 1.
                            gooHistoryLocationByDate.clear()
                            sosMessageByDate.clear()
                            showDialogLoading()
                            getGooHistoricalLocations(calendar.time, 1)
                            loadSosMessages(calendar.time)
                            requireView().findViewById<TextView>(R.id.tvDateTime).text =
                                String.format(
                                    Locale.JAPAN,
                                    resources.getString(
                                        R.string.date_format,
                                        year,
                                        month + 1,
                                        dayOfMonth,
                                        DateFormats.getDayOfWeek(context, calendar.time)
                                    )
                                )
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                    )
                    // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, which still fits in an Int, so
                    // only the past seven days up to now can be picked.
                    dialog.datePicker.minDate =
                        Calendar.getInstance().timeInMillis - 1000 * 60 * 60 * 24 * 7 // 7 days
                    dialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
                    dialog.show()
                }
            }
    }

    private fun bindView(gooLocation: GooLocation) {

        val mapView = requireView().findViewById<MapView>(R.id.map)
        // A MapView must receive onCreate before getMapAsync. Resume, pause and destroy are
        // forwarded in onResume, onPause and onDestroyView.
        mapView.onCreate(null)
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                MapsInitializer.initialize(mapView.context)
                googleMap.setOnCameraIdleListener(this@HistoricalLocationFragment)
                this@HistoricalLocationFragment.googleMap = googleMap
                // The camera starts centered on the device location passed in the arguments.
                setMapLocation(googleMap, gooLocation)
                googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker): Boolean {
                        lastClickedMarker?.hideInfoWindow()
                        lastClickedMarker = marker
                        marker.showInfoWindow()
                        // Returning true consumes the click, so the default camera move and info
                        // window handling are skipped and only this marker's window opens.
                        return true
                    }

                })
                // Loads start only here, so a map exists when their results are drawn.
                getGooHistoricalLocations(calendar.time, 1)
                loadSosMessages(calendar.time)
                loadSpot()
            }
        })
    }

    /**
     * Requests one page of the day's track between the start and end times of date, appends it,
     * and calls itself for the next page until paging ends.
     */
    internal fun getGooHistoricalLocations(date: Date, pageNum: Int) {
        val startTime = DateFormats.getStartTimeInTimeStamp(date)
        val endTime = DateFormats.getEndTimeInTimeStamp(date)
        context?.let {
            val gpsAPI = GpsAPI.getInstance()
            gpsAPI.getHistoricalTrack(gooLocation.imei, pageNum,
                DateFormats.toYyyyMMddHHmm(startTime),
                DateFormats.toYyyyMMddHHmm(endTime),
                object : GpsAPI.CompletionWithJSON<GooHistoricalTrack> {
                    override fun onRecall() {
                        // Retries the same page with the same date.
                        getGooHistoricalLocations(date, pageNum)
                    }

                    override fun completion(json: GooHistoricalTrack?) {
                        if (json != null) {
                            gooHistoryLocationByDate.addAll(json.gooLocations)
                        }
                        // Paging continues while the server reports more pages than the current
                        // one; pages == 0 means nothing to page through. A null response ends
                        // paging with the pages received so far.
                        if (json != null && json.pages != json.pageNum && json.pages != 0) {
                            getGooHistoricalLocations(date, pageNum + 1)
                        } else {
                            // Sorting puts the points in time order, so the seek bar prefix, the
                            // polyline and the avatar's last point run from earliest to latest.
                            gooHistoryLocationByDate.sortWith(compareBy { it.gpsTime })
                            dismissDialogLoading()
                            // The request can finish after the view is gone; in that case nothing
                            // is drawn.
                            if (view != null) showHistoricalLocation(true)
                        }
                    }

                    override fun onFailed(errorMessage: String?) {
                        // Points from pages received before the failure stay in the list, but
                        // nothing is drawn.
                        dismissDialogLoading()
                        context?.let { context -> showErrorAlert(context, errorMessage) }
                    }

                })
        }
    }

    private fun showHistoricalLocation(isResetDate: Boolean) {
        // Avatar markers are removed every time, so at most one avatar remains after the redraw.
        avatarRoundMarker?.remove()
        avatarMarker?.remove()
        if (isResetDate) {
            // clear() removes every marker, polyline and circle, so spots and SOS marks are
            // redrawn straight away and the track is redrawn below.
            googleMap?.clear()
            // Spots and SOS marks come from data already held, so a new day's spots and SOS marks
            // show without waiting for their requests.
            googleMap?.let { drawSpots(it, spotList) }
            drawSosMessages()
        }
        // Recomputes gooHistoryLocationByTime from the current seek bar position before the avatar
        // is placed.
        getListLocationOnMap()
        context?.let {
            if (isResetDate) googleMap?.let { googleMap -> drawHistoricalLocation(googleMap) }
            if (gooHistoryLocationByTime.size > 0) {
                // The last element of the prefix is the latest point at or before the seek bar
                // position.
                val l = gooHistoryLocationByTime[gooHistoryLocationByTime.size - 1]
                val time = DateFormats.toParternHour(l.gpsTime!!)
                // The first time, the avatar image is loaded asynchronously; after that, the
                // cached bitmap is used directly.
                if (avatarBitmap != null) {
                    showAvatarMarker(l, time)
                } else {
                    showAvatarOnMap(it, l, gooLocation.imageUrl, time)
                }
                // Moves the camera smoothly to follow the avatar as the seek bar changes.
                googleMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(l.latitude!!, l.longitude!!)))
            } else {
                avatarMarker?.remove()
                avatarRoundMarker?.remove()
            }
        }
    }

    /**
     * Each SOS message is drawn at zIndex 3, above the track markers at zIndex 1.
     */
    private fun drawSosMessages() {
        context?.let { context ->
            sosMessageByDate.forEach{
                val l = LatLng(it.latitude!!, it.longitude!!)
                val sosMarker = googleMap?.let { map -> map.showMarkerOriginal(sosBitmap, l, MAP_SOS_MARK_SIZE) }
                sosMarker?.zIndex = 3F
            }
        }
    }

    /**
     * If the day's list is empty, the method returns before clearing, so gooHistoryLocationByTime
     * keeps its previous contents.
     */
    private fun getListLocationOnMap() {
        var startLocation: GooLocation? = null
        var endLocation: GooLocation? = null
        if (gooHistoryLocationByDate.size != 0) {
            startLocation = gooHistoryLocationByDate[0]
            endLocation = gooHistoryLocationByDate[gooHistoryLocationByDate.size - 1]
        }
        if (endLocation != null) {
            val timeSeekBar = requireView().findViewById<AppCompatSeekBar>(R.id.timeSeekBar)
            if (timeSeekBar != null) {
                gooHistoryLocationByTime.clear()
                // Keep only the locations up to the seek bar position (in percent)
                val listSize =
                    gooHistoryLocationByDate.size * timeSeekBar.progress / 100
                for (index in 0 until gooHistoryLocationByDate.size) {
                    if (index <= listSize) gooHistoryLocationByTime.add(gooHistoryLocationByDate[index])
                }
            }
        }
    }

    private fun getSosMessageByDate(date: Date) {
        sosMessageByDate.clear()
        val startTime = DateFormats.getStartTimeInTimeStamp(date)
        val endTime = DateFormats.getEndTimeInTimeStamp(date)
        if (sosMessages.size > 0) {
            for (s in sosMessages) {
                if (s.gpsTime >= DateFormats.convertDateToTimestamp(startTime) && s.gpsTime <= DateFormats.convertDateToTimestamp(
                        endTime
                    )
                ) {
                    sosMessageByDate.add(s)
                }
            }
        }
    }

    internal fun setMapLocation(googleMap: GoogleMap, gooLocation: GooLocation) {
        // Jumps without animation; the location's latitude and longitude must be non-null.
        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    gooLocation.latitude!!,
                    gooLocation.longitude!!
                ), MAP_ZOOM_DEFAULT_LEVEL_RADIUS
            )
        )
        // Sets the standard road map type.
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
    }

    /**
     * Draws a marker for every point of the day, whatever the seek bar position, at zIndex 1, then
     * joins them with the polyline.
     */
    private fun drawHistoricalLocation(googleMap: GoogleMap) {
        gooHistoryLocationByDate.forEach{
            val l = LatLng(it.latitude!!, it.longitude!!)
            val locationMarker = googleMap?.showMarkerOriginal(
                trackBitmap,
                l,
                MAP_TRACK_SIZE
            )
            locationMarker?.zIndex = 1F
        }
        drawPolyLineOnMap()
    }

    private fun drawPolyLineOnMap() {
        val path: ArrayList<LatLng> = ArrayList()
        gooHistoryLocationByDate.forEach{
            path.add(LatLng(it.latitude!!, it.longitude!!))
        }
        // The path follows list order, which is time order after the sort in
        // getGooHistoricalLocations.
        val polyOptions = PolylineOptions()
        context?.let { context ->
            polyOptions.color(ContextCompat.getColor(context, R.color.colorTrackDot))
        }
        // The line width, dot spacing and marker size all scale from MAP_TRACK_SIZE, so the track
        // keeps its proportions on every screen width.
        polyOptions.width((MAP_TRACK_SIZE / 3).toFloat())
        polyOptions.addAll(path)
        val dot = Dot()
        val gap = Gap((MAP_TRACK_SIZE / 2).toFloat())

        val pattern = listOf<PatternItem>(dot,gap)

        // Each call replaces the field; old polylines disappear only through googleMap.clear().
        polyline = googleMap?.addPolyline(polyOptions)
        polyline?.pattern = pattern
    }


    /**
     * Goes back to the timeline, but only when the host is MainActivity.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(TimelineFragment())
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.map).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.map).onPause()
    }

    override fun onDestroyView() {
        // The map is destroyed while requireView can still return the view.
        requireView().findViewById<MapView>(R.id.map).onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the bitmaps decoded in onViewCreated; they must not be drawn after this.
        trackBitmap.recycle()
        sosBitmap.recycle()
    }


    /**
     * Requests the SOS messages of the day, with the date formatted as year, month and day.
     */
    internal fun loadSosMessages(date: Date) {
        GpsAPI.getInstance()
            .getSosMessageByDate(gooLocation.imei,
                DateFormats.toYYYYMMDD(date),
                object : GpsAPI.CompletionWithJSON<List<SosMessage>> {
                    override fun onRecall() {
                        loadSosMessages(date)
                    }

                    override fun completion(json: List<SosMessage>?) {
                        // Either outcome ends the first load, so showLoadingIfNeed stops showing
                        // the dialog.
                        isFinishFirstLoad = true
                        // Each response replaces the list rather than adding to it.
                        sosMessageByDate.clear()
                        if (json != null) {
                            sosMessageByDate.addAll(json)
                            // Draws on top of the current map without clearing it.
                            drawSosMessages()
                        }
                    }

                    override fun onFailed(errorMessage: String?) {
                        isFinishFirstLoad = true
                    }

                })
    }

    /**
     * Loads the device's geofence spots and draws them once they arrive;
     * showHistoricalLocation(true) redraws them after each clear.
     */
    internal fun loadSpot() {
        GpsAPI.getInstance().getGeofenceList(
            gooLocation.imei,
            context,
            object : GpsAPI.CompletionWithJSON<ListGeofenceResponse> {
                override fun onRecall() {
                    loadSpot()
                }

                override fun completion(json: ListGeofenceResponse?) {
                    spotList.clear()
                    if (json != null) {
                        spotList.addAll(json.list)
                        googleMap?.let { drawSpots(it, spotList) }
                    }
                }

                // On failure the previous spotList is left as it is.
                override fun onFailed(errorMessage: String?) {

                }
            })
    }

    private fun drawSpots(googleMap: GoogleMap, spotList: ArrayList<Geofences>) {
        context?.let {
            // drawSpotsWithRadius receives the display metrics, and null as its last argument.
            it.drawSpotsWithRadius(googleMap, spotList, displayMetrics, null)
        }
    }


    /**
     * Loads the avatar image from imageUrl as a Bitmap through Glide. On failure it falls back to
     * a bundled drawable; either way the bitmap is cached in avatarBitmap and drawn at location.
     */
    fun showAvatarOnMap(
        context: Context,
        location: GooLocation,
        imageUrl: String?,
        time: String
    ) {
        Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    avatarBitmap = resource
                    showAvatarMarker(location, time)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    avatarBitmap = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.face_boy_a_red
                    )
                    showAvatarMarker(location, time)
                }
            })
    }

    /**
     * Replaces the avatar marker at location with a label showing time and a scale of 2.0; it
     * draws nothing while the map, bitmap or activity is missing.
     */
    private fun showAvatarMarker(
        location: GooLocation,
        time: String
    ) {
        avatarMarker?.remove()
        googleMap?.let { googleMap ->
            avatarBitmap?.let { bm ->
                activity?.let { activity ->
                    avatarMarker = activity.showAvatarOnMap(
                        googleMap,
                        location.latitude!!, location.longitude!!,
                        bm, 2.0F, time
                    )
                }
            }
        }
    }

    /**
     * Shows the loading dialog only until the first SOS request has returned.
     */
    fun showLoadingIfNeed() {
        if (!isFinishFirstLoad) showDialogLoading()
    }

    override fun onCameraIdle() {
    }

    companion object {
        /**
         * The location put into the arguments here is read back in onViewCreated.
         */
        fun newInstance(gooLocation: GooLocation): HistoricalLocationFragment {
            val args = Bundle()
            args.putSerializable(ARGS_GOO_LOCATION, gooLocation)
            val fragment = HistoricalLocationFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Log tag used by onBackKey.
         */
        val TAG = "HistoricalLocationFrg"
    }

}
