/*
 * Shows the group's members as a two-column grid of icons and names. The grid is filled from a
 * members request first, and later rebuilt from DBWrapper profiles. When the view is created, the
 * fragment sets up MainActivity's toolbar with a back control, builds a progress dialog and calls
 * getMemberApi. A successful reply is parsed into profiles, turned into Member rows and handed to
 * MemberAdapter. A ResponRepeat result re-posts certification with the ticket's cookies and
 * retries from the supplied callback. onChangeProfiles and updateAdapter rebuild the rows from
 * DBWrapper.getProfiles, and each bound row marks the entry whose name equals the current user's
 * nickname.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.HashMap

import jp.co.ralsanor.gooid.sdk.GooidTicket
import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.db.DBWrapper
import jp.ne.gallenor.got.api.db.entity.Profile
import jp.ne.gallenor.got.api.db.entity.User
import jp.ne.gallenor.got.api.util.JSONParser
import jp.ne.gallenor.got.ui.setting.SettingFragment

import org.json.JSONObject

/**
 * Fragment showing the list of group members.
 */
class MemberListFragment : Fragment(), EnvelopeAPI.DBChangeListener {
    /**
     * Written only by the success path of getMemberApi, by updateAdapter and by onChangeProfiles,
     * each of which also replaces memberAdapter with one built on the new array.
     */
    private lateinit var memberDataSet: Array<Member>
    private lateinit var memberAdapter: RecyclerView.Adapter<*>
    private lateinit var memberManager: RecyclerView.LayoutManager
    /**
     * Null until onViewCreated builds it, so the show and dismiss calls on it are skipped before
     * then.
     */
    private var progressDialog: ProgressDialogFragment? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")

