/*
 * Feeds a ListView with station rows identified by database row ids, looking each one up in RsDB
 * when a row is bound and checking RsMyDB to mark stamped stations. setStationList replaces the
 * ids and clears the selection. getView then inflates rows, builds a grid of mark icons once per
 * inflated view, and refreshes text, colours and icon states on every bind. Selection is kept as
 * view positions: the row button toggles it and then emits on buttonTapObservable, while a tap on
 * the row itself only emits on tapObservable. getSelectedRows turns the stored positions back into
 * row ids.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.reactivex.subjects.PublishSubject

/*
Listデータ制御アダプタークラス
*/
class ListAdapter(private var context: Context) : BaseAdapter() {
	companion object {
		const val TAG = "ListAdapter"
	}

	// 駅をタップしたらObserverに通知
	val tapObservable = PublishSubject.create<Int>()

	// 駅のボタンをタップしたらObserverに通知
	val buttonTapObservable = PublishSubject.create<Int>()

	private var level    : Int = 0
	private val data = ArrayList<Int>() // 駅リスト[DataBase indexValue]
	/**
	 * Entries are added in the order rows are toggled on.
	 */
	private val selected = ArrayList<Int>()     // 選択行リスト[View position index]
	private var layoutInflater: LayoutInflater? = null
	private var rsDB: RsDB?                            = null
	private var rsMyDB: RsMyDB?                            = null


	init {
		// 各種変数の初期化
		layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		rsDB = RsDB.getInstance()
		rsMyDB = RsMyDB.instance
	}


	override fun getItemId(position: Int): Long {
		return position.toLong()
	}


	/*
	駅リストを設定する
	 */
	fun setStationList(newData: ArrayList<Int>) {
		data.clear()
		// Clearing the selection here stops stored positions from pointing at rows of the new
		// list.
		selected.clear()
		data.addAll(newData)
		notifyDataSetChanged()
	}


	fun selectedCount(): Int {
		return selected.size
	}


	/**
	 * Returns row ids in toggle order, for example data [40, 12, 7] with selected [2, 0] gives [7,
	 * 40].
	 */
	fun getSelectedRows(): ArrayList<Int> {
		val list = ArrayList<Int>()
		selected.forEach {
			list.add(data[it])
		}
		return list
	}


	/**
	 * Returns the first position holding rowId, or -1 when data does not contain it.
	 */
	fun searchPosition(rowId: Int): Int {
		var idx = -1
		if (data.contains(rowId)) {
			idx = data.indexOf(rowId)
		}
		return idx
	}


	override fun getCount(): Int {
		return data.size
	}


	override fun getItem(position: Int): Any {
		return data[position]
	}


