// Stand-in for SQLCipher for Android's Java layer (net.zetetic.database.sqlcipher): a compiled statement,
// run by Debian's SQLCipher C library through JNA.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteException
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.Closeable

/**
 * Prepares the SQL at construction, so a syntax error throws there.
 */
class SQLiteStatement internal constructor(private val connection: SQLiteConnection, sql: String) : Closeable {
    private val lib = SQLCipher.lib
    private val statement: Pointer

    init {
        val out = PointerByReference()
        connection.check(lib.sqlite3_prepare_v2(connection.handle, sql, -1, out, null))
        statement = out.value ?: throw SQLiteException("no statement in: $sql")
    }

    fun bindNull(index: Int) = connection.check(lib.sqlite3_bind_null(statement, index))

    fun bindLong(index: Int, value: Long) = connection.check(lib.sqlite3_bind_int64(statement, index, value))

    fun bindDouble(index: Int, value: Double) = connection.check(lib.sqlite3_bind_double(statement, index, value))

    fun bindString(index: Int, value: String) {
        val bytes = value.toByteArray()
        connection.check(lib.sqlite3_bind_text(statement, index, bytes, bytes.size, SQLCipher.TRANSIENT))
    }

    fun bindBlob(index: Int, value: ByteArray) =
        connection.check(lib.sqlite3_bind_blob(statement, index, value, value.size, SQLCipher.TRANSIENT))

    /** The row id of the inserted row, or -1 when none was inserted. */
    fun executeInsert(): Long {
        while (step()) Unit
        return if (lib.sqlite3_changes(connection.handle) > 0) lib.sqlite3_last_insert_rowid(connection.handle) else -1
    }

    /** The number of rows changed. */
    fun executeUpdateDelete(): Int {
        while (step()) Unit
        return lib.sqlite3_changes(connection.handle)
    }

    override fun close() {
        lib.sqlite3_finalize(statement)
    }

    internal fun bindAll(args: Array<out Any?>?) {
        // Float, Short, Byte and Boolean values and byte arrays are bound here as the text of
        // toString, unlike Android, which binds them as numbers or blobs.
        args?.forEachIndexed { i, arg ->
            when (arg) {
                null -> bindNull(i + 1)
                is Long, is Int -> bindLong(i + 1, (arg as Number).toLong())
                is Double -> bindDouble(i + 1, arg)
                else -> bindString(i + 1, arg.toString())
            }
        }
    }

    /** True while a row is ready, false once done. */
    internal fun step(): Boolean = when (val rc = lib.sqlite3_step(statement)) {
        SQLCipher.ROW -> true
        SQLCipher.DONE -> false
        else -> {
            connection.check(rc)
            false
        }
    }

    /** All result rows, each value kept as INTEGER, FLOAT, TEXT, BLOB or NULL. */
    internal fun query(): Cursor {
        // All rows are read now into a MatrixCursor, unlike Android's cursor, which fills its
        // window as it is read.
        val count = lib.sqlite3_column_count(statement)
        val rows = mutableListOf<Array<Any?>>()
        while (step()) {
            rows.add(Array(count) { i ->
                when (lib.sqlite3_column_type(statement, i)) {
                    SQLCipher.INTEGER -> lib.sqlite3_column_int64(statement, i)
                    SQLCipher.FLOAT -> lib.sqlite3_column_double(statement, i)
                    SQLCipher.TEXT -> bytes(lib.sqlite3_column_text(statement, i), i).decodeToString()
                    SQLCipher.BLOB -> bytes(lib.sqlite3_column_blob(statement, i), i)
                    else -> null
                }
            })
        }
        return MatrixCursor(Array(count) { lib.sqlite3_column_name(statement, it) }).apply { rows.forEach { addRow(it) } }
    }

    private fun bytes(pointer: Pointer?, index: Int): ByteArray =
        pointer?.getByteArray(0, lib.sqlite3_column_bytes(statement, index)) ?: ByteArray(0)
}
