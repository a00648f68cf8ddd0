// Stand-in for SQLCipher for Android's Java layer (net.zetetic.database.sqlcipher), whose AAR carries a native
// library built for Android that can't load on this JVM: one connection to a database file, with the real work
// done by Debian's SQLCipher C library (libsqlcipher-dev) through JNA.
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteException
import android.os.CancellationSignal
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * Opens the file read-write and creates it if absent; if the open fails, it closes the handle
 * before rethrowing. Every statement prepared on this connection shares its native handle and
 * reports errors through check, which reads the message of the last error on that handle.
 */
class SQLiteConnection internal constructor(path: String) {
    internal val handle: Pointer
    internal var isOpen = true
        private set

    init {
        val out = PointerByReference()
        val rc = SQLCipher.lib.sqlite3_open_v2(path, out, SQLCipher.OPEN_READWRITE or SQLCipher.OPEN_CREATE, null)
        handle = out.value
        if (rc != SQLCipher.OK) {
            val error = SQLiteException("${SQLCipher.lib.sqlite3_errmsg(handle)} (code $rc)")
            close()
            throw error
        }
    }

    /**
     * The cancellation signal is ignored here, unlike Android's connection, which stops a running
     * statement when it is cancelled.
     */
    fun execute(sql: String, bindArgs: Array<out Any?>?, cancellationSignal: CancellationSignal?) {
        SQLiteStatement(this, sql).use { statement ->
            statement.bindAll(bindArgs)
            // As on Android: a statement that gives rows is for rawQuery only.
            if (statement.step()) throw SQLiteException("Queries can be performed using SQLiteDatabase query or rawQuery methods only.")
        }
    }

    internal fun key(password: String) {
        val bytes = password.toByteArray()
        check(SQLCipher.lib.sqlite3_key(handle, bytes, bytes.size))
    }

    internal fun rekey(password: String) {
        val bytes = password.toByteArray()
        check(SQLCipher.lib.sqlite3_rekey(handle, bytes, bytes.size))
    }

    internal fun check(rc: Int) {
        if (rc != SQLCipher.OK) throw SQLiteException("${SQLCipher.lib.sqlite3_errmsg(handle)} (code $rc)")
    }

    internal fun close() {
        if (isOpen) SQLCipher.lib.sqlite3_close_v2(handle)
        isOpen = false
    }
}

/** The C functions of libsqlcipher that the stand-in uses. */
@Suppress("FunctionName")
internal interface SQLCipher : Library {
    fun sqlite3_open_v2(filename: String, db: PointerByReference, flags: Int, vfs: String?): Int
    fun sqlite3_close_v2(db: Pointer): Int
    fun sqlite3_key(db: Pointer, key: ByteArray, length: Int): Int
    fun sqlite3_rekey(db: Pointer, key: ByteArray, length: Int): Int
    fun sqlite3_errmsg(db: Pointer): String
    fun sqlite3_changes(db: Pointer): Int
    fun sqlite3_last_insert_rowid(db: Pointer): Long
    fun sqlite3_prepare_v2(db: Pointer, sql: String, length: Int, statement: PointerByReference, tail: Pointer?): Int
    fun sqlite3_step(statement: Pointer): Int
    fun sqlite3_finalize(statement: Pointer): Int
    fun sqlite3_bind_null(statement: Pointer, index: Int): Int
    fun sqlite3_bind_int64(statement: Pointer, index: Int, value: Long): Int
    fun sqlite3_bind_double(statement: Pointer, index: Int, value: Double): Int
    fun sqlite3_bind_text(statement: Pointer, index: Int, value: ByteArray, length: Int, destructor: Pointer): Int
    fun sqlite3_bind_blob(statement: Pointer, index: Int, value: ByteArray, length: Int, destructor: Pointer): Int
    fun sqlite3_column_count(statement: Pointer): Int
    fun sqlite3_column_name(statement: Pointer, index: Int): String
    fun sqlite3_column_type(statement: Pointer, index: Int): Int
    fun sqlite3_column_int64(statement: Pointer, index: Int): Long
    fun sqlite3_column_double(statement: Pointer, index: Int): Double
    fun sqlite3_column_blob(statement: Pointer, index: Int): Pointer?
    fun sqlite3_column_text(statement: Pointer, index: Int): Pointer?
    fun sqlite3_column_bytes(statement: Pointer, index: Int): Int

    companion object {
        val lib: SQLCipher = Native.load("sqlcipher", SQLCipher::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
        const val OK = 0
        const val ROW = 100
        const val DONE = 101
        const val OPEN_READWRITE = 0x2
        const val OPEN_CREATE = 0x4
        const val INTEGER = 1
        const val FLOAT = 2
        const val TEXT = 3
        const val BLOB = 4
        val TRANSIENT = Pointer(-1)
    }
}
