/*
 * Scans for a Bluetooth LE peripheral that advertises a set service UUID and has a name containing
 * given text, connects to it, and runs one encrypted request/response exchange over eight GATT
 * characteristics. The result goes to an OnBluetoothResponseListener. Control runs from
 * startDeviceScan through the scan callback and connect into the GATT callbacks. Service discovery
 * then leads to initAllCharacteristic, which turns on notifications for four characteristics; once
 * four descriptor writes succeed, doRequestStart sends the request. Each later notification enters
 * displayData, which uses the current writeType to pick the next step: data chunks of up to 20
 * bytes, an end marker, a response confirm and finally decoding the reply. The state that links
 * these steps (writeType, begin, length, dataOver, timeout, scanFinished) is shared between the
 * GATT callback thread, coroutines, a worker thread and a Handler timer.
 */
package jp.ne.gallenor.got.viewmodel

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.ParcelUuid

import com.google.gson.Gson

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID

import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.bluetooth.AES256
import jp.ne.gallenor.got.bluetooth.BuildJsonData
import jp.ne.gallenor.got.bluetooth.LogUtil
import jp.ne.gallenor.got.bluetooth.OnBluetoothResponseListener
import jp.ne.gallenor.got.bluetooth.ReadType
import jp.ne.gallenor.got.bluetooth.Response
import jp.ne.gallenor.got.bluetooth.SampleGattAttributes
import jp.ne.gallenor.got.bluetooth.ToolUtils
import jp.ne.gallenor.got.bluetooth.WriteType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
private const val nameSuffixLength = 6

/**
 * A bound service: clients get the instance itself through LocalBinder and call it directly, and
 * unbinding closes the GATT connection.
 */
class BluetoothService : Service() {

    /**
     * One binder object is created per service instance and returned to every client that binds.
     */
    private val mBinder: IBinder = LocalBinder()
    /**
     * Must be set by the client before startDeviceScan, which does nothing while this is null.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The current connection, set by connect and again by each connection and discovery callback,
     * and cleared by close. Most GATT steps return early when it is null, but
     * initAllCharacteristic dereferences it with !!.
     */
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * connect sets both imei and deviceName to the same advertised device name. imei feeds the
     * JSON sent once notifications are on, and deviceName supplies the six-character id in the
     * start header.
     */
    private var imei: String? = null
    private var deviceName: String? = null

    // 蓝牙服务端特征值
    private var writeCharacteristic_REQUEST_START: BluetoothGattCharacteristic? = null
    /**
     * showNameUuid fills in these eight references during discovery, and initAllCharacteristic
     * first resets them to null. writeData dereferences the write ones with !!, so a write for a
     * characteristic that discovery did not find throws.
     */
    private var writeCharacteristic_REQUEST_DATA: BluetoothGattCharacteristic? = null
    private var writeCharacteristic_REQUEST_END: BluetoothGattCharacteristic? = null
    private var writeCharacteristic_RESPONSE_CONFIRM: BluetoothGattCharacteristic? = null
    private var readCharacteristic_DATA_CONFIRM: BluetoothGattCharacteristic? = null
    private var readCharacteristic_RESPONSE_START: BluetoothGattCharacteristic? = null
    private var readCharacteristic_RESPONSE_DATA: BluetoothGattCharacteristic? = null
    private var readCharacteristic_RESPONSE_END: BluetoothGattCharacteristic? = null

    /**
     * The AES256-encrypted request text, set by doRequestStart and sent in chunks by
     * doRequestData, so a request must start before any REQUEST_DATA write.
     */
    private var requestHeadData: String? = null
    /**
     * The stage whose reply is awaited. displayData branches on it, and writeDataString recomputes
     * length only when it changes.
     */
    private var writeType: WriteType? = null
    private var notifyNum: Int = 0
    /**
     * begin is the next offset into the current payload and length is its total size.
     * writeDataString advances begin by MTU for each packet and resets it to 0 after the last
     * packet.
     */
    private var begin = 0
    private var length = 0
    /**
     * True once the last packet of the current payload is written. doRequestData clears it before
     * each chunk, so displayData can choose between more data and the end marker.
     */
    private var dataOver = false
    /**
     * The newest scan coroutine. The 30 s timer compares it by identity so only the latest scan
     * can report.
     */
    private var deviceScanJob: Job? = null
    var timeout: Boolean = true

    /**
     * Gets onSuccess with the response message or onFailure with the ble_scanerror string. These
     * calls arrive on the GATT callback thread, an IO coroutine thread or the thread whose Looper
     * ran startDeviceScan.
     */
    internal var onBleResponseListener: OnBluetoothResponseListener? = null

    /**
     * Backed by a plain Job, so an exception thrown in any launched coroutine cancels the whole
     * scope, and later launches here would not run.
     */
    private val coroutineScope = CoroutineScope(Job())

