/*
 * Creates and migrates the SQLite file that RsMyDB reads, at schema version 2, with memo and stamp
 * tables both keyed by name.
 */
package com.garletia.android.rs_station

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

class RsMyDBHelper(private val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION)
{
	private val dbPath: File = context.getDatabasePath(DB_NAME)
	override fun onCreate(db: SQLiteDatabase)
	{
		XLog.d(TAG, "onCreate")
		try
		{
			// A fresh install runs onCreate at version 2, so both tables are made here. Errors are
			// logged and not rethrown.
			db.execSQL("create table IF NOT EXISTS memo(name text primary key,memo text,rsRowId int,sno int,update_time int);")
			db.execSQL("create table IF NOT EXISTS stamp(name text primary key,rsRowId int,update_time int);")
			XLog.d("$TAG onCreate finished!")
		}
		catch (e:Exception){ XLog.d("$TAG onCreate tables creates error:\n", e.toString()) }
	}

	override fun onUpgrade(db:SQLiteDatabase, oldVersion:Int, newVersion:Int)
	{
		// Only the step from 1 to 2 is handled: the existing memo table is kept and the stamp
		// table is added. Any other version pair changes nothing.
		if(oldVersion== 1 && newVersion== 2)
		{
			try
			{
				db.execSQL("create table IF NOT EXISTS stamp(name text primary key,rsRowId int,update_time int);")
				XLog.d("$TAG onUpgrade finished!")
			}
			catch (e:Exception){ XLog.d("$TAG onUpgrade tables creates error:\n", e.toString()) }
		}
	}

	companion object
	{
		internal var TAG = " RsMyDBHelper"
		private const val DB_NAME = "MyRS.db"
		private const val DB_VERSION = 2
	}
}
