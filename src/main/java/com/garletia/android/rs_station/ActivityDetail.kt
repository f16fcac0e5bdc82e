/*
 * Shows the detail screen for one station row, whose id comes from the "ROW_ID" intent extra.
 * onCreate loads the StationData, adds one MarkIcon per App.markList entry, fills the views in
 * setupUI and then wires the Rx subscriptions in setupObservers. layoutMarkIcon arranges the icons
 * into rows once the window gains or loses focus. The presenter holds the memo text and stamp
 * state, which the subscriptions keep in sync with the views. finish writes any memo change to
 * RsMyDB and reports a stamp change through App.
 */
package com.garletia.android.rs_station

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Most methods dereference detail with !!, so they need the row lookup in onCreate to have found a
 * record.
 */
class ActivityDetail : CommonActivity() {

    /**
     * Looked up by station name; when it is null or empty the Google link frame stays hidden and
     * showMoreGoogle does nothing.
     */
    private var placeId :String? = null
    private var detail: StationData? = null

    private var presenter = PresenterDetail()
    /**
     * Stays -1 when the intent has no "ROW_ID" extra, and switchStamp then ignores taps.
     */
    private var targetRowId = -1

    /**
     * Pixel sizes rounded from 30dp and 4dp; layoutMarkIcon uses both to work out the column
     * count.
     */
    private val iconSize = Math.round(App.Dp2Px(30f))
    private val iconMargin = Math.round(App.Dp2Px(4f))

    /**
     * Stamp state as it was at open; finish compares it with the presenter's current state to
     * detect a change.
     */
    private var saveStampStatus: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        targetRowId = intent.getIntExtra("ROW_ID", -1)
        // The record may be null if the row is missing; the title then falls back to "not
        // found!!".
        detail = RsDB.getInstance().getStationDataByRowID(targetRowId)
        placeId = RsDB.getInstance().getPlaceID(detail?.name)
        XLog.d(TAG, "$TAG:$targetRowId placeId:$placeId")

        val title = findViewById<TextView>(R.id.detail_header_title)
        val titleText = if (App.isJapanese) detail?.name ?: "not found!!" else detail?.kanaRoman ?: "not found!!"
        title.text = titleText

        // A negative App.networkConnection is treated as offline; the user is warned, but the
        // screen is still built.
        if(App.networkConnection < 0){
            val message = resources.getString(R.string.info_034)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        val googleLinkLayout = findViewById<LinearLayout>(R.id.detail_google_link_frame)
        if(placeId.isNullOrEmpty()){
            googleLinkLayout.visibility = View.GONE
        }else{
            val url = "https://www.google.com/maps/search/?api=1&query=Google&query_place_id=$placeId"
            // The URL is kept in the view's tag so that both the click and the overscroll trigger
            // can read it in showMoreGoogle.
            googleLinkLayout.tag = url
            googleLinkLayout.visibility = View.VISIBLE
        }

        // 押印欄のセットアップ
        val layout = findViewById<RelativeLayout>(R.id.list_item_mark_folder)
        // Kept invisible until layoutMarkIcon has placed the icons, so they are never seen stacked
        // at the origin.
        layout.visibility = View.INVISIBLE

        //一旦配置
        val markList = App.markList
        var cnt = 0
        markList.forEach {
            val tag = it
            val lp = RelativeLayout.LayoutParams(iconSize, iconSize)
            val v = MarkIcon(this).apply {
                changeBackground(R.drawable.icon_flame_no_enable)
                setImage(tag)
                // Each view id is the mark value itself, so marks must be unique; setupUI and
                // layoutMarkIcon find the icons through these ids.
                id = tag
                this.tag = ++cnt // このタグに押印ステータスは保存してない.
            }
            layout.addView(v, lp)
        }

        // setupUI must run after the icons are added, because it looks them up by id to enable or
        // disable them.
        setupUI()
        setupObservers()

        // スタンプがあるか判定
        saveStampStatus = RsMyDB.instance.existStamp(detail?.name)
        // Sent after setupObservers has subscribed, so the stamp button is tinted for the initial
        // state.
        presenter.isStamped().onNext(saveStampStatus)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus gain or loss and re-applies the same rules; the delay gives the
        // folder a measured width, which the column count divides.
        Handler().postDelayed({ layoutMarkIcon() } ,400)
    }

