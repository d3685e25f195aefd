/*
 * Keeps two SQLite tables of unique package names and reads them back sorted ascending through the
 * list properties. The packages table is replaced as a whole by writeApplicationsList, while the
 * apps table grows one entry at a time through addApplication. One shared helper comes from
 * getInstance and lasts until dismiss resets it. A schema version change in either direction drops
 * both tables and recreates them empty. Database errors are logged and swallowed, so a read can
 * return a partial or empty list.
 */
package com.bravebex.external_applications

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.bravebex.basevr.utils.FdLog

class AppsDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Each access runs a new query; nothing is cached between reads.
     */
    val vrAppsList: List<String>
        get() = getApplications(TABLE_PACKAGES)

    val addedList: List<String>
        get() = getApplications(TABLE_APPS)

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(APPS_TABLE_CREATE)
        database.execSQL(PACKAGES_TABLE_CREATE)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        database.execSQL("DROP TABLE IF EXISTS $TABLE_PACKAGES")
        database.execSQL("DROP TABLE IF EXISTS $TABLE_APPS")
        onCreate(database)
    }

    override fun onDowngrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        database.execSQL("DROP TABLE IF EXISTS $TABLE_PACKAGES")
        database.execSQL("DROP TABLE IF EXISTS $TABLE_APPS")
        onCreate(database)
    }

    /**
     * Clears the cached instance and closes this helper's database; the next getInstance call
     * builds a new helper.
     */
    fun dismiss() {
        // This takes the same lock as getInstance, so the reset cannot interleave with a helper
        // being built and published there.
        synchronized(AppsDatabaseHelper::class.java) { instance = null }
        close()
    }

    private fun getApplications(table: String?): List<String> {
        val applicationsList = ArrayList<String>()
        var cursor: Cursor? = null
        try {
            // With no selection, every row comes back ordered by package name, so stored "b" and
            // "a" are returned as "a", "b".
            cursor = readableDatabase.query(
                table,
                arrayOf(KEY_PACKAGE),
                null, null, null, null,
                "$KEY_PACKAGE ASC",
                null
            )
            while (cursor!!.moveToNext()) {
                // Index 0 is the package column because it is the only column projected.
                applicationsList.add(cursor.getString(0))
            }
        } catch (e: Exception) {
            // Names read before the failure stay in the returned list.
            FdLog.e(TAG, e)
        } finally {
            closeCursor(cursor)
        }
        return applicationsList
    }

    private fun closeCursor(cursor: Cursor?) {
        try {
            cursor?.close()
        } catch (e: Exception) {
            // do nothing
        }
    }

    private fun putApplication(table: String, applicationsArray: Array<String>) {
        val db = writableDatabase
        try {
            // All rows are deleted first so the table ends up holding only the given array; if an
            // insert then throws, only the rows written before it remain.
            db.delete(table, null, null)
            val defaultValues = ContentValues()
            for (pkg in applicationsArray) {
                // The one ContentValues is reused, and each put overwrites its single key.
                defaultValues.put(KEY_PACKAGE, pkg)
                // The unique column together with CONFLICT_IGNORE drops repeats, so ["a","a","b"]
                // stores two rows.
                db.insertWithOnConflict(table, null, defaultValues, SQLiteDatabase.CONFLICT_IGNORE)
            }
        } catch (e: Exception) {
            FdLog.e(TAG, e)
        }
    }

    fun addApplication(packageName: String) {
        val db = writableDatabase
        try {
            val defaultValues = ContentValues()
            defaultValues.put(KEY_PACKAGE, packageName)
            // A name already in the table is skipped without an error.
            db.insertWithOnConflict(TABLE_APPS, null, defaultValues, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: Exception) {
            FdLog.e(TAG, e)
        }
    }

    fun writeApplicationsList(list: Array<String>) {
        putApplication(TABLE_PACKAGES, list)
    }

    companion object {
        private val TAG = AppsDatabaseHelper::class.java.simpleName
        private val DATABASE_VERSION = 2
        private val DATABASE_NAME = "vrapps.db"
        private val TABLE_APPS = "apps"
        private val TABLE_PACKAGES = "packages"
        private val KEY_PACKAGE = "package"
        /**
         * The unique package column is what lets CONFLICT_IGNORE skip duplicates.
         */
        private val APPS_TABLE_CREATE = ("CREATE TABLE " + TABLE_APPS + " (_id integer primary key autoincrement, " + KEY_PACKAGE
                + " text not null unique)")
        private val PACKAGES_TABLE_CREATE = ("CREATE TABLE " + TABLE_PACKAGES + " (_id integer primary key autoincrement, " + KEY_PACKAGE
                + " text not null unique)")

        @Volatile
        private var instance: AppsDatabaseHelper? = null

        fun getInstance(context: Context): AppsDatabaseHelper {
            // This is double-checked locking; the @Volatile field makes a published helper visible
            // to other threads.
            return instance ?: synchronized(AppsDatabaseHelper::class.java) {
                // The application context is stored rather than the caller's, so the helper is
                // bound to the process lifetime.
                instance ?: AppsDatabaseHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
