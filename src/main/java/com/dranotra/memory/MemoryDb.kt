package com.dranotra.memory

import android.content.Context
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.io.File
import java.security.SecureRandom

/**
 * The encrypted memory database in the app's private storage, created with its schema on first use.
 * The passphrase is made once on the device and kept in the app's no-backup folder.
 */
class MemoryDb(context: Context) {
    val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(
        context.getDatabasePath("memory.db").also { it.parentFile?.mkdirs() },
        passphrase(File(context.noBackupFilesDir, "memory.key")),
    ).also { db -> SCHEMA.forEach { db.execSQL(it) } }

    private fun passphrase(file: File): String {
        if (!file.isFile) {
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            file.writeText(bytes.joinToString("") { "%02x".format(it) })
        }
        return file.readText()
    }

    private companion object {
        val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS memory(id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT NOT NULL, " +
                "ts INTEGER NOT NULL, text TEXT NOT NULL, hash TEXT UNIQUE, emb BLOB)",
            "CREATE VIRTUAL TABLE IF NOT EXISTS memory_fts USING fts5(text, content='memory', content_rowid='id')",
            "CREATE TRIGGER IF NOT EXISTS memory_ai AFTER INSERT ON memory BEGIN " +
                "INSERT INTO memory_fts(rowid, text) VALUES (new.id, new.text); END",
            "CREATE TRIGGER IF NOT EXISTS memory_ad AFTER DELETE ON memory BEGIN " +
                "INSERT INTO memory_fts(memory_fts, rowid, text) VALUES ('delete', old.id, old.text); END",
            "CREATE TRIGGER IF NOT EXISTS memory_au AFTER UPDATE OF text ON memory BEGIN " +
                "INSERT INTO memory_fts(memory_fts, rowid, text) VALUES ('delete', old.id, old.text); " +
                "INSERT INTO memory_fts(rowid, text) VALUES (new.id, new.text); END",
            "CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)",
            "CREATE TABLE IF NOT EXISTS files(path TEXT PRIMARY KEY, mtime INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS macros(name TEXT PRIMARY KEY, steps TEXT NOT NULL)",
        )
    }
}
