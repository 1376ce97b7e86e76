/*
 * Shows the user's contracts in two lists, one for light contracts and one for GPS contracts, and
 * lets the user delete some of them. onViewCreated sets up the toolbar, then initView builds both
 * adapters over the list fields, then initData sends the stored token. A successful response fills
 * both lists and switches the section views on or off. A ResponRepeat answer posts the GooID
 * ticket cookies through postCertification, which saves a fresh token and then repeats the load.
 * Tapping a row either opens the confirm page or, for a Shopify row with status 1, offers a delete
 * that ends in a reload.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.ne.gallenor.got.adapter.ContractStatusAdapter
import jp.ne.gallenor.got.adapter.GpsContractStatusAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.model.ContractStatusList
import jp.ne.gallenor.got.model.RightListResponse
import jp.ne.gallenor.got.ui.setting.SettingFragment
import jp.ne.gallenor.got.util.DialogUtils
import jp.ne.gallenor.got.util.showAlertDialog

import org.json.JSONObject

class ContractStateFragment : Fragment() {

    private lateinit var gooidManager: GooidManager
    /**
     * Last value read from preferences by initData, or an empty string when no token has been
     * saved yet.
     */
    var token: String? = null
    /**
     * Rows for the light list. It is cleared and refilled in place, then notifyDataSetChanged is
     * called, so the list object itself is never replaced.
     */
    var list : ArrayList<ContractStatusList> = arrayListOf()
    var gpsContractList: ArrayList<ContractStatusList> = arrayListOf()
    lateinit var gpsAdapter: GpsContractStatusAdapter
    lateinit var adapter: ContractStatusAdapter
    /**
     * successUrl from the last successful response, handed to the confirm page. It stays null
     * until the first load succeeds.
     */
    var urlSuccess: String? = null

    companion object {
        private const val TAG = "ContractStateFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_contract_state, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        // The toolbar is set up only when the host is MainActivity. Under any other activity, this
        // step is skipped.
        val context = activity
        if (context is MainActivity) {
            val main = (activity as MainActivity?)!!
            main.findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            main.findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.setting_contract_status)
            main.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            main.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                onBackKey()
            }
        }
        gooidManager = GooidManager.getInstance(this.context)
        // initView must run first, because the parser methods call notifyDataSetChanged on the
        // lateinit adapters that it assigns.
        initView()
        initData()
    }

    fun initData() {
        val mPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // With no saved token, the empty default is still sent, and the server's answer decides
        // what follows.
        token = mPreferences.getString("TOKEN_CERTIFICATION", "")
        EnvelopeAPI.getInstance().postGooRight(token, object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, responseCode: Int?, errorDetail: String?, json: JSONObject?) {
                Log.d(TAG, "postGooRight: json=$json")
                if (result == EnvelopeAPI.Result.Success) {
                    // Both parsers read this one response, and the light list is built before the
                    // GPS list.
                    val data = Gson().fromJson(json.toString(), RightListResponse::class.java)
                    Log.d(TAG, "initData: $data")
                    urlSuccess = data.successUrl
                    parserLightList(data)
                    parserGPSList(data)
                } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                    val cookieList = gooidManager.gooidTicket
                    val parms = HashMap<String, String>()
                    val cookies = cookieList.httpsCookies
                    if (cookies != null) {
                        var i = 0
                        val count = cookies.size
                        while (i < count) {
                            parms[cookies[i].name] = cookies[i].value
                            i++
                        }
                    }
                    postCertification(parms, object: MainActivity.RePostApi{
                        override fun rePost() {
                            // Calls initData again, which reads the new token from preferences.
                            initData()
                        }
                    })
                } else {
                    // For any other result, the error text parsed from the JSON is shown, but only
                    // while the fragment still has a context.
                    val msgError = JSONParser.parseErrorActivable(json)
                    context?.let {
                        it.showAlertDialog(
                            message = msgError,
                            positiveText = getString(R.string.ok),
                            clickPositive = { }
                        )
                    }
                }
            }
        })
    }

    /**
     * Rows from rightsList come first, then rows from shopifyList, and a null source is skipped.
     * For example, two rights rows and one Shopify row give three rows, and viewLight is shown.
     */
    fun parserLightList(response: RightListResponse) {
        list.clear()
        response.rightsList?.let {
            list.addAll(it.helloLightList)
        }
        response.shopifyList?.let {
            list.addAll(it.helloLightList)
        }
        adapter.notifyDataSetChanged()
        if (list.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.viewLight)?.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.viewLight)?.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the GPS list in the same way. It must run after parserLightList, because the
     * no-content check below also reads list.
     */
    fun parserGPSList(response: RightListResponse) {
        gpsContractList.clear()
        response.rightsList?.let {
            gpsContractList.addAll(it.gpsList)
        }
        response.shopifyList?.let {
            gpsContractList.addAll(it.gpsList)
        }
        gpsAdapter.notifyDataSetChanged()

        if (gpsContractList.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.viewGps)?.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.viewGps)?.visibility = View.VISIBLE
        }

        // lnNoContent is shown only when both lists are empty, and in that case both sections are
        // already hidden.
        if (gpsContractList.isEmpty() && list.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.lnNoContent)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<LinearLayout>(R.id.lnNoContent)?.visibility = View.GONE
        }
    }

    /**
     * The click handlers choose by subtype. Rights rows open the confirm page, Shopify rows may
     * offer a delete, and any other subtype is ignored.
     */
    fun initView() {
        Log.w("LISTZIER", "size: ${list.size}")
        adapter = ContractStatusAdapter(list) {
            if (it is ContractStatusList.RightListContactState) {
                openConfirmContractPage()
            } else if (it is ContractStatusList.ShopifyContractState) {
                handleShowDialog(it.status, R.drawable.app_denkyu) {
                    // A light delete is keyed by serialNo, while a GPS delete on the line below is
                    // keyed by imei.
                    deleteItem("TYPE_LIGHT", (it as ContractStatusList.ShopifyContractState).applicationId, it.serialNo)
                }
            }
        }
        gpsAdapter = GpsContractStatusAdapter(gpsContractList) {
            if (it is ContractStatusList.RightListGpsContactState) {
                openConfirmContractPage()
            } else if (it is ContractStatusList.ShopifyGpsContractState) {
                handleShowDialog(it.status, R.drawable.app_gps) {
                    deleteItem("TYPE_GPS", (it as ContractStatusList.ShopifyGpsContractState).applicationId, it.imei)
                }
            }
        }
        // view is non-null here because initView runs from onViewCreated. Both lists scroll
        // vertically, with nested scrolling turned off.
        view?.run {
            view?.findViewById<RecyclerView>(R.id.rcLight).apply {
                this?.layoutManager = LinearLayoutManager(this@ContractStateFragment.context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
                this?.itemAnimator = DefaultItemAnimator()
                this?.isNestedScrollingEnabled = false
                this?.setHasFixedSize(false)
                this?.adapter = this@ContractStateFragment.adapter
            }

            view?.findViewById<RecyclerView>(R.id.rcvGpsContracts).apply {
                this?.layoutManager = LinearLayoutManager(this@ContractStateFragment.context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
                this?.itemAnimator = DefaultItemAnimator()
                this?.isNestedScrollingEnabled = false
                this?.setHasFixedSize(false)
                this?.adapter = gpsAdapter
            }
        }

    }

    /**
     * The type string tells the API which kind of contract to delete. On success, both lists are
     * fetched again and redrawn.
     */
    fun deleteItem(type: String, applicationId: String?, serialNoOrimei: String?) {
        EnvelopeAPI.getInstance().deleteShopify(type, applicationId, serialNoOrimei, object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, responseCode: Int?, errorDetail: String?, json: JSONObject?) {
                if (result == EnvelopeAPI.Result.Success) {
                    initData()
                } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                    val cookieList = gooidManager.gooidTicket
                    val parms = HashMap<String, String>()
                    val cookies = cookieList.httpsCookies
                    if (cookies != null) {
                        var i = 0
                        val count = cookies.size
                        while (i < count) {
                            parms[cookies[i].name] = cookies[i].value
                            i++
                        }
                    }
                    postCertification(parms, object: MainActivity.RePostApi{
                        override fun rePost() {
                            initData()
                        }
                    })
                } else {
                    // The error text comes from the JSON and is shown only while a context is
                    // attached.
                    val msgError = JSONParser.parseErrorActivable(json)
                    context?.let {
                        it.showAlertDialog(
                            message = msgError,
                            positiveText = getString(R.string.ok)
                        )
                    }
                }
            }
        })
    }

    /**
     * Only status 1 shows the delete confirmation, with the given icon, and onClick runs when the
     * user confirms. Any other status does nothing.
     */
    fun handleShowDialog(status: Int, imageResource: Int, onClick: () -> Unit) {
        if (status == 1) {
            DialogUtils.showDialogConstractDelete(requireContext(), imageResource, onClick)
        } else {
            return
        }
    }

    /**
     * Works only when hosted by MainActivity. The bundle carries the page URL and urlSuccess,
     * which may still be null.
     */
    fun openConfirmContractPage() {
        val main = activity as? MainActivity
        if (main != null) {
            val bundle = Bundle()
            // With the literal "product", only the second branch matches, so that branch's URL is
            // the one used.
            if ("product".startsWith("develop")) {
                bundle.putString("param_url", "https://dev.service.example/gbs/serviceUsageCondition/index")
                bundle.putString("param_url_success", urlSuccess)
            } else if ("product".startsWith("product")) {
                bundle.putString("param_url", "https://service.example/gbs/serviceUsageCondition/index")
                bundle.putString("param_url_success", urlSuccess)
            }
            main.loadFragment(ConfirmContractFragment.newInstance(bundle))
        }
    }


    /**
     * Sends the cookie map. The token that comes back is stored under TOKEN_CERTIFICATION, the
     * same key that initData reads.
     */
    fun postCertification(map: HashMap<String, String>, listener: MainActivity.RePostApi) {
        EnvelopeAPI.getInstance().postCertification(map, object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, response_code: Int?, error_detail: String?, json: JSONObject) {
                Log.d(TAG, "onSuccess: postCertificate: result=$result, response_code=$response_code, error_detail=$error_detail")
                if (result == EnvelopeAPI.Result.Success) {
                    val mToken = json.getString("token")
                    // The app's preferences, since the user may have left this screen meanwhile.
                    val mPreferences = PreferenceManager.getDefaultSharedPreferences(App.instance)
                    val editor = mPreferences.edit()
                    editor.putString("TOKEN_CERTIFICATION", mToken)
                    editor.apply()
                    // Called only on success, and while the screen is there. On any other result
                    // the caller gets no callback.
                    if (context != null) listener.rePost()
                }
            }
        })
    }

    /**
     * Leaves the screen by loading a new SettingFragment. Nothing happens when the host is not
     * MainActivity.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        val main = activity as? MainActivity
        main?.loadFragment(SettingFragment())
    }

}
