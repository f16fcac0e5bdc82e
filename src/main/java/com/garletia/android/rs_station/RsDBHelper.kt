/*
 * Supplies a read-only SQLite database seeded from the bundled asset file. getReadableDatabase
 * copies the asset once into a staging file in the database directory, then opens the helper's own
 * database. If that database has no station table, or its version row does not contain
 * App.rsDBVersion, copyDatabase overwrites it with the staged copy and reopens it. dbPath is set
 * at the start of getReadableDatabase and must be set before copyDatabase runs.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class RsDBHelper(private val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {

    /**
     * Assigned on every getReadableDatabase call; copyDatabase reads it, so copyDatabase is only
     * reachable after that assignment.
     */
    private lateinit var dbPath: File // SQLiteDatabaseインスタンス作成時に設定します。

    @Synchronized
    override fun getReadableDatabase() : SQLiteDatabase {

        dbPath = context.getDatabasePath(DB_NAME)

        val newDbPath = context.getDatabasePath(NEW_DB_NAME)

        // The staging copy is made only when the file is missing, so later calls reuse it even if
        // the asset changes.
        if(!newDbPath.exists()){

            // On API 23 and below the parent directory and an empty file are created before the
            // output stream opens; a failed mkdir is swallowed.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                val newDbFilePath = newDbPath.absolutePath
                try {
                    //親ディレクトリ作成
                    newDbPath.parentFile.mkdir().apply {
                        XLog.d(TAG, "mkdir ${newDbPath.parentFile} [${this}]")
                    }
                } catch (e: Exception) { }
                //ファイル作成
                File(newDbFilePath).createNewFile().apply {
                    XLog.d(TAG, "CreateNewFile $newDbFilePath [${this}]")
                }
            }

            // DBファイルをアプリのデータディレクトリにコピーします。
            val inStream = context.assets.open(DB_FILE_NAME)
            val outStream = FileOutputStream(newDbPath)
            // use closes both streams even when copy throws.
            inStream.use { outStream.use { copy(inStream, outStream) } }
            XLog.d(TAG, "Copied Assets/${DB_FILE_NAME} to ${NEW_DB_NAME}")

        }
        else{
            XLog.d(TAG, "Already copied Assets/${DB_FILE_NAME} to ${NEW_DB_NAME}")
        }

        // On a fresh install the helper creates an empty database here, and onCreate only logs, so
        // the station table is missing.
        var rD = super.getReadableDatabase()

        var isOldDB = false

        //ステーションテーブルが存在しなければ空のDBを上書きコピー
        val sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='station';"
        var cur = rD.rawQuery(sql , null)
        cur.moveToFirst()
        // COUNT(*) always yields one row, so moveToFirst succeeds; 0 means no table named station.
        val isNotExistStationTable = cur.getInt(0) == 0
        cur.close()

        if(isNotExistStationTable){
            XLog.d(TAG, "Place DB copy:${DB_FILE_NAME}->$DB_NAME")
            try {
                // If the copy fails, a plain reopen is returned, which still lacks the station
                // table.
                return copyDatabase(rD)
            } catch (e: IOException) {
                XLog.d(TAG, "Place DB copy err:${e.toString()}")
                rD = super.getReadableDatabase()
            }
        }
        else{
            try {
                //DBバージョンが違えば再設定
                val sql = "select * from version where idx=0;"
                cur = rD.rawQuery(sql, null)
                if (cur.moveToNext()) {
                    // Compares by substring on the second column: stored "v12" with rsDBVersion
                    // "12" counts as current. With no idx=0 row, isOldDB stays false and rD is
                    // returned unchanged.
                    isOldDB = cur.getString(1).indexOf(App.rsDBVersion) == -1
                }
            } finally {
                cur.close()
            }
            XLog.d(TAG, "Already copied RsDB ${if(isOldDB) "but, is OLD.." else "and, is NEW.."}")
            if(!isOldDB){return rD}
            try {
                rD = copyDatabase(rD).also { XLog.d(TAG, "Place DB updated!!") }
            } catch (e: IOException) {
                XLog.d(TAG, "Place DB update err:${e.toString()}")
                rD = super.getReadableDatabase()
            }

            //フィルタ初期化
            App.getInstance()!!.getSharedPreferences("FILTER_PREF", Context.MODE_PRIVATE).edit().also {
                it.remove("FILTER_PREF")
            }.apply()
            XLog.d(TAG, "フィルター PREF 削除")
        }
        return rD
    }

    private fun copyDatabase(dB: SQLiteDatabase): SQLiteDatabase {
        // The caller's handle is closed before its file is overwritten, so callers must use the
        // returned database.
        dB.close()
        val inStream = FileInputStream(context.getDatabasePath(NEW_DB_NAME))
        val outStream = FileOutputStream(dbPath)
        inStream.use { outStream.use { copy(inStream, outStream) } }
        return super.getReadableDatabase()
    }

    override fun onCreate(db: SQLiteDatabase) {
        XLog.d(TAG, "onCreate")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {

        internal var TAG = "RsDBHelper"

        private val DB_FILE_NAME = "RS.sqlite"
        private val DB_NAME = "RS.db"
        val NEW_DB_NAME = "NewRS.sqlite"

        @Throws(IOException::class)
        private fun copy(inStream: InputStream, outStream: OutputStream): Int {
            var byteCount = 0
            val buffer = ByteArray(4096)
            while (true) {
                val readBytes = inStream.read(buffer)
                if (-1 == readBytes) {
                    break
                }
                outStream.write(buffer, 0, readBytes)
                byteCount += readBytes
            }
            return byteCount
        }
    }
}
