/*
 * Shows the settings screen as a vertical list of text rows and turns a tap on a row into a move
 * to another screen, a browser page or a logout confirmation. makeSettingList builds the rows from
 * the login state, MainActivity's invitation flag and string resources. SettingAdapter draws the
 * rows and picks each tap action by comparing the row's label text. The list is built in
 * onViewCreated and rebuilt by refreshSettingsList whenever the activity's invitation-request
 * LiveData emits a non-null value. Navigation, logout and the session check are handed to
 * MainActivity and are skipped when the host activity is of another type.
 */
package jp.ne.gallenor.got.ui.setting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.MessageFormat
import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.ne.gallenor.got.BuildConfig
import jp.ne.gallenor.got.ContractStateFragment
import jp.ne.gallenor.got.EntranceFragment
import jp.ne.gallenor.got.InvitationFragment
import jp.ne.gallenor.got.ListNotifyFragment
import jp.ne.gallenor.got.LocaleFragment
import jp.ne.gallenor.got.MainActivity
import jp.ne.gallenor.got.MemberListFragment
import jp.ne.gallenor.got.NotifySettingFragment
import jp.ne.gallenor.got.ProfileFragment
import jp.ne.gallenor.got.R
import jp.ne.gallenor.got.UsageFragment
import jp.ne.gallenor.got.customview.AlertDialog2Btn
import jp.ne.gallenor.got.util.DialogUtils
import jp.ne.gallenor.got.util.openLinkWithBrowser

class SettingFragment : Fragment() {
    /**
     * One row of the list. Header rows use an empty label and are drawn with the window background
     * colour as separators; isNotiFyIcon shows the badge frame on the row.
     */
    data class Setting(
        val context: Context,
        val settingName: String,
        val isSectionHeader: Boolean,
        val isNotiFyIcon: Boolean = false
    )

    /**
     * Assigned first in onViewCreated, so refreshSettingsList must not run before then, or reading
     * settingAdapter throws.
     */
    private lateinit var settingDataSet: MutableList<Setting>
    private lateinit var settingManager: RecyclerView.LayoutManager
    private lateinit var settingAdapter: SettingAdapter


    /**
     * Keeps the list it was given. setNewList refills that same list, so after a refresh it holds
     * the new rows while settingDataSet points to a different list.
     */
    inner class SettingAdapter(internal val dataSet: MutableList<Setting>) :
        androidx.recyclerview.widget.RecyclerView.Adapter<SettingAdapter.SettingViewHolder>() {

        /**
         * Holds no view references; each bind looks its child views up with findViewById.
         */
        inner class SettingViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
            /**
             * attachToRoot is false because the RecyclerView attaches the row itself.
             */
            val settingView = LayoutInflater.from(parent.context).inflate(R.layout.cell_setting_list, parent, false)
            return SettingViewHolder(settingView)
        }

