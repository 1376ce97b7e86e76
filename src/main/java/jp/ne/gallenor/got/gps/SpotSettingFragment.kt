/*
 * Lets the user pick a spot's centre and radius on a map. The centre follows the camera target, a
 * seek bar sets the radius, and one circle is redrawn whenever either changes. onViewCreated reads
 * the arguments and calls bindView, which starts the map and wires the buttons. Once the map is
 * ready, location permission is requested; on grant, the camera centres on the last device
 * location, or on the existing spot's coordinates, and the other spots are drawn. A place search
 * moves the camera through the Places client, and the confirm button hands the centre and radius
 * to SpotCategorySelectFragment.
 */
package jp.ne.gallenor.got.gps

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Arrays

import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.ARGS_GOO_LOCATION
import jp.ne.gallenor.got.util.ARGS_SPOT
import jp.ne.gallenor.got.util.ARGS_SPOT_LIST
import jp.ne.gallenor.got.util.MAP_ZOOM_DEFAULT_LEVEL_RADIUS
import jp.ne.gallenor.got.util.PermissionHelper
import jp.ne.gallenor.got.util.drawSpotsWithRadius
import jp.ne.gallenor.got.util.showLocation

/**
 * Registers itself as the map's click and POI click listener, but only inside setMapLocation, so
 * those callbacks start only after the first location fix has been applied.
 */
