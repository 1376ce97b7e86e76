/*
 * Lets the user set a nickname and choose a face icon from a horizontal, snapping carousel, then
 * saves the nickname to the default SharedPreferences and sends nickname and icon to the server
 * through EnvelopeAPI.putProfile. onViewCreated sets up the host MainActivity's toolbar, fills the
 * field from the stored DBWrapper profile, builds the icon list and wires the scroll, arrow and
 * register handlers. The carousel's scroll callback is the only place that writes iconName, which
 * the register handler then sends. After a successful save, onSuccessRegistration picks the next
 * screen from the isInvitationAvailable and isWizardMode flags; a failure opens failureDialog
 * instead. The flags must be set before the view is created, because onViewCreated reads them to
 * decide whether the toolbar back button appears.
 */
package jp.ne.gallenor.got

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.cielyang.android.clearableedittext.ClearableEditText
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.disposables.CompositeDisposable

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.db.DBWrapper
import jp.ne.gallenor.got.ui.setting.SettingFragment

/**
 * The fragment is its own TextWatcher on the nickname field, so that the register button is
 * enabled only while the field has text.
 */
class ProfileFragment : Fragment(),TextWatcher {

    companion object {
        private val TAG = "ProfileFragment"
    }

    /**
     * Cleared in onPause and failureDialog and disposed in onDestroy; once disposed, any
     * Disposable added to it is disposed at once.
     */
    private val subscribers = CompositeDisposable()
    /**
     * Created when register is tapped; dismissed on success, in failureDialog, and in onPause and
     * onDestroy so that it is never left showing.
     */
    var progressDialog : ProgressDialogFragment? = null

    /**
     * Assigned only inside the IconScrollListener callback; as a lateinit it must have been
     * written before the register handler reads it.
     */
    lateinit var iconName : String
    /**
     * Checked first in onSuccessRegistration, so it takes precedence over isWizardMode.
     */
    var isInvitationAvailable = false
    /**
     * In wizard mode the toolbar back button stays hidden unless canCancel is set, and success
     * leads to home or the timeline instead of settings.
     */
    var isWizardMode = false
    /**
     * Only matters in wizard mode: it shows the back button, and onBackKey then returns to
     * EntranceFragment.
     */
    var canCancel = false


    //アイコンセレクタ定義
    private lateinit var nickNameDataSet : Array<NickName>
    private lateinit var nickNameManager : RecyclerView.LayoutManager
    private lateinit var nickNameAdapter : RecyclerView.Adapter<*>

    /**
     * Inflates without attaching to the container; all wiring happens in onViewCreated, once the
     * view exists.
     */
    override fun onCreateView(inflater : LayoutInflater,container : ViewGroup?,savedInstanceState : Bundle?) : View? {
        Log.d(TAG,"onCreateView: ")
        return inflater.inflate(R.layout.fragment_profile,container,false)
    }

    override fun onViewCreated(view : View,savedInstanceState : Bundle?) {
        super.onViewCreated(view,savedInstanceState)

        Log.d(TAG,"onViewCreated: ")

        // With a host other than MainActivity the toolbar setup is skipped, but the rest of the
        // screen is still wired.
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {

            //Toolbar 設定
            val loToolBar = mainActivity.findViewById<ConstraintLayout>(R.id.toolBar)
            loToolBar.visibility = View.VISIBLE
            val tvToolBarTitle = mainActivity.findViewById<TextView>(R.id.tvToolBarTitle)
            tvToolBarTitle.text = "プロフィール"
            val loInfo = mainActivity.findViewById<ConstraintLayout>(R.id.layoutInfo)
            loInfo.visibility = View.GONE
            // When this condition is false the back button's visibility is not changed here, so it
            // keeps whatever state the layout or a previous screen left.
            if (!isWizardMode || canCancel) { //Wizward中は ToolBarの左ボタンは不可
                val layoutBack = mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack)
                layoutBack.visibility = View.VISIBLE
                mainActivity.findViewById<ConstraintLayout>(R.id.loToolBarBack).setOnClickListener {
                    onBackKey()
                }
            }

        }

        //ニックネームのセット
        val user = DBWrapper.getUser()
        // The profile is looked up only when a user row exists; with no user the field stays empty
        // and the default icon is used.
        val profile = if (user != null) DBWrapper.getProfile(user) else null
        if (profile != null) {
            view.findViewById<ClearableEditText>(R.id.etNickNameText).setText(profile.nickname)
        }
        // The listener is added after setText, so the prefill does not fire afterTextChanged; the
        // next lines set the button state by hand for that reason.
        requireView().findViewById<ClearableEditText>(R.id.etNickNameText).addTextChangedListener(this)

