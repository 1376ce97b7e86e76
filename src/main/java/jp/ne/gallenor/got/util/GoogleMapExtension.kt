/*
 * Builds Google Map markers, spot overlays and a few stored-JSON helpers. Most marker bitmaps come
 * from inflating a layout, putting in the image and title, measuring and laying it out, then
 * drawing it onto an ARGB_8888 canvas. The showMarker family wraps such bitmaps, or plain scaled
 * ones, into markers centred on their position. Spot drawing maps each Geofences categoryId to a
 * SPOT_CATEGORY, picks normal or danger artwork, and can add a dotted radius circle. The Gson
 * helpers return null instead of throwing when the stored text is empty or malformed.
 */
package jp.ne.gallenor.got.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.LocationManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.maps.android.SphericalUtil

import de.hdodenhof.circleimageview.CircleImageView

import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.model.Geofences
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.SavedLatestNotification

import kotlin.math.sqrt

const val ARGS_SPOT_LIST = "ARGS_SPOT_LIST"
const val ARGS_SPOT = "ARGS_SPOT"
const val ARGS_GOO_LOCATION = "ARGS_GOO_LOCATION"
const val ARGS_LATITUDE = "ARGS_LATITUDE"
const val ARGS_LONGTITUDE = "ARGS_LONGTITUDE"
const val ARGS_LATLNG = "ARGS_LATLNG"
const val ARGS_RADIUS = "ARGS_RADIUS"
const val ARGS_SEARCH_TEXT = "ARGS_SEARCH_TEXT"
const val NOTIFICATION_SOS = "SOS"
const val NOTIFICATION_GEO = "GEO"
const val NOTIFICATION_ONLINE = "ONLINE"

const val MAP_AVATAR_MARKER_SIZE = 40
/**
 * drawSpots passes this value to createScaledBitmap as both width and height, so its spot icons
 * become 250×250 pixel squares.
 */
const val MAP_AVATAR_MARKER_ROUND_SIZE = 250
const val MAP_AVATAR_BORDER_SIZE = 100
const val MAP_SOS_MARK_SIZE = 100
const val MAP_ZOOM_DEFAULT_LEVEL_RADIUS = 16.8f

/**
 * Scans the enum in declaration order and returns the first entry whose id matches. Any unknown id
 * falls back to HOME, so callers never get null.
 */
fun getSpotCategory(categoryId: Int): SPOT_CATEGORY {
    SPOT_CATEGORY.values().forEach {
        if (it.id == categoryId) {
            return it
        }
    }
    return SPOT_CATEGORY.HOME
}

/**
 * Matches iconType by exact, case-sensitive string equality. An unmatched type falls back to
 * LOCAL.
 */
fun getBousaiCategory(iconType: String): BOUSAI_CATEGORY {
    BOUSAI_CATEGORY.values().forEach {
        if (it.iconType == iconType) {
            return it
        }
    }
    return BOUSAI_CATEGORY.LOCAL
}

fun TextView.showGooLocation(gooLocation: GooLocation) {
    showLocation(gooLocation.latitude, gooLocation.longitude)
}

fun TextView.showLocation(latitude: Double, longitude: Double) {
    DisplayAddressAsyncTask(this, latitude, longitude).execute()
}

/**
 * The layout must contain a user_dp CircleImageView. The title and titleBottom views are optional
 * and are only touched when title exists.
 */
