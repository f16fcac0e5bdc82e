/*
 * Shows the station database version, app version and station and personal counts, and lets the
 * user change three settings, update the station database, and back up or restore personal data.
 * Each switch's changes are pushed into a matching presenter stream, and a subscription to that
 * stream writes the value back to both the switch and the App setting. A database update check
 * feeds presenter.dbUpdate, which decides whether the update button is visible. A successful
 * update sets dbChanged, and finish turns that into a result for the caller.
 */
package com.garletia.android.rs_station

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton

import io.reactivex.android.schedulers.AndroidSchedulers

class ActivityInfo : CommonActivity() {
    /**
     * Set only after an update completes; finish reads it to decide whether to report DB_CHANGED
     * to the caller.
     */
    private var dbChanged = false
    private var presenter = PresenterInfo()
    private val rsMyDB = RsMyDB.instance

    companion object {
        const val TAG = "ActivityInfo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        val rsDB = RsDB.getInstance()

        findViewById<TextView>(R.id.info_db_version).text = rsDB.getVersionString()
        // The version code is zero-padded to two digits, so name 1.2 with code 7 shows as "1.2 -
        // R07".
        findViewById<TextView>(R.id.info_app_version).text = "%s - R%02d".format(App.versionName, App.versionCode)
        findViewById<TextView>(R.id.info_station_point).text = "%d %s".format(rsDB.stationCount, this.resources.getString(R.string.point))
        showMyDbInformation()

        // setupUI must run first: the switch streams emit the switch's current state as soon as
        // they are subscribed, so the switches must already hold the stored App values before
        // setupObservers subscribes.
        setupUI()
        setupObservers()

        // Runs after setupObservers, so the dbUpdate subscription that toggles the update button
        // already exists when the check result arrives.
        PresenterInfo.checkRsDbUpdate { presenter.dbUpdate.onNext(it) }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Reads the memo and stamp counts from the personal database; also called after a successful
     * restore so the counts reflect the restored data.
     */
    fun showMyDbInformation() {
        findViewById<TextView>(R.id.info_my_visit_point).text = "%d %s".format(rsMyDB.getMemoCount(), this.resources.getString(R.string.point))
        findViewById<TextView>(R.id.info_my_stamped_point).text = "%d %s".format(rsMyDB.getStampCount(), this.resources.getString(R.string.point))
    }

    private fun setupUI() {
        val autoSearchSw = findViewById<Switch>(R.id.info_auto_search_sw)
        autoSearchSw.isChecked = App.isAutoSearch

        val listTapDetailSw = findViewById<Switch>(R.id.info_list_tap_mode_sw)
        listTapDetailSw.isChecked = App.isListTapDetail

        val adHideSw = findViewById<Switch>(R.id.info_ad_hide_sw)
        adHideSw.isChecked = App.isAdHide
    }

    private fun setupObservers() {
        val d0 = RxView.clicks(findViewById<ImageView>(R.id.info_header_return))
                .subscribe {
                    finish()
                }

        val d1 = RxView.clicks(findViewById<TextView>(R.id.info_app_version_btn))
                .subscribe {
                    App.openAppSettings()
                }

        val d2 = RxView.clicks(findViewById<TextView>(R.id.info_app_eveluate))
                .subscribe {
                    App.openAppsPageAtStore()
                }

        val d3 = RxView.clicks(findViewById<TextView>(R.id.info_app_help))
                .subscribe {
                    val url = if (App.isJapanese) {
                        "https://app-manual.example/manual/rs_station.html"
                    } else {
                        "https://app-manual.example/manual/rs_station_en.html"
                    }
                    App.openUrlToBrowser(this@ActivityInfo, url)
                }

        val backupRestoreBtn = findViewById<TextView>(R.id.info_backup_restore)
        // The backup and restore button works only when storage access is available; otherwise the
        // tap stream never fires.
        backupRestoreBtn.isEnabled = App.canUseStorage
        val d4 = RxView.clicks(backupRestoreBtn)
                .subscribe {
                    backupAndRestore()
                }

        val autoSearchSw = findViewById<Switch>(R.id.info_auto_search_sw)
        // checkedChanges emits the current checked state right away, so the presenter receives the
        // stored value first, which the skip(1) below then ignores.
        val d5 = RxCompoundButton.checkedChanges(autoSearchSw)
                .subscribe {
                    presenter.autoSearch.onNext(it)
                }

        val listTapDetailSw = findViewById<Switch>(R.id.info_list_tap_mode_sw)
        val d6 = RxCompoundButton.checkedChanges(listTapDetailSw)
                .subscribe {
                    presenter.listTapDetail.onNext(it)
                }

        val adHideSw = findViewById<Switch>(R.id.info_ad_hide_sw)
        val d7 = RxCompoundButton.checkedChanges(adHideSw)
                .subscribe {
                    presenter.adHide.onNext(it)
                }

        val progressBar = findViewById<ProgressBar>(R.id.info_progress)
        val infoLayout = findViewById<LinearLayout>(R.id.info_contents)
        val dbUpdateBtn = findViewById<TextView>(R.id.info_db_update_btn)
        val d8 = RxView.clicks(dbUpdateBtn)
                .subscribe {
                    // Disables the content and shows the progress bar until the update callback
                    // runs; the callback then restores both, whatever the outcome.
                    infoLayout.isEnabled = false
                    progressBar.visibility = View.VISIBLE
                    presenter.updateRsDb(this) {
                        // The callback's Boolean selects the message: true gives info_036, false
                        // gives info_037; the button is hidden in both cases.
                        val msgstr = if(it) {
                            this.resources.getString(R.string.info_036)
                        } else {
                            this.resources.getString(R.string.info_037)
                        }
                        Toast.makeText(this, msgstr, Toast.LENGTH_LONG).show()
                        dbUpdateBtn.visibility = View.INVISIBLE
                        val versionText = findViewById<TextView>(R.id.info_db_version)
                        versionText.text = App.rsDBVersion
                        progressBar.visibility = View.INVISIBLE
                        infoLayout.isEnabled = true
                        val rsDB = RsDB.getInstance()
                        findViewById<TextView>(R.id.info_station_point).text = "%d %s".format(rsDB.stationCount, this.resources.getString(R.string.point))

                        // Marked even when the update reports failure, because the callback does
                        // not branch on the result here.
                        dbChanged = true
                    }
                }

        val d9 = presenter.dbUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // observeOn moves this visibility change onto the main thread, whatever thread
                    // called onNext.
                    dbUpdateBtn.visibility = if (it) View.VISIBLE else View.INVISIBLE
                }

        // skip(1): ignore the initial value emitted on subscription
        val d10 = presenter.autoSearch.skip(1)
                .subscribe {
                    autoSearchSw.isChecked = it
                    App.isAutoSearch = it
                }

        val d11 = presenter.listTapDetail.skip(1)
                .subscribe {
                    listTapDetailSw.isChecked = it
                    App.isListTapDetail = it
                }

        val d12 = presenter.adHide.skip(1)
                .subscribe {
                    adHideSw.isChecked = it
                    App.isAdHide = it
                }

        // Every subscription goes into disposeBag so they can be disposed together instead of
        // being tracked one by one.
        disposeBag.addAll(d0, d1, d2, d3, d4, d9, d5, d6, d7, d8, d10, d11, d12)
    }

