/*
 * Scans a QR code with a camera barcode view, asks the server whether the scanned light can be
 * activated, and sends the user to a terms screen, a purchase page or an error dialog. Arguments
 * read by getParam in onViewCreated decide how the screen starts: a stored check-result JSON
 * longer than two characters skips scanning and opens the purchase dialog, otherwise onResume
 * starts continuous decoding once camera permission is granted. Each decoded result pauses the
 * scanner, and every error dialog resumes it from its OK callback, while the paths that succeed
 * replace the fragment and leave it paused. A ResponRepeat response re-certifies through
 * MainActivity and then repeats the same check.
 */
package jp.ne.gallenor.got

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.customview.AlertDialog1Btn
import jp.ne.gallenor.got.gps.GpsTermsFragment
import jp.ne.gallenor.got.util.DialogUtils
import jp.ne.gallenor.got.util.showAlertDialog
import org.json.JSONObject
import java.net.HttpCookie

class ScanQRCodeFragment : Fragment() {

    /**
     * Filled from the arguments by getParam; codes scanned on this screen are passed as method
     * parameters and never written back to these fields.
     */
    var hlCode: String = ""
    var serial: String = ""
    var from = 0
    var isFromHLAddTag = false

    companion object {
        const val TAG = "ScanQRCodeFragment"

        /**
         * The bundle becomes the fragment arguments, and getParam reads its keys during
         * onViewCreated.
         */
        fun newInstance(b: Bundle): ScanQRCodeFragment {
            return ScanQRCodeFragment().apply {
                arguments = b
            }
        }
    }