fun Context.createCustomMarker(bitmap: Bitmap, displayMetrics: DisplayMetrics, layoutResource: Int, title: String?): Bitmap {
    val marker = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(layoutResource, null)
    val markerImage = marker.findViewById<CircleImageView>(R.id.user_dp)
    markerImage.setImageBitmap(bitmap)
    val markerTitle = marker.findViewById<View?>(R.id.title)
    val markerTitleBottom = marker.findViewById<View?>(R.id.titleBottom)
    markerTitle?.let {
        (it as? TextView)?.text = title

        // A null or empty title removes the title row with GONE. A non-empty title makes
        // titleBottom INVISIBLE, so it keeps its space without being drawn.
        it.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        markerTitleBottom?.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.INVISIBLE
    }

    // The raw pixel counts are passed as MeasureSpecs with zero mode bits, which is UNSPECIFIED
    // mode. The view therefore measures to its content size, and the bitmap below uses that size
    // rather than the screen size.
    marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
    marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
    marker.buildDrawingCache()

    //create a bitmap from the custom view
    val markerBitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
    // The bitmap takes its size from the measured size, so measure must run first. createBitmap
    // throws if the measured width or height is zero.
    val canvas = Canvas(markerBitmap)
    marker.draw(canvas)

    return markerBitmap
}

/**
 * Uses the same inflate, measure and draw steps with the fixed marker_spot layout. spotIcon and
 * spotName must exist, and title is set as given, even when null.
 */
fun Context.createSpotMarker(bitmap: Bitmap, displayMetrics: DisplayMetrics, title: String?): Bitmap {
    val marker = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.marker_spot, null)
    val markerImage = marker.findViewById<ImageView>(R.id.spotIcon)
    markerImage.setImageBitmap(bitmap)
    val markerTitle = marker.findViewById<TextView>(R.id.spotName)

    markerTitle.text = title

    marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
    marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
    marker.buildDrawingCache()

    //create a bitmap from the custom view
    val markerBitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(markerBitmap)
    marker.draw(canvas)

    return markerBitmap
}

/**
 * Show Marker from Bitmap
 */
fun GoogleMap.showMarker(bitmap: Bitmap, latLng: LatLng, title: String?): Marker {
    // Anchor (0.5, 0.5) centres the icon on latLng instead of the default bottom-centre. title
    // becomes the marker's info-window text.
    val markerOptions = MarkerOptions()
        .title(title)
        .position(latLng)
        .anchor(0.5f, 0.5f)
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))

    return this.addMarker(markerOptions)
}

fun GoogleMap.showMarker(context: Context, bitmap: Bitmap, latLng: LatLng, displayMetrics: DisplayMetrics, layoutResource: Int): Marker {
    val markerOptions = MarkerOptions()
        .position(latLng)
        .anchor(0.5f, 0.5f)
    // Passes a null title, so createCustomMarker hides the layout's title views.
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(context.createCustomMarker(bitmap, displayMetrics, layoutResource, null)))

    return this.addMarker(markerOptions)
}

fun GoogleMap.showAvatarMarker(context: Context, bitmap: Bitmap, latLng: LatLng, displayMetrics: DisplayMetrics, layoutResource: Int, title: String?): Marker {
    // The title is drawn into the bitmap itself. The marker is added with a null title, so it has
    // no separate info-window text.
    val markerBitMap = context.createCustomMarker(bitmap, displayMetrics, layoutResource, title)

    return this.showMarker(markerBitMap, latLng, null)
}

fun GoogleMap.showSpotMarker(context: Context, bitmap: Bitmap, latLng: LatLng, displayMetrics: DisplayMetrics, title: String?): Marker {
    val markerOptions = MarkerOptions()
        .position(latLng)
        .anchor(0.5f, 0.5f)
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(context.createSpotMarker(bitmap, displayMetrics, title)))

    return this.addMarker(markerOptions)
}

/**
 * Show Marker from scaled Bitmap
 */
fun GoogleMap.showMarkerOriginal(bitmap: Bitmap, latLng: LatLng, markerSize: Int): Marker {
    val markerOptions = MarkerOptions()
        .position(latLng)
        .anchor(0.5f, 0.5f)
    // Scales to a markerSize × markerSize square whatever the source aspect ratio, so a non-square
    // source is stretched. filter=false uses unfiltered sampling.
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, markerSize, markerSize, false)))

    return this.addMarker(markerOptions)
}