class SpotSettingFragment : BaseFragment(), GoogleMap.OnMapClickListener,
    GoogleMap.OnPoiClickListener {

    companion object {
        val TAG = "SpotSettingFragment"
        /**
         * The spot is stored only when non-null, so a missing key reads back as null in
         * onViewCreated and leaves spot null; the GooLocation and spot list are always stored.
         */
        fun newInstance(geofences: Geofences?, gooLocation: GooLocation, spotList: ArrayList<Geofences>
        ): SpotSettingFragment {
            val bundle = Bundle()

            geofences?.let {
                bundle.putParcelable(ARGS_SPOT, it)
            }
            bundle.putSerializable(
                ARGS_GOO_LOCATION,
                gooLocation
            )
            bundle.putParcelableArrayList(
                ARGS_SPOT_LIST,
                spotList
            )
            val fragment = SpotSettingFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var spot: Geofences? = null
    private lateinit var gooLocation: GooLocation

    private lateinit var permissionHelper: PermissionHelper
    private var placesClient: PlacesClient? = null

    private lateinit var spotList: ArrayList<Geofences>

    /**
     * The seek bar runs from 0 to (1000-100)/10 = 90 and getRadius maps progress back to metres,
     * e.g. progress 40 gives 100 + 40*10 = 500 m.
     */
    private val SEEKBAR_DISTANCE_MAX = 1000
    private val SEEKBAR_DISTANCE_MIN = 100
    private val SEEKBAR_DISTANCE_LEVEL = 10 // meter

    /**
     * Filled from the default display in onViewCreated and later passed to drawSpotsWithRadius
     * when the existing spots are drawn.
     */
    private val displayMetrics = DisplayMetrics()

    private var clickedPoi: PointOfInterest? = null
    /**
     * Starts at the default radius zoom and is overwritten with the camera zoom each time the
     * camera comes to rest.
     */
    var zoom = MAP_ZOOM_DEFAULT_LEVEL_RADIUS

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spot_setting, null)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the map is ready, because drawSpots reads these metrics.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        val mainActivity = activity
        // The toolbar is changed only when hosted by MainActivity: the title is set, the info
        // layout and bottom navigation are hidden, and the back area is shown and routed to
        // onBackKey.
        if (mainActivity is MainActivity) {
            mainActivity.findViewById<TextView>(R.id.tvToolBarTitle).text =
                getString(R.string.label_spot_setting_title)
            mainActivity.findViewById<ConstraintLayout>(R.id.layoutInfo).visibility =
                View.GONE
            mainActivity.findViewById<BottomNavigationView>(R.id.navigation).visibility =
                View.GONE
            mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                onBackKey()
            }
        }

        // Must be assigned before bindView, since onMapReady and onActivityResult both read
        // locationManager; the cast throws if context is null.
        locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Places is initialised before the client is created; if context is null, placesClient
        // stays null and the safe calls in moveToPlace then do nothing.
        Places.initialize(App.instance, getString(R.string.google_map_key))
        placesClient = context?.let {
            Places.createClient(it)
        }
        createPermission()

        // The arguments must come from newInstance: the GooLocation cast and the !! on the spot
        // list throw if either is missing. They are read before bindView because the button
        // handlers and setMapLocation use them.
        gooLocation = arguments?.getSerializable(ARGS_GOO_LOCATION)
                as GooLocation
        spotList = arguments?.getParcelableArrayList<Geofences>(ARGS_SPOT_LIST)!!
        spot = arguments?.getParcelable(ARGS_SPOT) as Geofences?

        bindView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result comes from SpotSearchFragment, which bindView registers as a target with
        // REQUEST_SEARCH_SPOT. The place name fills the search field, and the place id, when
        // present, moves the camera.
        if (requestCode == Constant.REQUEST_SEARCH_SPOT && resultCode == Activity.RESULT_OK && data != null) {
            val placeId = data.getStringExtra(Constant.ARGS_PLACE_ID)
            val placeName = data.getStringExtra(Constant.ARGS_PLACE_NAME)
            requireView().findViewById<TextView>(R.id.tvSearchSpot).text = placeName

            placeId?.let { moveToPlace(it) }
        }

        // Reached after the settings screen opened by alertDialog. If GPS is now on, bindView runs
        // again, recreating the map and rewiring every listener.
        if (requestCode == Constant.REQUEST_LOCATION_SETTING) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                bindView()
            }
        }
    }

    private fun moveToPlace(placeId: String) {
        // Only the ID, NAME and LAT_LNG fields are requested. After moveCamera, the camera idle
        // listener from initGoogleMap takes the new target as the centre and redraws the circle.
        val placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
        val request =
            FetchPlaceRequest.newInstance(placeId, placeFields)

        placesClient?.fetchPlace(request)
            ?.addOnSuccessListener { response: FetchPlaceResponse ->
                val place = response.place

                googleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        place.latLng,
                        MAP_ZOOM_DEFAULT_LEVEL_RADIUS
                    )
                )
                googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
            }?.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    Log.e(TAG, "Place not found: " + exception.message)
                }
            }
    }

    private fun bindView() {
        initGoogleMap()
        setupSeekBar()
        // Passes the spot, the spot list, the current seek bar radius, the GooLocation and the
        // camera centre; the fragment is built only when centerLocation is known.
        requireView().findViewById<Button>(R.id.btnSpotSetting).setOnClickListener {
            val activity = activity as? MainActivity

            activity?.addFragmentToBackStack(
                centerLocation?.let {
                    SpotCategorySelectFragment.newInstance(
                        spot,
                        spotList,
                        getRadius(),
                        gooLocation,
                        it.latitude,
                        it.longitude
                    )
                }, SpotCategorySelectFragment.TAG
            )
        }

        // The search screen opens only once a centre exists. It receives the current field text as
        // its starting query, and its result returns through onActivityResult.
        requireView().findViewById<TextView>(R.id.tvSearchSpot).setOnClickListener {
            val activity = activity as? MainActivity

            centerLocation?.let {
                val fragment = SpotSearchFragment.newInstance(
                    it,
                    searchText = requireView().findViewById<TextView>(R.id.tvSearchSpot).text.toString()
                )
                fragment.setTargetFragment(this@SpotSettingFragment, Constant.REQUEST_SEARCH_SPOT)
                activity?.addFragmentToBackStack(fragment, SpotSearchFragment.TAG)
            }
        }

        requireView().findViewById<ImageView>(R.id.imvClearText).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tvSearchSpot).text = ""
        }

        requireView().findViewById<ImageView>(R.id.btnGetAddress).setOnClickListener {
            showLocation()
        }
    }

    private fun setupSeekBar() {
        // Converts an existing radius into progress with integer division, e.g. 350 m gives
        // (350-100)/10 = 25, while 355 m also gives 25 and so shows as 350 m. The listener is
        // attached afterwards, so this assignment draws no circle; the circle is drawn once the
        // map has a centre.
        spot?.let {
            requireView().findViewById<AppCompatSeekBar>(R.id.distanceSeekBar).progress =
                (it.radius - SEEKBAR_DISTANCE_MIN) / SEEKBAR_DISTANCE_LEVEL
        }
        requireView().findViewById<AppCompatSeekBar>(R.id.distanceSeekBar).max =
            (SEEKBAR_DISTANCE_MAX - SEEKBAR_DISTANCE_MIN) / SEEKBAR_DISTANCE_LEVEL
        requireView().findViewById<AppCompatSeekBar>(R.id.distanceSeekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Runs for user and programmatic changes alike, so the label and circle always
                    // match getRadius.
                    refreshRoundMarker()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
    }

    var googleMap: GoogleMap? = null
    /**
     * Set from the device location or the existing spot on the first fix, then replaced by the
     * camera target on every camera move and idle.
     */
    var centerLocation: LatLng? = null

    var lastClickedMarker: Marker? = null
    private var roundMarker: Circle? = null // 範囲

    var currentLocation: Location? = null


    /**
     * Removes the previous circle before adding the new one, so at most one radius circle is on
     * the map. If centerLocation is null, the old circle is still removed and only the label is
     * updated.
     */
    fun refreshRoundMarker() {

        val distance = getRadius()
        requireView().findViewById<TextView>(R.id.tvDistance).text = String.format("%dm", distance)
        roundMarker?.remove()
        context?.let { context ->

            // distanceを適切にセット
            centerLocation?.let {
                val roundCircle = CircleOptions()
                roundCircle.center(LatLng(it.latitude, it.longitude))
                    .strokeColor(ContextCompat.getColor(context, R.color.colorSpotRoundOuter))
                    .strokeWidth(4f)
                    .fillColor(ContextCompat.getColor(context, R.color.colorSpotRoundInner))
                    .radius(distance.toDouble())
                // z-index 1 draws the radius circle above overlays left at the default z-index 0.
                roundCircle.zIndex(1.0f)
                // 範囲を更新
                roundMarker = googleMap?.addCircle(roundCircle)
            }
        }
    }

    private fun initGoogleMap() {
        // Cleared when GPS is off, so that a later permission grant does not open a loading dialog
        // on top of the settings alert.
        var progressDialogShow = true

        val mapView = requireView().findViewById<MapView>(R.id.map)
        // The MapView lifecycle is driven by hand from here: onCreate now, onResume in
        // setMapLocation and onResume, onPause in onPause, onDestroy in onDestroyView.
        mapView.onCreate(null)
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                MapsInitializer.initialize(mapView.context)
                googleMap = map

                // This GPS check only shows the alert; the permission request below still runs
                // either way.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    dismissDialogLoading()
                    progressDialogShow = false
                    alertDialog(
                        "title",
                        mapView.context.getString(R.string.error_location_not_granted)
                    )
                }

                permissionHelper.request(object : PermissionHelper.PermissionCallback {
                    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?) {
                    }

                    override fun onPermissionGranted() {
                        if (progressDialogShow == true) {
                            showDialogLoading()
                        }

                        (activity as? MainActivity)?.getLocation {
                            val lastLocation = (activity as? MainActivity)?.getLastLocation()
                            if (lastLocation != null) {
                                currentLocation = lastLocation
                                centerLocation =
                                    LatLng(
                                        lastLocation.latitude,
                                        lastLocation.longitude
                                    )

                                // 設定済みのスポットがある場合はそちらを表示
                                spot?.let {
                                    centerLocation =
                                        LatLng(it.lat, it.long)
                                }

                                // findViewById on the MapView itself returns that same view, since
                                // its id is R.id.map.
                                mapView.findViewById<MapView>(R.id.map)?.let { foundMapView ->
                                    centerLocation?.let {
                                        setMapLocation(googleMap, foundMapView, it)
                                    }
                                }

                                // The circle and address label are drawn for the new centre before
                                // the loading dialog is dismissed.
                                refreshRoundMarker()
                                showLocation()
                                dismissDialogLoading()
                            }
                        }
                    }

                    // The system-denied and user-denied paths both dismiss the loading dialog and
                    // show the same settings alert.
                    override fun onPermissionDeniedBySystem() {
                        dismissDialogLoading()
                        alertDialog(
                            "title",
                            mapView.context.getString(R.string.error_location_not_granted)
                        )
                    }

                    override fun onPermissionDenied() {
                        dismissDialogLoading()
                        alertDialog(
                            "title",
                            mapView.context.getString(R.string.error_location_not_granted)
                        )
                    }
                })

                // カメラ移動終了
                map.setOnCameraIdleListener {
                    // 中央の位置情報を取得
                    centerLocation = map.cameraPosition.target
                    googleMap?.cameraPosition?.let {
                        zoom = it.zoom
                    }

                    refreshRoundMarker()
                }

                map.setOnCameraMoveListener {
                    // 中央の位置情報を取得
                    centerLocation = map.cameraPosition.target
                    refreshRoundMarker()
                }

                // Only the most recently clicked marker keeps its info window open. Returning true
                // consumes the click, so the map's default marker handling does not run.
                map.setOnMarkerClickListener { marker ->
                    lastClickedMarker?.hideInfoWindow()
                    lastClickedMarker = marker
                    marker.showInfoWindow()

                    true
                }
            }


        })
    }

    /**
     * Writes a description of the current centre into the POI label through the showLocation
     * extension; it does nothing before a centre is known.
     */
    internal fun showLocation() {
        centerLocation?.let {
            requireView().findViewById<TextView>(R.id.tvPoiName).showLocation(
                it.latitude,
                it.longitude
            )
        }
    }

    private fun createPermission() {
        // Asks for fine and coarse location together under one request code. The helper receives
        // the system's answer through the forwarding in onRequestPermissionsResult.
        permissionHelper = PermissionHelper(
            fragment = this,
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            requestCode = Constant.REQUEST_PERMISSIONS_CODE_ACCESS_FINE_LOCATION
        )

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    lateinit var locationManager: LocationManager

    /**
     * 画面の位置を変更
     */
    internal fun setMapLocation(map: GoogleMap?, mapView: MapView, latLng: LatLng) {
        // Works on the googleMap field rather than the map parameter. It sets the camera at the
        // default radius zoom, draws the existing spots, resumes the MapView and registers the
        // click listeners.
        googleMap?.let { googleMap ->
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM_DEFAULT_LEVEL_RADIUS))
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

            drawSpots(googleMap, spotList)

            mapView.onResume()
            googleMap.setOnMapClickListener(this)
            googleMap.setOnPoiClickListener(this)
        }
    }

    override fun onMapClick(latLng: LatLng?) {

    }

    private fun drawSpots(map: GoogleMap, spotList: ArrayList<Geofences>) {

        // Drawing is skipped when the fragment has no context.
        context?.let { context ->
            context.drawSpotsWithRadius(map, spotList, displayMetrics, 2.0f)
        }
    }

    /**
     * Set true on the first alert and never reset here, so each fragment instance shows the alert
     * at most once.
     */
    var alertDialogShowing = false
    fun onBackKey() {

        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.backStackFragment()
    }

    override fun onResume() {
        super.onResume()
        // The MapView is resumed here only after a centre exists, which means setMapLocation has
        // already started it once.
        centerLocation?.let {
            requireView().findViewById<MapView>(R.id.map).onResume()
        }
    }

    override fun onPause() {
        super.onPause()

        requireView().findViewById<MapView>(R.id.map).onPause()
    }

    override fun onDestroyView() {
        // The MapView is destroyed while the view still exists, before the fragment's own view
        // teardown.
        requireView().findViewById<MapView>(R.id.map).onDestroy()
        super.onDestroyView()
    }

    override fun onPoiClick(poi: PointOfInterest?) {
        // Shows the POI name and animates the camera to it; the camera move and idle listeners
        // then make the POI the new centre and redraw the circle.
        clickedPoi = poi

        poi?.let {
            requireView().findViewById<TextView>(R.id.tvPoiName).text = poi.name
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(poi.latLng))
        }
    }

    private fun getRadius(): Int {
        // Maps progress back to metres, e.g. 0 gives 100 m and the maximum 90 gives 1000 m.
        return (SEEKBAR_DISTANCE_MIN + requireView().findViewById<AppCompatSeekBar>(R.id.distanceSeekBar).progress * SEEKBAR_DISTANCE_LEVEL)
    }


    internal fun alertDialog(title: String, message: String) {
        Log.d(TAG, "alertDialog: title=$title, message=$message")
        val builder = AlertDialog.Builder(requireContext())
        // The dialog cannot be cancelled, so the user must choose either to open the location
        // settings, which return through REQUEST_LOCATION_SETTING, or to leave through onBackKey.
        builder.setCancelable(false)
        builder.setMessage(message)
        builder.setPositiveButton("設定", DialogInterface.OnClickListener { dialogInterface, i ->
            startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constant.REQUEST_LOCATION_SETTING);
        })
        builder.setNegativeButton(
            "キャンセル",
            DialogInterface.OnClickListener { dialogInterface, i ->
                onBackKey()
            })


        if (alertDialogShowing == false) {
            builder.show()
            alertDialogShowing = true
        }
    }
}
