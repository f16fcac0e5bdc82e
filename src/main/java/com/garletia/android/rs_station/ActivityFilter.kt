/*
 * Screen for editing the station filter. It builds the mark icons, 47 state buttons and 9 block
 * buttons in code, arranges them into rows once the folders have been measured, and binds the
 * switches, search box and buttons to PresenterFilter with RxJava. Each tap writes into
 * presenter.parameter and then calls checkValid. The presenter streams validFilter and
 * searchedCount feed back into the eraser icon and the count text. Parameters must be loaded
 * before setupUI reads them. On finish the parameters are saved, and RESULT_OK is returned, only
 * when isDirty is set.
 */
package com.garletia.android.rs_station

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxSearchView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

class ActivityFilter : CommonActivity() {
    /**
     * Total number of stations in RsDB, used as the denominator of the result count text.
     */
    private var rsTotal = 0
    var presenter = PresenterFilter()
    private val iconSize = App.Dp2Px(44f).roundToInt()
    private val btnSizeX = App.Dp2Px(66f).roundToInt()
    private val btnSizeY = App.Dp2Px(32f).roundToInt()
    private val btnMargin = App.Dp2Px(8f).roundToInt()
    /**
     * Width of a block button. It starts equal to a state button's width and is recalculated in
     * onCreate from the window width.
     */
    private var blBtnSizeX = btnSizeX

    companion object {
        const val TAG = "ActivityFilter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        // Loaded first because setupUI copies these values into the switches, search box and
        // buttons.
        presenter.parameter.load()
        val rs = RsDB.getInstance()
        rsTotal = rs.stationCount

        val markLayout = findViewById<RelativeLayout>(R.id.filter_mark_folder)
        var index = 0
        for (flgIcon in App.markList) {
            val p = RelativeLayout.LayoutParams(iconSize, iconSize)
            val markBtn = MarkIcon(this)
            markBtn.setImage(flgIcon)
            // The view id is the markList value itself, so the later passes can find each icon
            // with findViewById(markList entry).
            markBtn.id = flgIcon
            // index is incremented before it is stored, so tags run from 1 and are later handed to
            // setFlg as the mark's position.
            index++
            markBtn.tag = index
            // Every icon starts grey; its checked look is set later by setupUI.
            markBtn.setColor(R.color.colorGray)
            markLayout.addView(markBtn, p)
        }

        val stateLayout = findViewById<RelativeLayout>(R.id.filter_state_folder)
        // States are numbered 1 to 47. The tag carries that number for setState, and
        // prefectureList[i - 1] supplies the view id.
        for (i in 1..47) {
            val p = RelativeLayout.LayoutParams(btnSizeX, btnSizeY)
            val stateBtn = PrefecturesButton(this)
            val name = rs.getStateName(i)
            stateBtn.setText(name)
            if (!App.isJapanese) {
                // Outside Japanese, names of 8 or more characters get a 12f text size so they fit
                // the fixed button width.
                if (name.length >= 8) {
                    stateBtn.setSize(12f)
                }
            }
            stateBtn.tag = i
            stateBtn.id = App.prefectureList[i - 1]
            stateLayout.addView(stateBtn, p)
        }

        // Three block buttons share the width that whole state buttons occupy in one row
        blBtnSizeX = (((App.windowSize!!.x - App.Dp2Px(24f)) / (btnSizeX + btnMargin)).toInt()
                * (btnSizeX + btnMargin)
                - btnMargin
                - btnMargin * 2) / 3


        // Block buttons use blBtnSizeX. With example values of a 1080 px window, 24 dp = 72 px, a
        // 198 px state button and a 24 px margin, 4 state buttons fit (1008 / 222 truncated). That
        // gives (888 - 24 - 48) / 3 = 272 px per block button.
        val blockLayout = findViewById<RelativeLayout>(R.id.filter_block_folder)
        // Strings for blocks 48 to 56, indexed by i - 48.
        val strs = arrayOf<Int>(
                R.string.stmb_info_48,
                R.string.stmb_info_49,
                R.string.stmb_info_50,
                R.string.stmb_info_51,
                R.string.stmb_info_52,
                R.string.stmb_info_53,
                R.string.stmb_info_54,
                R.string.stmb_info_55,
                R.string.stmb_info_56
        )
        for (i in 48..56) {
            val p = RelativeLayout.LayoutParams(blBtnSizeX, btnSizeY)
            val blockBtn = PrefecturesButton(this)
            val name = resources.getString(strs[i - 48])
            blockBtn.setText(name)
            if (!App.isJapanese) {
                if (name.length >= 8) {
                    blockBtn.setSize(12f)
                }
            }
            blockBtn.tag = i
            // Block ids continue through prefectureList at indexes 47 to 55, so that list must
            // hold at least 56 entries.
            blockBtn.id = App.prefectureList[i - 1]
            blockLayout.addView(blockBtn, p)
        }

        // The view state is filled before the observers are attached, because RxBinding's change
        // streams emit the current value on subscribe and would otherwise push stale values.
        setupUI()
        setupObservers()
        presenter.checkValid()
        // Cleared after setup so values written while wiring the views do not count as an edit
        // that finish would save.
        presenter.isDirty = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Delayed by 400 ms after each focus change so the folders have real widths when the rows
        // are computed.
        Handler().postDelayed({
            layoutMarkAndStateIcon()
        }, 400)
    }