        return inflater.inflate(R.layout.fragment_member_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        // The toolbar is configured only when the host is MainActivity; with any other host the
        // toolbar is left untouched and only the request runs.
        var activity = getActivity()
        if(activity != null && activity is MainActivity){
            var toolBar : ConstraintLayout = activity.findViewById(R.id.toolBar)
            toolBar.visibility = View.VISIBLE
            var title : TextView = activity.findViewById(R.id.tvToolBarTitle)
            title.setText("メンバー一覧")

            /*Button*/
            var loToolBarBack:ConstraintLayout = activity.findViewById(R.id.loToolBarBack)
            loToolBarBack.visibility = View.VISIBLE
            loToolBarBack.setOnClickListener( object: View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackKey()
                }
            })
        }

        // Must be built before getMemberApi below, or the first request would run without a dialog
        // to show.
        progressDialog = ProgressDialogFragment().newInstance(this, targetRequestCode)

        getMemberApi()
    }

    /**
     * メンバー一覧設定
     *
     * @param context::Context 表示ビュークラスオブジェクト
     * @return 表示メンバーリスト
     */
    private fun makeMemberList(context: Context?): Array<Member> {
        // Returns an empty array when context is null, and also when DBWrapper.getProfiles returns
        // null; otherwise rows keep the order of the returned profiles.
        var memberList: Array<Member> = arrayOf()
        if (context != null) {
            var arrProfile = DBWrapper.getProfiles()
            var arrMember: List<Member> = arrayListOf()
            if (arrProfile != null) {
                for (profile in arrProfile) {
                    arrMember += Member(context, profile.icon, profile.nickname)
                }
            }
            memberList = arrMember.toTypedArray()
        }
        return memberList
    }

    /**
     * Works like makeMemberList but takes the profiles parsed from the response, and uses the
     * fragment's own context, so a detached fragment yields an empty array.
     */
    private fun makeMemberListFromProfiles(profiles: List<Profile>?): Array<Member> {
        var memberList: Array<Member> = arrayOf()
        var context = this.context
        if (context != null) {
            var arrMember: List<Member> = arrayListOf()
            if (profiles != null) {
                for (profile in profiles) {
                    var member = Member(context, profile.icon, profile.nickname)
                    arrMember += member
                }
            }
            memberList = arrMember.toTypedArray()
        }
        return memberList
    }

    /**
     * Keeps the context so the icon's drawable id can be looked up by name; the lookup runs once,
     * on first access, and getIdentifier yields 0 when no drawable has that name.
     */
    data class Member(val context: Context, val memberIcon: String?, val memberName: String?) {
        val memberIconResId: Int by lazy {
            context.resources.getIdentifier(memberIcon, "drawable", context.packageName)
        }
    }

    /**
     * GW-Member Envelope API
     */
    fun getMemberApi() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        prefs.getString("TOKEN_CERTIFICATION", "")

        // Needs the fragment to be attached, since fragmentManager is forced non-null here; a
        // retry through rePost has the same requirement.
        progressDialog?.show(fragmentManager!!, "MemberListFragment")

        EnvelopeAPI.getInstance().getMembersJSON(object : EnvelopeAPI.CompletionWithJSON {
            override fun completion(result: EnvelopeAPI.Result?, code: Int?, message: String?, json: JSONObject?) {
                // Dismissed before the result is checked, so the dialog closes on success, on
                // ResponRepeat and on any other result.
                progressDialog?.dismiss()
                if ( result == EnvelopeAPI.Result.Success) {
                    // Profiles are parsed against the current user's groupId; with no user or a
                    // null parse result nothing is rebuilt and the grid stays as it was.
                    var user: User? = DBWrapper.getUser()

                    user?.let {
                        var profiles = JSONParser.parseProfiles(user.groupId, json)
                        profiles?.let {
                            memberDataSet = makeMemberListFromProfiles(profiles)
                            // メンバー一覧表示
                            memberAdapter = MemberAdapter(memberDataSet)
                            // Two columns, so for example five members fill three rows, the last
                            // holding one cell.
                            memberManager = GridLayoutManager(this@MemberListFragment.context, 2)

                            // Nothing to show if the view has been destroyed before this callback arrives.
                            view?.findViewById<RecyclerView>(R.id.memberRecycler)?.apply {
                                // improve performance if you know that changes in content do not change the layout size
                                // of the RecyclerView
                                setHasFixedSize(true)
                                layoutManager = memberManager
                                adapter = memberAdapter
                            }
                        }
                    }
                } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                    // A retry is attempted only when hosted by MainActivity; with any other host
                    // the reply is dropped.
                    var activity = this@MemberListFragment.activity
                    if (activity == null || activity !is MainActivity) {
                        return
                    }

                    val gooidTicket: GooidTicket = activity.getGooidManager().getGooidTicket()
                    // Keyed by cookie name, so when two cookies share a name the one seen last
                    // wins.
                    var cookiesMap = HashMap<String, String>()
                    gooidTicket.httpsCookies?.forEach { cookie ->
                        with(cookie) {
                            cookiesMap.put(this.name, this.value)
                        }
                    }

                    // rePost re-enters getMemberApi, which shows the dialog again; every further
                    // ResponRepeat reply starts another certification round.
                    activity.postCertification(cookiesMap, object: MainActivity.RePostApi {
                        override fun rePost() {
                            this@MemberListFragment.getMemberApi()
                        }
                    })
                }
            }
        })
    }

    /**
     * requireView throws unless the view exists. No layout manager is set here, so the grid shows
     * rows only if the success path of getMemberApi has already set one.
     */
    fun updateAdapter () {
        var context: Context? = this@MemberListFragment.context

        memberDataSet = makeMemberList(context)
        memberAdapter = MemberAdapter(memberDataSet)
        requireView().findViewById<RecyclerView>(R.id.memberRecycler).apply {
            adapter = memberAdapter
        }
        memberAdapter.notifyDataSetChanged()
    }

    /**
     * Only logs; a user change does not rebuild the list, although each bind reads the current
     * user afresh.
     */
    override fun onChangeUser(insertions: List<Int>?, deletions: List<Int>?, updations: List<Int>?) {
        Log.d(TAG, "onChangeUser")
    }

    override fun onChangeProfiles(insertions: List<Int>?, deletions: List<Int>?, updations: List<Int>?) {
        Log.d(TAG, "onChangeProfiles")

        // The rebuild is posted through the activity's UI thread; when the fragment has no
        // activity the change is dropped.
        activity?.runOnUiThread (
            object : Runnable {
                override fun run() {
                    memberDataSet = makeMemberList(this@MemberListFragment.context)
                    memberAdapter = MemberAdapter(memberDataSet)
                    // requireView throws if the view has been destroyed by the time the runnable
                    // runs.
                    requireView().findViewById<RecyclerView>(R.id.memberRecycler).apply {
                        adapter = memberAdapter
                    }
                    memberAdapter.notifyDataSetChanged()
                }
            }
        )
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

    /**
     * Replaces this screen with a new SettingFragment through MainActivity; with any other host
     * the key does nothing.
     */
    fun onBackKey() {
        Log.d(TAG, "onBackKey: ")
        var activity = getActivity()
        if (activity is MainActivity) {
            var fragment = SettingFragment()
            activity?.loadFragment(fragment)
        }
    }

    /** Adapter */
    inner class MemberAdapter(private val dataSet: Array<Member>)
        : RecyclerView.Adapter<MemberAdapter.MemberViewHolder>() {
        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder).
         */
        inner class MemberViewHolder(v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MemberViewHolder {
            // Create a new view, which defines the UI of the list item
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_member_list, parent, false)

            return MemberViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            var profile: Profile? = null
            // Queried on every bind, so each row shown costs one user and one profile lookup.
            var user: User? = DBWrapper.getUser()
            if (user != null) {
                profile = DBWrapper.getProfile(user)
            }

            holder.itemView.findViewById<ImageView>(R.id.memberIcon).apply {
                // Set image.
                setImageResource(dataSet[position].memberIconResId)
            }
            holder.itemView.findViewById<TextView>(R.id.memberNameText).apply {
                // Set Name.
                text = dataSet[position].memberName
            }

            // imvAvatarRound is shown only on rows whose name equals the user's nickname: with
            // nickname "A", row "A" is marked and row "B" is hidden, and every duplicate "A" is
            // marked. With no user, profile or nickname, visibility is left as the layout or a
            // recycled holder set it.
            if (profile != null) {
                var nickName = profile.nickname
                if (nickName != null) {
                    // Mark the member that matches the current user's profile
                    holder.itemView.findViewById<ImageView>(R.id.imvAvatarRound).apply {
                        if (nickName != dataSet[position].memberName)
                            visibility = View.GONE
                        else {
                            visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = dataSet.size
    }

    companion object {
        private const val TAG = "MemberListFragment"
    }
}