    /**
     * Holds a check-result JSON handed in by another screen; onViewCreated and onResume compare
     * its length with 2 to choose between the purchase dialog and scanning.
     */
    var paramPostCheckLightIsActivableJson = ""
    /**
     * Set from the arguments and passed on to showResult2Dialog when a stored result is present.
     */
    var adlReport = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_scan_qrcode, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the checks below and before onResume, which both read the fields it
        // sets.
        getParam()
        val ac = activity
        // The toolbar lives in the host activity, so it is only set up when the host is a
        // MainActivity.
        if (ac != null && ac is MainActivity) {
            val toolBar = ac.findViewById<ConstraintLayout>(R.id.toolBar)
            toolBar.visibility = View.VISIBLE
            val tvToolBarTitle = ac.findViewById<TextView>(R.id.tvToolBarTitle)
            tvToolBarTitle.text = "QRコードをスキャン"
            val loToolBarBack = ac.findViewById<ConstraintLayout>(R.id.loToolBarBack)
            loToolBarBack.visibility = View.VISIBLE
            ac.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                onBackKey()
            }
        }

        requireView().findViewById<View>(R.id.btnSubscribeNotification).setOnClickListener {
            (activity as? MainActivity)?.loadFragment(SubcribeNotificationFragment())
        }
        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)
            .setStatusText("QRコードを画面の読み取り範囲内に写すとスキャンします。")

        // A pending purchase result skips scanning and shows the purchase dialog directly
        if (paramPostCheckLightIsActivableJson.length > 2) {
            // Keeps the camera from decoding behind the purchase dialog.
            requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).pause()
            showResult2Dialog(
                paramPostCheckLightIsActivableJson,
                hlCode,
                serial,
                adlReport
            )
        }
    }

    /**
     * A missing key gives "", 0 or false, so every field always has a value even with no
     * arguments.
     */
    fun getParam() {
        hlCode = arguments?.getString("hellolight_code") ?: ""
        serial = arguments?.getString("serial_no") ?: ""
        from = arguments?.getInt("from") ?: 0
        adlReport = arguments?.getBoolean("adl_report") ?: false
        isFromHLAddTag = arguments?.getBoolean("param_is_from_hello_light_add_tag") ?: false
        paramPostCheckLightIsActivableJson =
            arguments?.getString("param_post_check_light_is_activable_json") ?: ""
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        Log.d("ScanQRCodeFragment", "onPause: ")
        // Stops the camera while the fragment is not in front; onResume starts it again.
        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The system permission dialog pauses the host, so once the user answers, the next
        // onResume checks again and starts scanning only if access was granted.
        if (hasPermission() && paramPostCheckLightIsActivableJson.length < 2) {
            checkShowQRFail()
            requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).resume()
            qrScanStart()
        }
    }

    /**
     * The arguments are never cleared here, so while param_fail_result is true the alert appears
     * on every resume that passes the check in onResume.
     */
    private fun checkShowQRFail() {
        val failResult = arguments?.getBoolean("param_fail_result") ?: false
        if (failResult) {
            context?.let {
                it.showAlertDialog(
                    null, getString(R.string.purchase_cancel),
                    getString(R.string.ok), null, null, null
                )
            }
        }
    }

    private fun qrScanStart() {
        Log.d("ScanQRCodeFragment", "qrScanStart: ")
        // decodeContinuous reports every decode until the view is paused, which is why the
        // callback pauses first.
        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)
            .decodeContinuous(object : BarcodeCallback {

                override fun barcodeResult(result: BarcodeResult) {
                    val text = result.text
                    Log.d("ScanQRCodeFragment", "barcodeResult.text=$text")
                    // Pausing stops further callbacks while the dialog or network request is
                    // pending; each failure path resumes the view from its dialog.
                    requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).pause()
                    // Expected format: hellolight_code,?,serial_no
                    val split = text.split(",")

                    // Kotlin split keeps empty pieces, so "A1,x,S9" gives code "A1" and serial
                    // "S9", "A1,x," still has three parts with an empty serial, and "A1,S9" or
                    // "a,b,c,d" fall to the error dialog.
                    if (split.size == 3) {
                        // A code already in LightListFragment.hlCodeExist is rejected before any
                        // request, and OK resumes scanning.
                        if (LightListFragment.hlCodeExist.contains(split.get(0))) {
                            context?.let {
                                it.showAlertDialog(
                                    null, "既に登録されています",
                                    getString(R.string.ok), null, {
                                        requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)
                                            .resume()
                                    }, null
                                )
                            }
                            return
                        }

                        // Only the first and third parts are sent; the middle part is ignored.
                        postCheckListActivate(split.get(0), split.get(2))
                    } else {
                        context?.let {
                            it.showAlertDialog(
                                "エラー",
                                "コードが間違っています。",
                                getString(R.string.ok),
                                null, {
                                    requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)
                                        .resume()
                                }, null
                            )
                        }
                    }
                }

                override fun possibleResultPoints(list: List<ResultPoint>) {

                }

            })
    }

    /**
     * The parameters shadow the hlCode and serial fields, so the response handling below uses the
     * scanned values, not the arguments.
     */
    fun postCheckListActivate(hlCode: String, serial: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // With no stored token the request is sent with an empty string.
        val tokenCertification = sp.getString("TOKEN_CERTIFICATION", "")

        EnvelopeAPI.getInstance().postCheckLightIsActivable(
            tokenCertification,
            hlCode,
            serial,
            object : EnvelopeAPI.CompletionWithJSON {
                override fun completion(result: EnvelopeAPI.Result, resultCode: Int?, resultMessage: String?, json: org.json.JSONObject) {
                    Log.d(TAG, "postCheckLightIsActivable: json=" + json)
                    if (result == EnvelopeAPI.Result.Success) {
                        val postCheckLightIsActivableResult =
                            json.optString("result")
                        // This flag comes from the server response, not from the adlReport field,
                        // and it decides whether the GPS terms screen comes first.
                        val adlReport =
                            json.optBoolean("adl_report")

                        // "0" leads to the terms screens and "2" leads to purchase. Any other
                        // result string gets the error dialog, whose OK resumes scanning.
                        if (postCheckLightIsActivableResult.equals("0")) {
                            // Both "0" branches pass the code, serial and FROM_QRCODE; only the
                            // GPS path also marks the request as coming from the add-tag flow.
                            if (adlReport) {
                                (activity as? MainActivity)?.loadFragment(
                                    GpsTermsFragment.newInstance(
                                        Bundle().apply {
                                            putString(
                                                "hellolight_code",
                                                hlCode
                                            )
                                            putString("serial_no", serial)
                                            putInt("from", EditLightFragment.FROM_QRCODE)
                                            putBoolean(
                                                "adl_report",
                                                adlReport
                                            )
                                            putBoolean(
                                                "param_is_from_hello_light_add_tag",
                                                true
                                            )
                                        }
                                    )
                                )
                            } else {
                                (activity as? MainActivity)?.loadFragment(
                                    AddLightTermFragment.newInstance(
                                        Bundle().apply {
                                            putString(
                                                "hellolight_code",
                                                hlCode
                                            )
                                            putString("serial_no", serial)
                                            putBoolean(
                                                "adl_report",
                                                adlReport
                                            )
                                            putInt("from", EditLightFragment.FROM_QRCODE)
                                        }
                                    )
                                )
                            }


                        } else if (postCheckLightIsActivableResult.equals("2")) {
                            // With the flag set, the whole response is forwarded as a string so
                            // the purchase data is kept while the terms screen runs.
                            if (adlReport) {
                                (activity as? MainActivity)?.loadFragment(
                                    GpsTermsFragment.newInstance(
                                        Bundle().apply {
                                            putString(
                                                "hellolight_code",
                                                hlCode
                                            )
                                            putString("serial_no", serial)
                                            putString(
                                                "param_post_check_light_is_activable_json",
                                                json.toString()
                                            )
                                            putInt("from", 6)
                                            putBoolean(
                                                "adl_report",
                                                adlReport
                                            )
                                            putBoolean(
                                                "param_is_from_hello_light_add_tag",
                                                true
                                            )
                                        }
                                    )
                                )
                            } else {
                                // Without the flag, the purchase dialog opens at once from the
                                // same response.
                                showResult2Dialog(
                                    json.toString(),
                                    hlCode,
                                    serial,
                                    adlReport
                                )
                            }
                        } else {
                            // The scanner stays paused until OK is tapped.
                            context?.showAlertDialog(
                                null, getString(R.string.err_not_define), getString(R.string.ok), null, {
                                    requireView().findViewById<DecoratedBarcodeView>(R.id.qrView).resume()
                                }, null
                            )
                        }
                    } // Success
                    else if (result == EnvelopeAPI.Result.ResponRepeat) {
                        // If the host is not a MainActivity, nothing is done and the scanner stays
                        // paused.
                        val ac = activity
                        if (ac != null && ac is MainActivity) {
                            val gooidTicket = ac.gooidManager.gooidTicket
                            val cookieMap = HashMap<String, String>()
                            val cookies: Array<HttpCookie>? = gooidTicket.httpsCookies
                            if (cookies != null) {
                                for (cookie in cookies) {
                                    // Cookies sharing a name overwrite each other, so the last one
                                    // in the array is kept.
                                    cookieMap[cookie.name] = cookie.value
                                }
                            }

                            // Re-certify, then retry the request
                            ac.postCertification(
                                cookieMap,
                                object : MainActivity.RePostApi {
                                    // The retry reuses the same code and serial, so the result is
                                    // handled exactly as a first request would be.
                                    override fun rePost() {
                                        postCheckListActivate(
                                            hlCode,
                                            serial
                                        )
                                    }
                                }
                            )
                        }
                    }
                    else {
                        // The server error JSON is turned into the message, and OK resumes
                        // scanning.
                        val error = JSONParser.parseErrorActivable(json)
                        context?.let {
                            it.showAlertDialog(
                                null, error,
                                getString(R.string.ok),
                                null, {
                                    requireView().findViewById<DecoratedBarcodeView>(R.id.qrView)
                                        .resume()
                                }, null
                            )
                        }
                    }
                }
            })
    }

    /**
     * Returns only the current grant state; a request started here gets its answer later, and
     * scanning starts on a later resume.
     */
    private fun hasPermission(): Boolean {
        var granted: Boolean
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            granted = true
            Log.d("ScanQRCodeFragment", "hasPermission: permission.CAMERA is granted.")
        } else {
            granted = false
            Log.d(
                "ScanQRCodeFragment",
                "hasPermission: permission.CAMERA is required. mAlreadyPermissionRequested=" + mAlreadyPermissionRequested
            )
            // The request is made at most once for each fragment instance, so a refusal does not
            // bring the system dialog back on each resume.
            if (!mAlreadyPermissionRequested) {
                mAlreadyPermissionRequested = true
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(Manifest.permission.CAMERA),
                    999
                )
            }
        }
        return granted
    }

    /**
     * Declared after hasPermission but set to false when the fragment is built, before any
     * lifecycle method runs.
     */
    private var mAlreadyPermissionRequested = false

    /**
     * Always goes to AddTagFragment, whatever screen opened this one.
     */
    fun onBackKey() {
        Log.d("ScanQRCodeFragment", "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(AddTagFragment())
    }

    /**
     * Used both for a result passed in through the arguments and for a "2" result received on this
     * screen without the GPS flag.
     */
    fun showResult2Dialog(
        jsonString: String,
        hlCode: String,
        serial: String,
        adlReport: Boolean
    ) {
        // The JSONObject constructor throws JSONException if the string is not valid JSON, so
        // callers must pass a full JSON object.
        val jsonObject = JSONObject(jsonString)

        Log.e("rrr", "showResult2Dialog json: " + Gson().toJson(jsonObject) + " ")
        DialogUtils.showDialog(
            // Nothing to show once the screen has been left.
            context ?: return,
            "商品を購入後、必ずwebページからアプリにお戻り下さい。\n購入途中で別ページに遷移した場合、正常に処理が行われない可能性があります。",
            "webページへ", false,
            object : AlertDialog1Btn.IClick {
                override fun clickBtnAction() {
                    // The values are read only when the button is tapped; optString returns "" for
                    // any missing key, so the next screen always gets a string.
                    val url = jsonObject.optString("url")
                    val svcid = jsonObject.optString("svcid")
                    val str_cd = jsonObject.optString("str_cd")
                    val gds_id = jsonObject.optString("gds_id")
                    val success_url = jsonObject.optString("success_url")
                    val failure_url = jsonObject.optString("failure_url")

                    (activity as? MainActivity)?.loadFragment(
                        PurchaseLightFragment.newInstance(
                            Bundle().apply {
                                putString("param_url", url)
                                putString("hellolight_code", hlCode)
                                putString("serial_no", serial)
                                putString("param_url_success", success_url)
                                putString("param_url_fail", failure_url)

                                putString("svcid", svcid)
                                putString("str_cd", str_cd)
                                putString("gds_id", gds_id)
                                putString(
                                    "pram_tag_screen",
                                    TAG
                                )

                                putBoolean(
                                    "adl_report",
                                    adlReport
                                )
                            }
                        )
                    )
                }
            })
    }
}