    private fun layoutMarkIcon(){
        // 押印欄配置
        val layout = findViewById<RelativeLayout>(R.id.list_item_mark_folder)
        val w = layout.width
        // Example: width 1080px, iconSize 90, iconMargin 12 gives 1080/102 = 10 columns and
        // cellMargin (1080-1020)/2 - 6 = 24, which centres the rows.
        val cols =w / (iconSize + iconMargin)
        val cellMargin = (w - ((iconSize + iconMargin) * cols)) / 2 - iconMargin / 2
        var rowLimit = cols

        // refTag is the id of the previous icon and rowTag the id of the first icon in the current
        // row.
        var refTag = App.markList[0]
        var rowTag = -1
        var leftMargin = 0
        var cnt = 0
        App.markList.forEach {
            val tag = it
            val v = layout.findViewById<MarkIcon>(tag)
            val lp = v.layoutParams as RelativeLayout.LayoutParams
            when {
                // The first icon of a row gets the centring left margin, and each later icon sits
                // right of the previous one, aligned to its top.
                cnt < rowLimit -> when(cnt){
                    0 -> {
                        rowTag = tag
                        leftMargin = cellMargin
                    }
                    else -> {
                        lp.addRule(RelativeLayout.ALIGN_TOP, refTag)
                        lp.addRule(RelativeLayout.RIGHT_OF, refTag)
                        leftMargin = 0
                    }
                }
                else -> {
                    // When a row is full, the icon goes below the first icon of the previous row
                    // and starts a new row; cnt resets to 0 and then becomes 1. With 10 columns
                    // the 11th icon drops below the 1st.
                    lp.addRule(RelativeLayout.BELOW, rowTag)
                    rowTag = tag
                    cnt = 0
                    leftMargin = cellMargin
                }
            }
            lp.setMargins(leftMargin, 0, iconMargin, iconMargin)
            v.layoutParams = lp
            refTag = tag
            cnt++
        }
        layout.visibility = View.VISIBLE
    }

    override fun finish() {
        val db = RsMyDB.instance
        val name = detail!!.name!!
        // Reads the EditText directly instead of the debounced stream, so text typed in the last
        // 300ms before closing is still saved.
        presenter.setMemoText(findViewById<EditText>(R.id.detail_note).text.toString())
        XLog.d(TAG, String.format("save note:%s",presenter.getMemoText()))
        // An existing memo is deleted when the text is now empty and updated only when it differs;
        // a new memo is inserted only if non-empty, so empty input with no stored memo writes
        // nothing.
        if(db.existMemo(name)){
            val delete = presenter.getMemoText().isEmpty()
            when{
                delete -> db.deleteMemo(name)
                db.getMemo(name) != presenter.getMemoText() -> db.updateMemo(name, presenter.getMemoText(),targetRowId, detail!!.sno)
            }
        }else if(presenter.getMemoText().isNotEmpty()){
            db.insertMemo(name, presenter.getMemoText(),targetRowId, detail!!.sno)
        }

        // スタンプの状態変化判定
        if(saveStampStatus != presenter.isStamped().value){
            // Records in App that this row's stamp changed while the screen was open; toggling
            // twice back to the original state sets nothing.
            App.changedStampStatus = true
            App.changedStampStatusList = targetRowId
        }
        super.finish()
    }