        /**
         * Views are recycled, so background and badge visibility are reset on every bind. Without
         * the reset, a row reused from a header would keep the grey background.
         */
        override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.settingNameText).text = dataSet.get(position).settingName

            // When the fragment is detached the context is null and the background colour is left
            // unchanged.
            context?.apply {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                if (dataSet.get(position).isSectionHeader) {

                    holder.itemView.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground))
                }

            }
            holder.itemView.findViewById<FrameLayout>(R.id.fl_notify_icon).visibility = View.GONE
            if(dataSet.get(position).isNotiFyIcon){
                holder.itemView.findViewById<FrameLayout>(R.id.fl_notify_icon).visibility = View.VISIBLE
            }
            // A new fragment instance is built on every bind. The row label is the routing key, so
            // the labels here must match the ones made in makeSettingList exactly. Headers, the
            // version row and the link rows map to null.
            val fragment: Fragment? = when (dataSet.get(position).settingName) {
                "プロフィール設定" -> ProfileFragment()
                "メンバー一覧" -> MemberListFragment()
                "招待する" -> InvitationFragment()
                "gooIDログイン" -> EntranceFragment()
                "gooIDログアウト" -> EntranceFragment()
                "地域設定(天気・防災)" -> LocaleFragment()
                // These labels come from getString, so they match makeSettingList as long as both
                // read the same resources.
                getString(R.string.list_notify) -> ListNotifyFragment()
                getString(R.string.setting_notify) -> NotifySettingFragment()
                getString(R.string.setting_contract_status) -> ContractStateFragment()
                getString(R.string.setting_invitation_request_list) -> SettingInvitationRequestListFragment()
                "使い方" -> UsageFragment.Companion.newInstance()
                else -> {
                    null
                }
            }

            // The checks run in order: FAQ, then terms of use, then logout, then plain navigation.
            // FAQ and terms map to null in the when above, so they must be tested before the null
            // check. Headers and the version row map to null and match no branch, so tapping them
            // does nothing.
            holder.itemView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        // FAQ opens through an ACTION_VIEW intent started by MainActivity, and
                        // terms go through the openLinkWithBrowser helper. Both open fixed pages.
                        if (dataSet.get(position).settingName.equals("よくある質問")) {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://service.example/faq/?user=app"
                                )
                            )
                            (activity as? MainActivity)?.startActivity(intent)
                        } else if (dataSet.get(position).settingName.equals(getString(R.string.txt_term_of_use))) {
                            context?.let { it.openLinkWithBrowser("https://service.example/rules/?user=app") }
                        } else if (dataSet.get(position).settingName.equals("gooIDログアウト")) {
                            // The logout label always maps to a fragment in the when above, so the
                            // !! does not fail for this row.
                            showLogoutDialog(fragment!!)
                        } else if (fragment != null) {
                            (activity as? MainActivity)?.loadFragment(fragment)
                        }
                    }
                }
            )
        }

        /**
         * The count includes header rows.
         */
        override fun getItemCount(): Int = dataSet.size

        /**
         * Replaces the contents in place and rebinds every row, because no finer change events are
         * sent.
         */
        fun setNewList(newDataSet: List<Setting>) {
            dataSet.clear()
            dataSet.addAll(newDataSet)
            notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Log.d(TAG, "onCreateView: ")

        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")
        (activity as? MainActivity)?.apply {
            findViewById<ConstraintLayout>(R.id.toolBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvToolBarTitle).text = "設定"
            findViewById<ConstraintLayout>(R.id.loToolBarBack).visibility = View.GONE
        }

        // Runs after attach, so context is available here. With a null context the list would be
        // empty.
        settingDataSet = makeSettingList(context)
        settingAdapter = SettingAdapter(settingDataSet)

        settingManager = LinearLayoutManager(context)

        val settingRecycler = view.findViewById<RecyclerView>(R.id.settingRecycler)
        // The RecyclerView's own size does not depend on how many rows the adapter holds.
        settingRecycler.setHasFixedSize(true)
        settingRecycler.layoutManager = settingManager
        settingRecycler.adapter = settingAdapter

        (activity as? MainActivity)?.run {
            // If the activity returns null for the LiveData, nothing is observed and the badge is
            // only set when the list is first built.
            isGetInvitationRequestListNotEmptyLivedata()?.observe(viewLifecycleOwner, object :
                Observer<Boolean>{
                override fun onChanged(t: Boolean?) {
                    // Observed while this view lives: the observer goes with the view. The isAdded
                    // check prevents rebuilding the list while detached, because getString needs
                    // an attached fragment.
                    if(isAdded && t != null){
                        refreshSettingsList()
                    }
                }
            })
        }

    }

    /**
     * Always returns rows in a fixed order, 17 in all with 4 headers. The login row says logout
     * only when GooidManager holds a ticket. If the context is null, the list is empty. The
     * version label is built before the context check and calls getString, so the fragment must be
     * attached.
     */
    private fun makeSettingList(context: Context?): MutableList<Setting> {

        var loginLogoutname = "gooIDログイン"
        val instance = GooidManager.getInstance(context)
        if (instance.gooidTicket != null) {
            loginLogoutname = "gooIDログアウト"
        }
        // The app's version name is substituted into the label_version pattern. For example, a
        // pattern "Version {0}" gives "Version 1.2.41".
        val version = MessageFormat.format(
            getString(R.string.label_version),
            BuildConfig.VERSION_NAME
        )

        val data: MutableList<Setting> = arrayListOf()
        context?.run {
            // An empty header row gives a spacer above the first group.
            data.add(Setting(this, "", true))
            data.add(Setting(this, "プロフィール設定", false))
            data.add(Setting(this, "メンバー一覧", false))
            data.add(Setting(this, "招待する", false))


            // Its badge follows MainActivity's current invitation flag when the list is built.
            data.add(
                Setting(
                    this,
                    getString(R.string.setting_invitation_request_list),
                    false,
                    getinvitationListNotiIcon()
                )
            )

            data.add(Setting(this, loginLogoutname, false))
            data.add(Setting(this, "地域設定(天気・防災)", false))

            data.add(Setting(this, getString(R.string.list_notify), false))
            data.add(Setting(this, getString(R.string.setting_notify), false))
            data.add(Setting(this, getString(R.string.setting_contract_status), false))

            data.add(Setting(this, "", true))
            data.add(Setting(this, getString(R.string.txt_term_of_use), false))
            data.add(Setting(this, "使い方", false))
            data.add(Setting(this, "よくある質問", false))
            data.add(Setting(this, "", true))
            data.add(
                Setting(
                    this, version,
                    false
                )
            )

            data.add(Setting(this, "", true))
        }
        return data
    }

    /**
     * Asks the user to confirm logout. clickBtnAction2 calls MainActivity.logout and
     * clickBtnAction1 does nothing, which just closes the choice. context!! throws if the fragment
     * is detached.
     */
    fun showLogoutDialog(fragment: Fragment) {
        val message = getString(R.string.logout_confirm)
        val textCancel = getString(R.string.iie)
        val textPositive = getString(R.string.hai)
        DialogUtils.showDialog2Action(
            context!!,
            message,
            textCancel,
            textPositive,
            object : AlertDialog2Btn.IClick {
                override fun clickBtnAction1() {

                }

                override fun clickBtnAction2() {
                    (activity as? MainActivity)?.run {
                        logout()

                    }
                }
            }
        )

    }

    /**
     * Returns false when the host is not MainActivity or its flag is null.
     */
    private fun getinvitationListNotiIcon():Boolean{
        return (activity as? MainActivity)?.isGetInvitationRequestListNotEmpty ?: false
    }

    /**
     * Rebuilds the rows so that login state and badge are read again, then pushes them to the
     * adapter.
     */
    fun refreshSettingsList(){
        settingDataSet = makeSettingList(context)
        settingAdapter.setNewList(settingDataSet)
    }

    /**
     * Checks the session on every return to this screen, not just on first display.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
        // ログイン状態のチェック
        if (activity is MainActivity) {
            (activity as MainActivity).checkSessionExpirate()
        }
    }

    /**
     * Only logs the lifecycle event.
     */
    override fun onPause() {
        Log.d(TAG, "onPause: ")
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
    }

    companion object {
        /**
         * Log tag for this fragment's lifecycle messages.
         */
        private const val TAG = "SettingFragment"
    }
}
