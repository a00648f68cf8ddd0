/*
 * Checks the SQLCipher module against real database files under Robolectric, with one file name
 * per test. Most tests use the module-level ByJs functions, which act on one shared database
 * (defaultDb). A test often opens another file without closing the one before. Calls made with
 * nothing open reject with "Database not opened". Encryption is checked from outside by reading a
 * file's first 16 bytes, where a plain SQLite file holds its format header. One test repeats the
 * jobs through a DatabaseByJs instance of its own.
 */
package uts.sdk.modules.xihaxiSqlcipher

import android.app.Activity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.await
import uts.sdk.modules.b64
import uts.sdk.modules.randomBytes
import uts.sdk.modules.rejection
import uts.sdk.modules.startHost
import uts.sdk.modules.xihaxiCrypto.importKeyByJs

@RunWith(RobolectricTestRunner::class)
class SqlcipherTest {
    /**
     * Set before each test; header reads database files through it.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startHost()
    }

    /**
     * The password defaults to "secret", and null opens without one. more sets any other config
     * fields after the name and password.
     */
    private fun config(name: String, password: String? = "secret", more: DatabaseConfigJSONObject.() -> Unit = {}) =
        DatabaseConfigJSONObject().apply { databaseName = name; this.password = password; more() }

    private fun open(name: String, password: String? = "secret", more: DatabaseConfigJSONObject.() -> Unit = {}) =
        await { openDatabaseByJs(config(name, password, more)) }

    /**
     * The plain SQLite header is exactly 16 bytes, "SQLite format 3" and a NUL, so an encrypted
     * file shows something else here.
     */
    private fun header(name: String) = activity.getDatabasePath(name).readBytes().copyOf(16).decodeToString()

    private fun row(vararg entries: Pair<String, Any?>) = UTSJSONObject().apply { entries.forEach { (key, value) -> this[key] = value } }

    /**
     * With no items this gives an empty array, as the class API test passes.
     */
    private fun args(vararg items: Any) = UTSArray<Any>().apply { addAll(items) }

    /**
     * Gives each row's name column, in the order the rows come back.
     */
    private fun names(sql: String, vararg params: Any) = await { queryByJs(sql, args(*params)) }.map { (it as UTSJSONObject)["name"] }

    /**
     * Reads the first row's column with no parameters bound. A query with no rows makes this throw
     * rather than give null.
     */
    private fun value(sql: String, column: String) = (await { queryByJs(sql, null) }[0] as UTSJSONObject)[column]

    private fun withPeople(name: String) {
        open(name)
        await { createTableByJs("people", "id INTEGER PRIMARY KEY, name TEXT, age INTEGER") }
    }

    @Test
    fun getDatabaseDirectoryIsTheAppsFilesFolder() {
        assertEquals(activity.filesDir.absolutePath, getDatabaseDirectoryByJs())
    }

    @Test
    fun openDatabaseWithAPasswordEncryptsTheFileAndAWrongPasswordRejects() {
        withPeople("d2.db")
        await { insertByJs("people", row("name" to "Ann")) }
        await { closeDatabaseByJs() }
        // The file does not start with the plain header, so it is encrypted.
        assertNotEquals("SQLite format 3\u0000", header("d2.db"))
        assertTrue(rejection { openDatabaseByJs(config("d2.db", "wrong")) }.startsWith("Failed to open database"))
        // After the failed attempt, the right password opens the file, and the row written before
        // closing is still there.
        open("d2.db")
        assertEquals(listOf("Ann"), names("SELECT name FROM people"))
        // With no password the file is written in plain SQLite format, as the header check below
        // shows.
        open("d2-plain.db", password = null)
        await { closeDatabaseByJs() }
        assertEquals("SQLite format 3\u0000", header("d2-plain.db"))
    }

