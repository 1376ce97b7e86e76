/*
 * Shows notifications in a RecyclerView, one page at a time, and fetches the next page from
 * EnvelopeAPI when the user scrolls to the end. The scroll listener and the request callback share
 * three fields: isLoading blocks a new request while one is pending, page is the next page to ask
 * for, and list backs the adapter. onViewCreated sets up the toolbar, layout manager, scroll
 * listener and adapter before the first request. A ResponRepeat result re-certifies through
 * MainActivity with the ticket's cookies, then repeats the request.
 */
package jp.ne.gallenor.got

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpCookie

import jp.ne.gallenor.got.adapter.NotifyAdapter
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.model.NewModel
import jp.ne.gallenor.got.ui.setting.SettingFragment

import org.json.JSONObject

class ListNotifyFragment : Fragment() {

    /**
     * While true, reaching the end of the list starts no request; a Success or any result other
     * than ResponRepeat sets it back to false.
     */
    var isLoading = false

    /**
     * Zero-based index of the next page to request; it only advances after a non-empty page, so an
     * empty reply means the same page is requested again.
     */
    var page = 0

    /**
     * Handed to NotifyAdapter in onViewCreated; the scroll check compares its size with the last
     * visible position.
     */
    var list = ArrayList<NewModel>()

    /**
     * Assigned in onViewCreated before the first getNewList call, because the Success branch reads
     * adapter.list.
     */
    lateinit var adapter: NotifyAdapter

    companion object {
        private const val TAG = "ListNotifyFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list_notify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Custom toolbar phần đầu trang
        val activity = activity
        // The is-check also smart-casts activity so MainActivity's views and methods can be used;
        // other hosts get no toolbar setup.
        if (activity != null && activity is MainActivity) {
            activity.findViewById<ConstraintLayout>(R.id.toolBar).visibility =
                View.VISIBLE
            activity.findViewById<TextView>(R.id.tvToolBarTitle).text =
                getString(R.string.list_notify)
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility =
                View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                .setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        onBackKey()
                    }
                })
        }

        //Tạo giao diện cho khu vực rcv
        requireView().findViewById<RecyclerView>(R.id.rcvList).apply {
            layoutManager = LinearLayoutManager(this@ListNotifyFragment.context, RecyclerView.VERTICAL, false)
        }

        //Thêm sự kiện scroll cho rcv
        requireView().findViewById<RecyclerView>(R.id.rcvList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                //Chỗ này dùng để load thêm dữ liệu
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                if (!isLoading) {
                    // With 20 items, a fully visible position 19 starts a load. With an empty list
                    // both sides are -1, so a scroll callback also requests.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == list.size - 1) {
                        getNewList()
                        // The response clears this flag (after ResponRepeat, the retried
                        // request's response), so scrolling can request a page again.
                        isLoading = true
                    }
                }
            }
        })

        // Must come before getNewList below, since its callback appends through adapter.list.
        adapter = NotifyAdapter(list)
        requireView().findViewById<RecyclerView>(R.id.rcvList).adapter = adapter

        getNewList()
    }

    /**
     * Method gọi api lấy dữ liệu cho list thông báo
     */
    fun getNewList() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Read on every call, so each request, retries included, sends the token stored at that
        // moment.
        val tokenCertification = sharedPreferences.getString("TOKEN_CERTIFICATION", "")
        EnvelopeAPI.getInstance()
            .postNewList(
                tokenCertification,
                page.toString(),
                object : EnvelopeAPI.CompletionWithJSON {
                    override fun completion(
                        result: EnvelopeAPI.Result,
                        code: Int?,
                        message: String?,
                        json: JSONObject?
                    ) {
                        Log.d(TAG, "postNewList: json=$json")
                        when (result) {
                            EnvelopeAPI.Result.Success -> {
                                val subList =
                                    JSONParser.parseNewList(json)
                                // Each page is appended after earlier ones; notifyDataSetChanged
                                // then redraws the whole list.
                                adapter.list.addAll(subList)
                                adapter.notifyDataSetChanged()
                                // If page 2 returns 15 items, page becomes 3; a null or empty
                                // result keeps it at 2.
                                if (subList != null && subList.size != 0) {
                                    page++
                                }
                                // Cleared after appending, so the next end-of-list check sees the
                                // new list size.
                                isLoading = false
                            }
                            // isLoading is not cleared here; the response to the repeated request
                            // clears it.
                            EnvelopeAPI.Result.ResponRepeat -> {
                                val activity = activity
                                if (activity != null && activity is MainActivity) {
                                    val cookieList =
                                        activity.gooidManager.gooidTicket!!.httpsCookies
                                    // Maps cookie name to value; if a name repeats, the last value
                                    // wins.
                                    val map: HashMap<String, String> =
                                        HashMap<String, String>()
                                    if (cookieList != null) {
                                        for (cookie: HttpCookie in cookieList) {
                                            map[cookie.name] = cookie.value
                                        }
                                    }
                                    // rePost calls getNewList again with page unchanged, so the
                                    // retry asks for the same page.
                                    activity.postCertification(
                                        map,
                                        object : MainActivity.RePostApi {
                                            override fun rePost() {
                                                getNewList()
                                            }
                                        })
                                }
                            }
                            else -> isLoading = false
                        }
                    }
                })
    }

    /**
     * Method xử lí khi bấm nút back trên toolbar, gọi lại fragment setting
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        val activity = activity
        if (activity != null && activity is MainActivity) {
            // Hands a new SettingFragment to MainActivity.loadFragment; under any other host the
            // back button does nothing.
            activity.loadFragment(SettingFragment())
        }
    }
}
