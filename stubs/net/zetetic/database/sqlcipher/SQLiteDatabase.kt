// Stand-in for SQLCipher for Android's Java layer (net.zetetic.database.sqlcipher): an open database, run by
// Debian's SQLCipher C library through JNA, with transactions that behave as Android's.
package net.zetetic.database.sqlcipher

import android.database.Cursor

/**
 * Every call runs on the one connection, from whatever thread makes it.
 */
class SQLiteDatabase internal constructor(private val connection: SQLiteConnection) {
    private var transactionDepth = 0
    private var transactionSuccessful = false
    private var transactionFailed = false

    val isOpen: Boolean get() = connection.isOpen

    internal var version: Int
        get() = rawQuery("PRAGMA user_version", null).use { it.moveToFirst(); it.getInt(0) }
        set(value) = execSQL("PRAGMA user_version = $value")

    fun execSQL(sql: String) = connection.execute(sql, null, null)

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = connection.execute(sql, bindArgs, null)

    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor =
        SQLiteStatement(connection, sql).use { it.bindAll(selectionArgs); it.query() }

    fun compileStatement(sql: String) = SQLiteStatement(connection, sql)

    /** Transactions nest; the outermost end commits only if every level was marked successful. */
    fun beginTransaction() {
        if (transactionDepth == 0) {
            execSQL("BEGIN EXCLUSIVE")
            transactionFailed = false
        }
        transactionDepth++
        transactionSuccessful = false
    }

    /**
     * Marking the same level successful twice is allowed here, unlike Android, which throws
     * IllegalStateException.
     */
    fun setTransactionSuccessful() {
        check(transactionDepth > 0) { "no current transaction" }
        transactionSuccessful = true
    }

    fun endTransaction() {
        check(transactionDepth > 0) { "no current transaction" }
        if (!transactionSuccessful) transactionFailed = true
        transactionSuccessful = false
        if (--transactionDepth == 0) execSQL(if (transactionFailed) "ROLLBACK" else "COMMIT")
    }

    fun inTransaction() = transactionDepth > 0

    /** Re-encrypts the database under the new password. */
    fun changePassword(password: String) = connection.rekey(password)

    fun close() = connection.close()
}
