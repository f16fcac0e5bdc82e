/*
 * Drives the main screen of the roadside-station guide, with a drill-down station list over a map
 * that shows station pins. Setup waits for the presenter's storage-permission stream, then opens
 * the station databases, fills the list and wires the UI observers. The map itself is configured
 * later, through a posted runnable, and ends by calling presenter.prepareMap(true). Pins come from
 * list selections, other screens, nearby searches or an all-stations clustering mode. They are all
 * tracked in the shared markers list, and stamp and not-open row-id lists decide each pin's
 * colour. Location updates are one-shot: the first fix recentres the map, starts a nearby search
 * and stops updates.
 */
package com.garletia.android.rs_station

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.httpHead
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.Semaphore

import jp.profilepassport.android.PPSDKManager
import jp.profilepassport.android.PPSDKManagerListener

/**
 * 道の駅ガイドアプリ
 * メインVIEW
 */
class ActivityMain : CommonActivity(), PPSDKManagerListener {

    companion object {
        const val TAG = "ActivityMain"

        //
        const val REQUEST_PERMISSION = 1000 // GPS/ストレージ権限
        /**
         * Request codes passed to startActivityForResult; onActivityResult branches only on
         * LIST_RESULT_CODE and INFO_RESULT_CODE.
         */
        const val LIST_RESULT_CODE = 10
        const val DETAIL_RESULT_CODE = 100
        const val INFO_RESULT_CODE = 90 // 設定へ
        const val NEWS_RESULT_CODE = 20
        //
        const val GOOGLE_PLAY_UPDATE_RESULT_CODE = 999
    }

    /**
     * Holds the subjects that link UI events, permissions, map readiness and mode flags; most
     * behaviour here reacts to its streams rather than calling methods directly.
     */
    internal val presenter: PresenterMain = PresenterMain()
    //
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var adHideRequest: Boolean = false
    private lateinit var adView: AdView
    private var adViewContainer: FrameLayout? = null
    internal var map: GoogleMap? = null
    internal var mapView: MapView? = null
    /**
     * Result of isAlreadyUseAppUse: false on the very first launch, true afterwards.
     */
    private var isAlreadyUseApp: Boolean = false
    /**
     * Depth of the drill-down list: 0 is the top level, 1 is the level opened from a top-level
     * key, and 2 is the station level, where a tap focuses a pin instead of going deeper.
     */
    private var level = 0
    /**
     * Key chosen at level 0; it is reloaded when stepping back from level 2 to level 1, and reset
     * to null by resetLevel.
     */
    private var prevKey: String? = null
    /**
     * Last value computed from GPS permission and map readiness; onResume reapplies it after
     * onPause has switched the location layer off.
     */
    private var myLocationEnabled = false
    /**
     * Set after the first focus gain so the splash fade and window-size capture in
     * onWindowFocusChanged run once.
     */
    private var settingUp = false
    //
    private var clusterManager: ClusterManager<MarkerEx>? = null
    //
    private lateinit var notOpenRowIds: ArrayList<Int>
    /**
     * Both row-id lists are assigned in setup; the renderer, setPinsWithFitMap and updatePinColor
     * read them, so none of them may run before storage permission has triggered setup.
     */
    private lateinit var stampedRowIds: ArrayList<Int>
    /**
     * Holds Marker objects in normal mode and MarkerEx items in clustering mode, and every clear
     * goes through removeAllMarker; code that casts all entries to one type depends on the two
     * kinds never being mixed.
     */
    private val markers = ArrayList<Any>()
    //
    private val defaultLocation = LatLng(35.685527, 139.780991) // デフォルト位置
    /**
     * Zoom used for the opening camera; detailZoom is used after a location fix, and
     * maxZoomWithOnePin caps the zoom while fitting bounds so a single pin does not zoom all the
     * way in.
     */
    private val defaultZoom = 4.3f
    private val detailZoom = 12f
    private val maxZoomWithOnePin = 17f
    //
    private val locationRequest = LocationRequest()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Guards against registering the callback twice and lets stopLocationUpdates skip removal when
     * nothing is running.
     */
    private var nowLocationScanning = false
    private lateinit var locationCallback: LocationCallback
    //
    internal val autoSearchRange = 50 // 指定した距離(km)内でのみ、自動近隣クエリを発動する
    //
    val bdf = 210.0f
    val bdf_stamp = 120.0f
    val bdf_noOpen = 180.0f
    private var saveOrgRowId = -1
    private var PPSDK_KEY = "YOUR_PPSDK_APP_ID"
    /**
     * The same list object handed to the list adapter in setup; setPlaceMarkers pins whatever it
     * holds at the time of the call.
     */
    private val list = ArrayList<LocationData>()
    /**
     * One permit, so only one nearby search runs at a time; setPlaceMarkersNearbyHere takes it
     * with tryAcquire and drops requests while it is held.
     */
    var semaphoreSearchNearby = Semaphore(1)

    /**
     * Cluster item that keeps the unplaced MarkerOptions plus the station row id; position, title
     * and snippet are read straight from the options, and the renderer uses rowId for colour and
     * tag.
     */
    class MarkerEx(marker: MarkerOptions, rowid: Int) : ClusterItem {
        var options = marker
        var rowId = rowid

        override fun getPosition(): LatLng {
            return options.position
        }

        override fun getTitle(): String {
            return options.title
        }

        override fun getSnippet(): String {
            return options.snippet
        }
    }

