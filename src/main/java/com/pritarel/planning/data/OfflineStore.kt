/*
 * Keeps an on-device SQLite cache of workplans and pillars, plus a queue of reports waiting to be
 * sent. Lists are turned into JSON with one shared Gson instance and stored as one text column per
 * row: one row per department in the workplan table and one keyed row in the lookup table. init
 * must run before any other method, since all of them go through the helper it sets. Queued
 * reports are read back oldest first, and callers pass each report's id to deletePendingReport or
 * setPendingError.
 */
package com.pritarel.planning.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object OfflineStore {
    private const val DB_NAME = "igac_offline.db"
    private const val DB_VERSION = 1
    private val gson = Gson()

    /**
     * Only init sets this field, so calling any data method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var helper: DbHelper

    /**
     * A queued report as read back, with its row id for deletePendingReport and setPendingError
     * and its queue time in epoch ms; the stored last error is not carried.
     */
    data class PendingReport(
        val id: Long,
        val report: ReportSubmitRequest,
        val createdAt: Long,
    )

    fun init(context: Context) {
        /**
         * Later calls do nothing, so the first context passed in wins; the application context is
         * kept so that this singleton holds no activity.
         */
        if (!::helper.isInitialized) {
            helper = DbHelper(context.applicationContext)
        }
    }

    fun saveWorkplan(
        departmentId: Int,
        activities: List<WorkplanActivity>,
    ) {
        val values =
            ContentValues().apply {
                put(DbHelper.COL_DEPT, departmentId)
                put(DbHelper.COL_PAYLOAD, gson.toJson(activities))
                put(DbHelper.COL_UPDATED_AT, System.currentTimeMillis())
            }
        // department_id is the primary key, so CONFLICT_REPLACE keeps one row per department:
        // saving department 7 twice leaves a single row with the second payload and timestamp.
        helper.writableDatabase.insertWithOnConflict(
            DbHelper.TABLE_WORKPLAN,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun getWorkplan(departmentId: Int): List<WorkplanActivity> {
        helper.readableDatabase
            .query(
                DbHelper.TABLE_WORKPLAN,
                arrayOf(DbHelper.COL_PAYLOAD),
                "${DbHelper.COL_DEPT}=?",
                arrayOf(departmentId.toString()),
                null,
                null,
                null,
            ).use { c ->
                if (!c.moveToFirst()) return emptyList()
                // The anonymous TypeToken keeps the generic element type, which Gson needs to
                // build WorkplanActivity objects instead of maps.
                val type = object : TypeToken<List<WorkplanActivity>>() {}.type
                // A missing row, a payload that fails to parse and a stored JSON null all give an
                // empty list, so callers cannot tell these apart from an empty workplan;
                // hasWorkplanCache answers whether a row exists.
                return try {
                    gson.fromJson(c.getString(0), type) ?: emptyList()
                } catch (_: Exception) {
                    emptyList()
                }
            }
    }

    fun hasWorkplanCache(departmentId: Int): Boolean {
        helper.readableDatabase
            .rawQuery(
                "SELECT 1 FROM ${DbHelper.TABLE_WORKPLAN} WHERE ${DbHelper.COL_DEPT}=? LIMIT 1",
                arrayOf(departmentId.toString()),
            ).use { c ->
                return c.moveToFirst()
            }
    }

    /** When that department's workplan was last saved (epoch ms). */
    fun getWorkplanUpdatedAt(departmentId: Int): Long? {
        helper.readableDatabase
            .query(
                DbHelper.TABLE_WORKPLAN,
                arrayOf(DbHelper.COL_UPDATED_AT),
                "${DbHelper.COL_DEPT}=?",
                arrayOf(departmentId.toString()),
                null,
                null,
                null,
            ).use { c ->
                return if (c.moveToFirst()) c.getLong(0) else null
            }
    }

    /** The latest workplan save in the cache, across all departments. */
    fun getLatestWorkplanUpdatedAt(): Long? {
        // MAX over an empty table still returns one row holding NULL, hence the isNull check that
        // maps it to null.
        helper.readableDatabase
            .rawQuery("SELECT MAX(${DbHelper.COL_UPDATED_AT}) FROM ${DbHelper.TABLE_WORKPLAN}", null)
            .use { c ->
                return if (!c.moveToFirst() || c.isNull(0)) null else c.getLong(0)
            }
    }

    fun savePillars(pillars: List<Pillar>) {
        val values =
            ContentValues().apply {
                put(DbHelper.COL_KEY, DbHelper.KEY_PILLARS)
                put(DbHelper.COL_PAYLOAD, gson.toJson(pillars))
                put(DbHelper.COL_UPDATED_AT, System.currentTimeMillis())
            }
        // cache_key is the primary key, so each save replaces the single pillars row rather than
        // adding another.
        helper.writableDatabase.insertWithOnConflict(
            DbHelper.TABLE_LOOKUP,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun hasPillarsCache(): Boolean {
        // The literal 'pillars' equals KEY_PILLARS, the key that savePillars writes.
        helper.readableDatabase
            .rawQuery(
                "SELECT 1 FROM ${DbHelper.TABLE_LOOKUP} WHERE ${DbHelper.COL_KEY}='pillars' LIMIT 1",
                null,
            ).use { c ->
                return c.moveToFirst()
            }
    }

    fun getPillars(): List<Pillar> {
        helper.readableDatabase
            .query(
                DbHelper.TABLE_LOOKUP,
                arrayOf(DbHelper.COL_PAYLOAD),
                "${DbHelper.COL_KEY}='pillars'",
                null,
                null,
                null,
                null,
            ).use { c ->
                if (!c.moveToFirst()) return emptyList()
                val type = object : TypeToken<List<Pillar>>() {}.type
                // As in getWorkplan, an absent row, a parse failure and a JSON null all give an
                // empty list.
                return try {
                    gson.fromJson(c.getString(0), type) ?: emptyList()
                } catch (_: Exception) {
                    emptyList()
                }
            }
    }

    fun queueReport(report: ReportSubmitRequest): Long {
        val values =
            ContentValues().apply {
                put(DbHelper.COL_REPORT_JSON, gson.toJson(report))
                put(DbHelper.COL_CREATED_AT, System.currentTimeMillis())
                // A new report starts with no error, and setPendingError overwrites this value
                // later.
                put(DbHelper.COL_LAST_ERROR, "")
            }
        // Returns the new row id, or -1 if the insert fails.
        return helper.writableDatabase.insert(DbHelper.TABLE_PENDING, null, values)
    }

    fun getPendingReports(): List<PendingReport> {
        val list = mutableListOf<PendingReport>()
        // Sorting by id ascending returns reports in queue order, since AUTOINCREMENT ids only
        // grow.
        helper.readableDatabase
            .query(
                DbHelper.TABLE_PENDING,
                arrayOf(DbHelper.COL_ID, DbHelper.COL_REPORT_JSON, DbHelper.COL_CREATED_AT),
                null,
                null,
                null,
                null,
                "${DbHelper.COL_ID} ASC",
            ).use { c ->
                while (c.moveToNext()) {
                    // A skipped row stays in the table, so pendingReportCount still counts it.
                    try {
                        val id = c.getLong(0)
                        val report = gson.fromJson(c.getString(1), ReportSubmitRequest::class.java)
                        val created = c.getLong(2)
                        list.add(PendingReport(id, report, created))
                    } catch (_: Exception) {
                        // Rows that cannot be read are skipped.
                    }
                }
            }
        return list
    }

    fun deletePendingReport(id: Long) {
        // An id with no matching row deletes nothing and raises no error.
        helper.writableDatabase.delete(
            DbHelper.TABLE_PENDING,
            "${DbHelper.COL_ID}=?",
            arrayOf(id.toString()),
        )
    }

    fun setPendingError(
        id: Long,
        message: String,
    ) {
        val values =
            ContentValues().apply {
                // Only the first 500 characters are kept.
                put(DbHelper.COL_LAST_ERROR, message.take(500))
            }
        // Only last_error changes, and an id with no row updates nothing; a 1,200-character
        // message is stored as its first 500 characters.
        helper.writableDatabase.update(
            DbHelper.TABLE_PENDING,
            values,
            "${DbHelper.COL_ID}=?",
            arrayOf(id.toString()),
        )
    }

    fun pendingReportCount(): Int {
        // COUNT(*) always yields one row, so the 0 fallback covers only a cursor that cannot move
        // to it.
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM ${DbHelper.TABLE_PENDING}", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private class DbHelper(
        context: Context,
    ) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        /**
         * Runs once, when the database file is first created; the three tables share no keys.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE_WORKPLAN (
                    $COL_DEPT INTEGER PRIMARY KEY,
                    $COL_PAYLOAD TEXT NOT NULL,
                    $COL_UPDATED_AT INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE $TABLE_LOOKUP (
                    $COL_KEY TEXT PRIMARY KEY,
                    $COL_PAYLOAD TEXT NOT NULL,
                    $COL_UPDATED_AT INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // AUTOINCREMENT stops ids from being reused after deletes, so a deleted report's id
            // never points at a newer report.
            db.execSQL(
                """
                CREATE TABLE $TABLE_PENDING (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_REPORT_JSON TEXT NOT NULL,
                    $COL_CREATED_AT INTEGER NOT NULL,
                    $COL_LAST_ERROR TEXT NOT NULL DEFAULT ''
                )
                """.trimIndent(),
            )
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int,
        ) {}

        companion object {
            const val TABLE_WORKPLAN = "workplan_cache"
            const val TABLE_LOOKUP = "lookup_cache"
            const val TABLE_PENDING = "pending_reports"
            const val COL_DEPT = "department_id"
            const val COL_KEY = "cache_key"
            const val COL_PAYLOAD = "payload_json"
            const val COL_UPDATED_AT = "updated_at"
            const val COL_ID = "id"
            /**
             * This has the same column name as COL_PAYLOAD, but it is used only for the
             * pending_reports table.
             */
            const val COL_REPORT_JSON = "payload_json"
            const val COL_CREATED_AT = "created_at"
            const val COL_LAST_ERROR = "last_error"
            const val KEY_PILLARS = "pillars"
        }
    }
}
