/*
 * Screen for adding a new position tag or editing an existing one: it shows a name field and a
 * circular avatar, uploads them through UploadGpsDeviceApi, and can unbind the device. The static
 * newInstance methods fill the arguments Bundle, onCreate reads it into actionType and
 * gooLocation, and onViewCreated wires the buttons to updateDevice or to the remove dialog. A
 * picked photo travels from showSelectPhotoDialog through takePhoto to onActivityResult, which
 * stores imageBitmap; updateDevice resizes that bitmap when it uploads. Each successful request
 * ends by replacing this screen with WatchPositionTagsFragment, and removal also clears the
 * device's local notification and profile-status preferences.
 */
package jp.ne.gallenor.got.gps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.api.response.BaseApiResponse
import jp.ne.gallenor.got.api.send_file.UploadGpsDeviceApi
import jp.ne.gallenor.got.interfaces.IOnSelectPhotoListener
import jp.ne.gallenor.got.model.DeviceConfigInterValDataResponseModel
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.model.SavedLatestNotification
import jp.ne.gallenor.got.util.getPref
import jp.ne.gallenor.got.util.getResizedBitmap
import jp.ne.gallenor.got.util.savePref
import jp.ne.gallenor.got.util.showAlertDialog
import jp.ne.gallenor.got.util.showErrorAlert
import jp.ne.gallenor.got.util.showSelectPhotoDialog
import jp.ne.gallenor.got.util.takePhoto
import jp.ne.gallenor.got.util.getSavedNotificationData
import jp.ne.gallenor.got.util.getSavedProfileStatusList
import jp.ne.gallenor.got.util.saveProfileStatusList
import jp.ne.gallenor.got.util.PermissionHelper

import kotlinx.android.synthetic.main.fragment_position_tag_edit.view.*

import kotlin.math.min
import kotlin.math.roundToInt

class PositionTagEditFragment : BaseFragment() {
    /**
     * Holds TYPE_CREATE or TYPE_EDIT; it is 0 if the argument is missing. updateDevice can switch
     * it from create to edit after the first upload.
     */
    private var actionType: Int = 0
    /**
     * Only the create branch of onCreate sets this. When true, onCreate uploads a generated name
     * at once, and the upload's completion keeps this screen open instead of navigating away.
     */
    private var needAddedFirst: Boolean = false
    /**
     * Read only on the create path and passed unchanged to the upload; null when newInstance was
     * given no id.
     */
    private var gdsId: String? = null

    /**
     * These four flags are read together by checkFinishUpdate, which acts only once all three
     * finish flags are true.
     */
    private var isFinishUpdateName: Boolean = false
    private var isFinishUpdateAvatar: Boolean = false
    private var hasError = false
    private var isFinishSettingInterval: Boolean = false
    /**
     * Both branches of onCreate assign this, so it is set before onViewCreated and every callback
     * read it.
     */
    private lateinit var gooLocation: GooLocation

    /**
     * Created in createPermission from onCreateView. Permission results and the photo callbacks
     * use them, so they need the view to have been created first.
     */
    lateinit var permissionHelperStorage: PermissionHelper
    lateinit var permissionHelperCamera: PermissionHelper