    /**
     * クラスタリング時のMarker生成コールバックを実装
     */
    class ClusteredMarkerRender(
            context: Context,
            map: GoogleMap,
            clusterManager: ClusterManager<MarkerEx>
    ) : DefaultClusterRenderer<MarkerEx>(context, map, clusterManager) {

        /**
         * The renderer must be built with an ActivityMain context; any other Context makes this
         * cast throw ClassCastException.
         */
        private val activityMain: ActivityMain = context as ActivityMain

        override fun onClusterItemRendered(clusterItem: MarkerEx?, marker: Marker?) {
            super.onClusterItemRendered(clusterItem, marker)
            // A missing item yields -1, which matches no station list, so such a marker gets the
            // ordinary hue and a -1 tag.
            val rowId = clusterItem?.rowId ?: -1
            // Stamped beats not-open: a row id on both lists is shown with the stamp hue;
            // setPinsWithFitMap and updatePinColor use the same order.
            when {
                activityMain.stampedRowIds.contains(rowId) -> {
                    marker?.setIcon(BitmapDescriptorFactory.defaultMarker(activityMain.bdf_stamp))
                }
                activityMain.notOpenRowIds.contains(rowId) -> {
                    marker?.setIcon(BitmapDescriptorFactory.defaultMarker(activityMain.bdf_noOpen))
                }
                else -> {
                    marker?.setIcon(BitmapDescriptorFactory.defaultMarker(activityMain.bdf))
                }
            }
            // The Int tag is what the info-window adapter and info-window click handler read to
            // choose the park icon and open the detail screen.
            marker?.setTag(rowId)
            if (marker != null)
                // Rendered items outside the visible region are hidden; the camera-idle rebuild
                // then passes only in-bounds items to the cluster manager.
                marker.isVisible = activityMain.isInBounds(marker.position)
        }

        override fun onBeforeClusterRendered(cluster: Cluster<MarkerEx>, markerOptions: MarkerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions)
        }
    }

    /**
     * Runs f once on this view after its next global layout, when its size is known; the listener
     * unregisters itself.
     */
    fun <T : View> T.afterMeasured(f: T.() -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(AfterMeasuredListener(this, f))
    }

    // レイアウト完了時に一度だけ処理を実行する
    private class AfterMeasuredListener<T : View>(private val view: T, private val f: T.() -> Unit) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removal comes first because global-layout callbacks fire on every layout pass;
            // without it f would run again on each relayout.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            view.f()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Check Google Play
        val googleApi = GoogleApiAvailability.getInstance()
        // A non-success status only shows the Play services error dialog; startup goes on
        // regardless.
        val result: Int = googleApi.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            XLog.d(TAG, "onCreate: Necessary to update Google Play Services.")
            googleApi.showErrorDialogFragment(this, result, GOOGLE_PLAY_UPDATE_RESULT_CODE)
        }
        // 初回起動判定
        isAlreadyUseApp = isAlreadyUseAppUse()
        // UI設定
        presenter.allowGps(false)
        // Runtime permissions exist from API 23; below that, GPS is reported as allowed straight
        // away. Before this, allowGps(false) is pushed so the presenter starts from a denied
        // state.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermission()
        } else {
            XLog.d(TAG, "GPS/STORAGE許可(<23)")
            presenter.allowGps(true)
        }
        // ストレージ権限が許可された後にセットアップする
        presenter.allowedStorage
                .filter(AllowedStorageFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    XLog.d(RsDBHelper.TAG, "<Have a storage permission>")
                    // 以降はストレージが利用可能になってから
                    setup(savedInstanceState)
                }
                .let { disposeBag.add(it) }

    }

    /**
     * Runs once storage is available: opens both databases, loads the row-id lists, binds the list
     * adapter, starts the observers, builds the location client, and schedules the map and the ad
     * banner.
     */
    private fun setup(savedInstanceState: Bundle?) {
        // DBバージョン管理
        if (App.rsDBVersion.isEmpty()) {
            // アプリリリース時のDB
            App.rsDBVersion = "Roadside Station data: 2020/3/9"
        }
        // DBオープン
        val rsdb = RsDB.getInstance()
        // The version string read from the opened database replaces whatever App.rsDBVersion held.
        App.rsDBVersion = rsdb.getVersionString()
        val myDb = RsMyDB.instance
        // 未オープン定休日路線リスト取得&スタンプ取得済みリスト取得
        notOpenRowIds = rsdb.getNotOpenRowIdList()
        stampedRowIds = myDb.getAllRowIdListByStamp()
        // リスト設定
        level = 0
        val mainList: ListView = findViewById(R.id.main_list)
        val listAdapter = LocationAdapter(this)
        // The adapter must be set before setupObservers, which casts mainList.adapter to
        // LocationAdapter and subscribes to its clicks.
        listAdapter.setStationList(list)
        mainList.adapter = listAdapter
        // Loads the top level (level 0, no key) into the list.
        loadLocationList(level, null)
        // Observations
        setupObservers()
        // 位置更新クライアントの作成
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Low-power passive request: PRIORITY_NO_POWER only delivers fixes other clients have
        // already obtained, with a one-hour interval and a one-second fastest rate; the callback
        // stops updates after the first result.
        locationRequest.apply {
            priority = LocationRequest.PRIORITY_NO_POWER
            fastestInterval = 1000
            interval = 1000 * 60 * 60
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // Only the first location in the batch is used; moveCurrentLocation then
                // recentres, resets the list and starts a nearby search.
                val location = locationResult!!.locations.first()
                moveCurrentLocation(LatLng(location.latitude, location.longitude))
                // Stopping here makes each startLocationUpdates a single fix rather than
                // continuous tracking.
                stopLocationUpdates()
            }
        }
        val handler = Handler()
        // Google Map起動
        handler.postDelayed(SetupMapRunnable(this, savedInstanceState), 100)
        // 広告表示
        if (!App.isAdHide)
            // Banner setup waits two seconds and is skipped entirely when ads are hidden.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    adSetup()
                }
            }, 2000)
        //
        val mainListToListIcon: ImageView = findViewById(R.id.main_header_to_list)
        mainListToListIcon.viewTreeObserver.addOnGlobalLayoutListener(AfterMeasuredShowHelpListener(mainListToListIcon, this))
    }

    //-----------------------------------------------------------------------------------
    override fun onNewIntent(intent: Intent) {
        // A URL delivered to the already-running activity is passed on as a repeat (isFirst =
        // false).
        checkUrlScheme(false, intent.data)
    }

    //-----------------------------------------------------------------------------------
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only the first focus gain runs this block; later focus changes (dialogs, returning from
        // other screens) just call super.
        if (settingUp) return // 2回目以降は何もしない
        changeAdShowStatus(false)
        // フェードアウト・アニメーション
        val topSplash = findViewById<LinearLayout>(R.id.topSplash)
        // Fade from opaque to transparent after a 500 ms delay over 800 ms; fillAfter keeps the
        // splash transparent once the animation ends, and the listener receives the splash view.
        val alpha = AlphaAnimation(1.0f, 0.0f)
        alpha.apply {
            startOffset = 500
            duration = 800
            fillAfter = true
            setAnimationListener(SplashAnimationListener(this@ActivityMain, topSplash))
        }
        topSplash.startAnimation(alpha)
        // URLスキーム呼び出し
        checkUrlScheme(true, intent.data)
        //
        val display = windowManager.defaultDisplay
        // Screen size in pixels is captured here rather than in onCreate, after the window has
        // focus.
        App.windowSize = Point().apply {
            display.getSize(this)
        }
        XLog.d(TAG, String.format("windowSize %d - %d", App.windowSize!!.x, App.windowSize!!.y))
        //
        settingUp = true
    }

    // URLスキームの処理部分
    private fun checkUrlScheme(isFirst: Boolean, uri: Uri?) {
        // Logs the incoming URI, tagged F for the launch intent and R for one delivered later.
        XLog.d(TAG, String.format("uri(%s)->%s", if (isFirst) "F" else "R", uri))
    }

    /**
     * Reads the launch flag and writes true when it was false, so the first call on a fresh
     * install returns false and every later call returns true.
     */
    private fun isAlreadyUseAppUse(): Boolean {
        val sp = this.getSharedPreferences(App.IS_ALREADY_PREF, Context.MODE_PRIVATE)
        //
        val isAlreadyUseApp = sp.getBoolean(App.IS_ALREADY_PREF, false)
        if (!isAlreadyUseApp) {
            val editor = sp.edit()
            editor.putBoolean(App.IS_ALREADY_PREF, true)
            editor.apply()
        }
        return isAlreadyUseApp
    }

    /**
     * Collects every missing permission into one request. Fine location already granted starts
     * PPSDKManager and reports GPS as allowed; otherwise fine location is requested, plus
     * background location on API 29 and above. Storage already granted is reported at once;
     * otherwise both write and read storage are requested.
     */
    private fun checkPermission() {
        val requirePermissions = ArrayList<String>()
        // ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            XLog.d(TAG, "GPS許可(Already)")
            PPSDKManager.serviceStartWithAppId(applicationContext, PPSDK_KEY, this)
            presenter.allowGps(true)
        } else {
            requirePermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            // ACCESS_BACKGROUND_LOCATION only exists as a separate permission from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                requirePermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        // STORAGE
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            XLog.d(TAG, "ストレージ許可(Already)")
            presenter.allowStorage(true)
        } else {
            requirePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requirePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // 未許可があれば許可要求
        if (requirePermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, requirePermissions.toTypedArray(), REQUEST_PERMISSION)
        }
    }

    /**
     * Walks permissions and grantResults in parallel by index; READ_EXTERNAL_STORAGE has no
     * branch, so the storage state follows the write permission alone.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION -> {
                // Each result is pushed to the presenter one by one, so the allowedStorage
                // subscription in onCreate, which runs setup, can fire from within this loop.
                for ((i, perm) in permissions.withIndex()) {
                    when (perm) {
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                XLog.d(TAG, "GPS許可(User resulted)")
                                presenter.allowGps(true)
                                PPSDKManager.serviceStartWithAppId(applicationContext, PPSDK_KEY, this)
                            } else {
                                XLog.d(TAG, "GPS利用拒否(User resulted)")
                                presenter.allowGps(false)
                            }
                        }
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                XLog.d(TAG, "ストレージ許可(User resulted)")
                                presenter.allowStorage(true)
                            } else {
                                XLog.d(TAG, "ストレージ利用拒否(User resulted)")
                                presenter.allowStorage(false)
                            }
                        }
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                XLog.d(TAG, "BG位置情報許可(User resulted)")
                                presenter.allowBgLocation(true)
                            } else {
                                XLog.d(TAG, "BG位置情報拒否(User resulted)")
                                presenter.allowBgLocation(false)
                            }
                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // ユーザ操作インターフェース
    //-----------------------------------------------------------------------------------
    @SuppressLint("CheckResult")
    private fun setupObservers() {
        //
        // UI Observations
        //
        //----------- Find Btn
        val mainFind: ImageView = findViewById(R.id.main_header_find)
        val disposable1 = RxView.clicks(mainFind).subscribe {
            // The find tap is ignored until preparedMap holds true; the !! requires that stream to
            // already carry a value.
            if (presenter.preparedMap.value!!)
                presenter.tapFind()
        }
        // ----------- Setting
        val mainSettings: ImageView = findViewById(R.id.main_header_setting)
        val disposable2 = RxView.clicks(mainSettings).subscribe {
            showSettings()
        }
        // ----------- News
        val mainNews: ImageView = findViewById(R.id.main_header_news)
        val disposable3 = RxView.clicks(mainNews).subscribe {
            showNewsFeed()
        }
        // ----------- Station List
        val mainStation: ImageView = findViewById(R.id.main_header_to_list)
        val disposable4 = RxView.clicks(mainStation).subscribe {
            showListView()
        }
        // ----------- Cross-hairs
        val mainMapCrossHairs: ImageView = findViewById(R.id.main_map_cross)
        // A manual nearby search at the map centre only runs while the map exists and auto search
        // is off; in auto mode the my-location button drives searches.
        val disposable5 = RxView.clicks(mainMapCrossHairs).filter {
            map != null &&
                    !App.isAutoSearch
        }.subscribe {
            setPlaceMarkersNearbyHere(map!!.cameraPosition.target)
        }
        // ----------- Clustering
        val mainMapClustering: ImageView = findViewById(R.id.main_map_clustering)
        val disposable6 = RxView.clicks(mainMapClustering).subscribe {
            // 一旦、全てのマーカーを削除しておく(現状表示も含め)
            removeAllMarker()
            // クラスタリングのON/OFF
            if (presenter.clusteringMode.value!!) {
                cancelClusteringMode()
            } else {
                setAllMapPinsByClustering()
            }
        }
        // ----------- DB Changed
        val disposable7 = presenter.dbUpdate.filter(DbUpdateFilter).observeOn(AndroidSchedulers.mainThread()).subscribe {
            toastShow(resources.getString(R.string.info_035), Toast.LENGTH_LONG)
        }
        // ---------- NearbyMode Change
        val disposable8 = presenter.changeFindMode.subscribe {
            // Red find icon while the find mode is on, white otherwise; the same value shows or
            // hides the station list.
            mainFind.setColorFilter(ContextCompat.getColor(this, if (it) R.color.header_red_btn else R.color.header_white_btn), android.graphics.PorterDuff.Mode.SRC_IN)
            showStationList(it)
        }
        //----------- Gps許可/未許可コンソール情報
        val disposable9 = presenter.allowedGps.subscribe(
                AllowGpsChangeConsumer
        )
        //-----------  PreparedMap && allowedGps to MapPin to Spin Icon change
        val disposable10 = Observable.combineLatest(presenter.allowedGps, presenter.preparedMap, CanGetCurrentLocationCombiner)
                .subscribe {
                    // Enabling the location layer throws SecurityException without location
                    // permission; the exception is ignored, so the layer and the saved flag stay
                    // unchanged.
                    try {
                        if (map != null) {
                            // Runs each time GPS permission or map readiness changes, combined by
                            // CanGetCurrentLocationCombiner; the result is also stored so onResume
                            // can reapply it.
                            map!!.isMyLocationEnabled = it
                        }
                        myLocationEnabled = it
                    } catch (e: SecurityException) {
                    }
                }
        //---------- AutoSearch ON/OFF
        val disposable11 = presenter.changeAutoSearch.subscribe {
            mainMapCrossHairs.setColorFilter(ContextCompat.getColor(this, if (it) R.color.colorWhite else R.color.cross_hairs_on), android.graphics.PorterDuff.Mode.SRC_IN)
        }
        // ----------- NewsFeed Updated
        val disposable12 = presenter.newsFeedUpdate.observeOn(AndroidSchedulers.mainThread()).subscribe {
            mainNews.setColorFilter(ContextCompat.getColor(this, if (it) R.color.header_red_btn else R.color.header_white_btn), android.graphics.PorterDuff.Mode.SRC_IN)
        }
        // ---------- MapClustered/ClaserMode OFF
        val disposable13 = presenter.clusteringMode.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The clustering button is coloured by mode, and the cross-hairs are hidden while
            // clustering is on, so a nearby search cannot start in that mode.
            mainMapClustering.setColorFilter(ContextCompat.getColor(this, if (it) R.color.colorcluster else R.color.colorGray), android.graphics.PorterDuff.Mode.SRC_IN)
            //-- Cross-hair ON/OFFの排他制御
            mainMapCrossHairs.visibility = if (it) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }
        //
        // 高速クラスタリング ::
        //
        val disposable14 = presenter.becameIdle.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // On every camera idle in clustering mode, the cluster manager is refilled with only
            // the MarkerEx items inside the visible region and re-clustered; items off screen are
            // left out until the camera moves to them.
            if (presenter.clusteringMode.value!!) {
                XLog.d(TAG, "Remake clustering")
                // ----------- 一旦素のアイテムをリセットして、表示範囲内のものをクラスタリングに渡す
                clusterManager!!.clearItems()
                //
                clusterManager!!.addItems(markers.map { it as MarkerEx }.filter {
                    isInBounds(it.options.position)
                })

                clusterManager!!.cluster()
            }
        }

        //
        // ListView/Layers
        //
        val mainList: ListView = findViewById(R.id.main_list)
        val mainListContent: LinearLayout = findViewById(R.id.main_list_content)
        // The list panel is slightly more opaque in dark mode.
        mainListContent.alpha = if (isDark()) 0.95f else 0.88f
        val listAdapter = mainList.adapter as LocationAdapter
        // An empty key marks the back row and moves up one level; at level 2 a tap focuses the pin
        // whose title matches the row's value; otherwise the list goes one level deeper using the
        // tapped key.
        val disposable15 = listAdapter.clickObservable.subscribe { pos ->
            // タップアイテムのKey/Valueを取得
            XLog.d(TAG, String.format("clickObservable[L:%d - P:%s]", level, pos))
            // Every click position is assumed to map to a LocationData item; a different type
            // makes this cast throw.
            val data = listAdapter.getItem(pos) as LocationData
            //
            if (data.key.isEmpty()) {
                // Keyが空のデータ(=上の階層へ戻る)
                level = Math.max(0, --level)
                // The decrement runs before Math.max, so from level 0 it gives -1 and is clamped
                // to 0. Example: at level 2 the back row gives level 1 and reloads with prevKey,
                // and at level 1 it gives level 0 and reloads with null.
                loadLocationList(level, if (level == 0) null else prevKey)
                mainListContent.startAnimation(animLeftIn)
            } else if (level == 2) {
                // ピンのフォーカス
                selectPlaceMarker(data.value)
            } else {
                // さらに下の階層へ
                level++
                loadLocationList(level, data.key)
                // Only the level-1 key is remembered, because that is the one needed to rebuild
                // level 1 when stepping back from level 2.
                if (level == 1) {
                    prevKey = data.key
                    XLog.d(TAG, String.format("prevKey = %s", prevKey))
                }
                // Entering the station level leaves clustering mode and pins the loaded stations,
                // fitting the camera to them.
                if (level == 2) {
                    cancelClusteringMode()
                    // 地点登録
                    setPlaceMarkers()
                }
                mainListContent.startAnimation(animLeftIn)
            }
        }
        // All subscriptions go into disposeBag, whose disposal is handled by CommonActivity.
        disposeBag.addAll(disposable1, disposable2, disposable3, disposable4,
                disposable5, disposable6, disposable7, disposable8, disposable9, disposable10,
                disposable11, disposable12, disposable13, disposable14, disposable15)
    }

    /**
     * PPSDKManagerListener callbacks for serviceStartWithAppId, called from checkPermission and
     * onRequestPermissionsResult; both outcomes are only logged.
     */
    override fun onSuccessServiceStart() {
        // サービス起動成功時の処理
        XLog.d(TAG, "PPSDK スタート!")
    }

    override fun onFailureServiceStart(errorCode: Int) {
        // サービス起動失敗時の処理
        XLog.d(TAG, "PPSDK エラー: " + errorCode)
    }

    /**
     * Shows the help popup through ShowHelpPopupRunnable after a 400 ms delay.
     */
    internal fun showHelpPopup() {
        // だいぶあとで処理したい…
        Handler().postDelayed(ShowHelpPopupRunnable(this), 400)
    }

    internal fun showGeodataTargetingInfo() {
        // Dialog with the info text, a negative button that opens the privacy policy page in a
        // browser via App.openUrlToBrowser, and a neutral cancel button.
        MaterialDialog.Builder(this)
                .content(resources.getString(R.string.info_108))
                .negativeText(resources.getString(R.string.privacy))
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        App.openUrlToBrowser(this@ActivityMain,"https://app-maker.example/app/manual/privacy_policy.html")
                    }
                })
                .neutralText(resources.getString(R.string.cancel))
                .build()
                .show()
    }

    //-----------------------------------------------------------------------------------
    // ライフサイクル
    //-----------------------------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        // Reapplies the saved location-layer flag that onPause switched off.
        map?.isMyLocationEnabled = myLocationEnabled
        //
        checkNewsLastModify()
        //
        if (App.changedStampStatus) {
            // App.changedStampStatus is set from outside this class; after recolouring it is
            // cleared so the work happens once per change.
            updatePinColor()
            App.changedStampStatus = false
        }
        //
        XLog.d(TAG, "onResume")
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
        // Passing true also replaces the searching text with the current map centre.
        stopLocationUpdates(true)
        // Only the map layer is switched off; myLocationEnabled is kept so onResume can restore
        // it.
        map?.isMyLocationEnabled = false
        XLog.d(TAG, "onPause")
    }

    /**
     * Hides the place list and returns the drill-down list to level 0; the reload happens only
     * when not already at the top.
     */
    private fun resetLevel() {
        presenter.hidePlaceList()
        if (level != 0) {
            level = 0
            prevKey = null
            loadLocationList(level, prevKey)
        }
    }

    // 指定階層のリストを読み込み、先頭へスクロールする
    private fun loadLocationList(level: Int, key: String?) {
        // Looks up the list view each time; it must already have a LocationAdapter, which setup
        // installs.
        val mainList: ListView = findViewById(R.id.main_list)
        (mainList.adapter as LocationAdapter).loadPlaceMapData(level, key)
        mainList.smoothScrollToPosition(0)
    }

    //
    private fun showStationList(isShow: Boolean) {
        val mainList: ListView = findViewById(R.id.main_list)
        val mainMapInfo: TextView = findViewById(R.id.main_map_info)
        // Returns early when the list is already in the requested state, so repeated find-mode
        // values do not replay the animation.
        if (isShow && mainList.visibility == View.VISIBLE || !isShow && mainList.visibility != View.VISIBLE)
            return
        XLog.d(TAG, "showStationList: " + (if (isShow) "Show" else "Hide"))
        if (isShow) {
            mainList.startAnimation(animTopIn)
            mainList.visibility = View.VISIBLE
            mainMapInfo.visibility = View.GONE

        } else {
            val set = AnimationSet(true)
            set.addAnimation(animTopOut)
            // The hide path only starts the slide-out; ShowStationListAnimationListener receives
            // the list and the map info view.
            set.setAnimationListener(ShowStationListAnimationListener(mainList, mainMapInfo))
            mainList.startAnimation(set)
        }
    }

    private fun showSettings() {
        val showSettings = Intent(this@ActivityMain, ActivityInfo::class.java)
        // Settings returns under INFO_RESULT_CODE, where auto-search and database changes are
        // applied.
        startActivityForResult(showSettings, INFO_RESULT_CODE)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    private fun showNewsFeed() {
        val showNewsFeed = Intent(this@ActivityMain, ActivityNews::class.java)
        startActivityForResult(showNewsFeed, NEWS_RESULT_CODE)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    private fun showListView() {
        startActivityForResult(Intent(this@ActivityMain, ActivityList::class.java), LIST_RESULT_CODE)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    private fun showDetailView(rowId: Int) {
        val showDetail = Intent(this@ActivityMain, ActivityDetail::class.java)
        showDetail.putExtra("ROW_ID", rowId)
        // The detail screen is opened with request code 200 and the station row id in the ROW_ID
        // extra.
        startActivityForResult(showDetail, 200)
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    //-----------------------------------------------------------------------------------
    // 戻り処理 ::onActivityResult
    //-----------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // LIST_RESULT_CODE applies only with RESULT_OK; INFO_RESULT_CODE refreshes auto search on
        // any result and reloads the not-open list only when RESULT_OK comes with DB_CHANGED set.
        when (requestCode) {
            LIST_RESULT_CODE -> {
                // Clustering is cancelled and the drill-down list reset before pinning, so the
                // list screen's choice replaces whatever was shown.
                if (resultCode == RESULT_OK) {
                    cancelClusteringMode()
                    //
                    resetLevel()
                    //
                    val rowId = data?.getIntExtra("ROWID", -1) ?: -1
                    // ROWID -1 (or no data) means a set of rows came back as the comma-separated
                    // ROWLIST string; any other value pins one station.
                    if (rowId == -1) {
                        // Rowid Listに対しての処理
                        setPlaceMarkersWithSelected(data?.getStringExtra("ROWLIST") ?: "")
                    } else {
                        // RowIDに対しての処理
                        setPlaceMarker(rowId)
                    }
                }
            }
            INFO_RESULT_CODE -> {
                // 初期設定/その他設定時
                // 自動検索設定系
                presenter.changeAutoSearch.onNext(App.isAutoSearch)
                // DB更新時処理(必要なもの)
                if (resultCode == RESULT_OK) {
                    data?.let {
                        // Only the not-open list is reloaded here; stamp changes are handled in
                        // onResume.
                        if (it.getBooleanExtra("DB_CHANGED", false)) {
                            XLog.d(TAG, "未オープンの道の駅テーブルの更新")
                            notOpenRowIds = RsDB.getInstance().getNotOpenRowIdList()
                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // ニュース更新確認
    //-----------------------------------------------------------------------------------
    private fun checkNewsLastModify() {
        // A HEAD request to the news endpoint is enough, since only the Last-Modified header is
        // compared.
        val url = String.format("%s/AppRSstation/getNewsFeedJsonAnd.php", App.jjw_domain)
        //
        url.httpHead().responseJson { _, response, result ->
            when (result) {
                is Result.Success -> {
                    // JSON取得に成功(=サーバー接続成功)
                    val timeStamp = response.headers["Last-Modified"].first()
                    // Any difference from the stored stamp, whether newer or older, counts as
                    // updated; the stream turns the news icon red, and the subscriber moves to the
                    // main thread because this callback may not run there.
                    val updated = timeStamp != App.newsTimeStamp
                    // A failed request pushes nothing, so the news icon keeps its previous colour.
                    this.presenter.newsFeedUpdate.onNext(updated)
                }
                is Result.Failure -> {
                    // JSON取得に失敗(=繋がっていない)
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // 以下、Google Mapに関する処理
    ///////////////////////////////////////////////////////////////////////////////////////

    //-----------------------------------------------------------------------------------
    // 初回の地図表示
    //-----------------------------------------------------------------------------------
    internal fun mapInitialSetup(map: GoogleMap) {
        // getInfoWindow returns null, so the map keeps its default frame and uses getInfoContents
        // for the body.
        map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View {
                @SuppressLint("InflateParams")
                val view = layoutInflater.inflate(R.layout.map_annotation, null)

                val title = marker.title
                val titleUi = view.findViewById<TextView>(R.id.annotation_title)
                // Null or empty title and snippet show as empty text instead of leaving the
                // layout's defaults.
                if (title != null && title.isNotEmpty()) {
                    titleUi.text = marker.title
                } else {
                    titleUi.text = ""
                }

                val snippetUi = view.findViewById<TextView>(R.id.annotation_snippet)
                val snippet = marker.snippet
                if (snippet != null && snippet.isNotEmpty()) {
                    snippetUi.text = marker.snippet
                } else {
                    snippetUi.text = ""
                }
                //
                val intTag = marker.tag as? Int
                val image = view.findViewById<ImageView>(R.id.annotation_image)
                // Station pins and rendered cluster items carry an Int row-id tag and get the park
                // icon; any untagged marker gets the route icon.
                if (intTag != null) {
                    image.setImageResource(R.drawable.ic_park)
                } else {
                    image.setImageResource(R.drawable.ic_route)
                }
                image.setColorFilter(ContextCompat.getColor(this@ActivityMain, R.color.annotation_icon), android.graphics.PorterDuff.Mode.SRC_IN)
                //
                return view
            }

            override fun getInfoWindow(marker: Marker): View? {
                return null
            }
        })
        //
        // Default位置
        val mapPos = CameraPosition.Builder().apply {
            target(defaultLocation)
            zoom(defaultZoom) // 地図の拡大率/0:Roadmap, 21:Building
            bearing(0f)                             // 北を0°[真上]とした時計回りの方向。
        }
        //
        map.animateCamera(CameraUpdateFactory.newCameraPosition(mapPos.build()), 200, object : GoogleMap.CancelableCallback {
            // The cross-hairs appear only after the opening camera animation finishes; a cancelled
            // animation leaves them as they were.
            override fun onFinish() {
                findViewById<ImageView>(R.id.main_map_cross).visibility = View.VISIBLE
            }

            override fun onCancel() {}
        })
        //
        // タップイベント
        //
        map.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                var result = false
                // Cluster markers have no title; in clustering mode a tap on one is consumed by
                // returning true, which stops the map's default centre-and-open-info behaviour.
                // Every tap also hides the place list.
                if (marker.title == null && presenter.clusteringMode.value!!) {
                    XLog.d(TAG, "TAP on cluster mark")
                    result = true
                }
                presenter.hidePlaceList()
                return result
            }
        })
        //----------------------------------------------------------------------
        // Info Tapped!!
        //----------------------------------------------------------------------
        map.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                XLog.d(TAG, String.format("onInfoWindowClick [%s]", marker.title))
                // Only markers tagged with an Int row id open the detail screen.
                val rowId = marker.tag as? Int
                if (rowId != null) {
                    presenter.hidePlaceList()
                    //
                    showDetailView(rowId)
                }
            }
        })
        map.setOnInfoWindowLongClickListener(MapInfoWindowLongClickListener)
        //----------------------------------------------------------------------
        // マップ操作完了時
        //----------------------------------------------------------------------
        map.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            // Each idle updates the coordinate text and emits the camera position; in clustering
            // mode the becameIdle subscriber rebuilds the clusters for the new visible region.
            override fun onCameraIdle() {
                XLog.d(TAG, "Map became idle!!")
                showMapLocation(map.cameraPosition.target)
                presenter.becameIdle.onNext(map.cameraPosition)
            }
        })
        // 現在地ボタンイベント
        map.setOnMyLocationButtonClickListener(object : GoogleMap.OnMyLocationButtonClickListener {
            override fun onMyLocationButtonClick(): Boolean {
                XLog.d(TAG, "Map myLocation taped!!")
                // In auto-search mode the button is taken over (returns true): it shows the
                // searching text and requests one location fix. Otherwise false lets the map do
                // its default move to the current location.
                if (App.isAutoSearch) {
                    // マップ自動追従モードの時にだけ有効
                    showMapLocation(null)
                    startLocationUpdates()
                    return true
                }
                return false
            }
        })
        if (!App.isAdHide) {
            val adSize = getAdSize()
            // Equal top and bottom padding of the banner height, converted with App.Dp2Px, keeps
            // the map controls clear of the ad.
            map.setPadding(0, Math.round(App.Dp2Px(adSize.height.toFloat())), 0, Math.round(App.Dp2Px(adSize.height.toFloat())))
        }
        //
        // マップスタイル
        //
        try {
            //
            val mapStyleId = if (this.isDark()) R.raw.style_json_dark else R.raw.style_json
            // A missing style resource is ignored and the default map style stays.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, mapStyleId))
        } catch (e: Resources.NotFoundException) {
        }
        //
        // クラスタリング用
        //
        clusterManager = ClusterManager<MarkerEx>(this@ActivityMain, map)
        // The renderer needs ActivityMain as its context; this sets up colouring, tagging and
        // in-bounds visibility for cluster items.
        clusterManager!!.setRenderer(ClusteredMarkerRender(this@ActivityMain, map, clusterManager!!))
        // prepareMap(true) comes last so subscribers reacting to map readiness find clusterManager
        // already built.
        clusterManager!!.setAnimation(false)
        //
        presenter.prepareMap(true)
    }

    private fun showMapLocation(pos: LatLng?) {
        val mainMapInfo: TextView = findViewById(R.id.main_map_info)
        // A null position means a location search is running; otherwise six-decimal coordinates
        // are shown.
        if (pos == null) {
            mainMapInfo.text = "Searching for current location..."
        } else {
            mainMapInfo.text = String.format("Lat: %.6f - Lon: %.6f",
                    pos.latitude, pos.longitude)
        }
    }

    //-----------------------------------------------------------------------------------
    // 位置情報取得完了時の地図中心設定
    //-----------------------------------------------------------------------------------
    private fun acquiredLocation(location: LatLng?) {
        // A null location leaves the camera where it is; otherwise it zooms to detailZoom centred
        // on the fix.
        if (location == null) return

        val mapPos = CameraPosition.Builder().apply {
            target(location)
            zoom(detailZoom)
            bearing(0f)
        }
        map?.animateCamera(CameraUpdateFactory.newCameraPosition(mapPos.build()), 200, null)
    }

    // メインリストでの選択時
    @SuppressLint("CheckResult")
    private fun setPlaceMarkers() {
        // Without a map nothing is pinned; the list contents are left as they are.
        if (map == null) {
            return
        }
        setPinsWithFitMap(list)
    }

    // List画面からの呼び出し時
    private fun setPlaceMarker(rowId: Int) {
        if (map == null) {
            return
        }
        // An unknown row id gives null and leaves the map unchanged.
        val info = RsDB.getInstance().getStationNameByRowId(rowId)
        info?.let {
            val one = ArrayList<LocationData>()
            one.add(it)
            setPinsWithFitMap(one)
        }
    }

    // ListのBookmark時のまとめ表示
    private fun setPlaceMarkersWithSelected(rowListStr: String) {
        if (map == null) {
            return
        }
        // Example: "12,34" is split into "12" and "34", converted with toInt; row ids missing from
        // the database are skipped before pinning.
        val rowLists = rowListStr.split(",")
        val db = RsDB.getInstance()
        val selectedItemArray = ArrayList<LocationData>()
        rowLists.forEach {
            val item = db.getStationNameByRowId(it.toInt())
            if (item != null) {
                selectedItemArray.add(item)
            }
        }
        setPinsWithFitMap(selectedItemArray)
    }

    private fun setPlaceMarkersNearbyHere(position: LatLng) {
        if (map == null) {
            return
        }
        // tryAcquire does not block: while a search holds the permit, further requests from the
        // cross-hairs or location fixes are dropped.
        if (semaphoreSearchNearby.tryAcquire()) {

            cancelClusteringMode()

            resetLevel()

            // The Handler is bound to the calling thread's looper, which lets
            // SetPlaceMarkersRunnable post its results back from the worker thread.
            val handler = Handler()
            // The runnable releases the permit once its pins are placed.
            Thread(SetPlaceMarkersRunnable(this, position, handler)).start()
        }
    }

    // 汎用の(中央の地図へ)設定
    internal fun setPinsWithFitMap(pinList: ArrayList<LocationData>, isClustering: Boolean = false) {
        //------------------------------------------------------------------
        // 一旦、全部クリア
        removeAllMarker()
        // 追加する矩形Rect
        val builder = LatLngBounds.Builder()
        // 全部ピンを置く
        pinList.forEach {
            // Entries with an empty key are back rows, not stations, and never get a pin.
            if (it.key.isNotEmpty()) {
                val marker = MarkerOptions().title(it.value)
                marker.position(LatLng(it.lat, it.lon))
                if (stampedRowIds.contains(it.rowId)) {
                    marker.icon(BitmapDescriptorFactory.defaultMarker(bdf_stamp))
                } else if (notOpenRowIds.contains(it.rowId)) {
                    marker.icon(BitmapDescriptorFactory.defaultMarker(bdf_noOpen))
                } else {
                    marker.icon(BitmapDescriptorFactory.defaultMarker(bdf))
                }
                marker.snippet(makeSnippetText(it.kana))
                // In clustering mode pins become MarkerEx items for the cluster manager and no
                // camera fitting happens; otherwise real markers are added, tagged with the row id
                // and included in the bounds.
                if (isClustering) {
                    val markerEx = MarkerEx(marker, it.rowId)
                    markers.add(markerEx)
                    if (clusterManager != null) {
                        clusterManager!!.addItem(markerEx)
                    }
                } else {
                    // Requires map to be non-null; the callers check this before calling.
                    val pin = map!!.addMarker(marker)!!
                    pin.tag = it.rowId
                    markers.add(pin)
                    // 新規に追加したRectを設定
                    builder.include(pin.position)
                }
            }
        }
        //
        if (!isClustering) {
            // 設定されたピンを地図に含めるようにする
            fitToMapAllPins(builder)
        }
        // Counts items of either kind in markers after the rebuild.
        XLog.d(TAG, "ピン数 = " + markers.size)
    }

    // 全体が画面に収まるまでズームアウトして調整する
    private fun fitToMapAllPins(builder: LatLngBounds.Builder, margin: Double = 0.2) {
        // LatLngBounds.Builder.build needs at least one included point, so this expects one or
        // more pins to have been placed.
        val bounds: LatLngBounds = builder.build()
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // Padding is a share of screen width. Example: 1080 px wide with margin 0.2 gives 216 px
        // on each side.
        val padding = (width * margin).toInt()
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
        //
        val savedMaxZoomLevel = map!!.maxZoomLevel
        // The max-zoom cap is restored in onFinish; with a single pin it also opens that pin's
        // info window once the camera settles.
        map!!.setMaxZoomPreference(maxZoomWithOnePin)
        //
        map!!.animateCamera(cu, 500, object : GoogleMap.CancelableCallback {
            override fun onFinish() {
                // ズーム上限を元に戻す
                map!!.setMaxZoomPreference(savedMaxZoomLevel)
                //
                if (markers.size == 1) {
                    (markers[0] as? Marker)?.showInfoWindow()
                }
            }

            override fun onCancel() {
            }
        })
    }

    // スニペットを10文字以上になるまで空白で埋める
    private fun makeSnippetText(snippet: String?): String {
        // Appends two spaces at a time until the length reaches 10. Example: "ab" (2) becomes 10
        // characters, a 9-character text becomes 11, and null or empty becomes 10 spaces.
        var text = snippet ?: ""
        while (text.length < 10) {
            text += "  "
        }
        return text
    }

    //--------------------------------------------------
    // Map上のピンを全て削除する
    //--------------------------------------------------
    private fun removeAllMarker() {
        // Without a map the list is left untouched.
        if (map == null) {
            return
        }
        if (markers.size > 0) {
            // Only placed Marker entries are removed from the map; MarkerEx items are just dropped
            // from the list, because cancelClusteringMode clears the cluster manager.
            markers.forEach {
                (it as? Marker)?.remove()
            }
            markers.clear()
        }
    }

    //--------------------------------------------------
    // Map上の指定されたピンをフォーカスする
    //--------------------------------------------------
    private fun selectPlaceMarker(name: String) {
        // Matches by title and stops at the first match, so stations with the same name only ever
        // focus the first pin.
        for (item in markers) {
            val marker = item as? Marker
            if (marker == null || marker.title != name) {
                continue
            }
            //----------------------------------
            // フォーカス&Tapイベントを開始
            val pos = LatLng(marker.position.latitude, marker.position.longitude)
            // Centres the pin, opens its info window and then scrolls the camera up by a quarter
            // of the map width. Example: 1080 px gives 270 px, which moves the pin lower on screen
            // so the window above it fits.
            map?.animateCamera(CameraUpdateFactory.newLatLng(pos), 500, object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    marker.showInfoWindow()
                    //
                    val mapWidth = mapView?.width ?: 0
                    // A zero width (not laid out yet, or no map view) skips the offset scroll.
                    if (mapWidth != 0) {
                        // 横幅の4分の1だけYオフセットする
                        val offset = mapWidth.toFloat() / 4
                        map?.animateCamera(CameraUpdateFactory.scrollBy(0f, -offset), 50, null)

                    }
                }

                override fun onCancel() {
                }
            })
            break
        }
    }

    // Stamps更新時に色変更
    private fun updatePinColor() {
        // Nothing happens when no pins exist; otherwise the stamp list is reloaded before
        // recolouring.
        if (markers.size > 0) {
            stampedRowIds = RsMyDB.instance.getAllRowIdListByStamp()
            if (presenter.clusteringMode.value!!) {
                // ----------- 一旦クリアして、全数をクラスタリングに渡す
                clusterManager!!.clearItems()
                // In clustering mode every item is handed back, not only the visible ones, and the
                // renderer applies the new colours; the next camera idle narrows the set again.
                clusterManager!!.addItems(markers.map { it as MarkerEx })
                clusterManager!!.cluster()
            } else {
                markers.forEach {
                    val marker = it as? Marker
                    val rowId = marker?.tag as? Int
                    if (rowId != null) {
                        // Same colour priority as the renderer: stamped first, then not open, then
                        // ordinary.
                        when {
                            stampedRowIds.contains(rowId) -> {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(bdf_stamp))
                            }
                            notOpenRowIds.contains(rowId) -> {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(bdf_noOpen))
                            }
                            else -> {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(bdf))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With no bounds given, the map's current visible region is used; a null position or no map
     * gives false.
     */
    fun isInBounds(pos: LatLng?, bound: LatLngBounds? = null): Boolean {
        if (pos == null)
            return false
        if (bound == null)
            if (map != null && map!!.projection != null && map!!.projection.visibleRegion != null && map!!.projection.visibleRegion.latLngBounds != null)
                return map!!.projection.visibleRegion.latLngBounds.contains(pos)
            else
                return false
        else
            return bound.contains(pos)
    }

    /**
     * Clears and re-clusters so cluster markers already drawn are removed from the map, and not
     * only dropped from the manager.
     */
    private fun cancelClusteringMode() {
        presenter.clusteringMode.onNext(false)
        //
        if (clusterManager != null)
            clusterManager!!.clearItems()
        //
        if (clusterManager != null)
            clusterManager!!.cluster()
    }

    /**
     * Loads every station as a MarkerEx and clusters them, then shows the station count in a
     * toast.
     */
    private fun setAllMapPinsByClustering() {
        //
        presenter.clusteringMode.onNext(true)
        //
        val rsdb = RsDB.getInstance()
        val listAll = ArrayList<LocationData>()
        rsdb.getAllStationRowIdList(listAll)
        //
        setPinsWithFitMap(listAll, true)
        //
        if (clusterManager != null)
            clusterManager!!.cluster()
        //
        val info = String.format(resources.getString(R.string.info_038), listAll.size)
        toastShow(info, Toast.LENGTH_LONG)
    }

    private fun openGoogleMapApp(uri:Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Restricting the intent to the Google Maps app package means only that app can handle it;
        // if it is not installed, resolveActivity returns null and a toast is shown instead.
        intent.setPackage("com.google.android.apps.maps")
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            toastShow(resources.getString(R.string.info_010), Toast.LENGTH_SHORT)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // GPS関係の処理
    ///////////////////////////////////////////////////////////////////////////////////////

    private fun startLocationUpdates() {
        // A second start while scanning is ignored, keeping a single callback registration.
        if (nowLocationScanning) return
        nowLocationScanning = true
        XLog.d(TAG, "LOC:Start!!")
        // A null looper makes the fused client deliver results on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    private fun stopLocationUpdates(isCancel: Boolean = false) {
        if (nowLocationScanning) {
            XLog.d(TAG, "LOC:Stop!!")
            fusedLocationClient.removeLocationUpdates(locationCallback)
            nowLocationScanning = false
            // When stopping because of a pause, the searching text is replaced with the camera
            // centre, or the searching text is set if there is no map.
            if (isCancel) {
                val mapRef = map?.cameraPosition?.target
                showMapLocation(mapRef)
            }
        }
    }

    /**
     * After a fix: animate the camera to it, reset the drill-down list, then run a nearby search
     * there, which may be skipped if one is already running.
     */
    private fun moveCurrentLocation(latlon: LatLng) {
        XLog.d(TAG, String.format("LOC:%f - %f", latlon.latitude, latlon.longitude))
        //
        acquiredLocation(latlon)
        //
        resetLevel()
        //
        setPlaceMarkersNearbyHere(latlon)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialize the Mobile Ads SDK.
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // アドを表示する
    private fun adSetup() {
        // changeAdShowStatus only logs.
        changeAdShowStatus(true)
        adHideRequest = false
        // The Mobile Ads SDK is initialised with the app id from resources before the first ad
        // view is created.
        MobileAds.initialize(applicationContext, resources.getString(R.string.ads_AppId))
        //
        adViewContainer = findViewById<FrameLayout>(R.id.ad_view_container).apply {
            animation = animBottomIn
        }
        adViewContainer?.visibility = View.VISIBLE
        //
        adView = AdView(this)
        // The AdView is attached to the container before its unit id and size are set, and loadAd
        // is the last step.
        adViewContainer?.addView(adView)
        adView.adUnitId = resources.getString(R.string.banner_ad_unit_id)
        //
        val adSize = getAdSize()
        adView.setAdSize(adSize)
        // Create an ad request.
        val adRequest = AdRequest.Builder().apply {
            // Optionally populate the ad request builder.
        }.build()

        // Start loading the ad.
        adView.loadAd(adRequest)
    }

    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        //
        val density = outMetrics.density
        // Before layout the container width is 0, so the screen width is used instead.
        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
        if (adWidthPixels == 0f)
            adWidthPixels = outMetrics.widthPixels.toFloat()
        // Pixels are converted to dp for the adaptive banner. Example: 1080 px at density 2.75
        // gives 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getPortraitBannerAdSizeWithWidth(this, adWidth)
    }

    /**
     * Only logs the requested ad state.
     */
    private fun changeAdShowStatus(isShowed: Boolean) {
        XLog.d("ActivityMain changeAdShowStatus", isShowed.toString())
    }

    internal fun toastShow(message: String, type: Int) {
        val toast = Toast.makeText(this, message, type)
        //
        if (!App.isAdHide) {
            // Y offsetを追加 - Adバナー分だけ上に表示
            val offset = getAdSize().height + 10
            // With ads shown, the toast sits above the banner: banner height plus 10 dp, converted
            // with App.Dp2Px, as a bottom offset.
            toast.setGravity(Gravity.BOTTOM, 0, App.Dp2Px(offset.toFloat()).toInt())
            toast.show()
        } else {
            toast.show()
        }
    }

    /**
     * Plain holder for a name, an optional URI, coordinates and a row id.
     */
    class GooglePlaceItem(
        var name: String,
        var url: Uri?,
        var latlon: LatLng,
        var orgRowId: Int
    )
}