    private fun setupUI(){
        findViewById<LinearLayout>(R.id.list_item_button).setBackgroundResource(R.drawable.list_button_bg_detail)

        val mapButton = findViewById<ImageView>(R.id.list_item_map_img)
        mapButton.setImageResource(R.drawable.ic_google_maps)
        // マップボタンの色合え
        mapButton.setColorFilter(ContextCompat.getColor(this, R.color.colorDarkGray), PorterDuff.Mode.SRC_IN)

        val itemName  = findViewById<TextView>(R.id.list_item_name)
        val itemKana  = findViewById<TextView>(R.id.list_item_kana)
        val itemState = findViewById<TextView>(R.id.list_item_state)
        val mapCode = findViewById<TextView>(R.id.list_item_map_code)
        val parking = findViewById<TextView>(R.id.list_item_parking)

        val db = RsDB.getInstance()

        itemName.text = detail!!.name
        itemKana.text = detail!!.kana
        // RSデータベースよりヘッダー部分に表示するデータを取り出す
        itemState.text = if (App.isJapanese) detail!!.state else db.getStateName(detail!!.sno)
        mapCode.text = detail!!.mapCode
        parking.visibility = View.GONE

        // 住所の結合.
        var memStr = ""
        // The zip code gets a trailing newline only when present, so an address without zip has no
        // blank first line.
        var postno = detail!!.zipNo ?: ""
        if(postno.isNotEmpty()) postno += "\n"
        memStr += postno

        val address = detail!!.address ?: ""
        memStr += address


        // RSデータベースより押印欄用に押印リストを抽出
        val layout = findViewById<RelativeLayout>(R.id.list_item_mark_folder)
        var cnt = 0
        App.markList.forEach {
            val v = layout.findViewById<MarkIcon>(it)
            // flgs is read by position in markList; only 0 disables the icon.
            v.setEnable(detail!!.flgs[cnt] != 0)
            cnt++
        }

        // 駐車場情報
        val pa1  = findViewById<TextView>(R.id.detail_pa1)
        val pa2  = findViewById<TextView>(R.id.detail_pa2)
        val pa3  = findViewById<TextView>(R.id.detail_pa3)
        pa1.text = "${detail!!.p1}"
        pa2.text = "${detail!!.p2}"
        pa3.text = "${detail!!.p3}"

        // 共通情報欄.
        val info01 = findViewById<TextView>(R.id.detail_info_01)
        val info02 = findViewById<TextView>(R.id.detail_info_02)
        val info04 = findViewById<TextView>(R.id.detail_info_04)

        // リンクボタン
        val link1Frame = findViewById<LinearLayout>(R.id.detail_link1_frame)
        val link2Frame = findViewById<LinearLayout>(R.id.detail_link2_frame)
        val callPhoneFrame = findViewById<LinearLayout>(R.id.detail_call_phone_frame)

        // These four fields must be non-null; an empty string hides the matching frame, or shows
        // "---" for hours.
        val tel  = detail!!.telNo!!
        val time = detail!!.businessHour!!
        val url1 = detail!!.url1!!
        val url2 = detail!!.url2!!

        // Spaces become hyphens for display only; the dial link strips spaces instead.
        info01.text = tel.replace(" ", "-")
        val timeStr = if(time.isEmpty()) "---" else time
        // Any non-zero notOpen replaces the hours with the info_017 text.
        info02.text = if(detail!!.notOpen == 0) timeStr else getString(R.string.info_017)
        info04.text = memStr

        callPhoneFrame.visibility = if(tel.isEmpty()) View.GONE else View.VISIBLE
        link1Frame.visibility = if(url1.isEmpty()) View.GONE else View.VISIBLE
        link2Frame.visibility = if(url2.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun setupObservers(){
        val returnBtn = findViewById<ImageView>(R.id.detail_header_return)
        val returnBtnClick = RxView.clicks(returnBtn).subscribe { finish() }

        // Weatherボタン.
        val weather = findViewById<ImageView>(R.id.detail_header_weather)
        val weatherClick = RxView.clicks(weather).subscribe {
            // Connectivity is checked at tap time, so the weather screen opens once the connection
            // returns.
            if(App.networkConnection < 0){
                val message = resources.getString(R.string.info_034)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }else {
                showWeatherView(targetRowId)
            }
        }

        // スタンプボタン
        val stamp = findViewById<ImageView>(R.id.detail_header_stamp)
        val stampClick = RxView.clicks(stamp).subscribe {
            switchStamp()
        }

        // マップボタン
        val mapBtn = findViewById<LinearLayout>(R.id.list_item_button)
        val mapBtnClick = RxView.clicks(mapBtn).subscribe {
            val itemName = findViewById<TextView>(R.id.list_item_name)
            // Locale.US keeps the decimal point a dot whatever the device locale; %f gives six
            // decimals, e.g. 35.5 becomes "35.500000", with the shown name as the pin label.
            val uri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f(%s)", detail!!.lat, detail!!.lon, itemName.text))
            tapMapCodeButton(uri)
        }

        // 電話リンク
        val phoneLink = findViewById<LinearLayout>(R.id.detail_call_phone_frame)
        val phoneLinkClick = RxView.clicks(phoneLink).subscribe {
            // For example "03 1234 5678" becomes "tel:0312345678".
            val uri = Uri.parse("tel:" + detail?.telNo!!.replace(" ",""))
            showDialScreen(uri)
        }

        // リンクボタン１
        val linkButton1 = findViewById<LinearLayout>(R.id.detail_link1_frame)
        val linkButton1Click = RxView.clicks(linkButton1).subscribe {
            val url = detail!!.url1!!
            App.openUrlToBrowser(this@ActivityDetail, url)
        }

        // リンクボタン２
        val linkButton2 = findViewById<LinearLayout>(R.id.detail_link2_frame)
        val linkButton2Click = RxView.clicks(linkButton2).subscribe {
            val url = detail!!.url2!!
            App.openUrlToBrowser(this@ActivityDetail, url)
        }

        // メモ欄入力
        val note = findViewById<EditText>(R.id.detail_note)
        note.inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // The length filter caps the memo at MEMO_MAX_LENGTH characters, including text inserted
        // by setText.
        note.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MEMO_MAX_LENGTH))
        // Debounced by 300ms, so the counter and presenter memo update only after typing pauses.
        val subscribeNote = RxTextView.textChanges(note)
                .debounce(300, TimeUnit.MILLISECONDS)
                .map(CharSequence::toString)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter.memo.onNext(it)
                }

