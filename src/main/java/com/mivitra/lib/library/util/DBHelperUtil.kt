package com.mivitra.lib.library.util

import android.database.sqlite.SQLiteDatabase

/** Brings a table up to a column list, keeping its rows. */
object DBHelperUtil {

    /**
     * Creates [table] from [columns] ("name TYPE, name TYPE, …") when it is missing, otherwise
     * adds each column it lacks.
     */
    @JvmStatic
    fun upgradeTable(db: SQLiteDatabase, table: String, columns: String) {
        val exists = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table))
            .use { it.moveToFirst() }
        if (!exists) {
            db.execSQL("CREATE TABLE $table($columns)")
            return
        }
        val present = HashSet<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use {
            while (it.moveToNext()) present.add(it.getString(it.getColumnIndexOrThrow("name")).lowercase())
        }
        columns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            if (it.substringBefore(" ").lowercase() !in present) db.execSQL("ALTER TABLE $table ADD COLUMN $it")
        }
    }
}