	override fun getView(position: Int, iView: View?, parent: ViewGroup): View {
		val view: View

		// ビューホルダー取得
		val holder : ViewHolder?
		if (iView == null) {
			holder = ViewHolder()
			view = layoutInflater!!.inflate(R.layout.list_item, parent, false)
			holder.title = view.findViewById(R.id.list_item_name)
			holder.kana = view.findViewById(R.id.list_item_kana)
			holder.state = view.findViewById(R.id.list_item_state)
			holder.mapCode = view.findViewById(R.id.list_item_map_code)
			holder.parking = view.findViewById(R.id.list_item_parking)
			holder.listButton = view.findViewById(R.id.list_item_button)
			holder.mkFolder = view.findViewById(R.id.list_item_mark_folder)
			holder.markIcons = HashMap<Int, MarkIcon>()

			// 駅マークアイコンを設定
			view.tag = holder
			// Grid maths is in pixels from the parent width at inflate time. If Dp2Px gave 8 for 4
			// and 60 for 30 with a 708-pixel parent, the usable width is 700 and each icon slot is
			// 68. That fits 10 columns and leaves 20 spare, so the left margin is 10 minus 4 = 6.
			val markItemWidth   = (parent.width - Math.round(App.Dp2Px(4f)))
			val markWidth       = Math.round(App.Dp2Px(30f))
			val markIconWidth   = markWidth + Math.round(App.Dp2Px(4f))
			val markCountColumn = markItemWidth / markIconWidth
			var markMarginLeft = ((markItemWidth - (markCountColumn * markIconWidth)) / 2) - (Math.round(App.Dp2Px(4f)) / 2)
			var preMarkID = -1
			// markList must hold at least one entry, or this index throws.
			var lastMarkID = App.markList[0]

			var column = 0
			// Each icon sits right of the previous one in its row. Once markCountColumn icons are
			// placed, the next goes below the first icon of the previous row and gets the centring
			// margin again. column is reset to 0 there and then incremented to 1.
			App.markList.forEach {
				val params    = RelativeLayout.LayoutParams(markWidth, markWidth)
				val mkIcon    = MarkIcon(view.context)
				mkIcon.changeBackground(R.drawable.icon_flame_no_enable)
				mkIcon.setImage(it)
				mkIcon.id = it
				if (column < markCountColumn) {
					if (column == 0) {
						preMarkID = it
					} else {
						params.addRule(RelativeLayout.ALIGN_TOP, lastMarkID)
						params.addRule(RelativeLayout.RIGHT_OF, lastMarkID)
						markMarginLeft = 0
					}
				} else {
					params.addRule(RelativeLayout.BELOW, preMarkID)
					column = 0
					markMarginLeft = ((markItemWidth - (markCountColumn * markIconWidth)) / 2) - (Math.round(App.Dp2Px(4f)) / 2)
					preMarkID = it
				}
				lastMarkID = it
				params.setMargins(markMarginLeft, 0, Math.round(App.Dp2Px(4f)),Math.round(App.Dp2Px(4f)))
				holder.mkFolder!!.addView(mkIcon, params)
				// Icons are keyed by mark id so the bind step below can find them again on
				// recycled views.
				holder.markIcons!![it] = mkIcon
				column++
			}

		} else {
			view = iView
			holder = view.tag as ViewHolder
		}


		//------------------------------------------------------------------------------------------
		// DBから駅データ取得
		//------------------------------------------------------------------------------------------
		val stationData = rsDB!!.getStationDataByRowID(data[position])
		val chkExistStamp : Boolean
		if (stationData != null) {

			holder.kana!!.text = stationData.kana

			// 駅名の表示
			val japanese = App.isJapanese
			if (japanese) {
				holder.title!!.text = stationData.name
				holder.state!!.text = stationData.state
			} else {
				holder.title!!.text = stationData.kanaRoman
				holder.state!!.text = rsDB!!.getStateName(stationData.sno)
			}

			// スタンプ済みの表示
			chkExistStamp = rsMyDB!!.existStamp(stationData.name)
			if (chkExistStamp) {
				holder.title!!.setTextColor(ContextCompat.getColor(context, R.color.list_text_red))
			} else {
				holder.title!!.setTextColor(ContextCompat.getColor(context, R.color.list_text))
			}

			// 駅コード表示
			holder.mapCode!!.text = stationData.mapCode

			// 駐車場の有無表示
			holder.parking!!.text = String.format(context.getString(R.string.info_013),
				stationData.p1,stationData.p2, stationData.p3)

			// 駅マークの表示
			var i = 0
			App.markList.forEach {
				val icon = holder.markIcons!![it]
				if (icon != null) {
					// flgs is read at the icon's index in markList, so it must have at least as
					// many entries as markList. A nonzero flag enables the icon.
					icon.setEnable(stationData.flgs[i] != 0)
				}
				i++
			}

			// 選択状態を確認し、ListButtonの背景を変更
			val chkSelect = (selected.indexOf(position) >= 0)
			if (chkSelect) {
				holder.listButton!!.setBackgroundResource(R.drawable.list_button_bg_sel)
			} else {
				holder.listButton!!.setBackgroundResource(R.drawable.list_button_bg)
			}
		}

		// 偶数行は背景を変える
		if (position % 2 != 0) {
			view.background = ContextCompat.getDrawable(context, R.drawable.list_selector_1)
		} else {
			view.background = ContextCompat.getDrawable(context, R.drawable.list_selector_0)
		}


		//------------------------------------------------------------------------------------------
		// 行選択処理ボタンの制御
		//------------------------------------------------------------------------------------------
		holder.listButton!!.setOnClickListener {
			// 選択リストの設定
			selectChange(position)

			// 行ボタンをタップしたらObserverに通知
			buttonTapObservable.onNext(position)
		}

		// 行選択処理
		view.setOnClickListener {
			// 行をタップしたらObserverに通知
			tapObservable.onNext(position)
		}

		return view
	}


	// 行選択処理
	private fun selectChange(position: Int) {

		//選択処理
		val chkSelect = (selected.indexOf(position) >= 0)
		if (chkSelect) {
			// On an ArrayList<Int>, Kotlin's remove deletes the value equal to position, not the
			// element at that index.
			selected.remove(position)
		} else {
			selected.add(position)
		}
	}


	// ViewHolder
	internal class ViewHolder {
		var title   : TextView?    = null
		var kana    : TextView?    = null
		var state   : TextView?    = null
		var mapCode : TextView?    = null
		var parking : TextView?    = null
		var listButton : LinearLayout? = null
		var mkFolder : RelativeLayout? = null
		var markIcons : HashMap<Int, MarkIcon>? = null
	}
}