        // Timestampバー
        val timeStampButton = findViewById<LinearLayout>(R.id.detail_timestamp_frame)
        val focusChange =  RxView.focusChanges(note).subscribe {
            when{
                // The bar is shown only while the note has focus and the button has not yet been
                // used; once disabled it stays hidden.
                it && timeStampButton.isEnabled -> timeStampButton.visibility = View.VISIBLE
                else -> timeStampButton.visibility = View.GONE
            }
        }
        val timeStampClick = RxView.clicks(timeStampButton).subscribe {
            // The date comes from timestampStr, so its format follows the language setting.
            var memoStr = "${resources.getString(R.string.visited)}: ${timestampStr()}"

            // The visit line is appended after the existing text, and the cursor is moved to the
            // end of what the length filter kept.
            memoStr = String.format("%s%s\n",note.text , memoStr)
            // setText fires textChanges, so after the debounce the counter and presenter memo pick
            // up the inserted line.
            note.setText(memoStr)
            note.setSelection(note.text.length)

            //1回のみの挿入
            timeStampButton.isEnabled = false
            timeStampButton.visibility = View.GONE
        }

        // Memo文字出数
        val counter = findViewById<TextView>(R.id.detail_note_counter)
        // Besides showing "length/500", this keeps the presenter's memo text current.
        val subscribeMemoCount = presenter.memo.subscribe {
            val counterStr = String.format("%d/%d",it.length, MEMO_MAX_LENGTH)
            counter.text = counterStr
            presenter.setMemoText(it)
        }

        // スタンプの状態でStampボタンの色変化
        val subscribeStamp = presenter.isStamped().subscribe {
            // Red tint when stamped, white otherwise.
            stamp.setColorFilter(
                    ContextCompat.getColor(this@ActivityDetail, if (it) R.color.header_red_btn else R.color.header_white_btn),
                    PorterDuff.Mode.SRC_IN)
        }

        // Google More情報 >>
        val googleLinkLayout = findViewById<LinearLayout>(R.id.detail_google_link_frame)
        val clickGoogleLayout = RxView.clicks(googleLinkLayout).subscribe {
            showMoreGoogle()
        }

        // 最下部のOverScroll
        val scroll = findViewById<VerticalOverScrollView>(R.id.detail_content_scroll)
        val overView = findViewById<OverArrowView>(R.id.detail_over_bottom)
        overView.setTop(false)
        val overScroll = scroll.overScrollObservable.subscribe { status ->
            val deltaYDp = Math.abs(status.deltaDp)
            // yD is the pull distance beyond 26dp, clamped to 0..26: a 40dp pull gives 14, 60dp
            // gives 26 and 20dp gives 0, which hides the arrow.
            val yD = Math.min(Math.max(0, deltaYDp - 26), 26)

            if (scroll.canOverAction && yD > 0) {
                // The arrow icon appears once the pull passes 46dp (yD above 20).
                val showArrowIcon : Boolean = yD > 20.0
                val h = Handler()
                when {
                    status.deltaDp < 0 -> {
                        // 上限を超えているかどうか
                        when {
                            // scrollingBack stops repeated triggers from queueing more than one
                            // return to the top during the 500ms wait.
                            status.trigger && !scrollingBack -> {
                                scrollingBack = true
                                h.postDelayed({
                                    scroll.toTop() //再度Topへ
                                    scrollingBack = false
                                }, 500)
                            }
                        }
                    }
                    status.deltaDp > 0 -> {
                        overView.visibility = View.VISIBLE
                        // Integer division, so yD 14 gives a radius of 7.
                        overView.setR((yD/2), showArrowIcon)

                        // 上限を超えているかどうか
                        when {
                            status.trigger -> {
                                when{
                                    // showedWebView blocks repeated launches until
                                    // onActivityResult clears it.
                                    !showedWebView -> showMoreGoogle()
                                }
                            }
                        }
                    }
                    else -> overView.visibility = View.INVISIBLE
                }
            } else {
                overView.visibility = View.INVISIBLE
            }
        }

