/*
 * Drives a three-level drill-down location list: regions, then prefectures, then station names,
 * each level filled for the key of the row chosen before. The caller hands over a list with
 * setStationList. loadPlaceMapData then empties and refills that same list from RsDB for the
 * requested level and key before notifying the ListView. getView styles each row from the current
 * level and the row's key, and a tap on any row emits its position on clickObservable.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.reactivex.subjects.PublishSubject

/*
ロケーションデータ制御アダプタークラス
*/
class LocationAdapter(private var context: Context) : BaseAdapter() {
	companion object {
		const val TAG = "LocationAdapter"
	}
	// 駅ロケーションをタップしたらObserverに通知
	var clickObservable: PublishSubject<Int> = PublishSubject.create<Int>()

	private var level    : Int = 0
	/**
	 * Null until setStationList runs. getCount and getItem assume it is set, while
	 * loadPlaceMapData simply returns.
	 */
	internal var data: ArrayList<LocationData>? = null // データ
	private var layoutInflater: LayoutInflater? = null
	private var rsDB: RsDB?                            = null


	init {
		// 各種変数の初期化
		layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		rsDB = RsDB.getInstance()
	}

	/*
	駅リストを設定する
	 */
	fun setStationList (data : ArrayList<LocationData>) {
		// Keeps the caller's list itself, so later loads change the list the caller holds. No
		// notify happens here.
		this.data = data
	}


	override fun getCount(): Int {
		return data!!.size
	}


	override fun getItem(position: Int): Any {
		return data!![position]
	}


	override fun getItemId(position: Int): Long {
		// Every row reports id 0.
		return 0
	}


	override fun getView(position: Int, iView: View?, parent: ViewGroup): View {
		val view: View

		// ビューホルダー取得
		val holder : ViewHolder?
		if (iView == null) {
			holder = ViewHolder()
			view = layoutInflater!!.inflate(R.layout.location_item, parent, false)
			holder.title = view.findViewById(R.id.rowLocation_name)
			holder.mark = view.findViewById(R.id.rowLocation_mark)
			holder.check = view.findViewById(R.id.rowLocation_check)
			view.tag = holder
		} else {
			view = iView
			holder = view.tag as ViewHolder
		}

		// 地域設定
		holder.title!!.text = data!![position].value

		// チェックマーク非表示
		holder.check!!.visibility = View.GONE

		// グループ選択
		var color : Int
		val key = data!![position].key
		color = ContextCompat.getColor(context, R.color.loc_text)
		holder.title!!.setTextColor(color)
		// A row with an empty key is drawn as the return item, with the title colour and the
		// return icon. At level 2, other rows are leaves with a hidden mark. At levels 0 and 1,
		// they show a chevron.
		if (level == 2 || key.isEmpty()) {
			if (key.isEmpty()) {
				color = ContextCompat.getColor(context, R.color.loc_title)
				holder.title!!.setTextColor(color)
				holder.mark!!.setImageResource(R.drawable.ic_return)
				holder.mark!!.visibility = View.VISIBLE
			} else {
				holder.mark!!.visibility = View.INVISIBLE
			}
		} else {
			holder.mark!!.setImageResource(R.drawable.ic_chevron_right)
			holder.mark!!.visibility = View.VISIBLE
		}

		// 偶数行は背景を変える
		if (position % 2 != 0) {
			view.background = ContextCompat.getDrawable(context, R.drawable.location_selector_1)
		} else {
			view.background = ContextCompat.getDrawable(context, R.drawable.location_selector_0)
		}

		// 行選択処理
		view.setOnClickListener {
			// 行をタップしたらObserverに通知
			clickObservable.onNext(position)
		}

		return view
	}


	/*
	駅ロケーションデータの設定
	    Level 0 地域
       　  1 都道府県
       　  2 駅名
	 */
	fun loadPlaceMapData(level: Int, key: String?) {
		if (data == null) {
			return
		}
		XLog.d(TAG, String.format("loadPlaceMapData level-[%d]-%s", level, (key ?: "--")))
		// Level is stored before the refill so that getView, run after notifyDataSetChanged,
		// styles rows for the new level. Any level other than 0 or 1 is handled as level 2, and
		// key must be non-null at levels 1 and 2.
		this.level = level

		// データクリア
		data!!.clear()

		// ロケーションの設定レベル
		if (level == 0) {
			//------------------------------------------------------------------------------------------
			// Level 0 地域
			//------------------------------------------------------------------------------------------
			rsDB!!.getRegion(data!!)

		} else if (level == 1) {
			//------------------------------------------------------------------------------------------
			// Level 1 都道府県
			//------------------------------------------------------------------------------------------
			rsDB!!.getState(key!!, data!!)
			rsDB!!.setTitleItem(data!!, context.resources.getString(R.string.to_region))

		} else {
			//------------------------------------------------------------------------------------------
			// Level 2 駅名
			//------------------------------------------------------------------------------------------
			rsDB!!.getStationName(key!!, data!!)
			rsDB!!.setTitleItem(data!!, context.resources.getString(R.string.to_state))
		}

		// データ変更を通知
		notifyDataSetChanged()
	}


	// ViewHolder
	internal class ViewHolder {
		var title   : TextView?    = null
		var mark    : ImageView?   = null
		var check   : ImageView?   = null
	}
}