    // Arranges the icons and buttons of each folder in rows that fit the folder width
    private fun layoutMarkAndStateIcon() {
        var topId = -1
        var startp = 0
        var lastId = -1
        var c = 0

        var layout = findViewById<RelativeLayout>(R.id.filter_mark_folder)
        val wx = layout.width
        // Number of icons per row and the left offset that centres a row. For example, a width of
        // 1000, an icon of 132 and a margin of 24 give (1000 - 24) / 156 = 6 icons and (1000 - 936
        // - 24) / 2 = 20.
        val btnNum = (wx - btnMargin) / (iconSize + btnMargin)
        val firstStart = (wx - (iconSize + btnMargin) * btnNum - btnMargin) / 2
        startp = firstStart
        lastId = App.markList[0]
        App.markList.forEach { id ->
            val markBtn = layout.findViewById<MarkIcon>(id)
            val p = markBtn.layoutParams as RelativeLayout.LayoutParams
            // Inside a row, the first icon becomes topId and keeps the start margin. Every later
            // icon sits right of the previous one, aligned to its top, with no start margin.
            if (c < btnNum) {
                if (c == 0) {
                    topId = id
                } else {
                    p.addRule(RelativeLayout.ALIGN_TOP, lastId)
                    p.addRule(RelativeLayout.RIGHT_OF, lastId)
                    startp = 0
                }
                lastId = id
            } else {
                p.addRule(RelativeLayout.BELOW, topId)
                topId = id
                lastId = id
                startp = firstStart
                c = 0
            }
            p.setMargins(startp, 0, btnMargin, btnMargin)
            markBtn.layoutParams = p
            c++
        }
        layout.visibility = View.VISIBLE

        layout = findViewById(R.id.filter_state_folder)
        // The width minus the mark folder's centring offset decides how many state buttons fit per
        // row. Every row starts at that same offset.
        val btnNumInLine = (layout.width - firstStart) / (btnSizeX + btnMargin)
        lastId = App.prefectureList[0]
        topId = -1
        c = 0
        startp = firstStart
        for (i in 1..47) {
            val stateBtn = layout.findViewById<PrefecturesButton>(App.prefectureList[i - 1])
            val p = stateBtn.layoutParams as RelativeLayout.LayoutParams
            if (c < btnNumInLine) {
                if (c == 0) {
                    topId = App.prefectureList[i - 1]
                } else {
                    p.addRule(RelativeLayout.ALIGN_TOP, lastId)
                    p.addRule(RelativeLayout.RIGHT_OF, lastId)
                    startp = 0
                }
                lastId = App.prefectureList[i - 1]
            } else {
                p.addRule(RelativeLayout.BELOW, topId)
                topId = App.prefectureList[i - 1]
                lastId = App.prefectureList[i - 1]
                startp = firstStart
                c = 0
            }
            p.setMargins(startp, 0, btnMargin, btnMargin)
            stateBtn.layoutParams = p
            c++
        }
        layout.visibility = View.VISIBLE


        layout = findViewById(R.id.filter_block_folder)
        // The count is taken from the full folder width divided by the block button width plus
        // margin.
        val btnNumInLine2 = layout.width / (blBtnSizeX + btnMargin)
        topId = -1
        c = 0
        startp = firstStart
        lastId = App.prefectureList[0]
        for (i in 48..56) {
            val blockBtn = layout.findViewById<PrefecturesButton>(App.prefectureList[i - 1])
            val p = blockBtn.layoutParams as RelativeLayout.LayoutParams
            if (c < btnNumInLine2) {
                if (c == 0) {
                    topId = App.prefectureList[i - 1]
                } else {
                    p.addRule(RelativeLayout.ALIGN_TOP, lastId)
                    p.addRule(RelativeLayout.RIGHT_OF, lastId)
                    startp = 0
                }
                lastId = App.prefectureList[i - 1]
            } else {
                p.addRule(RelativeLayout.BELOW, topId)
                topId = App.prefectureList[i - 1]
                lastId = App.prefectureList[i - 1]
                startp = firstStart
                c = 0
            }
            p.setMargins(startp, 0, btnMargin, btnMargin)
            blockBtn.layoutParams = p
            c++

        }
        layout.visibility = View.VISIBLE
    }

