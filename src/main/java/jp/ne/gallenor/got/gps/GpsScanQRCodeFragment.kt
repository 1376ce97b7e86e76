/*
 * Scans a QR code with the camera, takes the last six digits as a tag id, finds that tag over
 * Bluetooth and then asks the server whether the tag can be activated. Control runs from onResume
 * through hasPermission to qrScanStart. A decoded code pauses the camera and goes to checkModel,
 * which either reuses a connected BluetoothService or first checks Bluetooth, GPS and
 * fine-location permission and then binds the service. onServiceConnected gives the service the
 * adapter and onBluetoothResponseListener and starts the device scan; a found device leads to
 * bindUserDevice, which opens either the purchase page or the tag editor. The fields imei, gdsId,
 * mBluetoothService and isServiceBound carry state between these asynchronous steps.
 */
package jp.ne.gallenor.got.gps

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.bluetooth.OnBluetoothResponseListener
import jp.ne.gallenor.got.util.showAlertDialog
import jp.ne.gallenor.got.viewmodel.BluetoothService

/**
 * Fragment that owns the camera scanner view and the binding to BluetoothService for as long as
 * the fragment exists.
 */
class GpsScanQRCodeFragment : BaseFragment() {
    companion object {
        const val TAG = "GpsScanQRCodeFragment"
        private const val REQUEST_CODE_BLUETOOTH = 300
        private const val REQUEST_CODE_LOCATION = 200
        /**
         * The bundle may carry the boolean "param_fail_result", which checkShowQRFail reads on
         * every resume.
         */
        fun newInstance(b: Bundle): GpsScanQRCodeFragment {
            return GpsScanQRCodeFragment().apply {
                arguments = b
            }
        }
    }

    /**
     * Set in checkModel before the service is bound, so onServiceConnected can start the scan with
     * it; onActivityResult also reads it after the purchase page returns.
     */
    private var imei: String? = null
    /**
     * Filled by the isActivable answer and passed on to PositionTagEditFragment.
     */
    private var gdsId: String? = null
    /**
     * Limits the camera permission request to once per fragment instance; a second refusal leaves
     * the screen instead of asking again.
     */
    private var mAlreadyPermissionRequested = false
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothService: BluetoothService? = null
    /**
     * True only if bindService accepted the bind, so onDestroy unbinds only what was bound.
     */
    private var isServiceBound = false