    /**
     * Stays null until onActivityResult receives a camera or gallery image; when null,
     * updateDevice passes null as the image.
     */
    private var imageBitmap: Bitmap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Builds the permission helpers here, before onViewCreated attaches click handlers that
        // hand them to takePhoto.
        createPermission()
        return inflater.inflate(R.layout.fragment_position_tag_edit, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if no arguments were set. Any value other than TYPE_EDIT, including the
        // default 0, takes the create branch below.
        actionType = arguments?.getInt(ARGS_TYPE, 0)!!
        if (actionType == TYPE_EDIT) {
            // Casting to a non-null GooLocation throws if the edit arguments carry no tag.
            gooLocation =
                arguments?.getSerializable(ARGS_POSITION_TAG) as GooLocation
        } else {
            // newInstance stores the imei with putSerializable, and getString still returns it
            // because the stored value is a String.
            val imei = arguments?.getString(ARGS_IMEI)
            arguments?.let {
                needAddedFirst = it.getBoolean(ARGS_HAS_ADDED)
            }
            gdsId = arguments?.getString(ARGS_GDS_ID)
            gooLocation = GooLocation()
            gooLocation.imei = imei
            gooLocation.imageUrl = ""
        }
        // Uploads a name built from a fixed prefix and the last six imei characters. For a
        // 15-character imei the substring is taken from index 9 to 15. An imei shorter than six
        // characters makes substring throw.
        if (needAddedFirst) {
            showDialogLoading()
            updateDevice("FS010G${gooLocation.imei.substring(gooLocation.imei.length - 6, gooLocation.imei.length)}")
        }
    }

    companion object {
        private const val ARGS_TYPE = "type"
        private const val ARGS_HAS_ADDED = "has_added"
        private const val ARGS_GDS_ID = "gds_id"
        private const val ARGS_POSITION_TAG = "ARGS_POSITION_TAG"
        private const val ARGS_IMEI = "ARGS_IMEI"

        const val TYPE_CREATE = 1
        private const val TYPE_EDIT = 2
        const val ACTION_CREATE = "add"
        private const val ACTION_UPDATE = "update"

        val TAG: String = "PositionTagEditFragment"

        /**
         * Entry point for editing: the whole tag is passed as a Serializable and the type is
         * TYPE_EDIT.
         */
        fun newInstance(gooLocation: GooLocation): PositionTagEditFragment {
            val args = Bundle()
            args.putSerializable(ARGS_POSITION_TAG, gooLocation)
            args.putInt(ARGS_TYPE, TYPE_EDIT)
            val fragment = PositionTagEditFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Entry point for creating. When gdsId is null the key is left out, so onCreate reads null
         * for it.
         */
        fun newInstance(
            imei: String,
            hasAdded: Boolean,
            gdsId: String?
        ): PositionTagEditFragment {
            val args = Bundle()
            args.putSerializable(ARGS_IMEI, imei)
            args.putInt(ARGS_TYPE, TYPE_CREATE)
            args.putBoolean(ARGS_HAS_ADDED, hasAdded)
            gdsId?.let {
                args.putString(ARGS_GDS_ID, gdsId)
            }
            val fragment = PositionTagEditFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        // The toolbar is updated only when the host is MainActivity; under any other host the
        // title and back button are left alone.
        if (activity is MainActivity) {
            val toolBarTitle =
                activity.findViewById<TextView>(R.id.tvToolBarTitle)
            toolBarTitle.text =
                getString(if (actionType == TYPE_CREATE) R.string.label_position_tag_add else R.string.label_position_tag_edit)

            val loToolBarBack =
                activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)

            loToolBarBack.visibility = View.VISIBLE

            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                onBackKey()
            }
        }

        // Shows the existing avatar URL, with the placeholder drawable displayed until the image
        // loads.
        context?.also {
            Glide.with(it)
                .load(gooLocation.imageUrl)
                .apply(RequestOptions().placeholder(R.drawable.face_boy_a_red))
                .into(requireView().findViewById<CircleImageView>(R.id.imvProfifle))
        }
        // The filter is attached before setText at the end of this method, so it also runs on the
        // initial name: a saved name starting with whitespace or a listed code point becomes
        // empty.
        requireView().edtPositionTagName.filters = arrayOf(InputFilterTag())
        // Both choices call takePhoto with a different helper and request code. onActivityResult
        // uses that same code to decide whether to read a camera bitmap or a gallery URI.
        requireView().imvProfifle.setOnClickListener {
            context?.let {
                it.showSelectPhotoDialog(object : IOnSelectPhotoListener {
                    override fun onSelectCamera() {
                        context?.also {
                            it.takePhoto(this@PositionTagEditFragment, permissionHelperCamera, Constant.REQUEST_PERMISSIONS_CODE_CAMERA)
                        }
                    }

                    override fun onSelectAlbum() {
                        context?.also {
                            it.takePhoto(this@PositionTagEditFragment, permissionHelperStorage, Constant.REQUEST_PERMISSIONS_CODE_READ_EXTERNAL_STORAGE)
                        }
                    }
                })
            }
        }
        if (actionType == TYPE_CREATE) {
            requireView().btnEditPositionTag.setText(R.string.label_position_tag_add)
            requireView().btnRemovePositionTag.visibility = View.GONE
        } else {
            requireView().btnEditPositionTag.setText(R.string.label_position_tag_edit)
            requireView().btnRemovePositionTag.visibility = View.VISIBLE
            // A null removeHidden_flg counts as not hidden, so the remove button stays visible.
            if (gooLocation.removeHidden_flg != null && gooLocation.removeHidden_flg == true) {
                requireView().btnRemovePositionTag.visibility = View.GONE
            } else {
                requireView().btnRemovePositionTag.visibility = View.VISIBLE
            }
        }
        requireView().btnEditPositionTag.setOnClickListener {
            // An empty name shows an alert and sends no request; any non-empty text is uploaded as
            // it is.
            if (!TextUtils.isEmpty(requireView().edtPositionTagName.text)) {
                showDialogLoading()
                updateDevice(requireView().edtPositionTagName.text.toString())
            } else {
                context?.also {
                    it.showAlertDialog(
                        message = getString(R.string.label_require_tag),
                        positiveText = getString(R.string.ok)
                    )
                }
            }
        }
        requireView().btnRemovePositionTag.setOnClickListener {
            showRemovePositionTagDialog()
        }

        requireView().edtPositionTagName.setText(gooLocation.name)
    }