        disposeBag.addAll(returnBtnClick, weatherClick, stampClick, mapBtnClick, phoneLinkClick, linkButton1Click,linkButton2Click,
                subscribeNote, focusChange, timeStampClick, subscribeMemoCount, subscribeStamp, clickGoogleLayout,overScroll)

        // メモ欄に既存メモを表示.
        val db = RsMyDB.instance
        val name = detail?.name
        when {
            // Loaded after the subscriptions exist, so the stored memo also drives the counter and
            // the presenter's text.
            name != null && db.existMemo(name) -> note.setText(db.getMemo(name))
        }
    }

    /**
     * Set when the Google page is opened and cleared when it returns, keeping the overscroll
     * trigger from opening it twice.
     */
    private var showedWebView = false
    private fun showMoreGoogle(){
        val v = findViewById<LinearLayout>(R.id.detail_google_link_frame)
        // The tag is set only when a place id exists, so without one this does nothing.
        val url = v.tag as? String
        url?.let {
            showWebView(it)
        }
    }
    private fun showWebView(url: String){
        showedWebView = true
        val intent = Intent(this, ActivityWeb::class.java)
        intent.putExtra("GOOGLE_URL", url)
        startActivityForResult(intent, WEB_SITE_RESULT_CODE)
        overridePendingTransition(R.anim.bottom_in, R.anim.none)
    }

    internal var scrollingBack = false

    // More情報画面からの戻り.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Google page result is handled; it re-arms the overscroll trigger and hides the
        // leftover arrow.
        if (requestCode == WEB_SITE_RESULT_CODE){
            showedWebView = false
            val overArrow = findViewById<OverArrowView>(R.id.detail_over_bottom)
            overArrow.visibility = View.INVISIBLE
        }
    }

    private fun showWeatherView(rowId: Int) {
        val intent = Intent(this, ActivityWeather::class.java)
        intent.putExtra("ROW_ID",rowId)
        startActivityForResult(intent, WEATHER_RESULT_CODE)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)

    }

    /**
     * Toggles the stored stamp for this station name and emits the new state, which retints the
     * button and is compared in finish.
     */
    private fun switchStamp(){
        when{
            detail != null && targetRowId != -1 -> detail!!.name?.let {
                var flag = false
                RsMyDB.instance.run {
                    when(existStamp(it)){
                        true -> deleteStamp(it)
                        else -> {
                            insertStamp(it, targetRowId)
                            flag = true
                        }
                    }
                }
                presenter.isStamped().onNext(flag)
            }
        }
    }

    private fun tapMapCodeButton(uri: Uri?) {
        // Asks for confirmation first; only Yes opens the map, and No just closes the dialog.
        MaterialDialog.Builder(this)
                .title(resources.getString(R.string.confirm))
                .content(resources.getString(R.string.place_pic_02))
                .positiveText("Yes")
                .negativeText("No")
                .iconRes(R.mipmap.ic_help_circle_outline)
                .limitIconToDefaultSize() // limits the displayed icon size to 48dp
                .onNegative { _, _ ->
                    // Nothing.
                }
                .onPositive { _, _ ->
                    openGoogleMapApp(uri!!)
                }
                .build().show()
    }


    private fun openGoogleMapApp(uri: Uri) {
        val i = Intent(Intent.ACTION_VIEW, uri)
        // Limited to the Google Maps package; if it cannot be resolved, the info_010 toast is
        // shown instead.
        i.setPackage("com.google.android.apps.maps")
        if (i.resolveActivity(packageManager) != null) {
            startActivity(i)
        } else {
            Toast.makeText(this, resources.getString(R.string.info_010), Toast.LENGTH_SHORT).show()
        }
    }


    private fun toActivityMain() {
        val intent = Intent(this, ActivityMain::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("PLACE_ROW_ID", targetRowId)
        startActivity(intent)
    }

    private fun showDialScreen(uri: Uri?) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        val i = Intent(Intent.ACTION_DIAL, uri)
        startActivity(i)
    }

    private fun timestampStr(): String{
        // Japanese mode uses "yyyy/M/d (E)" and otherwise "EEE, dd MMM yyyy", both with the
        // device's default locale.
        val format = if(App.isJapanese) "yyyy/M/d (E)" else "EEE, dd MMM yyyy"
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        return sdf.format(Date())
    }

    companion object {
        const val TAG: String = "ActivityDetail"
        const val MEMO_MAX_LENGTH = 500
        /**
         * Request codes for the weather and web screens; onActivityResult matches only
         * WEB_SITE_RESULT_CODE.
         */
        const val WEATHER_RESULT_CODE    = 310
        const val WEB_SITE_RESULT_CODE   = 320
    }
}
