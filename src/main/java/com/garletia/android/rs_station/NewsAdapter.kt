/*
 * Binds a list of NewsItem entries to news_item rows for a list view. setNewsList replaces the
 * data, resets the reference day and triggers a redraw. getView reuses rows through a ViewHolder
 * stored in the view tag. It loads each thumbnail with Picasso through a rounded-corner transform
 * and shows the link's host. It formats the date by language and colors it when it falls on the
 * reference day. Row taps are pushed as positions into clickObservable.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import io.reactivex.subjects.PublishSubject

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NewsAdapter(private var context: Context) : BaseAdapter() {

    /**
     * This is the reference day for isToday. It is refreshed only in setNewsList, so rows compare
     * against the moment the list was last set.
     */
    var today: Date = Date()
    /**
     * A day-only key: two dates count as the same day when their yyyyMMdd strings match, ignoring
     * time.
     */
    val compareFmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    val no_image_url = String.format("%s/AppRSstation/no_image.png", App.jjw_domain)

    /**
     * Emits the tapped row position. It is a PublishSubject, so only current subscribers receive
     * taps.
     */
    var clickObservable: PublishSubject<Int> = PublishSubject.create()

    private var data = ArrayList<NewsItem>()
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    class ViewHolder {
        var frame: LinearLayout? = null
        var image: ImageView? = null
        var title: TextView? = null
        var domain: TextView? = null
        var newsDate: TextView? = null
    }

    class NewsItem {
        var seq = 0
        var title = ""
        var link = ""
        var image = ""
        var dateTime: Date? = null

        constructor()

        /**
         * The date must match yyyy/MM/dd HH:mm. On any parse failure dateTime stays null, and
         * getView then shows an empty date.
         */
        constructor(date: String, newSeq: Int, newTitle: String, newUrl: String, newImage: String) {
            val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm")
            try {
                dateTime = formatter.parse(date)
            } catch (e: Exception) {
            }
            seq = newSeq
            title = newTitle
            link = newUrl
            image = newImage
        }
    }

    fun setNewsList(newList: ArrayList<NewsItem>) {
        today = Date()
        data = newList
        notifyDataSetChanged()
    }


    override fun getCount():Int {
        return data.size
    }


    override fun getItem(position:Int):Any {
        return data[position]
    }


    override fun isEnabled(position:Int):Boolean {
        return true
    }


    override fun getItemId(position:Int):Long {
        return position.toLong()
    }

    override fun getView(position:Int, convertView_: View ?, parent:ViewGroup):View {

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        val holder: ViewHolder
        val convertView: View
        if(convertView_==null){
            convertView = layoutInflater.inflate(R.layout.news_item, parent, false)
            holder =ViewHolder()
            holder.frame = convertView.findViewById(R.id.news_item_frame)
            holder.image = convertView.findViewById(R.id.news_item_image)
            holder.title = convertView.findViewById(R.id.news_item_title)
            holder.domain = convertView.findViewById(R.id.news_item_domain)
            holder.newsDate = convertView.findViewById(R.id.news_item_news_date)
            convertView.tag=holder
        }else{
            convertView=convertView_
            holder=convertView_.tag as ViewHolder

        }
        // Positions outside the data are returned unbound, keeping whatever the reused row showed
        // before.
        if(position in 0 until data.size){
            val item:NewsItem =data[position]
            val ct = CropRoundCornerTransformation()
            if(item.image.isNotEmpty()){
                Picasso.get().load(item.image).transform(ct).placeholder(R.drawable.loading).error(R.drawable.no_image).into(
                    holder.image
                )
            }else{
                // An empty image string loads the shared no_image_url. Loading or failure still
                // shows the local placeholder and error drawables.
                Picasso.get().load(no_image_url).transform(ct).placeholder(R.drawable.loading).error(R.drawable.no_image).into(
                    holder.image
                )
            }
            holder.title!!.text = item.title
            holder.domain!!.text = getDomain(item.link)

            val inputDate = item.dateTime
            if (inputDate != null) {
                // The pattern is picked by App.isJapanese, while weekday and month names follow
                // the default locale.
                val format = if (App.isJapanese) "yyyy年M月d(EE)" else "EE, d MMM yyyy"
                val dateFormat = SimpleDateFormat(format, Locale.getDefault())
                holder.newsDate!!.text = dateFormat.format(inputDate)
                val todayflg: Boolean = isToday(inputDate)
                if (todayflg) {
                    holder.newsDate!!.setTextColor(
                        ContextCompat.getColor(
                           context, R.color.colorBlue
                        )
                    )
                } else {
                    holder.newsDate!!.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.list_text
                        )
                    )
                }
            } else {
                holder.newsDate!!.text = ""
            }

            //偶数目、奇数目でカラー変更
            if (position % 2 != 0) {
                convertView.background =
                    ContextCompat.getDrawable(context, R.drawable.list_selector_3)
            }else{
                convertView.background =
                    ContextCompat.getDrawable(context, R.drawable.list_selector_2)
            }
            // The listener is set again on every bind, so a reused row reports its current
            // position rather than the one it was created for.
            convertView.setOnClickListener{ clickObservable.onNext(position) }
        }
        return convertView
    }

    /**
     * Returns the host part of the link, or "unknown" when the URL has an empty host.
     */
    private fun getDomain(urlText:String):String{
        val url = URL(urlText)
        val host = url.host
        return host.ifEmpty {
            "unknown"
        }
    }

    /**
     * Masks the image to a rounded rectangle. It fills a same-size ARGB bitmap with a 3dp-radius
     * round rect, then draws the source with SRC_IN, which keeps source pixels only where the mask
     * is opaque.
     */
    inner class CropRoundCornerTransformation : Transformation {
        override fun transform(source:Bitmap): Bitmap {
            val rect = Rect(0, 0, source.width, source.height)
            val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                isAntiAlias = true
            }
            val r = App.Dp2Px(3f)
            canvas.drawRoundRect(0f, 0f, rect.width().toFloat(), rect.height().toFloat(), r, r, paint)

            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(source, rect, rect, paint)

            if (bitmap != source) {
                // Picasso expects a transformation that returns a new bitmap to recycle the source
                // itself.
                source.recycle()
            }

            return bitmap
        }
        /**
         * Picasso uses this key as part of its cache key for the transformed image.
         */
        override fun key() = "square()"

    }

    companion object {
        const val TAG = "NewsAdapter"
    }

    private fun isToday(inputDate:Date):Boolean {
        val inputDay = compareFmt.format(inputDate)
        return compareFmt.format(today) == inputDay
    }
}
