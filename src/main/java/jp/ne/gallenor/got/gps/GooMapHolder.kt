/*
 * Shows one tracked location as a RecyclerView row, with a small map that cannot be panned, a
 * battery bar, a name, a notification bell and an options dialog. bindView stores the item,
 * creates the map once per holder through getMapAsync and reuses it on later binds. setMapLocation
 * then moves the camera and chooses between a blinking SOS icon and an avatar with a red border.
 * The markers are stacked by zIndex: border 1, avatar 2, SOS 3. While SOS is active, a Handler
 * runnable swaps the border layout every DURATION_BLINK ms, and attach/detach events pause and
 * resume it.
 */
package jp.ne.gallenor.got.gps

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

import java.text.MessageFormat

import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.interfaces.IOnClickGooLocationListener
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.MAP_ZOOM_DEFAULT_LEVEL_RADIUS
import jp.ne.gallenor.got.util.SOS_STATE
import jp.ne.gallenor.got.util.getSavedProfileStatusList
import jp.ne.gallenor.got.util.showGooLocation
import jp.ne.gallenor.got.util.showMarker

class GooMapHolder(
    itemView: View,
    internal var listener: IOnClickGooLocationListener,
    private var displayMetrics: DisplayMetrics
) : RecyclerView.ViewHolder(itemView), OnMarkerClickListener {
    /**
     * Stays null until the first getMapAsync callback; bindView uses it to decide between creating
     * the map and reusing it.
     */
    internal var googleMap: GoogleMap? = null
    /**
     * Drawn as the border marker's image so that only the border layout shows around the avatar.
     */
    private var transparentBitmap: Bitmap
    private var sosBitmap: Bitmap
    /**
     * Holds the last loaded avatar, or the fallback drawable after a failed load; drawMarker draws
     * nothing while this is null.
     */
    private var avatarBitmap: Bitmap? = null
    /**
     * Set at the start of every bindView; runSos, showSosMarker, drawBorder and the option dialog
     * read it, so none may run before the first bind.
     */
    private lateinit var gooLocation: GooLocation
    private var avatarMarker: Marker? = null
    private var borderMarker: Marker? = null
    private var sosMarker: Marker? = null
    /**
     * Selects which border colour the next blink draws; it flips on every tick.
     */
    private var isGreen = false
    private var savedProfileStatus: List<String>
    /**
     * Created without a looper argument, so its runnables run on the looper of the thread that
     * builds the holder.
     */
    private var blinkHandler = Handler()
    /**
     * Non-null only while the bound item is in SOS; setMapLocation clears it, and that ends the
     * repost chain.
     */
    private var blinkRunnable: Runnable? = null

    init {
        // The bitmaps are decoded once per holder and shared by every later bind.
        transparentBitmap = BitmapFactory.decodeResource(itemView.resources, R.drawable.transparent)
        sosBitmap = BitmapFactory.decodeResource(itemView.resources, R.drawable.ic_thunder)
        // A null saved list becomes an empty one, so the field is never null.
        savedProfileStatus = getSavedProfileStatusList(itemView.context) ?: emptyList()
        // A row scrolled away, or on a screen that closed, stops blinking; shown again, it blinks
        // on.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removing before posting keeps a single chain running; posting alone after a
                // reattach could start a second, overlapping chain.
                blinkRunnable?.let {
                    blinkHandler.removeCallbacks(it)
                    blinkHandler.post(it)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                blinkRunnable?.let { blinkHandler.removeCallbacks(it) }
            }
        })
    }

    /**
     * The runnable is created once and reposts itself while blinkRunnable is non-null; clearing
     * the field in setMapLocation ends the chain, and the row leaving the window pauses it.
     */
    private fun runSos() {
        // setMapLocation always nulls the field before calling this, so each SOS bind gets a fresh
        // runnable.
        if (blinkRunnable == null) {
            // Alternates the border colour every DURATION_BLINK ms while SOS is active
            blinkRunnable = object : Runnable {
                override fun run() {
                    showSosMarker()
                    if (isGreen) {
                        drawBorder(R.layout.custom_marker_white_border)
                    } else {
                        drawBorder(R.layout.custom_marker_green_border)
                    }
                    isGreen = !isGreen
                    // If setMapLocation cleared the field while this tick ran, the chain stops
                    // here instead of reposting.
                    if (blinkRunnable != null) {
                        blinkHandler.postDelayed(blinkRunnable!!, DURATION_BLINK)
                    }
                }
            }
        }
        // The first tick runs at once instead of after a delay.
        if (blinkRunnable != null) {
            blinkHandler.post(blinkRunnable!!)
        }
    }

    private fun showSosMarker() {
        // The SOS icon is added only once and stays until a non-SOS bind removes it, while the
        // border under it keeps changing; zIndex 3 keeps it above the avatar and the border.
        if (sosMarker == null) {
            sosMarker = googleMap?.let {
                it.showMarker(
                    itemView.context, sosBitmap, LatLng(gooLocation.latitude!!, gooLocation.longitude!!), displayMetrics, R.layout.custom_marker_no_border)
            }
            sosMarker?.zIndex = 3f
        }
    }

    /**
     * The map part is skipped while the item is in SOS_STATE.CHECKING, but the text, battery bar
     * and buttons are still updated.
     */
    fun bindView(gooLocation: GooLocation, position: Int) {
        this.gooLocation = gooLocation
        if (gooLocation.sosState != SOS_STATE.CHECKING) {
            if (googleMap == null) {
                itemView.findViewById<MapView>(R.id.map).apply {
                    // A MapView inside a list gets no lifecycle calls of its own, so onCreate here
                    // and onResume below are forwarded by hand.
                    onCreate(null)
                    // The callback runs later and uses the gooLocation passed to this bind.
                    getMapAsync { googleMap ->
                        googleMap.uiSettings.isAllGesturesEnabled = false
                        googleMap.uiSettings.isMapToolbarEnabled = false
                        this@GooMapHolder.googleMap = googleMap
                        MapsInitializer.initialize(context)
                        setMapLocation(googleMap, gooLocation)
                        itemView.findViewById<MapView>(R.id.map)
                            .onResume()
                        googleMap.setOnMapClickListener {
                            listener.onClickLocation(itemPosition)
                        }
                        googleMap.setOnMarkerClickListener {
                            listener.onClickLocation(itemPosition)
                            // Returning false keeps the map's default marker handling in addition
                            // to reporting the click.
                            return@setOnMarkerClickListener false
                        }
                    }
                }
            } else {
                setMapLocation(googleMap!!, gooLocation)
            }
        }

        itemView.findViewById<View>(R.id.view_holder_map).setOnClickListener { listener.onClickLocation(itemPosition) }

        // Returning true consumes every touch event, so the map never handles gestures and any
        // touch is reported as a location click.
        itemView.findViewById<MapView>(R.id.map).setOnTouchListener { _, _ ->
            listener.onClickLocation(itemPosition)
            return@setOnTouchListener true
        }
        // An item with no GPS time shows the gray-area message and hides the battery views.
        if (gooLocation.gpsTime == null) {
            itemView.findViewById<LinearLayout>(R.id.llGrayAreaText).visibility = View.VISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.viewBattery).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.tvBatteryPercentage).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.tvWaitingTime).text = itemView.context.getString(R.string.gray_area_text)
            val spanned: Spannable = SpannableString(itemView.context.getString(R.string.gray_area_text))
            spanned.setSpan(object : ClickableSpan() {
                override fun onClick(textView: View) {
                    listener.onClickHelp()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    ds.color = itemView.context.resources.getColor(R.color.colorPrimary)
                }
            }, 62, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.findViewById<TextView>(R.id.tvWaitingTime).text = spanned
            // Without LinkMovementMethod the ClickableSpan never receives taps; the transparent
            // highlight hides the tap highlight.
            itemView.findViewById<TextView>(R.id.tvWaitingTime).movementMethod = LinkMovementMethod.getInstance()
            itemView.findViewById<TextView>(R.id.tvWaitingTime).highlightColor = Color.TRANSPARENT

        } else {
            itemView.findViewById<LinearLayout>(R.id.llGrayAreaText).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.viewBattery).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvBatteryPercentage).visibility = View.VISIBLE
        }

        // The battery value is read as a percentage, for example 45 becomes 0.45 of the bar width.
        val batteryPercentage = gooLocation.battery.toFloat()/100f
        itemView.findViewById<View>(R.id.viewBatteryPercentage).apply {
            // A full-width percentage is kept just below 1
            (layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = if (batteryPercentage >= 1f) 0.9999999f else batteryPercentage
        }
        itemView.apply {
            findViewById<TextView>(R.id.tvLocation).showGooLocation(gooLocation)
            findViewById<TextView>(R.id.tvBatteryPercentage).text = MessageFormat.format(context?.getString(R.string.label_percentage), gooLocation.battery)
            // Changing the percent width in place does not re-measure the view, so a new layout
            // pass is requested.
            findViewById<View>(R.id.viewBatteryPercentage).requestLayout()
            findViewById<TextView>(R.id.tvTagName).text = gooLocation.name
        }

        // itemPosition is read when the button is tapped, so the dialog gets the row's current
        // position.
        itemView.findViewById<ImageButton>(R.id.btnOption).setOnClickListener { showOptionDialog(itemPosition, listener) }

        itemView.findViewById<ImageView>(R.id.btnNotification).setOnClickListener {
            listener.onClickNotification(itemPosition)
        }
        itemView.findViewById<ImageView>(R.id.btnNotification).setImageResource(if (gooLocation.hasNewNotification) R.drawable.ic_notification_bell else R.drawable.ic_notification_no_bell)
    }

    /**
     * Falls back to layoutPosition while the adapter position is NO_POSITION, so a click during an
     * update still reports the row as drawn.
     */
    internal val itemPosition: Int
        get() = if (adapterPosition == RecyclerView.NO_POSITION) layoutPosition else adapterPosition

    /**
     * Any running blink is stopped before the new state is chosen, so a row rebound from SOS to
     * normal stops blinking.
     */
    internal fun setMapLocation(googleMap: GoogleMap, gooLocation: GooLocation) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(gooLocation.latitude!!, gooLocation.longitude!!), MAP_ZOOM_DEFAULT_LEVEL_RADIUS))
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

        if (blinkRunnable != null)
            blinkHandler.removeCallbacks(blinkRunnable!!)
        blinkRunnable = null

        // SOS replaces the avatar with the blinking icon; otherwise the avatar loads
        // asynchronously while the SOS icon is removed and a steady red border is drawn at once.
        if (gooLocation.sosState == SOS_STATE.SOS) {
            if (avatarMarker != null) {
                avatarMarker!!.remove()
            }
            runSos()
        } else {
            loadAvatar(googleMap , gooLocation)
            if (sosMarker != null) {
                sosMarker!!.remove()
            }
            sosMarker = null
            drawBorder(R.layout.custom_marker_red_border)
        }
    }

    /**
     * Each call replaces the single border marker; zIndex 1 keeps it under the avatar and the SOS
     * icon.
     */
    private fun drawBorder(borderResource: Int) {
        if (borderMarker != null) {
            borderMarker!!.remove()
        }
        googleMap?.let {
            borderMarker = it.showMarker(
                itemView.context, transparentBitmap, LatLng(gooLocation.latitude!!, gooLocation.longitude!!), displayMetrics, borderResource)
            borderMarker?.zIndex = 1f
        }
    }

    private fun loadAvatar(googleMap: GoogleMap, gooLocation : GooLocation) {
        // Loading with the application context keeps the request separate from any activity
        // lifecycle; the result arrives later through the target below.
        Glide.with(App.instance.applicationContext)
            .asBitmap()
            .load(gooLocation.imageUrl)
            .apply (RequestOptions()
                .placeholder(R.drawable.face_boy_a_red))
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    avatarBitmap = resource
                    drawMarker(googleMap, gooLocation)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // A failed load falls back to the bundled face drawable, so a marker is still
                    // drawn.
                    avatarBitmap = BitmapFactory.decodeResource(itemView.context.resources, R.drawable.face_boy_a_red)
                    drawMarker(googleMap, gooLocation)
                }
            })
    }

    private fun drawMarker(googleMap: GoogleMap, gooLocation : GooLocation) {
        // A load that ends after the holder was bound to another item, or after its item turned
        // SOS, draws nothing.
        if (avatarBitmap != null && gooLocation === this.gooLocation && gooLocation.sosState != SOS_STATE.SOS) {
            if (avatarMarker != null) {
                avatarMarker!!.remove()
            }
            val location = LatLng(
                gooLocation.latitude!!,
                gooLocation.longitude!!
            )
            avatarMarker = googleMap.showMarker(
                itemView.context,
                avatarBitmap!!, location, displayMetrics, R.layout.custom_marker_no_border
            )
            // zIndex 2 places the avatar above the border and below any SOS icon.
            avatarMarker?.zIndex = 2f
        }
    }

    /**
     * position is captured when the menu opens, and each option closes the dialog after it
     * notifies the listener.
     */
    private fun showOptionDialog(position: Int, listener: IOnClickGooLocationListener) {
        val dialog = Dialog(itemView.context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_position_map_option)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvMenuTitle)
        val tvEnergySetting = dialog.findViewById<View>(R.id.tvEnergySetting)
        val tvSpotSetting = dialog.findViewById<View>(R.id.tvSpotSetting)
        val viewCancel = dialog.findViewById<View>(R.id.viewCancel)

        tvTitle?.text = MessageFormat.format(itemView.context.getString(R.string.label_menu_title), gooLocation.name)

        tvEnergySetting.setOnClickListener {
            listener.onEnergySetting(position)
            dialog.dismiss()
        }

        tvSpotSetting.setOnClickListener {
            listener.onSpotSetting(position)
            dialog.dismiss()
        }

        viewCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Reports the row's position and returns false, so the map's default marker behaviour still
     * runs.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        listener.onClickLocation(itemPosition)
        return false
    }

    companion object {
        /**
         * Interval in milliseconds between border colour swaps; one green-and-white cycle takes
         * two ticks, so 2000 ms.
         */
        const val DURATION_BLINK: Long = 1000
    }
}