fun GoogleMap.showMarkerOriginal(bitmap: Bitmap, latLng: LatLng, markerSize: Int, title: String): Marker {
    val markerOptions = MarkerOptions()
        .position(latLng)
        .anchor(0.5f, 0.5f)

    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, markerSize, markerSize, false)
    markerOptions.title(title).icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap))

    return this.addMarker(markerOptions)
}

/**
 * Width and height are separate, so the caller decides whether to keep the source aspect ratio.
 */
fun GoogleMap.showMarkerOriginal(bitmap: Bitmap, latLng: LatLng, markerWidth: Int, markerHeight: Int): Marker {
    val markerOptions = MarkerOptions()
        .position(latLng)
        .anchor(0.5f, 0.5f)
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, markerWidth, markerHeight, false)))

    return this.addMarker(markerOptions)
}

fun Activity.isLocationEnable(): Boolean {
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Returns true when either the GPS provider or the network provider is on.
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(
        LocationManager.NETWORK_PROVIDER
    )
}

fun Activity.showAvatarOnMap(googleMap: GoogleMap, latitude: Double, longitude: Double, bitmap: Bitmap, zIndex: Float?, title: String?): Marker {
    // If windowManager or its display is null, the metrics keep the zero defaults of
    // DisplayMetrics().
    val displayMetrics = DisplayMetrics()

    windowManager?.let {
        val display = it.defaultDisplay
        display?.getMetrics(displayMetrics)
    }

    val avatarMarker = googleMap.showAvatarMarker(this, bitmap, LatLng(latitude, longitude), displayMetrics, R.layout.marker_avatar_time, title)
    // A null zIndex leaves the marker's default z-order.
    zIndex?.let {
        avatarMarker.zIndex = it
    }

    return avatarMarker
}

fun Context.drawSpots(googleMap: GoogleMap, spotList: ArrayList<Geofences>) {
    // Decodes the icon again for every spot. The marker title is the category name, not
    // getSpotName, so the name of an OTHER_* spot is not used here.
    for (spots in spotList) {
        val spotCategory = getSpotCategory(spots.categoryId)
        val markerIcon = BitmapFactory.decodeResource(resources, if (spotCategory.spotType == SPOT_TYPE.NORMAL) R.drawable.marker_spot_normal else R.drawable.marker_spot_danger)
        googleMap.showMarkerOriginal(markerIcon, LatLng(spots.lat, spots.long), MAP_AVATAR_MARKER_ROUND_SIZE, spotCategory.categoryName)
    }
}

/**
 * Unlike the overload above, this one draws the spot's name into the icon through the marker_spot
 * layout.
 */
fun Context.drawSpots(googleMap: GoogleMap, spotList: ArrayList<Geofences>, displayMetrics: DisplayMetrics) {
    for (spots in spotList) {
        val spotCategory = getSpotCategory(spots.categoryId)
        val markerIcon = BitmapFactory.decodeResource(resources, if (spotCategory.spotType == SPOT_TYPE.NORMAL) R.drawable.marker_spot_normal else R.drawable.marker_spot_danger)
        googleMap.showSpotMarker(this, markerIcon, LatLng(spots.lat, spots.long), displayMetrics, spots.getSpotName())
    }
}

fun Geofences.getSpotName(): String {
    val spotCategory = getSpotCategory(categoryId)

    var title = ""
    // Only the two OTHER_* categories show the spot's own name. Any other category, including the
    // HOME fallback for unknown ids, shows the category name.
    if (spotCategory == SPOT_CATEGORY.OTHER_NORMAL || spotCategory == SPOT_CATEGORY.OTHER_DANGER) {
        title = this.name
    } else {
        title = spotCategory.categoryName
    }
    return title
}