    @Test
    fun openDatabaseWithAKeyHandleKeysItWithTheStoredKey() {
        val key = randomBytes(32)
        await { importKeyByJs("d2-handle", b64(key), null) }
        // The handle wins over the password. Below, the default password fails and the Base64 of
        // the key opens the file, so the stored key keys it as that Base64 text would.
        open("d2-handle.db", password = "ignored") { keyHandle = "d2-handle" }
        await { createTableByJs("t", "x") }
        await { closeDatabaseByJs() }
        assertTrue(rejection { openDatabaseByJs(config("d2-handle.db")) }.startsWith("Failed to open database"))
        open("d2-handle.db", password = b64(key))
        assertTrue(await { tableExistsByJs("t") })
        // A handle the keystore doesn't hold rejects with a message that contains "key handle not
        // found".
        assertTrue(rejection { openDatabaseByJs(config("d2-handle.db") { keyHandle = "d2-unknown" }) }.contains("key handle not found"))
    }

    @Test
    fun openDatabaseAppliesTheCipherConfigsKdfIterations() {
        // The KDF iterations must match: a file made with 4000 rejects 64000 and opens again with
        // 4000.
        open("d2-kdf.db") { cipherConfig = CipherConfig(kdfIterations = 4000) }
        await { createTableByJs("t", "x") }
        await { closeDatabaseByJs() }
        rejection { openDatabaseByJs(config("d2-kdf.db") { cipherConfig = CipherConfig(kdfIterations = 64000) }) }
        open("d2-kdf.db") { cipherConfig = CipherConfig(kdfIterations = 4000) }
        assertTrue(await { tableExistsByJs("t") })
    }

    @Test
    fun openDatabaseAppliesPragmasOverTheDefaults() {
        open("d2-wal.db")
        assertEquals("wal", value("PRAGMA journal_mode", "journal_mode"))
        open("d2-pragmas.db") { pragmas = PragmaConfig(journalMode = "DELETE", busyTimeout = 1234) }
        assertEquals("delete", value("PRAGMA journal_mode", "journal_mode"))
        assertEquals(1234, value("PRAGMA busy_timeout", "timeout"))
    }

    @Test
    fun closeDatabaseClosesIt() {
        open("d3.db")
        // isDatabaseOpenByJs returns a Boolean directly, not a Deferred.
        assertTrue(isDatabaseOpenByJs())
        await { closeDatabaseByJs() }
        assertFalse(isDatabaseOpenByJs())
        assertEquals("Database not opened", rejection { tableExistsByJs("t") })
    }

    @Test
    fun schemaCallsCreateCheckAndDropTables() {
        open("d4.db")
        await { createTableByJs("t", "id INTEGER PRIMARY KEY, v TEXT") }
        await { executeDDLByJs("CREATE INDEX t_v ON t (v)") }
        assertTrue(await { tableExistsByJs("t") })
        await { dropTableByJs("t") }
        assertFalse(await { tableExistsByJs("t") })
        // Invalid DDL rejects with a message starting "DDL execution failed".
        assertTrue(rejection { executeDDLByJs("CREATE TABLEX t") }.startsWith("DDL execution failed"))
    }

    @Test
    fun executeSqlBindsParamsAndReportsRowsAffectedInsertIdAndRows() {
        withPeople("d5.db")
        val inserted = await { executeSqlByJs("INSERT INTO people (name, age) VALUES (?, ?)", args("Ann", 30)) }
        assertEquals(1, inserted.rowsAffected)
        // insertId is a Long and rowsAffected an Int.
        assertEquals(1L, inserted.insertId)
        await { executeSqlByJs("INSERT INTO people (name, age) VALUES (?, ?)", args("Bob", 40)) }
        // The update touches both rows, so it reports 2.
        assertEquals(2, await { executeSqlByJs("UPDATE people SET age = age + ?", args(1)) }.rowsAffected)
        val selected = await { executeSqlByJs("SELECT name, age FROM people WHERE age > ?", args(35)) }
        // Only Bob, at 40 + 1 = 41 > 35, matches. Rows are written as objects keyed by column
        // name.
        assertEquals("""[{"name":"Bob","age":41}]""", JSON.stringify(selected.rows))
        // A null parameter binds as SQL NULL, so coalesce gives none, and x still fills the second
        // ?.
        val nullFirst = await { executeSqlByJs("SELECT coalesce(?, 'none') AS a, ? AS b", JSON.parse("[null, \"x\"]") as UTSArray<Any>) }
        assertEquals("""[{"a":"none","b":"x"}]""", JSON.stringify(nullFirst.rows))
        // null stands for no parameters; the missing table makes it reject.
        assertTrue(rejection { executeSqlByJs("INSERT INTO nowhere VALUES (1)", null) }.startsWith("Execute SQL failed"))
    }

