/*
 * Lets the user pick a prefecture and, optionally, a city from two spinners, then saves that
 * choice locally and sends it to the server as a zero-padded region code. Loading is a chain of
 * callbacks: the server's registered region is read first, then the prefecture list is fetched,
 * and selecting a prefecture fetches that prefecture's cities. The two spinners' listeners write
 * the current choice into the selected* fields, which the register button reads. A progress dialog
 * covers the chain from view creation until the first city list arrives.
 */
package jp.ne.gallenor.got

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.text.DecimalFormat
import java.util.ArrayList

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.ResasAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.ui.setting.SettingFragment

import org.json.JSONObject

class LocaleFragment : Fragment() {
    companion object {
        private const val TAG = "LocaleFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_locale, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        // ToolBar
        val activity = activity
        // The toolbar lives in the host activity, so it is shown and titled only when hosted by
        // MainActivity; its back area leads to onBackKey.
        if (activity is MainActivity) {
            val toolbar = activity.findViewById<ConstraintLayout>(R.id.toolBar)
            toolbar.visibility = View.VISIBLE
            val title = activity.findViewById<TextView>(R.id.tvToolBarTitle)
            title.text = "地域設定(天気・防災)"
            val back = activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
            back.visibility = View.VISIBLE
            val backButton = activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
            backButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackKey()
                }
            })
        }
        //プログレスダイアログ表示
        progressDialog = ProgressDialogFragment().newInstance(this, targetRequestCode)
        // Dismissed when the first city list has been applied, or on pause or destroy if that
        // never happens.
        progressDialog?.show(fragmentManager!!,"LocaleFragment")
        //Spinner初期化
        requireView().findViewById<Spinner>(R.id.prefSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val spinner = parent as Spinner
                // Items are always Pair objects because the adapter is built from prefDataSet;
                // first is the code used for lookups and registration, second is the display name.
                val pair: Pair<String, String> = spinner.selectedItem as Pair<String, String>
                selectedPref = pair.first
                selectedPrefName = pair.second
                // Each prefecture change starts a new city fetch, so the city spinner and dialog
                // dismissal depend on this callback.
                ResasAPI.getInstance().getCities(pair.first, object : ResasAPI.Completion {
                    override fun completion(result: ResasAPI.Result, number: Int?, text: String?, cities: List<Pair<String, String>>) {
                        // Cleared on every prefecture change so the city list and the chosen city
                        // are only that prefecture's. The result code is not checked, so whatever
                        // list arrives is shown.
                        cityDataSet.clear()
                        selectedCity = null
                        selectedCityName = null
                        for (entry in cities) {
                            cityDataSet.add(entry)
                        }
                        // A detached fragment has no context, so the list is cleared but no
                        // adapter is built and the dialog is left for onPause or onDestroy to
                        // dismiss.
                        val context = context
                        if (context != null) {
                            citySpinnerAdapter = KeyValuePairAdapter(
                                context,
                                R.layout.support_simple_spinner_dropdown_item,
                                cityDataSet
                            )
                            val spinner = requireView().findViewById<Spinner>(R.id.citySpinner)
                            spinner.adapter = citySpinnerAdapter
                            //Spinner選択
                            if (registeredCity != null) {
                                for (entry in cityDataSet) {
                                    if (registeredCity == entry.first) {
                                        val position = citySpinnerAdapter.getPosition(entry)
                                        requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(position)
                                    }
                                }
                            }
                            progressDialog?.dismiss()
                        }
                    }
                })
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        requireView().findViewById<Spinner>(R.id.citySpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val spinner = parent as Spinner
                // Only the choice is recorded here; nothing is sent until the register button is
                // pressed.
                val pair: Pair<String, String> = spinner.selectedItem as Pair<String, String>
                selectedCity = pair.first
                selectedCityName = pair.second
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        //登録地域取得
        EnvelopeAPI.getInstance().getRegion(object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result, number: Int?, text: String?, json: JSONObject?) {
                // The prefecture list is requested whether or not this call succeeds, so a failed
                // region lookup only loses the preselected city.
                if (result == EnvelopeAPI.Result.Success) {
                    val regionResult = JSONParser.parseRegion(json)
                    if (regionResult != null && regionResult.isNotEmpty()) {
                        try {
                            // Parsing to Int and back drops leading zeros, e.g. "01100" becomes
                            // "1100", so it can be compared with the city codes in cityDataSet. A
                            // non-numeric value is swallowed and registeredCity stays null.
                            registeredCity = Integer.parseInt(JSONParser.parseRegion(json)).toString()
                        } catch (e: Exception) {
                        }
                    }
                }
                //県リスト取得
                ResasAPI.getInstance().getPrefectures(object : ResasAPI.Completion {
                    override fun completion(result: ResasAPI.Result, number: Int?, text: String?, prefs: List<Pair<String, String>>) {
                        if (result == ResasAPI.Result.Success) {
                            // The adapter is rebuilt and reattached for each added entry, so the
                            // spinner ends up showing the full list after the last one.
                            for (entry in prefs) {
                                prefDataSet.add(entry)
                                val context = context
                                if (context != null) {
                                    prefSpinnerAdapter = KeyValuePairAdapter(
                                        context,
                                        R.layout.support_simple_spinner_dropdown_item,
                                        prefDataSet
                                    )
                                    val spinner = requireView().findViewById<Spinner>(R.id.prefSpinner)
                                    spinner.adapter = prefSpinnerAdapter
                                    //Spinner選択
                                    //currentLocale取得
                                    val currentRegionStr = PreferenceManager.getDefaultSharedPreferences(context).getString("region_pref", "")
                                    if (currentRegionStr != null && !currentRegionStr.isEmpty()) {
                                        for (entry in prefDataSet) {
                                            if (entry.first == currentRegionStr) {
                                                val position = prefSpinnerAdapter.getPosition(entry)
                                                // Changing the selection fires the prefecture
                                                // listener, which loads the cities and then
                                                // preselects registeredCity.
                                                requireView().findViewById<Spinner>(R.id.prefSpinner).setSelection(position)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
        })
        //登録ボタン
        requireView().findViewById<Button>(R.id.registerLocaleButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Pressing the button does nothing until a prefecture has been selected.
                if (selectedPref != null) {
                    //値の登録
                    val prefPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    prefPreferences?.putString("region_pref", selectedPref)
                    prefPreferences?.putString("region_pref_name", selectedPrefName)
                    prefPreferences?.putString("region_city_name", selectedCityName)
                    prefPreferences?.apply()
                    //確定して登録
                    val region: String
                    // With no city chosen, the prefecture code becomes the region, padded to two
                    // digits, e.g. "1" becomes "01".
                    if (selectedCity == null || selectedCity!!.isEmpty()) {
                        //県のみ
                        region = DecimalFormat("00").format(Integer.parseInt(selectedPref!!))
                    } else {
                        // A city code of up to two digits is padded to two, e.g. "3" becomes "03".
                        // A longer code is padded to five, e.g. "1100" becomes "01100" and "13101"
                        // stays "13101".
                        if (selectedCity!!.length <= 2) {
                            //市区町村で2桁のケース
                            region = DecimalFormat("00").format(Integer.parseInt(selectedCity!!))
                        } else {
                            //市区町村で5桁のケース
                            region = DecimalFormat("00000").format(Integer.parseInt(selectedCity!!))
                        }
                    }
                    Log.d(
                        TAG, "registerLocaleButton: region=" + region +
                                ", selectedPref=" + selectedPref +
                                ", selectedPrefName=" + selectedPrefName +
                                ", selectedCity=" + selectedCity +
                                ", selectedCityName=" + selectedCityName
                    )
                    EnvelopeAPI.getInstance().putRegion(region, object : EnvelopeAPI.Completion {
                        override fun completion(result: EnvelopeAPI.Result, number: Int?, text: String?) {
                            Log.d(TAG, "putRegion: result=" + result)
                            // On failure the screen stays open and nothing is shown to the user;
                            // only the log records the result.
                            if (result == EnvelopeAPI.Result.Success) {
                                //情報更新
                                val activity = activity
                                if (activity is MainActivity) {
                                    // The activity reloads its information for the new region
                                    // before the screen returns to the settings fragment.
                                    activity.getInformation()
                                }
                                //画面遷移
                                val mainActivity = this@LocaleFragment.activity
                                if (mainActivity is MainActivity) {
                                    mainActivity.loadFragment(SettingFragment())
                                }
                            }
                        }
                    })
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause: ")
        // Dismissed here so the dialog does not outlive the visible screen when the city callback
        // never arrives.
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Only logs the result and passes it on; this fragment starts no activity itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    //戻るキー
    fun onBackKey() {
        // Both the toolbar back area and the host's back handling come here; without a
        // MainActivity host nothing happens.
        Log.d(TAG, "onBackKey: ")
        val activity = activity
        if (activity is MainActivity) {
            activity.loadFragment(SettingFragment())
        }
    }

    //プロパティ
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * Assigned only inside the prefecture callback and read there right after assignment.
     */
    private lateinit var prefSpinnerAdapter: KeyValuePairAdapter
    /**
     * Grows by appending each fetched prefecture and is never cleared.
     */
    private val prefDataSet: MutableList<Pair<String, String>> = ArrayList()
    private lateinit var citySpinnerAdapter: KeyValuePairAdapter
    /**
     * Cleared and refilled for each prefecture change, so it always holds one prefecture's cities.
     */
    private val cityDataSet: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Holds the code of the chosen prefecture; the register button needs it to be non-null before
     * it does anything.
     */
    private var selectedPref: String? = null
    private var selectedPrefName: String? = null
    /**
     * Reset to null on every prefecture change, so a city from another prefecture is never
     * registered.
     */
    private var selectedCity: String? = null
    private var selectedCityName: String? = null
    /**
     * Holds the server's registered region with leading zeros removed, used once per city list to
     * preselect the matching city.
     */
    private var registeredCity: String? = null
}