    /**
     * Offers two list items: index 0 backs up at once, index 1 opens a second confirmation dialog
     * before restoring, and Cancel does nothing.
     */
    private fun backupAndRestore() {
        val items = ArrayList<String>()
        items.add(this.resources.getString(R.string.back_restore_01))
        items.add(this.resources.getString(R.string.back_restore_02))

        MaterialDialog.Builder(this)
        .title(this.resources.getString(R.string.confirm))
        .items(items)
        .itemsCallback { _, _, which, _ ->
            if (which == 0) {
                // Backup
                val msgId = presenter.backup(this)
                // The presenter returns a string resource id rather than text, so the result is
                // turned into a message here.
                val msg = this.resources.getString(msgId)
                Toast.makeText(this, msg, Toast.LENGTH_LONG). show()
            } else if (which == 1) {
                // Restore
                MaterialDialog.Builder(this)
                .title(this.resources.getString(R.string.caution))
                .content(this.resources.getString(R.string.back_restore_06))
                .positiveText("Yes")
                .negativeText("No")
                .iconRes(R.mipmap.ic_help_circle_outline)
                .limitIconToDefaultSize()
                .onPositive { _, _ ->
                    val msgId = presenter.restore(this)
                    val msg = this.resources.getString(msgId)
                    Toast.makeText(this, msg, Toast.LENGTH_LONG). show()
                    // back_restore_04 is the only id treated as a successful restore; any other id
                    // shows its message but leaves the counts as they were.
                    if (msgId == R.string.back_restore_04) {
                        // Restore succeeded
                        showMyDbInformation()
                    }
                }
                .build()
                .show()
            }
        }
        .negativeText("Cancel")
        .build()
        .show()
    }

    override fun finish() {
        // Without an update the result is left unset, so the caller receives Android's default
        // cancelled result and no extra.
        if (dbChanged) {
            val intent = Intent()
            intent.putExtra("DB_CHANGED", true)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }
}