    /**
     * Parameters are saved and RESULT_OK is set only when something changed; otherwise the result
     * is left untouched.
     */
    override fun finish() {
        if (presenter.isDirty) {
            presenter.parameter.save()
            setResult(Activity.RESULT_OK, Intent())
        }
        super.finish()
    }

    /**
     * Copies presenter.parameter into the views. flgs is indexed by the 0-based position in
     * markList, and states by state number minus 1. It is also run after a reset to show the
     * cleared values.
     */
    private fun setupUI() {
        val searchView = findViewById<SearchView>(R.id.filter_search_text)
        val query = presenter.parameter.searchText
        searchView.setQuery(query, false)
        findViewById<Switch>(R.id.filter_large_p_sw).isChecked = presenter.parameter.largeP
        findViewById<Switch>(R.id.filter_handicap_p_sw).isChecked = presenter.parameter.handicapP
        findViewById<Switch>(R.id.filter_memo_sw).isChecked = presenter.parameter.memo
        findViewById<Switch>(R.id.filter_stamped_sw).isChecked = presenter.parameter.stamp

        var layout = findViewById<RelativeLayout>(R.id.filter_mark_folder)
        App.markList.forEachIndexed { i, id ->
            val markBtn = layout.findViewById<MarkIcon>(id)
            markBtn.setCheck(presenter.parameter.flgs[i])
        }

        layout = findViewById<RelativeLayout>(R.id.filter_state_folder)
        for (i in 1..47) {
            val btn = layout.findViewById<PrefecturesButton>(App.prefectureList[i - 1])
            btn.setCheck(presenter.parameter.states[i - 1])
        }
        layout = findViewById<RelativeLayout>(R.id.filter_block_folder)
        for (i in 48..56) {
            val btn = layout.findViewById<PrefecturesButton>(App.prefectureList[i - 1])
            btn.setCheck(presenter.parameter.states[i - 1])
        }
    }