fun Context.drawSpotsWithRadius(googleMap: GoogleMap, spotList: ArrayList<Geofences>, displayMetrics: DisplayMetrics, zIndex: Float?) {
    // Both icons are decoded once before the loop and shared by every spot.
    val markerIconNormal = BitmapFactory.decodeResource(resources, R.drawable.ic_gps_normal)
    val markerIconDanger = BitmapFactory.decodeResource(resources, R.drawable.ic_gps_danger)
    for (spots in spotList) {
        val spotCategory = getSpotCategory(spots.categoryId)
        val dotPattern = listOf(Dot(), Gap(20F))
        // The stroke is 15px dots with 20px gaps. Stroke and fill colours use the normal palette
        // only for SPOT_TYPE.NORMAL, and every other type gets the danger colours. The radius is
        // in meters, as CircleOptions expects.
        val circleOptions = CircleOptions()
            .center(LatLng(spots.lat, spots.long))
            .strokePattern(dotPattern)
            .strokeWidth(15f)
            .strokeColor(ContextCompat.getColor(this, if (spotCategory.spotType == SPOT_TYPE.NORMAL) R.color.colorSpotNormalDot else R.color.colorSpotDangerDot))
            .fillColor(ContextCompat.getColor(this, if (spotCategory.spotType == SPOT_TYPE.NORMAL) R.color.colorSpotNormal else R.color.colorSpotDanger))
            .radius(spots.radius.toDouble())
        // zIndex is applied only to the circle. The spot marker added below keeps its default
        // z-order.
        zIndex?.let {
            circleOptions.zIndex(it)
        }

        googleMap.addCircle(circleOptions)

        val markerIcon = if (spotCategory.spotType == SPOT_TYPE.NORMAL) markerIconNormal else markerIconDanger
        googleMap.showSpotMarker(this, markerIcon, LatLng(spots.lat, spots.long), displayMetrics, spots.getSpotName())
    }
}

fun getSavedNotificationData(json: String?): List<SavedLatestNotification>? {
    // Null or empty input returns null before Gson is created.
    if (TextUtils.isEmpty(json)) {
        return null
    }

    val gson = GsonBuilder().create()
    try {
        // Expects a JSON array of SavedLatestNotification objects. Malformed JSON is caught below
        // and returns null.
        return gson.fromJson(json, Array<SavedLatestNotification>::class.java).toList()
    } catch (ex: JsonSyntaxException) {
        // ignore -- could not parse
        return null
    }
}

/**
 * Returns the square that encloses the circle. Each corner lies radius·√2 from the centre, at
 * headings 225° (south-west) and 45° (north-east), measured clockwise from north. For example, a
 * radius of 1000 m puts each corner about 1414.2 m away, giving a square about 2000 m on a side
 * whose edges touch the circle.
 */
fun toBounds(center: LatLng, radiusInMeters: Double): RectangularBounds {
    val distanceFromCenterToCorner = radiusInMeters * sqrt(2.0)
    val southwestCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0)
    val northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0)
    return RectangularBounds.newInstance(southwestCorner, northeastCorner)
}

fun getSavedProfileStatusList(context: Context): List<String>? {
    // Reads the JSON string array written by saveProfileStatusList. A missing or empty preference
    // returns null.
    val profileStatus = getPref(context, Constant.SP_PROFILE_STATUS)
    if (TextUtils.isEmpty(profileStatus)) {
        return null
    }

    val gson = GsonBuilder().create()
    try {
        // Malformed stored text is caught below and returns null instead of failing the caller.
        return gson.fromJson(profileStatus, Array<String>::class.java).toList()
    } catch (ex: JsonSyntaxException) {
        // ignore -- could not parse
        return null
    }
}

fun saveProfileStatusList(context: Context, data: List<String>) {
    // Stores the list as a JSON array under SP_PROFILE_STATUS. For example, ["a","b"] is saved as
    // the text ["a","b"], which getSavedProfileStatusList reads back as the same list.
    val json = Gson().toJson(data)
    savePref(context, Constant.SP_PROFILE_STATUS, json)
}