    @Test
    fun queryGivesRowsAsObjectsWithParamsBound() {
        withPeople("d6.db")
        await { executeSqlByJs("INSERT INTO people (name, age) VALUES ('Ann', 30), ('Bob', NULL)", null) }
        val rows = await { queryByJs("SELECT name, age, 1.5 AS f FROM people WHERE name = ?", args("Ann")) }
        // Integers stay whole and reals keep their fraction when written out.
        assertEquals("""[{"name":"Ann","age":30,"f":1.5}]""", JSON.stringify(rows))
        // A SQL NULL comes back as null.
        assertEquals(null, value("SELECT age FROM people WHERE name = 'Bob'", "age"))
        // A BLOB comes back as Base64 text.
        assertEquals("AQID", value("SELECT x'010203' AS b", "b"))
        assertTrue(rejection { queryByJs("SELECT * FROM nowhere", null) }.startsWith("Query failed"))
    }

    @Test
    fun insertGivesTheInsertIdAndBatchInsertCountsTheRowsInserted() {
        withPeople("d7.db")
        // The first insert resolves with rowid 1, as a Long.
        assertEquals(1L, await { insertByJs("people", row("name" to "Ann", "age" to 30)) })
        val batch = UTSArray<UTSJSONObject>().apply { add(row("name" to "Bob")); add(row("nope" to 1)); add(row("name" to "Cy")) }
        // The middle row names a column that the table lacks. That row fails on its own, the other
        // two are kept, and the count is 2.
        assertEquals(2, await { batchInsertByJs("people", batch) })
        assertEquals(listOf("Ann", "Bob", "Cy"), names("SELECT name FROM people ORDER BY id"))
    }

    @Test
    fun updateAndDeleteBindWhereParamsAfterTheSetValues() {
        withPeople("d8.db")
        for (name in listOf("Ann", "Bob", "Cy")) await { insertByJs("people", row("name" to name, "age" to 20)) }
        // The SET values bind before the WHERE ones: age 50, name X, then Bob and 20. That matches
        // Ann and Cy, so 2 rows change.
        assertEquals(2, await { updateByJs("people", row("age" to 50, "name" to "X"), "name <> ? AND age = ?", args("Bob", 20)) })
        // Sorted by name, the two renamed rows come after Bob.
        assertEquals(listOf("Bob", "X", "X"), names("SELECT name FROM people ORDER BY name"))
        // Deletes the two rows now at age 50.
        assertEquals(2, await { deleteRecordByJs("people", "age = ?", args(50)) })
        assertEquals(listOf("Bob"), names("SELECT name FROM people"))
    }

    @Test
    fun manualTransactionsCommitOrRollBack() {
        withPeople("d9.db")
        await { beginTransactionByJs() }
        await { insertByJs("people", row("name" to "kept")) }
        await { commitTransactionByJs() }
        await { beginTransactionByJs() }
        await { insertByJs("people", row("name" to "dropped")) }
        await { rollbackTransactionByJs() }
        assertEquals(listOf("kept"), names("SELECT name FROM people"))
        // Committing with no transaction open rejects.
        assertTrue(rejection { commitTransactionByJs() }.startsWith("Commit transaction failed"))
    }

