/*
 * Fetches a JSON list over HTTP with Fuel for screens that show loaded items, and reports the
 * outcome through Rx subjects. A subclass calls load with a URL, query parameters and a parse
 * function. load sets loadProcessing to true and runs the GET. On success it replaces data, runs
 * onLoaded, then publishes the formatted item count to infoText and 0 to status. On failure it
 * publishes the HTTP code, or -1, to status. loadProcessing goes back to false after either
 * branch, so observers can pair it with the status they just received.
 */
package com.garletia.android.rs_station

import android.content.Context
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * サーバーから JSON を読み込んで一覧にする画面の共通部分 (ニュース、天気)
 */
abstract class JsonLoadPresenter<T> {
    /**
     * Both subjects replay their latest value, so a screen that subscribes late still sees the
     * current info line and busy flag, starting from "" and false.
     */
    val infoText: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val loadProcessing: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // 0: 成功, それ以外: HTTPステータス (接続できなければ -1)
    val status: PublishSubject<Int> = PublishSubject.create()
    /**
     * Each successful load assigns a new list instead of filling the old one, so a reference taken
     * before the load keeps the previous items.
     */
    var data = ArrayList<T>()
        private set

    /**
     * [infoId] formats the item count into the info line; [onLoaded] sees the response of a load
     * that succeeded.
     */
    protected fun load(context: Context, url: String, parameters: List<Pair<String, Any?>>?, infoId: Int,
                       parse: (FuelJson) -> ArrayList<T>, onLoaded: (Response) -> Unit = {}) {
        loadProcessing.onNext(true)
        url.httpGet(parameters).responseJson { _, response, result ->
            when (result) {
                is Result.Success -> {
                    // data is replaced before infoText and status are sent, so the count in the
                    // info line and any observer reacting to status 0 both see the new list.
                    data = parse(result.get())
                    onLoaded(response)
                    infoText.onNext(context.resources.getString(infoId, data.size))
                    status.onNext(0)
                }
                is Result.Failure -> {
                    XLog.d(javaClass.simpleName, "load error: ${result.error}")
                    // A status code that is not positive becomes -1, so a failed load never sends
                    // 0 and cannot be mistaken for success.
                    status.onNext(if (response.statusCode > 0) response.statusCode else -1)
                }
            }
            // Sent after both branches, so the busy flag clears whether the load succeeded or
            // failed.
            loadProcessing.onNext(false)
        }
    }
}
