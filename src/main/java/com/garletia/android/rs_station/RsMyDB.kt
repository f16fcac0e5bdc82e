/*
 * Keeps per-name memos and stamps in a local SQLite database opened through RsMyDBHelper, and
 * hands back the rsRowId values they point at. One shared instance comes from the companion's
 * instance getter. Its constructor opens the database, and CloseDB drops the handle until OpenDB
 * is called again. While the handle is null, writes do nothing and reads return 0, false, an empty
 * string or an empty list. Each query closes its cursor in a finally block.
 */
package com.garletia.android.rs_station

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class RsMyDB
{
	// Built from the object returned by App.getInstance(); the !! throws if that is null when the
	// first RsMyDB is created.
	private val dbHelper: RsMyDBHelper = RsMyDBHelper(App.getInstance()!!)
	// Null until OpenDB runs and again after CloseDB; every method checks it before touching the
	// database.
	private var db: SQLiteDatabase? = null
	init
	{
		OpenDB()
	}

	fun OpenDB()
	{
		// Opens only when no handle is held, so repeated calls reuse the same connection.
		if(db== null) db = dbHelper.readableDatabase
	}

	fun CloseDB()
	{
		if(db!= null)
		{
			XLog.d(TAG, "CloseDB!!")
			db!!.close()
			// Clearing the field lets a later OpenDB get a fresh handle instead of reusing a
			// closed one.
			db = null
		}
	}

	fun getMemoCount(): Int
	{
		XLog.d(TAG, "memoCount")
		var cnt = 0
		if(db!= null){
			var cur: Cursor? = null
			try
			{
				cur = db!!.rawQuery("select count(*) as count from memo", null)
				if(cur!= null && cur.moveToNext())
				{
					// count(*) yields one row; the value is read as text and parsed, so "3"
					// becomes 3.
					cnt = cur.getString(0).toInt()
				}
			}
			finally
			{
				cur?.close()
			}
		}
		return cnt
	}

	fun getStampCount(): Int
	{
		XLog.d(TAG, "stampCount")
		var cnt = 0
		if(db!= null){
			var cur: Cursor? = null
			try
			{
				cur = db!!.rawQuery("select count(*) as count from stamp", null)
				if(cur!= null && cur.moveToNext())
				{
					cnt = cur.getString(0).toInt()
				}
			}
			finally
			{
				cur?.close()
			}
		}
		return cnt
	}

	// name is the memo table's primary key, so inserting a name that already exists leaves the old
	// row in place. SQLiteDatabase.insert reports that by returning -1 rather than throwing.
	// updateMemo is the way to change an existing row.
	fun insertMemo(name: String, memo: String, rsRowId: Int, sno: Int)
	{
		XLog.d(TAG, String.format("insertMemo name=%s, memo=%s", name, memo))
		val values = ContentValues().apply{
			put("name", name)
			put("memo", memo)
			put("rsRowId", rsRowId)
			put("sno", sno)
			put("update_time", System.currentTimeMillis())
		}
		try
		{
			db?.insert("memo", null, values)
		}
		catch (e: Exception) { XLog.d("RsMyDB name insert error:\n", e.toString()) }
	}

	fun updateMemo(name: String, memo: String, rsRowId: Int, sno: Int)
	{
		XLog.d(TAG, String.format("updateMemo name=%s, memo=%s", name, memo))
		val values = ContentValues().apply{
			put("memo", memo)
			put("rsRowId", rsRowId)
			put("sno", sno)
			// Refreshing the timestamp moves this row to the front of getAllRowIdListByMemo, which
			// sorts newest first.
			put("update_time", System.currentTimeMillis())
		}
		val strFilter = "name=?"
		try
		{
			// name selects the row and is never changed; if no memo has that name, zero rows match
			// and nothing is written.
			db?.update("memo", values, strFilter, arrayOf(name))
		}
		catch (e: Exception) { XLog.d("RsMyDB name update error:\n", e.toString()) }
	}

	fun deleteMemo(name: String)
	{
		XLog.d(TAG, String.format("deleteMemo name=%s", name))
		val strFilter = "name=?"
		try
		{
			db?.delete("memo", strFilter, arrayOf(name))
		}
		catch (e: Exception) { XLog.d("RsMyDB name delete error:\n", e.toString()) }
	}

	fun existMemo(name: String): Boolean
	{
		XLog.d(TAG, String.format("existMemo name=%s", name))
		var cnt = 0
		var cur: Cursor? = null
		try
		{
			if(db!= null) cur = db!!.rawQuery("select count(*) as count from memo where name=?;", arrayOf(name))

			if(cur!= null)
			{
				if(cur.moveToNext())
				{
					cnt = cur.getString(0).toInt()
				}
			}
		}
		finally
		{
			cur?.close()
		}
		// Because name is a primary key, the count here is only 0 or 1.
		return (cnt > 0)
	}

	fun getMemo(name: String): String
	{
		XLog.d(TAG, String.format("getMemo name=%s", name))
		var memo = ""
		var cur: Cursor? = null
		try
		{
			if(db!= null) cur = db!!.rawQuery("select memo from memo where name=?;", arrayOf(name))
			// Only the first row is read; with no match, memo stays empty.
			if(cur!= null && cur.moveToNext()){ memo = cur.getString(0) }
		}
		catch(e: Exception){ XLog.d("RsMyDB getMemo error", e.toString()) }
		finally
		{
			cur?.close()
		}
		return memo
	}

	fun getAllRowIdListByMemo(): ArrayList<Int>
	{
		val rsRowIds = ArrayList<Int>()
		XLog.d(TAG, "getAllRowIdListByMemo")
		var cur: Cursor? = null
		try
		{
			// Example: memo A saved at time 100 and memo B at 200 gives [B's rsRowId, A's
			// rsRowId].
			if(db!= null){ cur = db!!.rawQuery("select rsRowId from memo order by update_time desc", null) }
			// With no open database the empty list is returned at once; the finally block still
			// runs.
			if(cur== null) return rsRowIds

			while(cur.moveToNext()){ rsRowIds.add(cur.getInt(0)) }
		}
		catch(e: Exception){ XLog.d("RsMyDB getAllRowIdListByMemo error", e.toString()) }
		finally
		{
			cur?.close()
		}
		return rsRowIds
	}

	// As with insertMemo, an existing name is not overwritten. Stamps have no update method here,
	// so changing one means calling deleteStamp and then insertStamp.
	fun insertStamp(name: String, rsRowId: Int)
	{
		XLog.d(TAG, String.format("insertStamp name=%s", name))
		val values = ContentValues().apply{
			put("name", name)
			put("rsRowId", rsRowId)
			put("update_time", System.currentTimeMillis())
		}
		try
		{
			db?.insert("stamp", null, values)
		}
		catch (e: Exception) { XLog.d("RsMyDB stamp insert error:\n", e.toString()) }
	}

	fun deleteStamp(name: String)
	{
		XLog.d(TAG, String.format("deleteStamp name=%s", name))
		val strFilter = "name=?"
		try
		{
			db?.delete("stamp", strFilter, arrayOf(name))
		}
		catch (e: Exception) { XLog.d("RsMyDB stamp delete error:\n", e.toString()) }
	}

	fun existStamp(name: String?): Boolean
	{
		// A null name returns false before any query or logging.
		if(name== null) return false
		XLog.d(TAG, String.format("existStamp name=%s", name))
		var cnt = 0
		var cur: Cursor? = null
		try
		{
			if(db!= null) cur = db!!.rawQuery("select count(*) as count from stamp where name=?;", arrayOf(name))
			if(cur!= null && cur.moveToNext()){ cnt = cur.getString(0).toInt() }
		}
		finally
		{
			cur?.close()
		}
		return (cnt > 0)
	}

	fun getAllRowIdListByStamp(): ArrayList<Int>
	{
		val rsRowIds = ArrayList<Int>()
		XLog.d(TAG, "getAllRowIdListByStamp")
		var cur: Cursor? = null
		try
		{
			// Newest stamps come first, ordered by the update_time that insertStamp wrote.
			if(db!= null){ cur = db!!.rawQuery("select rsRowId from stamp order by update_time desc", null) }
			if(cur== null) return rsRowIds

			while(cur.moveToNext()){ rsRowIds.add(cur.getInt(0)) }
		}
		catch(e: Exception){ XLog.d("RsMyDB getAllRowIdListByStamp error", e.toString()) }
		finally
		{
			cur?.close()
		}
		return rsRowIds
	}

	companion object
	{
		const val TAG = "RsMyDB"
		private var mySelf: RsMyDB? = null
		val instance: RsMyDB
			get()
			{
				// Created on first access and kept afterwards. Later calls return the same object,
				// even after CloseDB.
				if(mySelf== null) mySelf = RsMyDB()
				return mySelf!!
			}
	}
}
