// Stand-in for SQLCipher for Android's Java layer (net.zetetic.database.sqlcipher): opens and keys a database
// and keeps its user_version in step with the version the app asks for.
package net.zetetic.database.sqlcipher

import android.content.Context
import java.io.File

/**
 * Reuses the database while it stays open; otherwise it runs create, upgrade or downgrade and sets
 * the new version inside one transaction. The factory, minimum supported version, error handler
 * and write-ahead-logging flag are ignored here, unlike SQLCipher's helper.
 */
abstract class SQLiteOpenHelper(
    private val context: Context,
    private val name: String,
    private val password: String,
    factory: Any?,
    private val version: Int,
    minimumSupportedVersion: Int,
    errorHandler: Any?,
    private val hook: SQLiteDatabaseHook?,
    enableWriteAheadLogging: Boolean
) {
    private var database: SQLiteDatabase? = null

    fun getDatabaseName() = name

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    abstract fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    open fun onOpen(db: SQLiteDatabase) {}

    /**
     * Opens context.getDatabasePath(name), or name itself when it is an absolute path, and keys it: hook.preKey,
     * the key (none for an empty password), hook.postKey. A key that doesn't read the file fails here.
     */
    @Synchronized
    fun getWritableDatabase(): SQLiteDatabase {
        database?.takeIf { it.isOpen }?.let { return it }
        val file = if (File(name).isAbsolute) File(name) else context.getDatabasePath(name)
        file.parentFile?.mkdirs()
        val connection = SQLiteConnection(file.path)
        try {
            hook?.preKey(connection)
            if (password.isNotEmpty()) connection.key(password)
            hook?.postKey(connection)
            val db = SQLiteDatabase(connection)
            val current = db.version
            if (current != version) {
                db.beginTransaction()
                try {
                    when {
                        current == 0 -> onCreate(db)
                        current < version -> onUpgrade(db, current, version)
                        else -> onDowngrade(db, current, version)
                    }
                    db.version = version
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            onOpen(db)
            database = db
            return db
        } catch (e: Exception) {
            connection.close()
            throw e
        }
    }
}