    /**
     * Sends the fixed value 180 for this imei. onRecall repeats the same request, and on
     * completion navigation happens only when needAddedFirst is false.
     */
    private fun setDeviceConfigInterval(imei: String) {
        GpsAPI.getInstance().setDeviceConfigInterval(
            imei,
            180,
            object :
                GpsAPI.CompletionWithJSON<DeviceConfigInterValDataResponseModel> {
                override fun onRecall() {
                    setDeviceConfigInterval(imei)
                }

                override fun completion(json: DeviceConfigInterValDataResponseModel?) {
                    dismissDialogLoading()
                    if (!needAddedFirst) {
                        (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
                    }
                }

                override fun onFailed(errorMessage: String?) {
                    dismissDialogLoading()
                    context?.also {
                        showErrorAlert(it, errorMessage)
                    }
                }
            })
    }

    private fun updateDevice(tag: String) {
        // Resizes the picked image with getResizedBitmap(80); with no picked image, imgResized
        // stays null.
        val imgResized =
            imageBitmap?.let { it.getResizedBitmap(80) }

        // The action string sent to the server follows actionType at the moment of the call, so
        // after the switch to TYPE_EDIT below, later uploads send the update action.
        val action = if (actionType == TYPE_CREATE) ACTION_CREATE else ACTION_UPDATE

        val uploadGpsDeviceApi = UploadGpsDeviceApi()
        uploadGpsDeviceApi.upload(
            imgResized,
            gooLocation.imei,
            tag,
            action,
            gdsId,
            object :
                GpsAPI.CompletionWithJSON<Any?> {
                override fun completion(json: Any?) {
                    dismissDialogLoading()
                    // In create mode with needAddedFirst, the screen stays open and becomes an
                    // edit. The button keeps its add label, but the next press updates. Every
                    // other success navigates to the tag list.
                    if (actionType == TYPE_CREATE) {
                        if (needAddedFirst) {
                            actionType = TYPE_EDIT
                        }
                        if (!needAddedFirst) {
                            (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
                        }
                    } else {
                        (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
                    }
                }

                // Retries with the same tag and re-reads imageBitmap, so a photo picked in between
                // would be included.
                override fun onRecall() {
                    updateDevice(tag)
                }

                // A failure only dismisses the loading dialog and shows the error, leaving the
                // user on this screen to try again.
                override fun onFailed(errorMessage: String?) {
                    dismissDialogLoading()
                    context?.also {
                        showErrorAlert(it, errorMessage)
                    }
                }
            })
    }

    /**
     * Acts only when all three finish flags are true. If hasError is set, it first shows a generic
     * error and navigates when OK is pressed; otherwise it navigates at once.
     */
    private fun checkFinishUpdate() {
        if (isFinishSettingInterval && isFinishUpdateAvatar && isFinishUpdateName) {
            dismissDialogLoading()

            if (hasError) {
                context?.also {
                    it.showAlertDialog(message = GpsAPI.ErrorCode.OTHER_ERROR.message,
                        positiveText = getString(R.string.label_ok), clickPositive = {
                            (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
                        })
                }
            } else {
                (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
            }
        }
    }

    /**
     * Only the positive button starts removal; cancel leaves everything unchanged.
     */
    private fun showRemovePositionTagDialog() {
        context?.also {
            it.showAlertDialog(
                message = getString(R.string.label_remove_position_tag_confirm),
                positiveText = getString(R.string.label_remove),
                negativeText = getString(R.string.label_cancel),
                clickPositive = {
                    showDialogLoading()
                    removeTag()
                })
        }
    }

    private fun removeTag() {
        GpsAPI.getInstance().unbindUserDevice(
            gooLocation.imei,
            object : GpsAPI.CompletionWithJSON<BaseApiResponse<Any?>?> {
                override fun onRecall() {
                    removeTag()
                }

                // Local data for this imei is cleared only after the server confirms the unbind;
                // on failure the saved preferences are left untouched.
                override fun completion(baseApiResponse: BaseApiResponse<Any?>?) {
                    dismissDialogLoading()

                    clearProfileStatusData(gooLocation.imei)
                    clearNotificationData(gooLocation.imei)
                    (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
                }

                override fun onFailed(errorMessage: String?) {
                    dismissDialogLoading()
                    context?.also {
                        showErrorAlert(it, errorMessage)
                    }
                }
            })
    }

    /**
     * Rebuilds the saved notification list keyed by imei, keeping the first entry per imei, then
     * drops the removed imei and writes the rest back. Example: saved [A(imei1), B(imei2),
     * C(imei1)] with imei2 removed becomes [A]. The list is rewritten even if imei was absent, and
     * without a context nothing is read or saved.
     */
    private fun clearNotificationData(imei: String) {
        val setNotification = mutableMapOf<String, SavedLatestNotification>()
        val context = this.context
        if (context != null) {
            val listNotification = getSavedNotificationData(
                getPref(context, Constant.SP_NOTIFICATION_DATA)
            )
            if (listNotification != null && listNotification.isNotEmpty()) {
                listNotification.forEach {
                    if (!setNotification.containsKey(it.imei)) {
                        setNotification[it.imei] = it
                    }
                }
            }
        }

        if (setNotification.containsKey(imei)) {
            setNotification.remove(imei)
        }

        context?.also {
            val newNotificationStr: String =
                Gson().toJson(setNotification.values)

            // An empty map is serialised by Gson as an empty JSON array, so a missing or empty
            // saved list is stored as [].
            savePref(it, Constant.SP_NOTIFICATION_DATA, newNotificationStr)
        }
    }

    /**
     * Works on a copy of the saved list. remove drops only the first matching entry, and the list
     * is saved only when something was removed.
     */
    private fun clearProfileStatusData(imei: String) {
        context?.also {
            val listImei = mutableListOf<String>()
            val savedProfileStatusList = getSavedProfileStatusList(it)
            if (savedProfileStatusList != null) {
                listImei.addAll(savedProfileStatusList)
            }

            if (listImei.contains(imei)) {
                listImei.remove(imei)
                saveProfileStatusList(it, listImei)
            }
        }
    }

    /**
     * A result with any other request code, or a non-OK result, leaves the previous imageBitmap
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Constant.REQUEST_PERMISSIONS_CODE_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the bitmap from the result's "data" extra; the !! throws if the intent
                    // or its extras are missing.
                    imageBitmap = data!!.extras!!.get("data") as Bitmap
                    context?.also {
                        Glide.with(it)
                            .load(imageBitmap)
                            .into(requireView().findViewById<CircleImageView>(R.id.imvProfifle))
                    }
                }
            }
            Constant.REQUEST_PERMISSIONS_CODE_READ_EXTERNAL_STORAGE -> if (resultCode == Activity.RESULT_OK) {
                // The gallery URI is decoded into a full bitmap for upload, while Glide displays
                // the avatar from the URI itself.
                val fileUri = data!!.data!!
                context?.also {
                    imageBitmap = MediaStore.Images.Media.getBitmap(it.contentResolver, fileUri)
                    Glide.with(it).load(fileUri).into(requireView().findViewById<CircleImageView>(R.id.imvProfifle))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
    }

    override fun onPause() {
        Log.d(TAG, "onPause: ")
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
    }

    /**
     * Leaves without saving: when hosted by MainActivity it replaces this screen with the tag
     * list, and edits not yet uploaded are discarded.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(WatchPositionTagsFragment())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both helpers can receive the same result; each one is forwarded only while its isActive
        // flag is set.
        if (permissionHelperStorage.isActive) {
            permissionHelperStorage.onRequestPermissionsResult(
                requestCode, permissions, grantResults
            )
        }
        if (permissionHelperCamera.isActive) {
            permissionHelperCamera.onRequestPermissionsResult(
                requestCode, permissions, grantResults
            )
        }
    }

    private fun createPermission() {
        permissionHelperCamera =
            PermissionHelper(this, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSIONS_CODE_CAMERA)
        permissionHelperStorage = PermissionHelper(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), Constant.REQUEST_PERMISSIONS_CODE_READ_EXTERNAL_STORAGE
        )
    }

    /**
     * Scales by one ratio so the larger side fits maxImageSize and the aspect ratio is kept.
     * Example: 400x200 with max 100 gives ratio min(0.25, 0.5) = 0.25 and a size of 100x50. A
     * 50x50 image with max 100 gives ratio 2, so it is enlarged to 100x100.
     */
    fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap {
        val ratio =
            min(maxImageSize / realImage.width, maxImageSize / realImage.height)
        val width = (ratio * realImage.width).roundToInt()
        val height = (ratio * realImage.height).roundToInt()
        Log.d("okhttp", "width: $width" + "height: $height")
        return Bitmap.createScaledBitmap(
            realImage, width,
            height, filter
        )
    }

    /**
     * Accepts or rejects each inserted chunk as a whole, judging only its first character;
     * returning "" drops the whole insertion and returning source keeps it.
     */
    class InputFilterTag : InputFilter {
        // Checks if c lies between a and b
        private fun isInRange(a: Float, b: Float, c: Float): Boolean {
            // Works with either bound order, so isInRange(5f, 1f, 3f) is true.
            return if (b > a) c >= a && c <= b else c >= b && c <= a
        }

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Deletions arrive as an empty source, and returning it lets them through.
            if (source.isEmpty()) {
                return source
            }
            //check first character
            if (Character.isWhitespace(source.toString()[0])) {
                return ""
            }

            //check emoji
            val value = Character.codePointAt(source, 0)
            val emoticons = value in 127744..128511
            val dingbats = value in 129280..129535
            val transport = value in 128512..128591
            val supplemental = value in 128640..128767
            val miscSymbol = value in 9728..9983
            val dingbatsSymbol = value in 9984..10175
            val miscSymbolDingbats = value in 9984..10175
            return if (transport || supplemental || dingbats || emoticons || miscSymbol || dingbatsSymbol || miscSymbolDingbats) "" else source
        }
    }
}