    /**
     * Every subscription ends up in disposeBag, which CommonActivity provides.
     */
    private fun setupObservers() {
        var disposable: Disposable
        val disposableBag: MutableList<Disposable> = mutableListOf()

        val headerReturn = findViewById<ImageView>(R.id.filter_header_return)
        // Back has three outcomes. If the filter changed but parameter.data is empty, the edit is
        // dropped, a toast is shown and the screen closes unsaved. If it changed with data
        // present, the user is asked first. If nothing changed, the screen simply closes.
        disposable = RxView.clicks(headerReturn).subscribe {
            if (presenter.isDirty) {
                if (presenter.parameter.data.size == 0) {
                    presenter.isDirty = false
                    Toast.makeText(this, resources.getString(R.string.info_030), Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    confirmApplyFilter()
                }
            } else {
                finish()
            }
        }

        disposableBag.add(disposable)

        val infoToList = findViewById<ImageView>(R.id.filter_info_to_list)
        // Closing here goes through finish, which saves when the filter changed.
        disposable = RxView.clicks(infoToList).subscribe {
            finish()
        }

        disposableBag.add(disposable)

        val headerClear = findViewById<ImageView>(R.id.filter_header_eraser)
        disposable = RxView.clicks(headerClear).subscribe {
            filterClearDialog()
        }

        disposableBag.add(disposable)


        val largeSwitch = findViewById<Switch>(R.id.filter_large_p_sw)
        // This also fires once with the current state on subscribe, rewriting the same value and
        // rechecking validity.
        disposable = RxCompoundButton.checkedChanges(largeSwitch).subscribe { checked ->
            presenter.parameter.largeP = checked
            presenter.checkValid()
        }

        disposableBag.add(disposable)

        val handicapSwitch = findViewById<Switch>(R.id.filter_handicap_p_sw)
        disposable = RxCompoundButton.checkedChanges(handicapSwitch).subscribe { checked ->
            presenter.parameter.handicapP = checked
            presenter.checkValid()
        }
        disposableBag.add(disposable)

        val memoSwitch = findViewById<Switch>(R.id.filter_memo_sw)
        disposable = RxCompoundButton.checkedChanges(memoSwitch).subscribe { checked ->
            presenter.parameter.memo = checked
            // The memo and stamped switches also notify the presenter through
            // changedMemoOrRatingSwitch before validity is checked.
            presenter.changedMemoOrRatingSwitch()
            presenter.checkValid()
        }
        disposableBag.add(disposable)

        val stampedSwitch = findViewById<Switch>(R.id.filter_stamped_sw)
        disposable = RxCompoundButton.checkedChanges(stampedSwitch).subscribe { checked ->
            presenter.parameter.stamp = checked
            presenter.changedMemoOrRatingSwitch()
            presenter.checkValid()
        }
        disposableBag.add(disposable)

        val searchView = findViewById<SearchView>(R.id.filter_search_text)
        // Expanded so the text field is shown, then unfocused so the keyboard does not open on
        // entry.
        searchView.setIconified(false)
        searchView.clearFocus()
        // debounce delivers on a background scheduler, so observeOn returns to the main thread
        // before the text is pushed to presenter.searchText. Typing is forwarded only after 300 ms
        // without changes.
        disposable = RxSearchView.queryTextChanges(searchView).debounce(300, TimeUnit.MILLISECONDS).map { q -> q.toString() }.observeOn(AndroidSchedulers.mainThread()).subscribe { query ->
            presenter.searchText.onNext(query)
        }

        disposableBag.add(disposable)
        // Returning true consumes the close, so the search view stays expanded.
        searchView.setOnCloseListener {
            true
        }


        // The eraser is enabled and tinted white only while the presenter reports a valid filter;
        // otherwise it is disabled and grey.
        disposable = presenter.validFilter.subscribe { enable ->
            headerClear.isEnabled = enable
            headerClear.setColorFilter(ContextCompat.getColor(this, if (enable) R.color.header_white_btn else R.color.header_gray_btn)
                    , PorterDuff.Mode.SRC_IN
            )
        }
        disposableBag.add(disposable)


        // skip(1) drops the first value searchText delivers, so only later text changes are
        // written into the parameter and rechecked.
        disposable = presenter.searchText.skip(1).subscribe { str ->
            XLog.d(TAG, String.format("changSearchTextObs:%s", str))
            presenter.parameter.searchText = str
            presenter.checkValid()
        }
        disposableBag.add(disposable)


        // Query requests arriving within 500 ms collapse into one handleFilterQuery call, which
        // runs off the main thread on debounce's scheduler.
        disposable = presenter.requestMakeFilterQuery.debounce(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).subscribe { _ ->
            presenter.handleFilterQuery()
        }
        disposableBag.add(disposable)



        // Moved to the main thread because the count may come from the background query. The list
        // shortcut appears only when there are results and the filter has changed.
        disposable = presenter.searchedCount.observeOn(AndroidSchedulers.mainThread()).subscribe { queryResultCount ->
            val infoView = findViewById<TextView>(R.id.filter_info)
            val format = resources.getString(R.string.info_012)
            val countStr = String.format(format, queryResultCount, rsTotal)
            infoView.text = countStr
            val infoToList = findViewById<LinearLayout>(R.id.filter_info_to_list_frame)
            infoToList.visibility = if (queryResultCount > 0 && presenter.isDirty) View.VISIBLE else View.GONE

        }
        disposableBag.add(disposable)


        // The first batch of disposables is handed over together; the per-button ones below are
        // added one by one.
        disposeBag.addAll(*disposableBag.toTypedArray())


        var layout = findViewById<RelativeLayout>(R.id.filter_mark_folder)
        App.markList.forEach { id ->
            val markBtn = layout.findViewById<MarkIcon>(id)
            // A tap flips the icon, then passes its 1-based tag and its new state to setFlg.
            disposable = RxView.clicks(markBtn).subscribe {
                markBtn.setCheck(!markBtn.isCheck)
                presenter.parameter.setFlg(markBtn.tag as Int, markBtn.isCheck)
                presenter.checkValid()
            }
            disposeBag.add(disposable)
        }

        layout = findViewById<RelativeLayout>(R.id.filter_state_folder)
        for (i in 1..47) {
            val btn = layout.findViewById<PrefecturesButton>(App.prefectureList[i - 1])
            // The tag is the state number 1 to 47; block buttons below use 48 to 56 through the
            // same setState.
            disposable = RxView.clicks(btn).subscribe {
                btn.setCheck(!btn.isCheck)
                presenter.parameter.setState(btn.tag as Int, btn.isCheck)
                presenter.checkValid()
            }

            disposeBag.add(disposable)
        }
        layout = findViewById<RelativeLayout>(R.id.filter_block_folder)
        for (i in 48..56) {
            val btn = layout.findViewById<PrefecturesButton>(App.prefectureList[i - 1])
            disposable = RxView.clicks(btn).subscribe {
                btn.setCheck(!btn.isCheck)
                presenter.parameter.setState(btn.tag as Int, btn.isCheck)
                presenter.checkValid()
            }

            disposeBag.add(disposable)
        }


    }

    /**
     * The filter is cleared right away, without asking.
     */
    private fun filterClearDialog() {
        clearParameters()

    }

    private fun clearParameters() {
        // The parameters are reset first, then setupUI pushes them into the views, which also
        // fires the switch and search listeners. Validity is checked last.
        presenter.initParameter()
        setupUI()
        presenter.checkValid()
    }

    private fun confirmApplyFilter() {
        MaterialDialog.Builder(this)
                .title(resources.getString(R.string.confirm))
                .content(resources.getString(R.string.info_029))
                .positiveText("Yes")
                .negativeText("No")
                .iconRes(R.mipmap.ic_help_circle_outline)
                .limitIconToDefaultSize()
                .onNegative { _, _ ->
                    presenter.isDirty = false

                    // Choosing No clears isDirty so finish skips saving. Choosing Yes leaves it
                    // set, so finish saves and returns RESULT_OK.
                    finish()
                }
                .onPositive { _, _ ->
                    finish()
                }
                .build().show()
    }
}
