/*
 * Opens, queries, changes and re-encrypts a SQLCipher-encrypted SQLite database, taking JSON
 * strings in and returning QueryResult values, booleans or ints. Each public database method wraps
 * its work in runDb, which runs it on one worker thread per helper instance and blocks the caller
 * until it finishes. The database, open flag, configs and transaction state are therefore changed
 * only on that thread. openDatabase must succeed before the other calls do any work; until then
 * they return a failure, false or 0. The cipher hook reads cipherConfig each time a connection is
 * keyed, and applyPragmaConfig runs after each open, including the reopen inside reencrypt.
 */
package uts.sdk.modules.xihaxiSqlcipher

import android.content.Context
import android.database.Cursor
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString_number_nullable
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SQLiteOpenHelper
import net.zetetic.database.sqlcipher.SQLiteStatement
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import javax.crypto.SecretKey

/**
 * SQLCipher 数据库助手类
 * 提供加密数据库的 Android 实现
 */
class SQLCipherHelper private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SQLCipherHelper"
        
        /**
         * 内部方法：获取应用上下文（用于访问 Context.filesDir 等 Android 资源）
         */
        private fun requireContext(): Context {
            // 辅助方法：安全获取 uniActivity
            val activity = UTSAndroid.uniActivity
            // The application context is taken from the current uni activity, so these helpers
            // only work once an activity exists.
            if (activity != null) {
                val appContext = activity.applicationContext
                if (appContext != null) {
                    return appContext
                }
            }
            // With no activity or context there is nothing to build a helper or resolve a
            // directory from, so getInstance, newInstance and getDatabaseDirectory all fail with
            // this exception.
            throw IllegalStateException("Unable to obtain application context")
        }
        
        /**
         * 加载 SQLCipher native 库
         */
        @Synchronized
        fun loadLibs() {
            // A load error is only logged and not rethrown, so a missing native library shows up
            // later as a failure when a database is opened.
            try {
                System.loadLibrary("sqlcipher")
            } catch (e: UnsatisfiedLinkError) {
                // 加载失败时仅记录警告
                android.util.Log.w(TAG, "SQLCipher native library already loaded: ${e.message}")
            }
        }
        
        /**
         * 获取单例实例
         * @return SQLCipherHelper 实例
         */
        @Volatile
        private var instance: SQLCipherHelper? = null
        
        /**
         * The check and the assignment sit under one lock, so concurrent first calls create a
         * single shared helper; later calls return it without touching the context again.
         */
        @Synchronized
        fun getInstance(): SQLCipherHelper {
            // The first call needs a live activity because requireContext runs only here; after
            // that the cached helper is returned even if no activity is present.
            if (instance == null) {
                instance = SQLCipherHelper(requireContext())
            }
            return instance!!
        }
        
        /**
         * 获取数据库目录
         * @return 数据库目录路径
         */
        fun getDatabaseDirectory(): String {
            // Returns the app's private files directory as an absolute path, resolved afresh from
            // the context on every call.
            return requireContext().filesDir.absolutePath
        }
        
        /**
         * 创建新的数据库实例（用于支持多个数据库）
         * @return 新的 SQLCipherHelper 实例
         */
        @Synchronized
        fun newInstance(): SQLCipherHelper {
            // Each new helper has its own worker thread and its own open state, so work on two
            // helpers is not serialized between them, even when they point at the same file.
            return SQLCipherHelper(requireContext())
        }
    }

    /**
     * A single thread means database calls run one at a time in submission order; the name only
     * labels the thread.
     */
    private val dbExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "xihaxi-sqlcipher-db")
    }

    /**
     * Blocks the calling thread until the block has run on the worker thread and returns its
     * value. A block must not call runDb again, because it would wait for a slot on its own
     * thread; for that reason the internal close is called directly from inside blocks.
     */
    private fun <T> runDb(block: () -> T): T {
        return try {
            // get() waits for the result, so a public method returns only after the database work
            // has completed or failed.
            dbExecutor.submit(Callable { block() }).get()
        } catch (error: ExecutionException) {
            // Unwraps the executor's wrapper so callers see the block's own RuntimeException;
            // checked exceptions are wrapped once in a RuntimeException.
            val cause = error.cause ?: error
            throw if (cause is RuntimeException) cause else RuntimeException(cause)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag the wait consumed before reporting the interruption as
            // an exception.
            Thread.currentThread().interrupt()
            throw RuntimeException("Interrupted while accessing database", error)
        }
    }
    
    /**
     * 内部数据库助手类
     * 实现 SQLiteOpenHelper 以管理 SQLCipher 数据库的生命周期
     */
    private inner class DatabaseOpenHelper(
        context: Context,
        name: String,
        version: Int,
        password: String,
        hook: SQLiteDatabaseHook
        ) : SQLiteOpenHelper(context, name, password, null, version, 0, null, hook, false) {
        
        /**
         * No schema is created here. Tables come from later executeSql or executeDDL calls.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // 数据库创建时执行
            android.util.Log.d(TAG, "Creating database: ${getDatabaseName()}")
        }
        
        /**
         * No migration runs on a version increase. The schema stays as it is and callers change it
         * with their own SQL.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // 这里只记录升级事件
            android.util.Log.d(TAG, "Upgrading database from $oldVersion to $newVersion")
        }
        
        /**
         * Overriding this lets a file whose stored version is higher than the requested one open
         * instead of failing; nothing is changed.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // 允许降级，仅记录
            android.util.Log.d(TAG, "Allowing version downgrade from $oldVersion to $newVersion")
        }
        
        override fun onOpen(db: SQLiteDatabase) {
            // The parent's onOpen runs first so any work the library does on open still happens
            // before the log line.
            super.onOpen(db)
            // 数据库打开时执行
            android.util.Log.d(TAG, "Database opened: ${getDatabaseName()}")
        }
    }

    /**
     * Volatile because isDatabaseOpen reads this from the caller's thread rather than the worker
     * thread.
     */
    @Volatile
    private var database: SQLiteDatabase? = null
    /**
     * Keeps the helper that produced database; it is replaced on every open and on a reencrypt
     * that changes cipher settings.
     */
    private var openHelper: DatabaseOpenHelper? = null
    @Volatile
    private var isOpen: Boolean = false
    /**
     * Besides naming the file to open, this locates the file that reencrypt replaces, so it must
     * match the database that is open.
     */
    private var databaseName: String = "default.db"
    private var currentVersion: Int = 1
    private var currentPassword: String = ""
    /**
     * Values persist across opens: a later openDatabase that omits a key keeps the value from the
     * previous config instead of resetting it.
     */
    private var cipherConfig: CipherConfigData = CipherConfigData()
    private var pragmaConfig: PragmaConfigData = PragmaConfigData()
    
    /**
     * 创建 SQLiteDatabaseHook 用于配置 Cipher 参数
     */
    private fun createCipherHook(): SQLiteDatabaseHook {
        // The hook reads the cipherConfig field when postKey runs, not when the hook is built, so
        // the field must hold the wanted settings before getWritableDatabase opens the connection.
        return object : SQLiteDatabaseHook {
            /**
             * Nothing has to run before the key is applied, so this is empty and every cipher
             * setting goes in postKey.
             */
            override fun preKey(connection: SQLiteConnection) {
            }

            /**
             * Compatibility, KDF iterations and HMAC settings take effect only once the key is set
             * and before the first read, and they decide how the key is derived and how pages are
             * checked.
             */
            override fun postKey(connection: SQLiteConnection) {
                // 在设置密钥后、首次读取前配置 Cipher 参数
                connection.execute("PRAGMA cipher_compatibility = ${cipherConfig.compatibility};", null, null)
                connection.execute("PRAGMA kdf_iter = ${cipherConfig.kdfIterations};", null, null)
                connection.execute("PRAGMA cipher_use_hmac = ${if (cipherConfig.useHMAC) 1 else 0};", null, null)
                android.util.Log.d(TAG, "Cipher postKey executed")
            }
        }
    }

    /**
     * 打开或创建数据库
     * @param configJson 配置 JSON 字符串
     */
    fun openDatabase(configJson: String): QueryResult = runDb {
        try {
            // 解析配置
            val configObj = JSONObject(configJson)
            // Missing keys fall back to "default.db" and version 1; the name is passed unchanged
            // to the open helper.
            databaseName = configObj.optString("databaseName", "default.db")
            currentVersion = configObj.optInt("version", 1)

            var password = ""
            // A keyHandle that is absent or compares equal to JSONObject.NULL counts as no handle,
            // and the plain password is used instead.
            val keyHandleValue = configObj.opt("keyHandle")
            // The handle is turned into text through toString_number_nullable, so a numeric handle
            // is treated the same way as its text form.
            val keyHandle = if (keyHandleValue != null && !numberEquals(keyHandleValue, JSONObject.NULL)) toString_number_nullable(keyHandleValue, 10) else ""
            // A non-empty handle takes precedence: any "password" key in the same config is
            // ignored and the key comes from the keystore.
            if (keyHandle.isNotEmpty()) {
                password = resolveKeyHandlePassword(keyHandle)
            } else {
                password = configObj.optString("password", "")
            }

            // 解析 Cipher 配置（如果存在）
            configObj.optJSONObject("cipherConfig")?.let { cipherObj ->
                cipherConfig = CipherConfigData(
                    compatibility = cipherObj.optInt("compatibility", cipherConfig.compatibility),
                    kdfIterations = cipherObj.optInt("kdfIterations", cipherConfig.kdfIterations),
                    useHMAC = cipherObj.optBoolean("useHMAC", cipherConfig.useHMAC)
                )
            }

            // 解析 PRAGMA 配置（如果存在）
            configObj.optJSONObject("pragmas")?.let { pragmaObj ->
                pragmaConfig = PragmaConfigData(
                    journalMode = pragmaObj.optString("journalMode", pragmaConfig.journalMode),
                    synchronous = pragmaObj.optString("synchronous", pragmaConfig.synchronous),
                    cacheSize = pragmaObj.optInt("cacheSize", pragmaConfig.cacheSize),
                    busyTimeout = pragmaObj.optInt("busyTimeout", pragmaConfig.busyTimeout)
                )
            }

            // 保存当前密码
            currentPassword = password
            
            // 如果已有数据库打开，先关闭
            if (isOpen) {
                // The old database is closed only after the new config has parsed, so a malformed
                // config leaves it open; if the new open then fails, the old one stays closed.
                closeDatabaseInternal()
            }
            
            // 创建 DatabaseOpenHelper 并设置 Hook 配置
            val hook = createCipherHook()
            // The hook and password given here are used whenever the helper opens its connection,
            // which happens in the next step.
            openHelper = DatabaseOpenHelper(
                context = context,
                name = databaseName,
                version = currentVersion,
                password = password,
                hook = hook
            )
            
            // 使用 getWritableDatabase() 获取数据库实例
            database = openHelper!!.getWritableDatabase()
            
            // 应用 PRAGMA 配置
            applyPragmaConfig(database!!)
            
            isOpen = true
            android.util.Log.d(TAG, "Database opened: $databaseName")

            // Reaching this line means the file opened with the given key; a wrong key or a failed
            // keystore lookup goes to the catch below instead.
            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to open database: ${e.message}", e)
            // Every failure, including JSON parse errors and keystore errors, becomes a failure
            // result with the exception message instead of an exception.
            QueryResult.failure("Failed to open database: ${e.message}")
        }
    }
    
    /**
     * 解析安全存储句柄为实际密码
     * @param handle 安全存储句柄
     * @return 密钥字节的 base64 字符串
     */
    private fun resolveKeyHandlePassword(handle: String): String {
        // 使用 Android Keystore 解析密钥
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // Loading with null is how the AndroidKeyStore provider is opened; it takes no stream or
        // password.
        keyStore.load(null)
        
        // A missing alias, or an entry that is not a secret key, ends here with an exception that
        // openDatabase turns into a failure result.
        val secretKey = keyStore.getKey(handle, null) as? SecretKey
            ?: throw IllegalStateException("key handle not found: $handle")
        
        // 提取密钥字节数组
        val encoded = secretKey.encoded
        
        // A key whose material cannot be exported returns no encoded bytes, so its bytes cannot
        // become a password.
        if (encoded == null) {
            throw IllegalStateException("key handle not exportable (hardware-generated): $handle")
        }
        
        // 将密钥转换为 base64 字符串（SQLCipher 密码需要字符串格式）
        return Base64.encodeToString(encoded, Base64.NO_WRAP)
    }
    /**
     * 关闭数据库
     */
    fun closeDatabase() {
        runDb {
            // Goes through runDb so closing waits for any work already queued on the worker
            // thread.
            closeDatabaseInternal()
        }
    }

    /**
     * Called directly only from code already on the worker thread; it never throws, and only logs
     * when close fails.
     */
    private fun closeDatabaseInternal() {
        try {
            // A null database or an already-closed one skips the close step, but the fields below
            // are still reset.
            database?.let { db ->
                if (db.isOpen) {
                    // Any open transaction is ended first, without being marked successful, so
                    // uncommitted work is rolled back before close.
                    endTransactionSafe(db)
                    db.close()
                }
            }
            // Clearing the reference makes every later call return "Database not opened" until a
            // new open succeeds.
            database = null
            isOpen = false
            android.util.Log.d(TAG, "Database closed")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error closing database: ${e.message}", e)
        }
    }

    private fun endTransactionSafe(db: SQLiteDatabase) {
        try {
            // Checking first keeps endTransaction from being called when no transaction is active;
            // any other failure is swallowed so the close can go on.
            if (db.inTransaction()) {
                db.endTransaction()
            }
        } catch (_: Exception) {
            // ignore cleanup failure
        }
    }
    
    /**
     * 检查数据库是否已打开
     * @return 是否已打开
     */
    fun isDatabaseOpen(): Boolean {
        // Both checks must agree: the flag and the handle's own state, so a handle the library has
        // closed reads as not open. This runs on the caller's thread, outside runDb.
        return isOpen && database?.isOpen == true
    }

    /**
     * 执行 SQL 语句
     * @param sql SQL 语句
     * @param paramsJson 参数数组的 JSON 字符串
     */
    fun executeSql(sql: String, paramsJson: String?): QueryResult = runDb {
        // The reference is read on the worker thread, so it cannot change while this call runs,
        // since open and close also run there.
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // 判断是 SELECT 还是其他操作
            val trimmedSql = sql.trim().uppercase()
            // A null or empty paramsJson yields null, meaning nothing is bound; malformed JSON
            // throws and ends in the failure result below.
            val params = parseParams(paramsJson)

            if (trimmedSql.startsWith("INSERT") ||
                trimmedSql.startsWith("UPDATE") ||
                trimmedSql.startsWith("DELETE")) {

                // 数据修改操作 - 使用 compileStatement 以便获取受影响行数
                val statement = db.compileStatement(sql)
                // use closes the compiled statement after executing, even if binding or execution
                // throws.
                statement.use {
                    // 绑定参数
                    if (params != null && params.isNotEmpty()) {
                        bindParams(statement, params)
                    }

                    // 执行操作并获取结果
                    when {
                        trimmedSql.startsWith("INSERT") -> {
                            val rowId = statement.executeInsert()
                            // An INSERT is reported as one affected row when the returned row id
                            // is positive. For example, row id 7 gives (1, 7), and a non-positive
                            // id gives 0 rows.
                            val rowsAffected = if (rowId > 0) 1 else 0
                            QueryResult.success(rowsAffected, rowId)
                        }
                        else -> {
                            // UPDATE 或 DELETE
                            val affectedRows = statement.executeUpdateDelete()
                            QueryResult.success(affectedRows)
                        }
                    }
                }
            } else if (trimmedSql.startsWith("SELECT")) {
                // 查询操作，返回 JSON 数据；null 参数保留其位置
                val stringParams = params?.map { param -> param?.let { toString_number_nullable(it, 10) } }?.toTypedArray()
                // rawQuery binds text only, so each non-null parameter is converted to a string
                // first; SQLite then applies column affinity when comparing.
                val cursor: Cursor = db.rawQuery(sql, stringParams ?: arrayOf())
                // The cursor is read in full here, so the returned JSON holds every row of the
                // result.
                val jsonArray = parseCursorToJSONArray(cursor)
                cursor.close()
                QueryResult.success(jsonArray.length(), 0, jsonArray.toString())
            } else {
                // 其他 DDL 操作
                if (params != null && params.isNotEmpty()) {
                    db.execSQL(sql, params)
                } else {
                    db.execSQL(sql)
                }
                QueryResult.success()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Execute SQL failed: ${e.message}", e)
            QueryResult.failure("Execute SQL failed: ${e.message}")
        }
    }

    /**
     * 执行查询并返回结果集
     * @param sql 查询 SQL 语句
     * @param paramsJson 参数数组的 JSON 字符串
     */
    fun query(sql: String, paramsJson: String?): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // As in the SELECT branch of executeSql, JSON nulls keep their positions here as null
            // entries.
            val params = parseStringParams(paramsJson)
            // A null params array means the query has no bound values.
            val cursor: Cursor = db.rawQuery(sql, params)
            val jsonArray = parseCursorToJSONArray(cursor)
            cursor.close()

            QueryResult.success(jsonArray.length(), 0, jsonArray.toString())
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Query failed: ${e.message}", e)
            QueryResult.failure("Query failed: ${e.message}")
        }
    }

    /**
     * 执行 DDL 语句
     * @param sql DDL 语句
     */
    fun executeDDL(sql: String): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // Runs the text as a single statement with no parameters and no result rows; anything
            // that throws becomes a failure result.
            db.execSQL(sql)
            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "DDL execution failed: ${e.message}", e)
            QueryResult.failure("DDL execution failed: ${e.message}")
        }
    }

    /**
     * 检查表是否存在
     * @param tableName 表名
     */
    fun tableExists(tableName: String): Boolean = runDb {
        val db = database
        if (db == null) {
            return@runDb false
        }

        var cursor: Cursor? = null
        try {
            // Matches the exact table name against the schema table, with the name bound as a
            // parameter; views and indexes do not count.
            cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                arrayOf(tableName)
            )
            // Any row means the table exists. When no database is open, or when the lookup throws,
            // the result is false, the same as a missing table.
            return@runDb cursor.count > 0
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Check table existence failed: ${e.message}", e)
            return@runDb false
        } finally {
            cursor?.close()
        }
    }

    /**
     * 插入数据到表
     * @param tableName 表名
     * @param dataJson 数据 JSON 字符串
     */
    fun insertIntoTable(tableName: String, dataJson: String): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // Each key of the object becomes a column. For example, {"name":"a","age":3} gives
            // INSERT INTO "t" ("name", "age") VALUES (?, ?) bound to "a" and 3.
            val dataObj = JSONObject(dataJson)
            val columns = mutableListOf<String>()
            val values = mutableListOf<Any?>()

            // Columns and values are filled in the same loop, so position i of one list always
            // belongs to position i of the other.
            val iterator = dataObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                columns.add(key)
                // A JSON null binds as SQL NULL. A nested object or array is bound as text by
                // bindParams.
                values.add(if (dataObj.isNull(key)) null else dataObj.get(key))
            }

            // One placeholder is made per column. An empty object produces an empty column list,
            // which SQLite rejects, so the call returns a failure.
            val placeholders = columns.joinToString(", ") { "?" }
            // Table and column names are quoted, while the values go only through placeholders.
            val sql = "INSERT INTO ${quoteTableName(tableName)} (${columns.joinToString(", ") { quoteIdentifier(it) }}) VALUES ($placeholders)"

            // The statement is compiled once and run once; use closes it whether the insert
            // succeeds or throws.
            val statement = db.compileStatement(sql)
            val rowId = statement.use {
                bindParams(statement, values.toTypedArray())
                statement.executeInsert()
            }

            // Uses the same row id rule as executeSql: a positive id counts as one inserted row.
            val rowsAffected = if (rowId > 0) 1 else 0
            QueryResult.success(rowsAffected, rowId)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Insert failed: ${e.message}", e)
            QueryResult.failure("Insert failed: ${e.message}")
        }
    }

    /**
     * 更新表数据
     * @param tableName 表名
     * @param dataJson 更新数据 JSON 字符串
     * @param where WHERE 条件
     * @param whereParamsJson WHERE 参数数组的 JSON 字符串
     */
    fun updateTable(
        tableName: String,
        dataJson: String,
        where: String? = null,
        whereParamsJson: String? = null
    ): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            val dataObj = JSONObject(dataJson)
            val columns = mutableListOf<String>()
            val values = mutableListOf<Any?>()

            val iterator = dataObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                columns.add(key)
                values.add(if (dataObj.isNull(key)) null else dataObj.get(key))
            }

            // Example: {"a":1,"b":null} gives SET "a" = ?, "b" = ? bound to 1 and NULL.
            val setClause = columns.joinToString(", ") { "${quoteIdentifier(it)} = ?" }
            var sql = "UPDATE ${quoteTableName(tableName)} SET $setClause"

            // The where text is appended as raw SQL, and its placeholders are bound from
            // whereParamsJson. Without a where clause every row is updated.
            if (!where.isNullOrEmpty()) {
                sql += " WHERE $where"
            }

            // The WHERE values are appended after the SET values because the SET placeholders come
            // first in the SQL text. For example, data {"a":1}, where "id = ?" and params [5] bind
            // 1, then 5.
            val whereParams = parseParams(whereParamsJson)
            if (whereParams != null && whereParams.isNotEmpty()) {
                values.addAll(whereParams)
            }

            val statement = db.compileStatement(sql)
            // The count returned is the number of rows the UPDATE changed, as the library reports
            // it.
            val affectedRows = statement.use {
                bindParams(statement, values.toTypedArray())
                statement.executeUpdateDelete()
            }

            QueryResult.success(affectedRows)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Update failed: ${e.message}", e)
            QueryResult.failure("Update failed: ${e.message}")
        }
    }

    /**
     * 从表删除数据
     * @param tableName 表名
     * @param where WHERE 条件
     * @param whereParamsJson WHERE 参数数组的 JSON 字符串
     */
    fun deleteFromTable(
        tableName: String,
        where: String? = null,
        whereParamsJson: String? = null
    ): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // With a null or empty where clause this deletes every row of the table.
            var sql = "DELETE FROM ${quoteTableName(tableName)}"

            if (!where.isNullOrEmpty()) {
                sql += " WHERE $where"
            }

            val statement = db.compileStatement(sql)
            val affectedRows = statement.use {
                // The parameters are parsed inside use, so malformed JSON still closes the
                // compiled statement before the failure is returned.
                val whereParams = parseParams(whereParamsJson)
                if (whereParams != null && whereParams.isNotEmpty()) {
                    bindParams(statement, whereParams)
                }

                statement.executeUpdateDelete()
            }

            QueryResult.success(affectedRows)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Delete failed: ${e.message}", e)
            QueryResult.failure("Delete failed: ${e.message}")
        }
    }

    /**
     * 开始事务
     */
    fun beginTransaction(): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // The transaction belongs to the worker thread, which is the only thread that runs
            // database work. That is why begin, commit and rollback may come from different caller
            // threads and still act on the same transaction.
            db.beginTransaction()
            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Begin transaction failed: ${e.message}", e)
            QueryResult.failure("Begin transaction failed: ${e.message}")
        }
    }

    /**
     * 提交事务
     */
    fun commitTransaction(): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // Marking the transaction successful before ending it is what makes endTransaction
            // commit; if the mark is rejected, the exception becomes a failure result and the end
            // step does not run.
            db.setTransactionSuccessful()
            db.endTransaction()
            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Commit transaction failed: ${e.message}", e)
            QueryResult.failure("Commit transaction failed: ${e.message}")
        }
    }

    /**
     * 回滚事务
     */
    fun rollbackTransaction(): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // Ending without the success mark rolls the transaction back. With no transaction open
            // this does nothing and still reports success.
            if (db.inTransaction()) {
                db.endTransaction()
            }
            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Rollback transaction failed: ${e.message}", e)
            QueryResult.failure("Rollback transaction failed: ${e.message}")
        }
    }

    /**
     * 重新加密数据库（修改密码）
     * SQLCipher 提供了 changePassword 方法来重新加密数据库
     * @param newPassword 新密码
     * @param cipherConfigJson 新的 Cipher 配置 JSON 字符串（可选）
     */
    fun reencrypt(newPassword: String, cipherConfigJson: String? = null): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            // With no new cipher settings, changePassword rekeys the open database in place and
            // keeps its current cipher settings.
            if (cipherConfigJson == null) {
                // 使用 changePassword 方法重新加密数据库
                db.changePassword(newPassword)
            } else {
                // A rekey keeps the cipher settings, so the database is exported into a new file
                // under the new key and settings, which takes the old file's place and is reopened.
                val cipherObj = JSONObject(cipherConfigJson)
                // Keys missing from the JSON keep the current values. For example,
                // {"kdfIterations":256000} changes only the iteration count.
                val newConfig = CipherConfigData(
                    compatibility = cipherObj.optInt("compatibility", cipherConfig.compatibility),
                    kdfIterations = cipherObj.optInt("kdfIterations", cipherConfig.kdfIterations),
                    useHMAC = cipherObj.optBoolean("useHMAC", cipherConfig.useHMAC)
                )
                // The new file is written next to the current one under the same name plus a
                // suffix, then renamed over it.
                val file = context.getDatabasePath(databaseName)
                val exported = File(file.path + "-reencrypt")
                // The path and the new key are bound as parameters, so the key text is never
                // spliced into the SQL.
                db.execSQL("ATTACH DATABASE ? AS reencrypted KEY ?", arrayOf(exported.path, newPassword))
                // These settings go on the attached schema before any export, so the new file is
                // written with them and not with the open database's settings.
                db.execSQL("PRAGMA reencrypted.cipher_compatibility = ${newConfig.compatibility}")
                db.execSQL("PRAGMA reencrypted.kdf_iter = ${newConfig.kdfIterations}")
                db.execSQL("PRAGMA reencrypted.cipher_use_hmac = ${if (newConfig.useHMAC) 1 else 0}")
                // The export runs when the cursor is read, so moveToFirst is what actually copies
                // schema and data into the attached file.
                db.rawQuery("SELECT sqlcipher_export('reencrypted')", null).use { it.moveToFirst() }
                // The attached file is detached before the close so that its handle is released
                // before it replaces the original.
                db.execSQL("DETACH DATABASE reencrypted")
                // The database has to be closed before its file is replaced; this is the internal
                // close because the code already runs on the worker thread.
                closeDatabaseInternal()
                // The rename result is not checked; if it fails, the reopen below reads the old
                // file with the new key and settings and ends in the failure result.
                exported.renameTo(file)
                // The field is updated before the new hook is used, because the hook reads
                // cipherConfig when the new connection is keyed.
                cipherConfig = newConfig
                openHelper = DatabaseOpenHelper(context, databaseName, currentVersion, newPassword, createCipherHook())
                database = openHelper!!.getWritableDatabase()
                applyPragmaConfig(database!!)
                isOpen = true
            }

            // 更新当前密码
            currentPassword = newPassword

            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Reencrypt failed: ${e.message}", e)
            QueryResult.failure("Reencrypt failed: ${e.message}")
        }
    }

    /**
     * 获取数据库版本
     */
    fun getVersion(): Int = runDb {
        val db = database
        if (db == null) {
            return@runDb 0
        }

        var cursor: Cursor? = null
        try {
            // Reads the user_version value stored in the file header, which the open helper sets
            // from the version passed to openDatabase.
            cursor = db.rawQuery("PRAGMA user_version", null)
            if (cursor.moveToFirst()) {
                return@runDb cursor.getInt(0)
            }
            // No database, no row or any error all give 0, so 0 cannot be told apart from a
            // version that was never set.
            return@runDb 0
        } catch (e: Exception) {
            return@runDb 0
        } finally {
            cursor?.close()
        }
    }

    /**
     * 设置数据库版本
     * @param version 版本号
     */
    fun setVersion(version: Number): QueryResult = runDb {
        val db = database
        if (db == null) {
            return@runDb QueryResult.failure("Database not opened")
        }

        try {
            val versionInt = version.toInt()
            db.execSQL("PRAGMA user_version = $versionInt")
            // Keeping currentVersion equal to the stored value means a later reopen inside
            // reencrypt requests the version already in the file.
            currentVersion = versionInt

            QueryResult.success()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Set version failed: ${e.message}", e)
            QueryResult.failure("Set version failed: ${e.message}")
        }
    }

    // 私有辅助方法

    /**
     * 将标识符用双引号括起（内部双引号转义）
     */
    private fun quoteIdentifier(name: String): String {
        // Wraps the name in double quotes and doubles any inner quote. For example, my"col becomes
        // "my""col".
        return "\"" + name.replace("\"", "\"\"") + "\""
    }

    /**
     * 引用表名（支持 schema.table 形式）
     */
    private fun quoteTableName(name: String): String {
        // Each dot-separated part is quoted on its own, so main.users becomes "main"."users"; a
        // dot cannot be part of a single name.
        return name.split('.').joinToString(".") { quoteIdentifier(it) }
    }

    /**
     * 解析参数 JSON 字符串为对象数组
     */
    private fun parseParams(paramsJson: String?): Array<Any?>? {
        // Null and the empty string both mean no parameters, which callers treat as nothing to
        // bind.
        if (paramsJson.isNullOrEmpty()) {
            return null
        }

        val jsonArray = JSONArray(paramsJson)
        val params = arrayOfNulls<Any>(jsonArray.length())

        for (i in 0 until jsonArray.length()) {
            // JSON null becomes a Kotlin null at the same index, keeping later values in place.
            // For example, [1,null,"a"] gives 1, null, "a".
            params[i] = if (jsonArray.isNull(i)) null else jsonArray.get(i)
        }

        return params
    }

    /**
     * 解析字符串参数 JSON
     */
    private fun parseStringParams(paramsJson: String?): Array<String?>? {
        if (paramsJson.isNullOrEmpty()) {
            return null
        }

        val jsonArray = JSONArray(paramsJson)
        val params = arrayOfNulls<String>(jsonArray.length())

        for (i in 0 until jsonArray.length()) {
            // Non-null values become text through toString_number_nullable, so a number 5 is bound
            // as a string, and null stays null at its index.
            params[i] = if (jsonArray.isNull(i)) null else toString_number_nullable(jsonArray.get(i), 10)
        }

        return params
    }

    /**
     * 绑定参数到 SQLiteStatement
     */
    private fun bindParams(statement: SQLiteStatement, params: Array<Any?>) {
        // Array index i binds to placeholder i + 1, because SQLite placeholders count from 1.
        for (i in params.indices) {
            val param = params[i]
            when (param) {
                // Types outside this list, such as Boolean or a nested JSON value, fall to the
                // last branch and are bound as text.
                null -> statement.bindNull(i + 1)
                is Long -> statement.bindLong(i + 1, param)
                is Int -> statement.bindLong(i + 1, param.toLong())
                is Double -> statement.bindDouble(i + 1, param)
                is Float -> statement.bindDouble(i + 1, param.toDouble())
                is String -> statement.bindString(i + 1, param)
                is ByteArray -> statement.bindBlob(i + 1, param)
                else -> statement.bindString(i + 1, toString_number_nullable(param, 10))
            }
        }
    }

    /**
     * 应用 PRAGMA 配置到数据库
     */
    private fun applyPragmaConfig(db: SQLiteDatabase) {
        try {
            // journal_mode
            // journal_mode and busy_timeout give a row back, so they go through rawQuery, whose
            // cursor runs them when it is read; execSQL rejects a statement that gives rows.
            when (pragmaConfig.journalMode.uppercase()) {
                "WAL" -> db.rawQuery("PRAGMA journal_mode=WAL", null).use { it.moveToFirst() }
                "DELETE" -> db.rawQuery("PRAGMA journal_mode=DELETE", null).use { it.moveToFirst() }
                "TRUNCATE" -> db.rawQuery("PRAGMA journal_mode=TRUNCATE", null).use { it.moveToFirst() }
                "PERSIST" -> db.rawQuery("PRAGMA journal_mode=PERSIST", null).use { it.moveToFirst() }
                "OFF" -> db.rawQuery("PRAGMA journal_mode=OFF", null).use { it.moveToFirst() }
            }

            // synchronous
            when (pragmaConfig.synchronous.uppercase()) {
                "OFF" -> db.execSQL("PRAGMA synchronous=OFF")
                "NORMAL" -> db.execSQL("PRAGMA synchronous=NORMAL")
                "FULL" -> db.execSQL("PRAGMA synchronous=FULL")
            }

            // cache_size
            db.execSQL("PRAGMA cache_size=${pragmaConfig.cacheSize}")

            // busy_timeout
            db.rawQuery("PRAGMA busy_timeout=${pragmaConfig.busyTimeout}", null).use { it.moveToFirst() }

        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed to apply PRAGMA config: ${e.message}")
        }
    }

    /**
     * 将 Cursor 转换为 JSONArray
     */
    private fun parseCursorToJSONArray(cursor: Cursor): JSONArray {
        val jsonArray = JSONArray()
        // The column names are read once; every row object uses them as keys.
        val columnNames = cursor.columnNames

        // A fresh cursor sits before the first row, so moveToNext visits each row once and an
        // empty result gives an empty array.
        while (cursor.moveToNext()) {
            val jsonObj = JSONObject()
            for (columnName in columnNames) {
                // If two columns share a name, as after a join, they map to one JSON key, because
                // a JSONObject holds each key only once.
                val columnIndex = cursor.getColumnIndex(columnName)
                if (columnIndex >= 0) {
                    try {
                        val type = cursor.getType(columnIndex)
                        when (type) {
                            Cursor.FIELD_TYPE_NULL -> jsonObj.put(columnName, JSONObject.NULL)
                            Cursor.FIELD_TYPE_INTEGER -> jsonObj.put(columnName, cursor.getLong(columnIndex))
                            Cursor.FIELD_TYPE_FLOAT -> jsonObj.put(columnName, cursor.getDouble(columnIndex))
                            Cursor.FIELD_TYPE_STRING -> jsonObj.put(columnName, cursor.getString(columnIndex))
                            // JSON has no bytes, so a blob goes out as its Base64 text.
                            Cursor.FIELD_TYPE_BLOB -> jsonObj.put(columnName, Base64.encodeToString(cursor.getBlob(columnIndex), Base64.NO_WRAP))
                            else -> {
                                // A type code not listed above is written as NULL or as text.
                                if (cursor.isNull(columnIndex)) {
                                    jsonObj.put(columnName, JSONObject.NULL)
                                } else {
                                    jsonObj.put(columnName, cursor.getString(columnIndex))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // If reading by type fails, the value is tried once more as text, and NULL
                        // is written if that also fails, so one bad cell does not drop the row.
                        try {
                            jsonObj.put(columnName, cursor.getString(columnIndex))
                        } catch (e2: Exception) {
                            jsonObj.put(columnName, JSONObject.NULL)
                        }
                    }
                }
            }
            // Each row becomes one object in the array, in cursor order.
            jsonArray.put(jsonObj)
        }

        return jsonArray
    }
}