    /**
     * True while no exchange is live or after one has ended with a response or a reported error.
     * While it is false, a disconnect or the 30 s timer reports failure. It is set false when a
     * device is found and again on connect.
     */
    private var scanFinished = true

    /**
     * Closes the connection when the last client unbinds. The default super result is false, so a
     * later bind goes through onBind again rather than onRebind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        close()
        return super.onUnbind(intent)
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    /**
     * Hands back the service object itself, so binding works only for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BluetoothService {
            return this@BluetoothService
        }
    }

    /**
     * Implements callback methods for GATT events that the app cares about.
     * For example, connection change and services discovered.
     */
    private val mGattCallback = object : BluetoothGattCallback() {

        // Only newState is acted on; status is ignored, and states other than connected and
        // disconnected fall through with only the gatt reference updated.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            mBluetoothGatt = gatt
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    LogUtil.i(TAG, "Connected to GATT server.")
                    // A new connection counts its own notification descriptors.
                    notifyNum = 0
                    // Discovery continues in onServicesDiscovered. Clearing scanFinished marks the
                    // exchange as live, so any disconnect from here on reports failure.
                    mBluetoothGatt?.discoverServices()
                    scanFinished = false
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    LogUtil.i(TAG, "Disconnected from GATT server.")
                    notifyNum = 0
                    timeout = false
                    // timeout was just set false, which keeps the 30 s timer from reporting a
                    // second failure. A disconnect after the exchange ended (scanFinished true) is
                    // silent.
                    if (!scanFinished) {
                        onBleResponseListener?.run {
                            val error = App.instance.getApplicationContext().getString(R.string.ble_scanerror)
                            onFailure(error)
                        }
                    }
                }
            }
        }

        // New services discovered
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            LogUtil.w(TAG, "onServicesDiscovered: $status")

            // On a failed discovery nothing else happens: no characteristics are found and no
            // request starts. The exchange then waits for the 30 s timer or a disconnect to report
            // failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGatt = gatt
                initAllCharacteristic()    // 初始化所有需要的服务和特征值
            } else {
                LogUtil.w(TAG, "onServicesDiscovered received status code: $status")
            }

        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            LogUtil.w(TAG, "------->onCharacteristicRead status code=$status")
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status)
            LogUtil.w(TAG, "------->onPhyUpdate status code=$status")
        }

        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyRead(gatt, txPhy, rxPhy, status)
            LogUtil.w(TAG, "------->onPhyRead status code=$status")
        }

        // Only logs. The exchange moves forward on the peripheral's notifications in displayData,
        // not on write completion.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    LogUtil.e(TAG, "onCharacteristicWrite----->書き込み成功")
                }
                BluetoothGatt.GATT_FAILURE -> {
                    LogUtil.e(TAG, "onCharacteristicWrite----->書き込み失敗")
                }
                // invalid handle
                1 -> {
                    LogUtil.e(TAG, "onCharacteristicWrite----->GATT_INVALID_HANDLE")
                }
                BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> {
                    LogUtil.e(TAG, "onCharacteristicWrite----->権限ありません")
                }
                else -> LogUtil.e(TAG, "onCharacteristicWrite----->status code=$status")
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    LogUtil.e(TAG, "onDescriptorRead----->Read SUCCESS")
                }
                BluetoothGatt.GATT_FAILURE -> {
                    LogUtil.e(TAG, "onDescriptorRead----->Read FAILURE")
                }
                // invalid handle
                1 -> {
                    LogUtil.e(TAG, "onDescriptorRead----->GATT_INVALID_HANDLE")
                }
                BluetoothGatt.GATT_READ_NOT_PERMITTED -> {
                    LogUtil.e(TAG, "onDescriptorRead----->READ_NOT_PERMITTED")
                }
                else -> LogUtil.e(TAG, "onDescriptorRead-----> status code=$status")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.e(TAG, "onDescriptorWrite1----->書き込み成功")

                notifyNum++
                LogUtil.e(TAG, "---->onDescriptorWrite notifyNum=$notifyNum")
                // Four notification characteristics are enabled, one descriptor write each:
                // DATA_CONFIRM, RESPONSE_START, RESPONSE_DATA and RESPONSE_END. Only once all four
                // have succeeded does the request start. A failed descriptor write is not counted,
                // so the request never starts. The count starts at 0 on each connection.
                if (notifyNum == 4) {
                    // send imei data
                    val bluetoothName = getBluetoothName(imei)
                    // BuildJsonData builds the request JSON from the six-character name suffix,
                    // and doRequestStart encrypts and sends it.
                    val data = BuildJsonData.buildImeiData(bluetoothName)
                    doRequestStart(data)
                }
            }

            // This second block only logs the status; the counting above has already happened.
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    LogUtil.e(TAG, "onDescriptorWrite----->SUCCESS")
                }
                BluetoothGatt.GATT_FAILURE -> {
                    LogUtil.e(TAG, "onDescriptorWrite----->FAILURE")
                }
                // invalid handle
                1 -> {
                    LogUtil.e(TAG, "onDescriptorWrite----->GATT_INVALID_HANDLE")
                }
                BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> {
                    LogUtil.e(TAG, "onDescriptorWrite----->NOT_PERMITTED")
                }
                else -> {
                    LogUtil.e(TAG, "onDescriptorWrite-----> status code=$status")
                }
            }
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            super.onReliableWriteCompleted(gatt, status)
            LogUtil.w(TAG, "------->onReliableWriteCompleted status=$status")
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            LogUtil.w(TAG, "------->onReadRemote Rssi=$rssi")
            LogUtil.w(TAG, "------->onReadRemote status code=$status")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            LogUtil.w(TAG, "------->onMtuChanged$status")
        }

        // Every notification, from any of the four notify characteristics, goes to displayData,
        // which does not check which characteristic sent it.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            displayData(characteristic = characteristic)
            LogUtil.w(TAG, "------->onCharacteristicChanged")
        }
    }

    /**
     * Releases the GATT client only. It does not stop a running scan or the 30 s timer, and it
     * leaves writeType, begin and the other exchange state as they are.
     */
    fun close() {
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGatt?.close()
        mBluetoothGatt = null
    }

    /**
     * Replaces any earlier listener; the service keeps just one.
     */
    fun setResponseListener(listener: OnBluetoothResponseListener) {
        onBleResponseListener = listener
    }

    /*
    *   扫描不需要连接进行特定区间内的设备扫描
    * */
    suspend fun deviceScan(scanner: BluetoothLeScanner, deviceName: String): BluetoothDevice? {
        // Always waits the full 10 s, even when the device turns up early, and then returns the
        // first matching device or null. Connecting happens inside the scan callback, not after
        // this returns.
        var remoteDevice: BluetoothDevice? = null
        val builder = ScanSettings.Builder()
        val lescanfilters = ArrayList<ScanFilter>()

        // 只搜索主数据的UUID
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SampleGattAttributes.CLIENT_SERVICE)).build()
        lescanfilters.add(filter)

        // Together with the filter above, only devices advertising the CLIENT_SERVICE UUID reach
        // the callback, and low-power mode scans less often, so finding a device can take several
        // seconds.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        mLeScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val scanRecord = result.scanRecord
                if (scanRecord != null) {
                    // Matching is by substring of the name in the scan record. An empty deviceName
                    // matches every device that advertises a name, and devices with no advertised
                    // name are skipped.
                    scanRecord.deviceName?.let { name ->
                        if (name.contains(deviceName)) {
                            remoteDevice = result.device
                            // The scan stops and any earlier connection is closed before the new
                            // connect. remoteDevice is set here, so deviceScan returns it after
                            // the delay.
                            scanner.stopScan(this)
                            close()
                            // A new exchange starts here: until a response or error, a failed
                            // connection and this scan's 30 s timer report a failure.
                            timeout = true
                            scanFinished = false
                            connect(applicationContext, remoteDevice!!)
                        }
                    }
                }
            }
        }
        scanner.startScan(lescanfilters, builder.build(), mLeScanCallback)
        // delay is cancellable, so cancelDeviceScanJob ends the wait early, and the failure branch
        // in startDeviceScan then does not run.
        delay(10000)
        return remoteDevice
    }

    /**
     * The latest scan callback, passed to every stopScan call; each deviceScan replaces it.
     */
    private var mLeScanCallback: ScanCallback? = null

    /**
     * Does nothing, and reports nothing, when there is no adapter or no LE scanner. An active
     * earlier scan job is cancelled first, so only one scan started here runs at a time.
     */
    fun startDeviceScan(deviceName: String, applicationContext: Context) {
        LogUtil.d(TAG, "startDeviceScan")
        bluetoothAdapter?.bluetoothLeScanner?.let { scanner ->
            deviceScanJob?.run {
                if (isActive) cancelDeviceScanJob()
            }

            // deviceScan runs on Default and the result comes back on IO. A found device needs no
            // more work here, because the exchange goes on through the GATT callbacks.
            deviceScanJob = coroutineScope.launch(Dispatchers.IO) {
                val result = withContext(Dispatchers.Default) {
                    deviceScan(scanner, deviceName)
                }
                // The empty block makes the elvis branch run only when no device was found.
                result?.run {
                } ?: run {
                    // Disarms the 30 s timer so this failure is reported once.
                    timeout = false
                    onBleResponseListener?.run {
                        val error = App.instance.getApplicationContext().getString(R.string.ble_scanerror)
                        onFailure(error)
                    }
                    scanner.stopScan(mLeScanCallback)
                }

            }
            // Handler() binds to the Looper of the calling thread, so this method must be called
            // from a thread that has one, such as the main thread. After 30000 ms this reports
            // failure, but only if timeout is still true and no response or error has ended the
            // exchange. timeout is set false on disconnect or when the scan finds nothing, and true
            // again when a scan finds the device. Only the latest scan's timer reports.
            val scanJob = deviceScanJob
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    if (timeout && !scanFinished && scanJob == deviceScanJob) {
                        // On timeout the scan is stopped and the connection closed before the
                        // failure is reported.
                        scanner.stopScan(mLeScanCallback)
                        close()
                        onBleResponseListener?.run {
                            val error = App.instance.getApplicationContext().getString(R.string.ble_scanerror)
                            onFailure(error)
                        }
                    }
                }
            }, (3 * 10 * 1000).toLong())
        }

    }

    /**
     * Cancels only the scan coroutine and the scanning. Any connection stays open and the 30 s
     * timer stays pending, so it can still report failure if an exchange is under way.
     */
    fun stopDeviceScan() {
        LogUtil.d(TAG, "stopDeviceScan")
        cancelDeviceScanJob()
    }

    private fun cancelDeviceScanJob() {
        LogUtil.d(TAG, "cancel deviceScanJob")
        deviceScanJob?.cancel()
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(mLeScanCallback)
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param context   The Context in which to connect
     * @param device    Target Bluetooth LE device
     */
    private fun connect(context: Context, device: BluetoothDevice) {
        // Runs on IO. autoConnect false makes a direct connection attempt, and on API 23 and up
        // TRANSPORT_LE forces LE on dual-mode devices. imei and deviceName are filled after
        // connectGatt returns; they are read only after discovery and the descriptor writes.
        coroutineScope.launch(Dispatchers.IO) {
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback)
            }
            imei = if (mBluetoothGatt != null && mBluetoothGatt!!.device != null)
                mBluetoothGatt!!.device!!.name
            else
                null

            deviceName = if (mBluetoothGatt != null && mBluetoothGatt!!.device != null)
                mBluetoothGatt!!.device!!.name
            else
                null
        }
    }

    /**
     * Payloads are compared with one-byte codes by decoding both as Strings, so a code matches
     * only a payload that is that single byte. For example, [0x00] equals the BLE_SUCCEED_CODE
     * string, while [0x00, 0x00] does not.
     */
    private fun displayData(characteristic: BluetoothGattCharacteristic) {
        LogUtil.w(TAG, "---->displayData start")
        val data = characteristic.value
        // Logs two hex digits per byte, so bytes 0x01 and 0xFF log as 01FF.
        val stringBuilder = StringBuilder(data.size)
        if (data.isNotEmpty()) {
            stringBuilder.append("displayData datalen: ${data.size} and received :")
            for (byteChar in data)
                stringBuilder.append(String.format("%02X", byteChar))
            LogUtil.w(TAG, "$stringBuilder")
        }

        LogUtil.d(TAG, "-------------displayData-->dataOver = $dataOver  and writeType=$writeType")

        // A payload that is just the BLE_TIME_OUT_CODE byte is only logged; every other payload is
        // handled according to writeType.
        if (String(data) != String(ByteArray(1).also { it[0] = BLE_TIME_OUT_CODE })) {
            if (writeType != null) {
                when (writeType) {
                    // A success reply to the start header triggers the first data chunk; any other
                    // reply goes to bleErrTip and the exchange stops there.
                    WriteType.REQUEST_START -> {
                        if (String(data) == String(ByteArray(1).also { it[0] = BLE_SUCCEED_CODE })) {
                            doRequestData()
                        } else {
                            bleErrTip(data)
                        }
                    }
                    // For a 45-byte payload, successive success replies send chunks of 20, 20 and
                    // 5 bytes. After the third chunk dataOver is true, so the next success reply
                    // sends the end marker.
                    WriteType.REQUEST_DATA -> {
                        if (String(data) == String(ByteArray(1).also { it[0] = BLE_SUCCEED_CODE })) {
                            if (dataOver) {
                                doRequestEnd()
                            } else {
                                // data still left
                                doRequestData()
                            }
                        } else {
                            bleErrTip(data)
                        }
                    }
                    // The confirm is written even after an error reply, once bleErrTip has handled
                    // that reply.
                    WriteType.REQUEST_END -> {
                        if (String(data) != String(ByteArray(1).also { it[0] = BLE_SUCCEED_CODE })) {
                            bleErrTip(data)
                        }
                        doResponseConfirm()
                    }
                    // Whatever notification comes next, except the timeout byte, is taken as the
                    // response body.
                    WriteType.RESPONSE_CONFIRM -> {
                        LogUtil.e(TAG, "response comfirm")
                        getImeiFinished(characteristic)
                    }
                    null -> {}
                }
            }
        } else if (String(data) == String(ByteArray(1).also { it[0] = BLE_TIME_OUT_CODE })) {
            LogUtil.e(TAG, "---err---TimeOut")
        } else {
            LogUtil.e(TAG, "---err---${String(data)}")
            bleErrTip(data)
        }
    }

    /**
     * Payloads of 6 bytes or more are decrypted, parsed as Response and passed to onSuccess, and
     * the exchange is marked ended. Shorter payloads parse a fixed JSON only for the log: the
     * listener is not called and scanFinished stays false, so the timer or a disconnect reports
     * failure.
     */
    private fun getImeiFinished(characteristic: BluetoothGattCharacteristic) {
        val data = characteristic.value
        if (data.size > 5) {
            val res = Gson().fromJson(AES256.decrypt(String(data)), Response::class.java)
            LogUtil.w(TAG, AES256.decrypt(String(data)))
            LogUtil.w(TAG, "Response${res.head.toString()}")
            onBleResponseListener?.run {
                onSuccess(res.head.msg)
            }
            scanFinished = true
        } else {
            var res = Gson().fromJson("{\"head\":{\"code\":1001,\"type\":3,\"msg\":\"\"}}", Response::class.java)
            LogUtil.w(TAG, "Response-failed${res.head.toString()}")
        }
    }

    /**
     * Only single-byte BLE_REQCODE_ERR or BLE_SERVER_TIME_OUT_CODE payloads call onFailure and end
     * the exchange. Any other payload is only logged, which leaves the exchange waiting for the
     * timer or a disconnect. The size check above only logs and skips nothing.
     */
    private fun bleErrTip(data: ByteArray) {
        if (data.size > 1) {
            LogUtil.e(TAG, "data len > 2 and skip")
        }
        when {
            String(data) == String(ByteArray(1).also { it[0] = BLE_REQCODE_ERR }) -> {
                LogUtil.e(TAG, "Request code err.")
                onBleResponseListener?.run {
                    val error = App.instance.getApplicationContext().getString(R.string.ble_scanerror)
                    onFailure(error)
                }
                scanFinished = true
            }
            String(data) == String(ByteArray(1).also { it[0] = BLE_SERVER_TIME_OUT_CODE }) -> {
                LogUtil.e(TAG, "Ble Server response time out. May be ble connection some error.")
                onBleResponseListener?.run {
                    val error = App.instance.getApplicationContext().getString(R.string.ble_scanerror)
                    onFailure(error)
                }
                scanFinished = true
            }
            String(data) == String(ByteArray(1).also { it[0] = BLE_SUCCEED_CODE }) -> {
                LogUtil.e(TAG, "----bleErrTip---------displayData-->00 ")
            }
            else -> {
                LogUtil.e(TAG, "Communication Error")
            }
        }
    }

    // do RequestData
    private fun doRequestData() {
        // dataOver is cleared before the write, so it ends up true only when this call sent the
        // last packet. requestHeadData!! throws if no request was started.
        dataOver = false
        LogUtil.e(TAG, "---->do RequestData")
        try {
            writeDataString(requestHeadData!!, WriteType.REQUEST_DATA, requestHeadData!!.toByteArray(Charset.forName("utf-8")))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            LogUtil.e(TAG, "---->do RequestData  getBytes UnsupportedEncodingException")
        }

    }

    // do ResponseConfirm
    private fun doResponseConfirm() {
        // The switch to RESPONSE_CONFIRM sets length to 1, and since begin is 0 the single byte
        // goes as the last packet, which sets dataOver. doRequestEnd below works the same way for
        // REQUEST_END.
        LogUtil.e(TAG, "---->do ResponseConfirm: 00")
        writeDataString(String(ByteArray(1).also { it[0] = BLE_SUCCEED_CODE }), WriteType.RESPONSE_CONFIRM, ByteArray(1).also { it[0] = BLE_SUCCEED_CODE })
    }

    // do RequestEnd
    private fun doRequestEnd() {
        // ble send data success
        LogUtil.e(TAG, "---->do RequestEnd: 00")
        writeDataString(String(ByteArray(1).also { it[0] = BLE_SUCCEED_CODE }), WriteType.REQUEST_END, ByteArray(1).also { it[0] = BLE_SUCCEED_CODE })
    }

    /**
     * These four UUIDs decide which characteristics get a descriptor written in
     * setCharacteristicNotification.
     */
    private val DATA_CONFIRM = UUID.fromString(SampleGattAttributes.DATA_CONFIRM)
    private val RESPONSE_START = UUID.fromString(SampleGattAttributes.RESPONSE_START)
    private val RESPONSE_DATA = UUID.fromString(SampleGattAttributes.RESPONSE_DATA)
    private val RESPONSE_END = UUID.fromString(SampleGattAttributes.RESPONSE_END)

    /**
     * 获取服务与特征
     */
    private fun initAllCharacteristic() {
        // The eight references are reset so that any characteristic missing from this discovery
        // stays null. displayGattServices then fills in the ones found.
        LogUtil.w(TAG, "---->initAllCharacteristic")
        writeCharacteristic_REQUEST_START = null
        writeCharacteristic_REQUEST_DATA = null
        writeCharacteristic_REQUEST_END = null
        writeCharacteristic_RESPONSE_CONFIRM = null

        readCharacteristic_DATA_CONFIRM = null
        readCharacteristic_RESPONSE_START = null
        readCharacteristic_RESPONSE_DATA = null
        readCharacteristic_RESPONSE_END = null

        val gattServices = mBluetoothGatt!!.services
        displayGattServices(gattServices)
        LogUtil.w(TAG, "----> initAllCharacteristic")
        //  need delay
        Thread(object : Runnable {
            override fun run() {
                var i = 0
                // The order is DATA_CONFIRM, RESPONSE_START, RESPONSE_DATA, RESPONSE_END. Each
                // successful descriptor write raises notifyNum, and the fourth starts the request.
                while (i < 4) {
                    when (i) {
                        0 -> {
                            LogUtil.w(TAG, "readData ---->ReadType.DATA_CONFIRM  and sleep 5")
                            readData(ReadType.DATA_CONFIRM)
                            try {
                                Thread.sleep(600)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }


                        }
                        1 -> {
                            LogUtil.w(TAG, "readData ---->ReadType.RESPONSE_START  and sleep 5")
                            readData(ReadType.RESPONSE_START)
                            try {
                                Thread.sleep(600)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                        }
                        2 -> {
                            LogUtil.w(TAG, "readData ---->ReadType.RESPONSE_DATA  and sleep 5")
                            readData(ReadType.RESPONSE_DATA)
                            try {
                                Thread.sleep(600)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                        }
                        3 -> {
                            LogUtil.w(TAG, "readData ---->ReadType.RESPONSE_DATA  and sleep 5")
                            readData(ReadType.RESPONSE_END)
                            try {
                                Thread.sleep(600)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                        }
                    }
                    i++
                }
            }
        }).start()
    }

    // Demonstrates how to iterate through the supported GATT Services/Characteristics.
    private fun displayGattServices(gattServices: List<BluetoothGattService>) {
        // Loops through available GATT Services.
        for (gattService in gattServices) {
            // Apart from logging, this walk is what records the characteristics. showNameUuid
            // stores each characteristic whose UUID matches, while for services it gets null and
            // only names them. If a UUID appears twice, the last one seen is kept.
            val uuid = gattService.uuid.toString()
            LogUtil.e(TAG, "---->displayGattServices uuid=$uuid name=${showNameUuid(uuid, null)}")
            // Loops through available Characteristics.
            for (gattCharacteristic in gattService.characteristics) {
                val characteristicUuid = gattCharacteristic.uuid.toString()
                LogUtil.e(TAG, "---->uuid=$characteristicUuid name=${showNameUuid(characteristicUuid, gattCharacteristic)}")
            }
        }
        LogUtil.e(TAG, "---->displayGattServices end")
    }

    /**
     * Matches by exact string. UUID.toString() gives lowercase hex, so the SampleGattAttributes
     * constants must be lowercase to match. An unknown UUID returns "" and stores nothing.
     */
    private fun showNameUuid(uuid: String, gattCharacteristics: BluetoothGattCharacteristic?): String {
        var name = ""
        when (uuid) {
            SampleGattAttributes.CLIENT_SERVICE -> name = "CLIENT_SERVICE"
            SampleGattAttributes.REQUEST_START -> {
                name = "REQUEST_START"
                if (gattCharacteristics != null) writeCharacteristic_REQUEST_START = gattCharacteristics
            }
            SampleGattAttributes.REQUEST_DATA -> {
                name = "REQUEST_DATA"
                if (gattCharacteristics != null) writeCharacteristic_REQUEST_DATA = gattCharacteristics
            }
            SampleGattAttributes.REQUEST_END -> {
                name = "REQUEST_END"
                if (gattCharacteristics != null) writeCharacteristic_REQUEST_END = gattCharacteristics
            }
            SampleGattAttributes.RESPONSE_CONFIRM -> {
                name = "RESPONSE_CONFIRM"
                if (gattCharacteristics != null) writeCharacteristic_RESPONSE_CONFIRM = gattCharacteristics
            }
            SampleGattAttributes.DATA_CONFIRM -> {
                name = "DATA_CONFIRM"
                if (gattCharacteristics != null) readCharacteristic_DATA_CONFIRM = gattCharacteristics
            }
            SampleGattAttributes.RESPONSE_START -> {
                name = "RESPONSE_START"
                if (gattCharacteristics != null) readCharacteristic_RESPONSE_START = gattCharacteristics
            }
            SampleGattAttributes.RESPONSE_DATA -> {
                name = "RESPONSE_DATA"
                if (gattCharacteristics != null) readCharacteristic_RESPONSE_DATA = gattCharacteristics
            }
            SampleGattAttributes.RESPONSE_END -> {
                name = "RESPONSE_END"
                if (gattCharacteristics != null) readCharacteristic_RESPONSE_END = gattCharacteristics
            }
        }
        return name
    }

    /**
     * Turns on notifications rather than reading. Each branch runs only when DATA_CONFIRM was
     * found, and then uses its own characteristic with !!.
     */
    private fun readData(readType: ReadType) {
        when (readType) {
            ReadType.DATA_CONFIRM -> {
                readCharacteristic_DATA_CONFIRM?.run {
                    setCharacteristicReadData(this)
                }
            }
            ReadType.RESPONSE_START -> {
                readCharacteristic_DATA_CONFIRM?.run {
                    setCharacteristicReadData(readCharacteristic_RESPONSE_START!!)
                }
            }
            ReadType.RESPONSE_DATA -> {
                readCharacteristic_DATA_CONFIRM?.run {
                    setCharacteristicReadData(readCharacteristic_RESPONSE_DATA!!)
                }
            }
            ReadType.RESPONSE_END -> {
                readCharacteristic_DATA_CONFIRM?.run {
                    setCharacteristicReadData(readCharacteristic_RESPONSE_END!!)
                }
            }
        }

    }

    // get the specified characteristic data
    private fun setCharacteristicReadData(readCharacteristic: BluetoothGattCharacteristic) {
        // Only characteristics with the notify property are enabled. For any other, no descriptor
        // is written, notifyNum stays below 4 and the request never starts.
        val charaProp = readCharacteristic.properties
        if (charaProp and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
            setCharacteristicNotification(readCharacteristic, true)
        } else {
            LogUtil.e(TAG, "$TAG-->uid=${readCharacteristic.uuid} name=${readCharacteristic.uuid}")
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    private fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        // The enabled flag affects only the local registration. The first non-null descriptor is
        // written as the notification switch, with no check of its UUID, and the method returns
        // after that one write. Without the notify property, the descriptor is written with
        // whatever value it already holds.
        if (mBluetoothGatt == null) {
            return
        }
        mBluetoothGatt!!.setCharacteristicNotification(characteristic, enabled)

        if (DATA_CONFIRM == characteristic.uuid ||
            RESPONSE_START == characteristic.uuid ||
            RESPONSE_DATA == characteristic.uuid ||
            RESPONSE_END == characteristic.uuid
        ) {
            for (descriptor in characteristic.descriptors) {
                descriptor?.let {
                    if (characteristic.getProperties() and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }
                    // This queues the remote write, and its result arrives in onDescriptorWrite.
                    mBluetoothGatt!!.writeDescriptor(descriptor)
                    return
                }
            }
        }
    }

    /**
     * Called from onDescriptorWrite once notifications are on, and public for callers. An empty
     * string returns before anything is sent or reset.
     */
    fun doRequestStart(jsonSting: String) {
        LogUtil.e(TAG, "---->doRequestStart,data transmission")
        if ("" == jsonSting) {
            LogUtil.e(TAG, "---->doRequestStart  data=null or blank  return")
            return
        }
        requestHeadData = AES256.encrypt(jsonSting)
        // A new request is sent from its first byte, even after an exchange cut off mid-chunk.
        begin = 0
        LogUtil.w(TAG, "do RequestStart-->data=$jsonSting")
        LogUtil.w(TAG, "do RequestStart-->AES256.encrypt this.data=$requestHeadData")
        LogUtil.w(TAG, "do RequestStart-->AES256.encrypt this.data.length()=${requestHeadData!!.length}")
        LogUtil.w(TAG, "do RequestStart-->AES256.encrypt this.data.getBytes().length${requestHeadData!!.toByteArray().size}")
        val bytes: ByteArray = buildDataRequestStart(requestHeadData!!)
        writeDataString(String(bytes), WriteType.REQUEST_START, bytes)
    }

    /**
     * The header is built by ToolUtils.byteMerger from the int2bytes length, the version byte
     * 0x01, and the UTF-8 suffix of deviceName; a name ending in 123456 adds those six bytes. A
     * null or empty deviceName leaves the suffix empty. The length counts the characters of the
     * encrypted string.
     */
    private fun buildDataRequestStart(dataEncrypt: String): ByteArray {
        // 暗号化されたデータの長さ
        val len = ToolUtils.int2bytes(dataEncrypt.length)

        // 当前固定版本bit=1
        val version = ByteArray(1).also { it[0] = 0x01 }
        var uuid = byteArrayOf()
        try {
            val uid = getBluetoothName(deviceName)

            uuid = uid.toByteArray(Charset.forName("utf-8")) //6 byte array
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return ToolUtils.byteMerger(len, version, uuid)
    }

    /**
     * Returns the last nameSuffixLength (6) characters, so "ABCD123456" gives "123456". Null or empty
     * gives "". A name shorter than 6 characters makes substring throw.
     */
    fun getBluetoothName(devicename: String?): String {
        var uid = ""
        if (devicename != null && devicename != "") {
            // last characters of the device name
            uid =
                devicename.substring(devicename.length - nameSuffixLength)

        }
        return uid
    }

    /**
     * 写特征值 并分包（数据太长）
     *
     * @param data       需要写入的数据
     * @param writeType  写入类型
     */
    private fun writeDataString(data: String, writeType: WriteType?, dataBytes: ByteArray) {
        // Sends one packet per call. The next packet of the same payload goes only after
        // displayData sees a success reply. length counts the characters of data but is used as an
        // offset into dataBytes, so both must be the same length. MTU 20 is the 23-byte default
        // ATT MTU less its 3-byte header, and no MTU change is requested here.
        if (writeType == null) {
            LogUtil.e(TAG, "writeDataString() writeType=null return")
            return
        }

        // length is recomputed only when the write type changes. begin is not reset here, so a new
        // write type starts from offset 0 only if the previous transfer reached its last packet
        // (doRequestStart resets it for each new request).
        if (this.writeType != null) {
            if (this.writeType != writeType) {
                length = data.length
                this.writeType = writeType
            }
        } else {
            length = data.length
            this.writeType = writeType
        }

        LogUtil.d(TAG, "-------------writeData-->begin=$begin")

        // Worked example for a 45-byte payload: from begin 0 it sends bytes 0 to 20 and sets begin
        // to 20, then bytes 20 to 40 and sets begin to 40. The rest is 5, which is 20 or less, so
        // it sends bytes 40 to 45, sets dataOver and resets begin to 0.
        if (length - begin <= MTU) {
            // the last packet
            printData(ToolUtils.subBytes(dataBytes, begin, length - begin), "send1----writeType=$writeType-->")
            writeData(ToolUtils.subBytes(dataBytes, begin, length - begin), writeType!!)
            dataOver = true
            begin = 0
        } else {
            // not the last packet
            printData(ToolUtils.subBytes(dataBytes, begin, MTU), "send2----writeType=$writeType-->")
            writeData(ToolUtils.subBytes(dataBytes, begin, MTU), writeType!!)
            begin += MTU
        }
    }

    /**
     * Logging only; an empty array logs nothing.
     */
    private fun printData(data_prt: ByteArray, tagss: String) {
        val stringBuilder = StringBuilder(data_prt.size)
        if (data_prt.isNotEmpty()) {
            stringBuilder.append("$tagss datalen=" + data_prt.size)
            stringBuilder.append("  data=[")
            for (byteChar in data_prt)
                stringBuilder.append(String.format("%02X", byteChar))
            LogUtil.w(TAG, "$stringBuilder" + "]")
        }
    }

    // use the specific characteristic to write
    private fun writeData(bytes: ByteArray, writeType: WriteType) {
        // Sends the bytes through the characteristic that matches writeType, using that
        // characteristic's own write type. The !! throws if discovery did not find it.
        LogUtil.e("writeType123", "" + writeType)
        when (writeType) {
            WriteType.REQUEST_START -> {
                writeCharacteristic_REQUEST_START!!.value = bytes
                LogUtil.w(TAG, "REQUEST_START bytes length:" + bytes.size)
                writeCharacteristic(writeCharacteristic_REQUEST_START!!)
            }
            WriteType.REQUEST_DATA -> {
                writeCharacteristic_REQUEST_DATA!!.value = bytes
                LogUtil.w(TAG, "REQUEST_DATA bytes length:" + bytes.size)
                writeCharacteristic(writeCharacteristic_REQUEST_DATA!!)
            }
            WriteType.REQUEST_END -> {
                writeCharacteristic_REQUEST_END!!.value = bytes
                LogUtil.w(TAG, "REQUEST_END bytes length:" + bytes.size)
                writeCharacteristic(writeCharacteristic_REQUEST_END!!)
            }
            WriteType.RESPONSE_CONFIRM -> {
                writeCharacteristic_RESPONSE_CONFIRM!!.value = bytes
                LogUtil.w(TAG, "RESPONSE_CONFIRM" + bytes.size)
                writeCharacteristic(writeCharacteristic_RESPONSE_CONFIRM!!)
            }
        }
    }

    /**
     * 写特征值
     */
    private fun writeCharacteristic(characteristic: BluetoothGattCharacteristic) {
        // With no connection the write is dropped and only logged, and the exchange then waits for
        // the 30 s timer.
        if (mBluetoothGatt == null) {
            LogUtil.w(TAG, "writeCharacteristic-->BluetoothAdapter not initialized")
            return
        }
        mBluetoothGatt!!.writeCharacteristic(characteristic)
    }


    companion object {
        private const val TAG = "BluetoothService"

        // maximum payload per write
        private const val MTU = 20

        /**
         * These codes are compared as single-byte notification payloads. SUCCEED drives each next
         * write, REQCODE_ERR and SERVER_TIME_OUT end the exchange with onFailure, and TIME_OUT is
         * only logged.
         */
        private const val BLE_SUCCEED_CODE: Byte = 0x00
        private const val BLE_REQCODE_ERR: Byte = 0x01
        private const val BLE_SERVER_TIME_OUT_CODE: Byte = 0x06
        private const val BLE_TIME_OUT_CODE: Byte = 0xFF.toByte()
    }
}
