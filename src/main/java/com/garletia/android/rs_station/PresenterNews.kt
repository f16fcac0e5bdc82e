/*
 * Loads the news feed through the shared JSON loader. The top level must be a JSON array, and each
 * element becomes one NewsItem. After a successful load, the Last-Modified header of the response
 * is kept in App.newsTimeStamp.
 */
package com.garletia.android.rs_station

import android.content.Context

/**
 * ニュースフィードの読み込み
 */
class PresenterNews : JsonLoadPresenter<NewsAdapter.NewsItem>() {
    fun loadNewsFeed(context: Context) {
        val url = String.format("%s/AppRSstation/getNewsFeedJsonAnd.php", App.jjw_domain)
        load(context, url, null, R.string.news_07, { json ->
            val items = ArrayList<NewsAdapter.NewsItem>()
            // array() reads the body as a top-level JSON array, not an object.
            val array = json.array()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // optString and optInt give "" and 0 for a missing key, so an incomplete entry
                // still becomes an item.
                items.add(NewsAdapter.NewsItem(o.optString("date"), o.optInt("seq"), o.optString("title"),
                        o.optString("link"), o.optString("image")))
            }
            items
        }) { response ->
            // 読み込んだフィードの更新日時を、メイン画面の更新確認に使う
            response.headers["Last-Modified"].firstOrNull()?.let { App.newsTimeStamp = it }
        }
    }
}
