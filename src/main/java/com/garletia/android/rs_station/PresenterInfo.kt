/*
 * Backs the settings screen. The switch subjects start from the App flags. Backup and restore copy
 * MyRS.db between the app database directory and external storage through copyMyDb. copyMyDb
 * closes RsMyDB, copies the file, reopens the database in finally and returns a string resource ID
 * for the result. updateRsDb asks the server for its version, downloads the station database into
 * the NEW_DB_NAME path and then, on the main thread, records the version, reopens RsDB and reports
 * success. checkRsDbUpdate uses the same version request.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.File

/**
 * 設定画面: スイッチの状態、バックアップ/リストア、駅データベースの更新
 */
class PresenterInfo {
    /**
     * Seeded once when the presenter is built; a later change to the App flags does not reach
     * these subjects by itself.
     */
    val autoSearch: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(App.isAutoSearch)
    val listTapDetail: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(App.isListTapDetail)
    val adHide: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(App.isAdHide)
    val dbUpdate: PublishSubject<Boolean> = PublishSubject.create()

    // メモとスタンプのDB(MyRS.db)を外部ストレージへコピーする
    fun backup(context: Context): Int {
        // Returns back_restore_03 when the copy succeeds and back_restore_07 when it fails.
        return copyMyDb(context.getDatabasePath(MY_DB_NAME), backupFile(), R.string.back_restore_03, R.string.back_restore_07)
    }

    fun restore(context: Context): Int {
        val backup = backupFile()
        // A missing backup file returns back_restore_05 at once, without closing the database.
        if (!backup.exists()) return R.string.back_restore_05
        return copyMyDb(backup, context.getDatabasePath(MY_DB_NAME), R.string.back_restore_04, R.string.back_restore_08)
    }

    // DBを閉じてからコピーする (書き込み途中のログもファイルに反映される)。結果の文字列IDを返す
    private fun copyMyDb(from: File, to: File, done: Int, failed: Int): Int {
        val myDb = RsMyDB.instance
        return try {
            myDb.CloseDB()
            // Creates the RsStation folder on the first backup so copyTo has a directory to write
            // into.
            to.parentFile!!.mkdirs()
            // overwrite = true replaces an older backup, or the current database on restore,
            // instead of throwing because the target exists.
            from.copyTo(to, true)
            done
        } catch (e: Exception) {
            XLog.d(TAG, "copy error: $e")
            failed
        } finally {
            // Runs on success and on failure alike, so RsMyDB is open again whatever the copy did.
            myDb.OpenDB()
        }
    }

    // 新しい駅DBを NewRS.sqlite に保存し、版を記録して開き直す (RsDBHelper が RS.db へコピーする)
    fun updateRsDb(context: Context, callback: (Boolean) -> Unit) {
        // The result and the RsDB reopen are posted to the main looper, so the callback runs on
        // the main thread whichever thread Fuel answers on.
        val main = Handler(Looper.getMainLooper())
        fetchVersion { version ->
            if (version == null) {
                // With no version there is no download, and the caller gets false.
                main.post { callback(false) }
                return@fetchVersion
            }
            DB_FILE_PATH.format(App.jjw_domain).httpGet().response { _, _, result ->
                val ok = result is Result.Success && try {
                    context.getDatabasePath(RsDBHelper.NEW_DB_NAME).writeBytes(result.get())
                    true
                } catch (e: Exception) {
                    XLog.d(TAG, "update write error: $e")
                    false
                }
                main.post {
                    if (ok) {
                        // The server's version is stored first, then replaced by the version the
                        // reopened database reports; the reopen is what lets RsDBHelper pick up
                        // NewRS.sqlite, as the comment above says.
                        App.rsDBVersion = version
                        RsDB.getInstance().CloseDB()
                        RsDB.getInstance().OpenDB()
                        App.rsDBVersion = RsDB.getInstance().getVersionString()
                    }
                    callback(ok)
                }
            }
        }
    }

    companion object {
        const val TAG = "PresenterInfo"
        private const val MY_DB_NAME = "MyRS.db"
        private const val VERSION_PATH = "%s/AppRSstation/getRsDBVersion.php"
        private const val DB_FILE_PATH = "%s/AppRSstation/RS.sqlite"

        /**
         * Backup and restore both use this one path: RsStation/MyRS.db under the external storage
         * root.
         */
        private fun backupFile() = File(Environment.getExternalStorageDirectory(), "RsStation/$MY_DB_NAME")

        // サーバーの駅DBの版が今のものと違えば true
        fun checkRsDbUpdate(callback: (Boolean) -> Unit) {
            // A null or empty version gives false; for example, a server reply of "2.1\n" is
            // trimmed to "2.1" and gives true only when App.rsDBVersion is something else.
            fetchVersion { version -> callback(!version.isNullOrEmpty() && version != App.rsDBVersion) }
        }

        // サーバーの駅DBの版 (取得できなければ null)
        private fun fetchVersion(callback: (String?) -> Unit) {
            // %s is replaced with App.jjw_domain; the body is trimmed so stray whitespace or a
            // newline does not spoil the comparison.
            VERSION_PATH.format(App.jjw_domain).httpGet().responseString { _, _, result ->
                when (result) {
                    is Result.Success -> callback(result.get().trim())
                    is Result.Failure -> {
                        XLog.d(TAG, "version check error: ${result.error}")
                        callback(null)
                    }
                }
            }
        }
    }
}
