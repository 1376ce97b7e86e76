/*
 * Lets the user search for a spot by typing, showing place autocomplete suggestions biased around
 * a center location passed in through newInstance. Each edit of the text field sends a prediction
 * request, and answers that no longer match the field's text are dropped. Matching answers refill
 * a list that the result adapter displays. Picking a suggestion hands its place id and primary
 * text to the target fragment through onActivityResult, then leaves the screen through
 * MainActivity's back stack.
 */
package jp.ne.gallenor.got.gps

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.content.Intent

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.FacebookSdk
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient

import jp.ne.gallenor.got.Constant
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.adapter.SpotSearchResultAdapter
import jp.ne.gallenor.got.util.ARGS_LATLNG
import jp.ne.gallenor.got.util.ARGS_SEARCH_TEXT
import jp.ne.gallenor.got.util.toBounds

import kotlinx.android.synthetic.main.fragment_spot_search.view.*

class SpotSearchFragment : BaseFragment(), TextWatcher, SpotSearchResultAdapter.IOnPredictionClickListener {

    companion object {

        val TAG = "SpotSearchFragment"

        /**
         * Packs the center and the initial text under ARGS_LATLNG and ARGS_SEARCH_TEXT, the same
         * keys onViewCreated reads back.
         */
        fun newInstance(latLng: LatLng, searchText: String) : SpotSearchFragment {
            val args = bundleOf(
                ARGS_LATLNG to latLng,
                ARGS_SEARCH_TEXT to searchText
            )

            val spotSearchFragment = SpotSearchFragment()
            spotSearchFragment.arguments = args

            return spotSearchFragment
        }

    }

    // Passed to the adapter in bindView and later refilled in place with clear and addAll, never
    // reassigned.
    private var autoCompletePredictions = ArrayList<AutocompletePrediction>()
    private lateinit var spotSearchResultAdapter: SpotSearchResultAdapter
    private var placesClient: PlacesClient? = null
    private var centerLocation: LatLng? = null
    private var searchText: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_spot_search, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Places is initialized before the client is created, and the arguments are read before
        // bindView, which needs searchText.
        Places.initialize(FacebookSdk.getApplicationContext(), getString(R.string.google_map_key))
        placesClient = context?.let { Places.createClient(it) }

        centerLocation = arguments?.getParcelable(ARGS_LATLNG)
        searchText = arguments?.getString(ARGS_SEARCH_TEXT)

        bindView()
    }

    private fun initPlacePrediction(query: String) {
        centerLocation?.let {
            // The search is biased to the bounds that toBounds builds from the center and 1000.0;
            // with no center no request is sent at all.
            val bounds = toBounds(it, 1000.0)
            val request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setQuery(query)
                .setTypeFilter(TypeFilter.ESTABLISHMENT)
                .build()
            placesClient?.findAutocompletePredictions(request)
                ?.addOnSuccessListener(object : OnSuccessListener<FindAutocompletePredictionsResponse> {
                    // Replies can come back out of order. If the answer for "ca" arrives after
                    // "caf" is typed, the query no longer equals the field, so the list is left
                    // alone. After the view is gone, the field text is null, and the reply is
                    // dropped too.
                    override fun onSuccess(response: FindAutocompletePredictionsResponse) {
                        // An answer for text that has changed since is dropped.
                        if (query != view?.edtSpot?.text?.toString()) return
                        autoCompletePredictions.clear()
                        autoCompletePredictions.addAll(response.autocompletePredictions)
                        spotSearchResultAdapter.notifyDataSetChanged()

                        for (prediction in response.autocompletePredictions) {
                            Log.i(TAG, prediction.placeId)
                            Log.i(TAG, prediction.getPrimaryText(null).toString())
                        }
                    }
                })?.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        // Errors that are not ApiException are not logged.
                        if (exception is ApiException) {
                            Log.e(TAG, "Place not found: " + exception.statusCode)
                        }
                    }
                })
        }
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    private fun bindView() {
        // Text equal to the hint string is not copied into the field. Because setText runs before
        // the watcher is attached, the initial text starts no search until the user edits it.
        if (getString(R.string.hint_search_spot) != searchText) {
            requireView().edtSpot.setText(searchText)
        }

        requireView().edtSpot.addTextChangedListener(this)
        requireView().edtSpot.requestFocus()

        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard up on entry; onPause hides it again through hideKeyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        spotSearchResultAdapter = SpotSearchResultAdapter(autoCompletePredictions, this)
        with(requireView().rcvSpots) {
            if (this != null) {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this.context)
                adapter = spotSearchResultAdapter
            }
        }

        requireView().imvClearText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(
                v: View?
            ) {
                // Clearing the text fires onTextChanged, so one request for the empty query is
                // started just before leaving the screen.
                requireView().edtSpot.setText("")
                (activity as MainActivity).backStackFragment()
            }
        })
    }

    // Uses the activity's focused view for the window token; with nothing focused, no keyboard is
    // hidden.
    fun hideKeyboard() {
        val view = activity?.currentFocus

        if (view != null) {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as MainActivity).backStackFragment()
    }

    // Called on every keystroke, so each change starts its own request. The list is made visible
    // the first time the text changes.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        initPlacePrediction(s.toString())
        if (requireView().rcvSpots.visibility == View.GONE) {
            requireView().rcvSpots.visibility = View.VISIBLE
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun onClickPrediction(autocompletePrediction: AutocompletePrediction) {
        val data = Intent()
        data.putExtra(Constant.ARGS_PLACE_ID, autocompletePrediction.placeId)
        data.putExtra(Constant.ARGS_PLACE_NAME, autocompletePrediction.getPrimaryText(null).toString())
        // The result is delivered to the target fragment before this fragment is popped. With no
        // target fragment, the result is dropped, but the screen still closes.
        this.targetFragment?.onActivityResult(Constant.REQUEST_SEARCH_SPOT, Activity.RESULT_OK, data)
        (activity as MainActivity).backStackFragment()
    }

}
