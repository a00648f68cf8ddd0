// Stand-in for SQLCipher for Android's Java layer (net.zetetic.database.sqlcipher): the hook that the open
// helper runs on each new connection, before and after the key is set.
package net.zetetic.database.sqlcipher

/**
 * The helper calls preKey, then sets any key, then postKey, all on the same connection.
 */
interface SQLiteDatabaseHook {
    fun preKey(connection: SQLiteConnection)

    fun postKey(connection: SQLiteConnection)
}
