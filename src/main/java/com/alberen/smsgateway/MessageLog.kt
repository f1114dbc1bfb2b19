/*
 * Keeps a one-week SQLite log of sent and received messages behind one shared helper instance. add
 * deletes rows older than KEEP_MS, then inserts a row stamped with the current time and returns
 * its id. update later rewrites that row's status and note by id. recent reads back rows newer
 * than the same cutoff, newest first. All three are synchronized on the instance, and any
 * exception becomes -1, a no-op, or whatever rows were read before it.
 */
package com.alberen.smsgateway

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 보낸/받은 메시지 로그 — 기기 안에만 저장(SQLite).
 * 1주일치를 보관하고, 기록할 때마다 1주일이 지난 행을 정리한다.
 */
class MessageLog private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "message_log.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE log (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ts INTEGER NOT NULL, " +          // 기록 시각(밀리초)
            "dir TEXT NOT NULL, " +            // 방향(예: "수신")
            "number TEXT NOT NULL, " +
            "text TEXT NOT NULL, " +
            "status TEXT NOT NULL, " +         // 처리 상태(예: 사진 / 서버전달실패 / 실패)
            "note TEXT NOT NULL DEFAULT '')")  // 실패 사유 등 부가 정보
        // The index on ts serves both the pruning delete in add and the range filter and ordering
        // in recent.
        db.execSQL("CREATE INDEX log_ts ON log(ts)")
    }
    /**
     * The schema version stays 1, so a database that already exists keeps the table it was created
     * with.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    data class Row(val id: Long, val ts: Long, val dir: String, val number: String,
                   val text: String, val status: String, val note: String)

    /** 새 로그 행 추가. 반환된 id 로 나중에 상태를 바꿀 수 있다. 실패하면 -1. */
    @Synchronized
    fun add(dir: String, number: String, text: String, status: String, note: String = ""): Long {
        return try {
            val db = writableDatabase
            // 보존 기간이 지난 행 정리
            db.delete("log", "ts < ?", arrayOf((System.currentTimeMillis() - KEEP_MS).toString()))
            // insert returns the new row id, or -1 when the row is not stored, and callers hand
            // that id to update.
            db.insert("log", null, ContentValues().apply {
                put("ts", System.currentTimeMillis()); put("dir", dir); put("number", number)
                put("text", text); put("status", status); put("note", note)
            })
        } catch (e: Exception) { -1L }
    }

    /** 기존 행의 상태/부가정보 갱신. */
    @Synchronized
    fun update(id: Long, status: String, note: String = "") {
        // Negative ids, such as the -1 from a failed add, return here without opening the
        // database.
        if (id < 0) return
        try {
            val db = writableDatabase
            db.update("log", ContentValues().apply { put("status", status); put("note", note) },
                "id = ?", arrayOf(id.toString()))
        } catch (e: Exception) { /* 무시 */ }
    }

    /** 최근 로그(최신순). 1주일 이내만. */
    @Synchronized
    fun recent(limit: Int = 1000): List<Row> {
        val out = ArrayList<Row>()
        return try {
            // The cutoff hides expired rows even when no add has run to delete them.
            val c = readableDatabase.rawQuery(
                "SELECT id, ts, dir, number, text, status, note FROM log WHERE ts >= ? " +
                    "ORDER BY ts DESC LIMIT $limit",
                arrayOf((System.currentTimeMillis() - KEEP_MS).toString()))
            c.use { while (it.moveToNext()) out.add(Row(it.getLong(0), it.getLong(1), it.getString(2),
                it.getString(3), it.getString(4), it.getString(5), it.getString(6))) }
            out
        } catch (e: Exception) { out }
    }

    companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        private const val KEEP_MS = 7L * 24 * 60 * 60 * 1000   // 1주일

        @Volatile private var inst: MessageLog? = null
        /**
         * The volatile read skips locking once inst is set, and the second check inside the lock
         * keeps two threads from each building a helper.
         */
        fun get(ctx: Context): MessageLog = inst ?: synchronized(this) {
            inst ?: MessageLog(ctx).also { inst = it }
        }
    }
}