    @Test
    fun transactionCommitsWhenTheCallbackReturnsAndRollsBackWhenItThrows() {
        withPeople("d10.db")
        // The callback calls the plain insert rather than insertByJs. The transaction commits once
        // the callback returns.
        await { transactionByJs(UTSCallback { insert("people", row("name" to "kept")) }) }
        val failing = UTSCallback {
            insert("people", row("name" to "dropped"))
            throw IllegalStateException("callback failed")
        }
        // The throw rolls back the insert, and the rejection carries the exception's message.
        assertTrue(rejection { transactionByJs(failing) }.contains("callback failed"))
        assertEquals(listOf("kept"), names("SELECT name FROM people"))
    }

    @Test
    fun vacuumRuns() {
        withPeople("d11.db")
        await { vacuumByJs() }
        assertTrue(await { tableExistsByJs("people") })
    }

    @Test
    fun reencryptChangesThePassword() {
        withPeople("d12.db")
        // Changes the open database's password to "changed", so the old one fails afterwards.
        await { reencryptByJs("changed", null) }
        await { closeDatabaseByJs() }
        rejection { openDatabaseByJs(config("d12.db")) }
        open("d12.db", password = "changed")
        assertTrue(await { tableExistsByJs("people") })
        open("d12-kdf.db") { cipherConfig = CipherConfig(kdfIterations = 4000) }
        await { createTableByJs("t", "x") }
        // With a config, the KDF iterations change too, so a later open needs both the new
        // password and 64000.
        await { reencryptByJs("changed", CipherConfigJSONObject().apply { kdfIterations = 64000 }) }
        // The database stays usable after re-encrypting, with no reopen.
        assertTrue(await { tableExistsByJs("t") })
        await { closeDatabaseByJs() }
        open("d12-kdf.db", password = "changed") { cipherConfig = CipherConfig(kdfIterations = 64000) }
        assertTrue(await { tableExistsByJs("t") })
    }

    @Test
    fun versionReachesTheOpenHelperAndIsReadAndWritten() {
        // The config's version is applied on each open, higher or lower than the stored one, and
        // setVersion overwrites it in between.
        open("d13.db") { version = 3 }
        assertEquals(3, await { getVersionByJs() })
        await { setVersionByJs(5) }
        assertEquals(5, await { getVersionByJs() })
        open("d13.db") { version = 7 }
        assertEquals(7, await { getVersionByJs() })
        open("d13.db") { version = 2 }
        assertEquals(2, await { getVersionByJs() })
    }

    @Test
    fun theClassApiDoesTheJobsThroughAnInstance() {
        // The instance keeps its own database, so it rejects before its own open, whatever the
        // module-level one holds.
        val db = DatabaseByJs()
        assertEquals("Database not opened", rejection { db.tableExistsByJs("people") })
        await { db.openDatabaseByJs(config("d14.db")) }
        await { db.createTableByJs("people", "id INTEGER PRIMARY KEY, name TEXT") }
        // Inside the callback, the instance's plain insert takes part in the transaction.
        await { db.transactionByJs(UTSCallback { db.insert("people", row("name" to "Ann")) }) }
        await { db.updateByJs("people", row("name" to "Bea"), "id = ?", args(1)) }
        assertEquals("""[{"name":"Bea"}]""", JSON.stringify(await { db.queryByJs("SELECT name FROM people", args()) }))
        await { db.closeDatabaseByJs() }
        assertFalse(db.isDatabaseOpenByJs())
    }

    @Test
    fun theModuleFunctionsNeedAnOpenDatabase() {
        // defaultDb is the database that the module-level functions use. Clearing it leaves them
        // with none open.
        defaultDb = null
        assertFalse(isDatabaseOpenByJs())
        assertEquals("Database not opened", rejection { queryByJs("SELECT 1", null) })
    }
}
