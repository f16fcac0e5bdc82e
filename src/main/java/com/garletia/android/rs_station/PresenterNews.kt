package com.garletia.android.rs_station

import android.content.Context
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * ニュースフィードの読み込み
 */
class PresenterNews {
    val infoText: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val loadProcessing: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // 0: 成功, それ以外: HTTPステータス (接続できなければ -1)
    val status: PublishSubject<Int> = PublishSubject.create()
    var data = ArrayList<NewsAdapter.NewsItem>()
        private set

    fun loadNewsFeed(context: Context) {
        loadProcessing.onNext(true)
        val url = String.format("%s/AppRSstation/getNewsFeedJsonAnd.php", App.jjw_domain)
        url.httpGet().responseJson { _, response, result ->
            when (result) {
                is Result.Success -> {
                    val items = ArrayList<NewsAdapter.NewsItem>()
                    val array = result.get().array()
                    for (i in 0 until array.length()) {
                        val o = array.getJSONObject(i)
                        items.add(NewsAdapter.NewsItem(o.optString("date"), o.optInt("seq"), o.optString("title"),
                                o.optString("link"), o.optString("image")))
                    }
                    data = items
                    response.headers["Last-Modified"].firstOrNull()?.let { App.newsTimeStamp = it }
                    infoText.onNext(context.resources.getString(R.string.news_07, items.size))
                    status.onNext(0)
                }
                is Result.Failure -> {
                    XLog.d("PresenterNews", "load error: ${result.error}")
                    status.onNext(if (response.statusCode > 0) response.statusCode else -1)
                }
            }
            loadProcessing.onNext(false)
        }
    }
}
