/*
 * Lets the user pick one of two reporting intervals for a GPS device and shows which one is
 * currently set. onCreateView reads the GooLocation from the arguments, and onViewCreated builds
 * the option list, reshapes MainActivity's toolbar, shows the loading dialog and fetches the
 * device config. Tapping a row sends that row's interval through GpsAPI. Each request's completion
 * and failure paths dismiss the dialog, and onRecall reissues the same request.
 */
package jp.ne.gallenor.got.gps

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.TimelineFragment
import jp.ne.gallenor.got.adapter.EnergySettingAdapter
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.DeviceConfig
import jp.ne.gallenor.got.model.DeviceConfigInterValDataResponseModel
import jp.ne.gallenor.got.model.EnergySetting
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.showErrorAlert

class EnergySettingFragment: BaseFragment() {
    private lateinit var gooLocation: GooLocation
    private lateinit var adapterEnergySetting: EnergySettingAdapter
    private lateinit var deviceConfig: DeviceConfig

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing argument, or one of another type, makes this cast throw.
        gooLocation = arguments?.getSerializable("bundle_to_energy_setting_fragment") as GooLocation
        return inflater.inflate(R.layout.fragment_energy_setting, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        //list energy items
        val energyFrequency = ArrayList<EnergySetting>()
        // The third value is the interval sent to setDeviceConfigInterval and passed to the
        // adapter, so tapping this row sends 90 and the next row sends 180.
        energyFrequency.add(EnergySetting(getString(R.string.label_energy_setting_priority), getString(R.string.label_energy_setting_priority_time), 90))
        energyFrequency.add(EnergySetting(getString(R.string.label_energy_setting_normal), getString(R.string.label_energy_setting_normal_time), 180))

        // The toolbar changes apply only under MainActivity: the info panel and bottom navigation
        // are hidden, and the back button is shown and wired to onBackKey.
        activity?.let {
            if (it is MainActivity) {
                it.findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.label_energy_setting)
                it.findViewById<ConstraintLayout>(R.id.layoutInfo).visibility = View.GONE
                it.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
                it.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
                it.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                    onBackKey()
                }
            }
        }

        // The dialog stays up until a getDeviceConfig callback dismisses it.
        showDialogLoading()
        getDeviceConfig()

        // The position indexes energyFrequency, the same list the adapter displays, so rows and
        // intervals stay matched.
        val listener = object : OnClickRecyclerViewItemListener {
            override fun onClick(position: Int) {
                showDialogLoading()
                setDeviceConfigInterval(energyFrequency[position].time)
            }
        }

        adapterEnergySetting = EnergySettingAdapter(energyFrequency, listener)

        getView()!!.findViewById<RecyclerView?>(R.id.rcvEnergySetting)?.apply {
            setHasFixedSize(true)
            // With no context the layout manager is null.
            val layoutManager = context?.let { ctx ->
                LinearLayoutManager(ctx)
            }
            setLayoutManager(layoutManager)
            adapter = adapterEnergySetting
        }
    }

    private fun getDeviceConfig() {
        GpsAPI.getInstance().getDeviceConfig(gooLocation.imei, object : GpsAPI.CompletionWithJSON<DeviceConfig?> {
            // Reissues the fetch with the same IMEI and callback type.
            override fun onRecall() {
                getDeviceConfig()
            }

            // This uses adapterEnergySetting, so the adapter must be assigned before the callback
            // runs or the lateinit access throws.
            override fun completion(json: DeviceConfig?) {
                // A null response leaves the adapter unchanged, but the dialog is still dismissed.
                json?.let {
                    deviceConfig = it
                    adapterEnergySetting.setInterval(deviceConfig.interval)
                    adapterEnergySetting.notifyDataSetChanged()
                }
                dismissDialogLoading()
            }

            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let {
                    showErrorAlert(it, errorMessage)
                }
            }
        })
    }

    private fun setDeviceConfigInterval(interval: Int) {
        GpsAPI.getInstance().setDeviceConfigInterval(gooLocation.imei, interval, object : GpsAPI.CompletionWithJSON<DeviceConfigInterValDataResponseModel?> {
            override fun onRecall() {
                setDeviceConfigInterval(interval)
            }

            override fun completion(json: DeviceConfigInterValDataResponseModel?) {
                // The adapter marks the interval that was requested; the response body is not
                // read.
                adapterEnergySetting.setInterval(interval)
                adapterEnergySetting.notifyDataSetChanged()
                dismissDialogLoading()
            }

            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let {
                    showErrorAlert(it, errorMessage)
                }
            }
        })
    }


    /**
     * Hands a new TimelineFragment to MainActivity; under any other activity nothing happens.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(TimelineFragment())
    }

    companion object {
        val TAG = "EnergySettingFragment"
    }
}
