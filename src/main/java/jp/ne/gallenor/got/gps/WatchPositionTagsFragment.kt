/*
 * Shows the user's position tags, fetched through GpsAPI.getDeviceList into a list that a
 * RecyclerView adapter displays. On entry it sets up the activity toolbar and bottom navigation
 * and starts the fetch under a loading dialog. When the reply comes, it refreshes the list and
 * switches between the list and a no-tags label. Adding a tag and reading the terms both open
 * GpsTermsFragment, with or without the accept button. Tapping a tag opens its edit screen, and
 * back returns to the device screen.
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

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.ne.gallenor.got.DeviceFragment
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.adapter.PositionTagAdapter
import jp.ne.gallenor.got.api.GpsAPI
import jp.ne.gallenor.got.interfaces.OnClickRecyclerViewItemListener
import jp.ne.gallenor.got.model.GooLocation
import jp.ne.gallenor.got.util.showErrorAlert

import kotlinx.android.synthetic.main.fragment_watch_position_tag.view.*

class WatchPositionTagsFragment : BaseFragment(), OnClickRecyclerViewItemListener {

    companion object {

        val TAG = "PositionTagsFragment"

    }

    // Shared with the adapter and refilled in place, so the indexes in onClick match the rows
    // shown.
    private var positionTags = ArrayList<GooLocation>()
    private lateinit var positionTagAdapter : PositionTagAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_watch_position_tag, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null && activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.tvToolBarTitle).text = getString(R.string.label_position_tags)
            (activity as MainActivity).findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.VISIBLE
            (activity as MainActivity).findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackKey()
                }
            })
            (activity as MainActivity).findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        }

        // The dialog stays up until completion or onFailed; onRecall leaves it showing while the
        // request is retried.
        showDialogLoading()
        getDeviceList()

        positionTagAdapter = PositionTagAdapter(positionTags, this)
        requireView().rcvPositionTags.layoutManager = LinearLayoutManager(this.context)
        requireView().rcvPositionTags.adapter = positionTagAdapter

        requireView().btnAddPositionTag.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The add button opens the terms with the accept button, while the terms card
                // shows them read-only.
                openTermsPage(true)
            }
        })

        requireView().cardShowTermsAndCondition.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openTermsPage(false)
            }
        })

    }

    private fun openTermsPage(isAcceptButtonVisible: Boolean) {
        var gpsTermsFragment = GpsTermsFragment()
        gpsTermsFragment.acceptButtonVisible = isAcceptButtonVisible
        (activity as? MainActivity)?.addFragmentBackStack(gpsTermsFragment)
    }

    private fun getDeviceList() {
        GpsAPI.getInstance().getDeviceList(object : GpsAPI.CompletionWithJSON<List<GooLocation>> {
            override fun onRecall() {
                // Starts the whole request again under the same loading dialog.
                getDeviceList()
            }

            override fun completion(json: List<GooLocation>?) {
                dismissDialogLoading()

                // A null reply keeps the previous tags but still updates the visibility below.
                if (json != null) {
                    positionTags.clear()
                    positionTags.addAll(json)
                    positionTagAdapter.notifyDataSetChanged()
                }

                // The reply can arrive after the view is destroyed, and requireView in updateView
                // would then throw.
                if (view != null) updateView()
            }

            // A failure leaves the list and visibility unchanged. The alert needs a context, so it
            // is skipped once the fragment is detached.
            override fun onFailed(errorMessage: String?) {
                dismissDialogLoading()
                context?.let {
                    showErrorAlert(it, errorMessage)
                }
            }
        })
    }

    private fun updateView() {
        // With zero tags the label shows and the list hides; with three tags the reverse. Until
        // the first reply, the layout's own visibility applies.
        requireView().tvNoTags.visibility = if (positionTags.size > 0) View.GONE else View.VISIBLE
        requireView().rcvPositionTags.visibility = if (positionTags.size == 0) View.GONE else View.VISIBLE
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

    // Replaces the screen with a new DeviceFragment through loadFragment instead of popping the
    // back stack.
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        (activity as? MainActivity)?.loadFragment(DeviceFragment())
    }

    override fun onClick(position: Int) {
        (activity as? MainActivity)?.loadFragment(PositionTagEditFragment.newInstance(positionTags[position]))
    }

}