    /**
     * Receives the service's scan outcome; both branches first close the loading dialog shown when
     * the scan started.
     */
    private val onBluetoothResponseListener: OnBluetoothResponseListener = object : OnBluetoothResponseListener {
        override fun onSuccess(imei: String) {
            dismissDialogLoading()
            bindUserDevice(imei)
        }

        override fun onFailure(msg: String) {
            dismissDialogLoading()
            getString(R.string.label_scan_device_fail)
            // The dialog is posted to the UI thread, and pressing OK restarts the paused scanner
            // so another code can be read.
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    context?.let {
                        it.showAlertDialog(
                            null,msg,getString(R.string.ok),null,
                            {
                                requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).resume()
                            }
                        )
                    }
                }
            })
        }
    }

    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The binder is cast to LocalBinder, so the service must run in this app's process.
            mBluetoothService = (service as BluetoothService.LocalBinder).getService()

            if (null != mBluetoothAdapter && null != mBluetoothService) {
                // Hands over the adapter fetched in requestEnableBluetoothIfNeeded, so the service
                // works with the same adapter.
                mBluetoothService?.bluetoothAdapter = mBluetoothAdapter
            }
            if (null != mBluetoothService) {
                mBluetoothService?.run {
                    // The listener is set before startDeviceScan so that the scan's result reaches
                    // this fragment.
                    setResponseListener(onBluetoothResponseListener)
                }
                imei?.let {
                    mBluetoothService?.run {
                        startDeviceScan(it,requireContext())
                    }
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Closes the service and drops the reference, so the next scanned code goes through
            // the Bluetooth and location checks again instead of reusing it.
            mBluetoothService!!.close()
            mBluetoothService = null
            dismissDialogLoading()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_qrcode_gps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            if (it is MainActivity) {
                it.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
                it.findViewById<TextView>(R.id.tvToolBarTitle).text = "QRコードをスキャン"
            }
        }
        // The hint text is set here once; pausing and resuming the view in later steps does not
        // reset it.
        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).setStatusText("QRコードを画面の読み取り範囲内に写すとスキャンします。")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unbinding happens whenever bindService was called, connected yet or not, so the
        // connection is always released.
        mServiceConnection?.let {
            if (isServiceBound) {
                activity?.unbindService(it)
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_BLUETOOTH) {
            Toast.makeText(
                requireContext(),
                "位置情報の権限が許可されてない場合は許可してください。",
                Toast.LENGTH_LONG
            ).show()
        }
        // Only the first permission and result are checked. An interrupted request (empty arrays)
        // counts as a denial; any other result than a fine-location denial starts the service.
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (grantResults.isEmpty() || permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    requireContext(),
                    "本機能を使用するには位置情報の権限が必要です。",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                startBluetoothService()
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
       Log.d(TAG, "onPause: ")
        // Stops the camera while the fragment is hidden; onResume starts it again.
        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)?.let {
            it.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Without camera permission the scanner stays stopped; once the permission dialog closes,
        // the fragment resumes again and this check runs once more.
        if (hasPermission()) {
            checkShowQRFail()
            val qrView = requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)
            // Autofocus is set before resume() so the camera opens with it.
            qrView.barcodeView.cameraSettings.apply {
                isAutoFocusEnabled = true
            }
            requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).resume()
            qrScanStart()
        }
    }

    private fun checkShowQRFail() {
        // getBoolean never returns null here, so the safe call only covers a fragment created
        // without arguments.
        arguments?.getBoolean("param_fail_result", false)?.let {
            if (it) {
                context?.let { ctx ->
                    ctx.showAlertDialog(
                        null,
                        getString(R.string.purchase_cancel),
                        getString(R.string.ok),
                        null,
                        null
                    )
                }
            }
        }
    }

    private fun qrScanStart() {
       Log.d(TAG, "qrScanStart: ")
        // decodeContinuous keeps delivering results, so each hit pauses the view at once; the
        // dialog handlers resume it.
        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)?.let { barcodeView ->
            barcodeView.decodeContinuous(object : BarcodeCallback {
                override fun barcodeResult(barcodeResult: BarcodeResult) {
                    val modelText = barcodeResult.text
                   Log.d(TAG, "barcodeResult.text=$modelText")
                    requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).pause()
                    checkModel(modelText)
                }

                override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
                }
            })
        }
    }

    /**
     * An empty result is reported to the target fragment as RESULT_CANCELED, any other as
     * RESULT_OK, and then the fragment is popped.
     */
    private fun closeQRCode(result: String) {
        val intent = Intent()
        intent.putExtra(Constant.ARGS_QR_CODE_RESULT, result)
        targetFragment?.onActivityResult(
            Constant.REQUEST_SCAN_QR_CODE,
            if (TextUtils.isEmpty(result)) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            intent
        )
        (activity as? MainActivity)?.backStackFragment()
    }

    /**
     * Returns true only when the camera is already granted. On the first refusal it asks for the
     * permission; on a later one it leaves the screen.
     */
    private fun hasPermission(): Boolean {
        var hasPermission = false
        val cameraPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        )
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
           Log.d(TAG, "hasPermission: permission.CAMERA is granted.")
            hasPermission = true
        } else {
           Log.d(TAG, "hasPermission: permission.CAMERA is required. mAlreadyPermissionRequested=$mAlreadyPermissionRequested")
            if (!mAlreadyPermissionRequested) {
                mAlreadyPermissionRequested = true
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.CAMERA),
                    999
                )
            } else {
                (activity as? MainActivity)?.backStackFragment()
            }
        }
        return hasPermission
    }

    fun onBackKey() {
       Log.d(TAG, "onBackKey: ")
        (activity as MainActivity).backStackFragment()
    }

    private fun checkModel(modelText: String?) {
        modelText?.let { qrResult ->
            if (qrResult.length < 6 || !isNumeric(qrResult)) {
                context?.run {
                    val message = "コードが間違っています。"
                    showAlertDialog(
                        "エラー",
                        message,
                        this.getString(R.string.ok),
                        null,
                        clickPositive = {
                            requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).resume()
                        }
                    )
                }
            } else {
                // The device id is the last six digits of the scanned code
                imei = qrResult.substring(qrResult.length - 6, qrResult.length)
                // A service kept from an earlier scan is reused directly, so the permission and
                // adapter checks run only while no service is connected.
                if (null != mBluetoothService) {
                    showDialogLoading()
                    mBluetoothService?.run {
                        startDeviceScan(imei!!,requireContext())
                    }
                } else {
                    requestEnableBluetoothIfNeeded()
                    // Both checks run in this order because the location check reads the adapter
                    // that the Bluetooth check stores in mBluetoothAdapter.
                    requestEnableLocationIfNeeded()
                }
            }
        }
    }

    /**
     * GpsAPI.isActivable decides: a tag that must be bought first (result 2) goes through the
     * purchase page (GpsConfirmContractFragment, TYPE_GPS, answered in onActivityResult); any other
     * opens PositionTagEditFragment through MainActivity. 400/409 show the server's text.
     */
    internal fun bindUserDevice(imei: String) {
        jp.ne.gallenor.got.api.GpsAPI.getInstance().isActivable(imei, object : jp.ne.gallenor.got.api.GpsAPI.CompletionWithJSON<jp.ne.gallenor.got.model.ActivableResult> {
            override fun completion(activable: jp.ne.gallenor.got.model.ActivableResult?) {
                // Stores the id checked by the server, which onActivityResult later passes to
                // PositionTagEditFragment.
                this@GpsScanQRCodeFragment.imei = imei
                gdsId = activable?.gds_id
                // A null answer falls to the else branch and opens the editor with a null gdsId.
                if (activable?.result == 2) {
                    (activity as? MainActivity)?.addFragmentBackStack(GpsConfirmContractFragment.newInstance(Bundle().apply {
                        putString("param_url", activable.url)
                        putString("param_url_success", activable.success_url)
                        putString("param_url_fail", activable.failure_url)
                        putString("type", "TYPE_GPS")
                    }).apply { setTargetFragment(this@GpsScanQRCodeFragment, jp.ne.gallenor.got.Constant.REQUEST_GPS_BILLING) })
                } else {
                    (activity as? MainActivity)?.loadFragment(PositionTagEditFragment.newInstance(imei, false, gdsId))
                }
            }

            override fun onFailed(message: String?) {
                context?.showAlertDialog(message = message, positiveText = getString(R.string.ok))
            }

            // Repeats the same request with the same id.
            override fun onRecall() {
                bindUserDevice(imei)
            }
        })
    }

    /** The tag's purchase page was paid: the tag is added at once (hasAdded) with its gds_id, then named. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the purchase page is handled; other request codes,
        // including the Bluetooth enable request, do nothing here.
        if (requestCode == jp.ne.gallenor.got.Constant.REQUEST_GPS_BILLING && resultCode == Activity.RESULT_OK) {
            (activity as? MainActivity)?.loadFragment(PositionTagEditFragment.newInstance(imei!!, true, gdsId))
        }
    }


    private fun requestEnableBluetoothIfNeeded() {
        mBluetoothAdapter =
            (activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A null adapter means the device has no Bluetooth, so only the settings alert is shown.
        // An adapter that is turned off triggers the system enable prompt, and its answer arrives
        // later through onActivityResult.
        mBluetoothAdapter?.let { adapter ->
            if (!adapter.isEnabled) {
                val bluetoothEnable = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(bluetoothEnable, REQUEST_CODE_BLUETOOTH)
            }
        } ?: run {
            if (null != activity) {
                val message =
                    "bluetouthの設定が無効です。端末の「設定」からbluetouthの許可を行ってください。"
                activity?.run {
                    showAlertDialog(message, "", "OK")
                }
            }
        }
    }

    private fun requestEnableLocationIfNeeded() {
        val locationManager =
            (context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // startActivityForResult returns at once, so this reads the Bluetooth state from before
        // the user answers the enable prompt.
        val isEnabledBluetooth = if (mBluetoothAdapter != null) {
            mBluetoothAdapter!!.isEnabled
        } else {
            false
        }
        // With GPS off, the settings dialog appears only when Bluetooth is already on; otherwise
        // nothing is shown and the scanner stays paused.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (isEnabledBluetooth) {
                val message = getString(R.string.error_add_tag_location_not_granted)
                alertDialog(
                    "title",
                    message
                )
            }
        } else {
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer arrives in onRequestPermissionsResult, which binds the service unless
                // the permission was refused.
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CODE_LOCATION
                )
            } else {
                // The service is bound only when Bluetooth and GPS are both on; in any other case
                // the user must scan again after changing the settings.
                if (isEnabledBluetooth && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    startBluetoothService()
                }
            }
        }
    }

    private fun startBluetoothService() {
        // The loading dialog stays up until onServiceDisconnected or the listener closes it.
        showDialogLoading()
        val intent = Intent(activity, BluetoothService::class.java)
        // A null activity gives false here, and so does a bind that was refused.
        isServiceBound = activity?.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE) == true
    }

    fun isNumeric(str: String): Boolean {
        return try {
            str.toDouble()
            true
        } catch (e: NumberFormatException) {
            false
        }

    }


    /**
     * The title is only logged and never shown. The dialog cannot be cancelled, so the user has to
     * choose between opening location settings, which leaves the scanner paused, and cancelling,
     * which resumes it.
     */
    private fun alertDialog(title: String, message: String) {
       Log.d(TAG, "alertDialog: title=$title, message=$message")
        val builder = AlertDialog.Builder(requireContext())
        builder.setCancelable(false)
        builder.setMessage(message)
        builder.setPositiveButton(
            "設定"
        ) { dialog, which ->
            val intent =
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
        builder.setNegativeButton("キャンセル") { _, _ ->
            requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).resume()
        }
        builder.show()
    }

}