        val btnRegister = requireView().findViewById<Button>(R.id.registerButton)
        btnRegister.isEnabled = requireView().findViewById<ClearableEditText>(R.id.etNickNameText).text!!.length > 0

        //アイコンのセット
        val linerLayoutManager = LinearLayoutManager(context)
        linerLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        // With a non-null context this yields 64 entries (16 faces × 4 colours, indices 0–63); the
        // array order is the carousel order.
        nickNameDataSet = makeNickName(context)
        nickNameAdapter = NickNameAdapter(nickNameDataSet)
        val recycler = requireView().findViewById<RecyclerView>(R.id.nickNameRecycler)
        recycler.setHasFixedSize(true)
        nickNameManager = linerLayoutManager
        recycler.layoutManager = nickNameManager
        recycler.adapter = nickNameAdapter

        //スクロールされるごとに選択されたアイコンにして、iconNameを取得
        val iconScrollListener = IconScrollListener(linerLayoutManager) { position ->
            Log.d(TAG,"addOnScrollListener: position=" + position)
            // For example, position 0 hides the left arrow, position 63 (size - 1) hides the right
            // arrow, and any position in between shows both.
            iconName = nickNameDataSet[position].iconName
            if (position == 0) {
                requireView().findViewById<ConstraintLayout>(R.id.ivArrowLeft).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.ivArrowRight).visibility = View.VISIBLE
            } else if (position == nickNameDataSet.size - 1) {
                requireView().findViewById<ConstraintLayout>(R.id.ivArrowLeft).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.ivArrowRight).visibility = View.GONE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.ivArrowLeft).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.ivArrowRight).visibility = View.VISIBLE
            }
        }
        recycler.addOnScrollListener(iconScrollListener)
        // The snap helper settles the nearest item in the centre after a scroll or fling, so the
        // carousel always comes to rest on a single icon.
        val helper = LinearSnapHelper()
        helper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.nickNameRecycler))

        //選択アイコンを中央に移動（登録済みアイコン or ママ赤）
        for (position in nickNameDataSet.indices) {
            if (profile != null && !profile.icon.isNullOrEmpty()) {
                if (nickNameDataSet[position].iconName == profile.icon) {
                    Log.d(TAG,"nickNameRecycler: profile.icon=" + profile.icon)
                    requireView().findViewById<RecyclerView>(R.id.nickNameRecycler).scrollToPosition(position)
                    break
                }
            } else if (nickNameDataSet[position].iconName == "face_mama_red") {
                Log.d(TAG,"nickNameRecycler: profile.icon is not set")
                requireView().findViewById<RecyclerView>(R.id.nickNameRecycler).scrollToPosition(position)
                break
            }

        }


        // アイコンセレクタ　左右の< >ボタン
        val ivArrrowLeft = requireView().findViewById<ConstraintLayout>(R.id.ivArrowLeft)
        ivArrrowLeft.setOnClickListener {

            //現在の位置を取得
            val currentPosition = ((requireView().findViewById<RecyclerView>(R.id.nickNameRecycler).layoutManager) as LinearLayoutManager).findFirstVisibleItemPosition()
            Log.d(TAG,"ivArrowLeft onClick: position=$currentPosition")
            if (currentPosition != 0) {
                requireView().findViewById<RecyclerView>(R.id.nickNameRecycler).smoothScrollToPosition(currentPosition - 1)
            }
        }
        val ivArrowRight = requireView().findViewById<ConstraintLayout>(R.id.ivArrowRight)
        ivArrowRight.setOnClickListener {

            //現在の位置を取得
            val iLastPosition = nickNameDataSet.size - 1
            val currentPosition = ((requireView().findViewById<RecyclerView>(R.id.nickNameRecycler).layoutManager) as LinearLayoutManager).findFirstVisibleItemPosition()
            Log.d(TAG,"ivArrowRight onClick: position=$currentPosition")
            if (currentPosition != iLastPosition) {
                requireView().findViewById<RecyclerView>(R.id.nickNameRecycler).smoothScrollToPosition(currentPosition + 1)
            }
        }

        //OKボタンの処理
        val btnOk = requireView().findViewById<Button>(R.id.registerButton)
        // Hides the keyboard, ignores an empty nickname (the button is disabled then anyway),
        // shows the progress dialog, stores the name locally and then calls the server.
        btnOk.setOnClickListener { //登録

            val activity = activity as? MainActivity
            if (activity != null) {

                //キーボードを隠す
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(view.windowToken,0)
                //SharedPreferenceにニックネームを保存
                if (requireView().findViewById<ClearableEditText>(R.id.etNickNameText).text.toString() != "") {

                    //アニメーションダイアログ開く
                    progressDialog = ProgressDialogFragment().newInstance(this,targetRequestCode)
                    progressDialog?.show(fragmentManager !!,TAG)

                    // The preference is written with apply, which is asynchronous and happens
                    // before the server call, so the local "nickName" is stored whether or not the
                    // server accepts it.
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = sharedPreferences.edit()
                    editor.putString("nickName",requireView().findViewById<ClearableEditText>(R.id.etNickNameText).text.toString())
                    editor.apply()

                    //サーバーに保存
                    Log.d(TAG,"EnvelopeAPI.putProfile: nickName=" + requireView().findViewById<ClearableEditText>(R.id.etNickNameText).text)
                    // The callback receives a result, a response code and an error detail; only
                    // the result decides what happens next.
                    EnvelopeAPI.getInstance().putProfile(requireView().findViewById<ClearableEditText>(R.id.etNickNameText).text.toString(),iconName
                    ) { result,code,error_detail ->
                        Log.d(TAG,
                            "EnvelopeAPI.putProfile: result=" + result + ", response_code=" + code + ", error_detail=" + error_detail);
                        // The screen may have been left meanwhile: then nothing is shown.
                        if (this@ProfileFragment.view == null) return@putProfile
                        // Any result other than Success passes empty strings to failureDialog,
                        // which replaces them with the default title and message.
                        if (result == EnvelopeAPI.Result.Success) {
                            progressDialog?.dismiss()
                            onSuccessRegistration(activity)
                        } else {
                            failureDialog("", "")
                        }
                    }

                }

            }

        }

    }

    /**
     * The order of checks matters: invitation first (post, then go back), then wizard (fetch
     * information, show the navigation bar and toolbar, then route by devices), and otherwise open
     * settings.
     */
    fun onSuccessRegistration(activity : MainActivity) {
        when{
            isInvitationAvailable -> {
                activity.postIsEditableUser()
                onBackKey()
            }
            isWizardMode -> {
                activity.getInformation()
                val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
                navigation.visibility = View.VISIBLE
                val toolbar = activity.findViewById<ConstraintLayout>(R.id.toolBar)
                toolbar.visibility = View.VISIBLE

                val devices = DBWrapper.getDevices()
                // A null or empty device list selects the home tab in the bottom navigation;
                // otherwise the timeline fragment is loaded directly.
                if (devices == null || devices.isEmpty()) {
                    navigation.selectedItemId = R.id.navigation_home
                } else {
                    activity.loadFragment(TimelineFragment())
                }
            }
            else ->
                activity.loadFragment(SettingFragment())
        }

    }

    /**
     * Empty on purpose: only afterTextChanged is needed to update the button.
     */
    override fun beforeTextChanged(s : CharSequence,start : Int,count : Int,after : Int) {}
    override fun onTextChanged(s : CharSequence,start : Int,before : Int,count : Int) {}

    /**
     * Runs after every edit; for example, clearing the field to length 0 disables register, and
     * typing one character enables it again.
     */
    override fun afterTextChanged(editable : Editable) {
        requireView().findViewById<Button>(R.id.registerButton).isEnabled = requireView().findViewById<ClearableEditText>(R.id.etNickNameText).text!!.length > 0
    }

    @Suppress("SpellCheckingInspection")
    private fun makeNickName(context : Context?) : Array<NickName> {
        if (context != null) {

            return arrayOf(

                NickName(context,"face_girl_a",""),
                NickName(context,"face_girl_a_blue",""),
                NickName(context,"face_girl_a_red",""),
                NickName(context,"face_girl_a_yellow",""),

                NickName(context,"face_girl_b",""),
                NickName(context,"face_girl_b_blue",""),
                NickName(context,"face_girl_b_red",""),
                NickName(context,"face_girl_b_yellow",""),

                NickName(context,"face_sister",""),
                NickName(context,"face_sister_blue",""),
                NickName(context,"face_sister_red",""),
                NickName(context,"face_sister_yellow",""),

                NickName(context,"face_reso3",""),
                NickName(context,"face_reso3_blue",""),
                NickName(context,"face_reso3_red",""),
                NickName(context,"face_reso3_yellow",""),

                NickName(context,"face_reso2",""),
                NickName(context,"face_reso2_blue",""),
                NickName(context,"face_reso2_red",""),
                NickName(context,"face_reso2_yellow",""),

                NickName(context,"face_boy_a",""),
                NickName(context,"face_boy_a_blue",""),
                NickName(context,"face_boy_a_red",""),
                NickName(context,"face_boy_a_yellow",""),

                NickName(context,"face_boy_b",""),
                NickName(context,"face_boy_b_blue",""),
                NickName(context,"face_boy_b_red",""),
                NickName(context,"face_boy_b_yellow",""),

                NickName(context,"face_brother",""),
                NickName(context,"face_brother_blue",""),
                NickName(context,"face_brother_red",""),
                NickName(context,"face_brother_yellow",""),

                NickName(context,"face_reso5",""),
                NickName(context,"face_reso5_blue",""),
                NickName(context,"face_reso5_red",""),
                NickName(context,"face_reso5_yellow",""),

                NickName(context,"face_reso6",""),
                NickName(context,"face_reso6_blue",""),
                NickName(context,"face_reso6_red",""),
                NickName(context,"face_reso6_yellow",""),

                NickName(context,"face_mama",""),
                NickName(context,"face_mama_blue",""),
                NickName(context,"face_mama_red",""),
                NickName(context,"face_mama_yellow",""),

                NickName(context,"face_papa",""),
                NickName(context,"face_papa_blue",""),
                NickName(context,"face_papa_red",""),
                NickName(context,"face_papa_yellow",""),

                NickName(context,"face_oba_chan",""),
                NickName(context,"face_oba_chan_blue",""),
                NickName(context,"face_oba_chan_red",""),
                NickName(context,"face_oba_chan_yellow",""),

                NickName(context,"face_reso1",""),
                NickName(context,"face_reso1_blue",""),
                NickName(context,"face_reso1_red",""),
                NickName(context,"face_reso1_yellow",""),

                NickName(context,"face_oji_chan",""),
                NickName(context,"face_oji_chan_blue",""),
                NickName(context,"face_oji_chan_red",""),
                NickName(context,"face_oji_chan_yellow",""),

                NickName(context,"face_reso4",""),
                NickName(context,"face_reso4_blue",""),
                NickName(context,"face_reso4_red",""),
                NickName(context,"face_reso4_yellow",""),

                )
        }
        // A null context yields an empty carousel.
        return emptyArray()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG,"onResume: ")
    }

    /**
     * Pending subscriptions are cleared and the dialog is dismissed before the fragment leaves the
     * foreground.
     */
    override fun onPause() {
        Log.d(TAG,"onPause: ")
        subscribers.clear()
        progressDialog?.dismiss()
        super.onPause()
    }

    /**
     * dispose, unlike clear, leaves the container unusable, which fits the end of the fragment's
     * life.
     */
    override fun onDestroy() {
        Log.d(TAG,"onDestroy: ")
        subscribers.dispose()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Only logs and defers to the default handling.
     */
    override fun onActivityResult(requestCode : Int,resultCode : Int,data : Intent?) {
        Log.d(TAG,"onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data)
        super.onActivityResult(requestCode,resultCode,data)
    }

    /**
     * An empty title or message falls back to the fixed Japanese default text. The dialog cannot
     * be cancelled, so the user must tap OK, which only closes it. requireContext means the
     * fragment must be attached, which is why the putProfile callback first checks the view.
     */
    fun failureDialog(title : String,message : String) {
        Log.d(TAG,"failureDialog: title=" + title + ", message=" + message)
        subscribers.clear()
        progressDialog?.dismiss()
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle(if (title == "") "プロフィール登録" else title)
        alertDialogBuilder.setMessage(if (message == "") "プロフィールの登録が失敗しました。" else message)
        alertDialogBuilder.setPositiveButton("OK") { _,_ ->
        }
        alertDialogBuilder.show()
    }

    /**
     * Hides the keyboard, then outside wizard mode opens settings; in wizard mode with canCancel
     * it opens an EntranceFragment set to wizard mode; in wizard mode without canCancel it stays
     * on this screen.
     */
    fun onBackKey() {
        Log.d(TAG,"onBackKey: ")
        val activity = activity as? MainActivity
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken,0)
        if (!isWizardMode) {
            if (activity != null) {

                activity.loadFragment(SettingFragment())
            }
        } else if (canCancel) { //Wizardの場合はEntranceFragmentに戻る
            if (activity != null) {
                var entranceFragment = EntranceFragment()
                entranceFragment.setWizardMode(true)
                activity.loadFragment(entranceFragment)
            }
        }
    }

}
