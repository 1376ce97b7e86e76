/*
 * Lists the user's lights in a vertical RecyclerView, fetched from EnvelopeAPI.postLightList with
 * the certification token stored in default shared preferences. onViewCreated builds the adapter
 * and then starts the request, so the adapter exists before the callback writes to it. The
 * callback replaces the adapter's list, switches to the empty view when no lights come back, and
 * records the lights' hlCode values in the shared hlCodeExist string. When the server answers
 * ResponRepeat, the activity re-certifies with its goo ID cookies and the request is repeated.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.ne.gallenor.got.adapter.LightAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.model.Light

import org.json.JSONObject

class LightListFragment : Fragment() {

    /**
     * Assigned in onViewCreated before getLightList runs, so the response callback can replace its
     * list.
     */
    lateinit var lightAdaper:LightAdapter
    /**
     * Set to false when the add button is tapped or the view is destroyed, so a list response that
     * arrives after navigating away does not touch this view. Reset to true in onResume.
     */
    var updateView = true
    /**
     * Created in onViewCreated and shown for each list request; the callback dismisses it whatever
     * the result.
     */
    private var progressDialog: ProgressDialogFragment?=null
    companion object {
        private const val TAG = "LightListFragment"
        /**
         * Held in the companion, so one value is shared by all instances; getLightList clears it
         * at the start of each request and fills it only on success.
         */
        var hlCodeExist = ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_light_list, container, false)
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart: ")
    }
    override fun onResume() {
        super.onResume()
        // Turns updates back on after the add button or a destroyed view turned them off.
        updateView = true
        Log.d(TAG, "onStart: ")
        (activity as? MainActivity)?.apply {

            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvToolBarTitle).text = "でんきゅう一覧"
            findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            // Replaces the toolbar back handler on each resume so that it calls this fragment's
            // onBackKey, which opens DeviceFragment.
            findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                this@LightListFragment.onBackKey()
            }
            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        }
    }
    override fun onDestroyView() {
        Log.d(TAG, "onDestroyView: ")
        updateView = false
        super.onDestroyView()
    }
    override fun onDestroy() {
        Log.d(TAG, "onDestroyView: ")
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate: ")
        super.onCreate(savedInstanceState)
    }

    /**
     * When true, onViewCreated hides the list and shows the empty view with a fixed title instead.
     */
    var notRegister = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        progressDialog = ProgressDialogFragment().newInstance(this, targetRequestCode)

        // Turning updateView off first means a list response still in flight will not update this
        // view. A logged-in user goes to AddTagFragment; otherwise the goo ID login is started
        // with AddLight as its origin.
        requireView().findViewById<Button>(R.id.btnAddLight).setOnClickListener {
            updateView = false
            (activity as? MainActivity)?.apply {
                if (isGooIdLogined()) {
                    loadFragment(AddTagFragment())
                } else {
                    gooIdLogin(MainActivity.From.AddLight)
                }
            }

        }

        // Not registered: show the empty view
        if (notRegister) {
            requireView().findViewById<RecyclerView>(R.id.rcvLight).visibility = View.GONE
            requireView().findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEmptyTitle)
                    .setText("Empty")
        } else {
            requireView().findViewById<RecyclerView>(R.id.rcvLight).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.emptyView).visibility = View.GONE
            // The empty title is set here so it is ready if the response later shows the empty
            // view.
            requireView().findViewById<TextView>(R.id.tvEmptyTitle)
                    .setText(getString(R.string.empty_light_list))
        }

        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rcvLight).layoutManager = linearLayoutManager


        // Starts empty and is filled by the response; tapping a row opens EditLightFragment with
        // that light in its arguments.
        lightAdaper = LightAdapter(arrayListOf()) { light: Light ->
            (activity as? MainActivity)?.loadFragment(
                EditLightFragment.newInstance(
                    Bundle().apply {
                        putParcelable(
                            "light",
                            light
                        )
                    }
                )
            )
        }

        requireView().findViewById<RecyclerView>(R.id.rcvLight).adapter = lightAdaper

        getLightList()
    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(DeviceFragment())
    }

    fun getLightList() {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing token is sent as an empty string.
        val token = pref.getString("TOKEN_CERTIFICATION", "")
       progressDialog?.show(fragmentManager!!, TAG)

        hlCodeExist = ""
        EnvelopeAPI.getInstance()
                .postLightList(token, object : EnvelopeAPI.CompletionWithJSON {
                    override fun completion(
                        result: EnvelopeAPI.Result,
                        code: Int?,
                        message: String?,
                        json: JSONObject?
                    ) {
                        Log.d(TAG, "postLightList: json=" + json)
                        // When false, the result is ignored, but the dialog is still dismissed at
                        // the end of the callback.
                        if(updateView) {
                            if (result == EnvelopeAPI.Result.Success) {
                                val lightList = JSONParser.parseLightHistory(json)
                                lightAdaper.list = lightList
                                lightAdaper.notifyDataSetChanged()
                                // An empty result hides the list and the secondary empty text,
                                // leaving only the title. A non-empty result keeps the visibility
                                // set in onViewCreated.
                                if (lightList.size == 0) {
                                    requireView().findViewById<RecyclerView>(R.id.rcvLight).visibility = View.GONE
                                    requireView().findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.emptyTitleText)
                                            .visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.tvEmptyTitle)
                                            .setText(getString(R.string.empty_light_list))
                                }
                                for (light in lightList) {
                                    // Codes are joined with single spaces and the trailing space
                                    // is trimmed: codes "A1" and "B2" give "A1 B2 " and then "A1
                                    // B2", while no lights leave an empty string.
                                    hlCodeExist += light.hlCode + " "
                                }

                                hlCodeExist = hlCodeExist.trim()
                            } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                                // Re-certify with the goo ID cookies, then retry the request
                                (activity as? MainActivity)?.apply {
                                    val session = gooidManager.gooidTicket
                                    val map = HashMap<String, String>()
                                    // Each cookie becomes a name-to-value entry; a repeated name
                                    // keeps the last value.
                                    session.httpsCookies?.forEach {
                                        map.put(it.name, it.value)
                                    }
                                    postCertification(map, object : MainActivity.RePostApi {
                                        override fun rePost() {
                                            // The retry runs the whole request again, which shows
                                            // the progress dialog and clears hlCodeExist once
                                            // more.
                                            this@LightListFragment.getLightList()
                                        }
                                    })
                                }
                            }
                        }
                        progressDialog?.dismiss()
                    }
                })
    }
}
