/*
 * Exposes the SQLCipher database as module-level functions that act on one shared Database held in
 * defaultDb. openDatabase builds a new Database, waits for it to open, and only then stores it.
 * Every later call reads that instance through getDefaultDb and returns the Database's own
 * promise. So openDatabase must resolve before any other operation is called. The ByJs functions
 * repeat the same API for the JS side: they rebuild DatabaseConfig or CipherConfig from the
 * JSON-object forms and turn each promise into a Deferred with toDeferred.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

// ====== SDK 主入口 ======

/**
 * 默认数据库实例（全局单例）
 */
@get:JvmName("defaultDbOrNull")
var defaultDb: Database? = null

/**
 * 构建参数 JSON
 */
fun buildParamsJson(params: UTSArray<Any>?): String? {
	// A null list gives null rather than the text "null", so callers can tell that no parameters
	// were given; an empty list gives "[]".
	if (params == null) return null
	return JSON.stringify(params)
}

/**
 * 解析结果行（JSON 字符串 → UTSArray）
 */
fun parseRows(rowsJson: String): UTSArray<Any> {
	// An empty string gives an empty array without parsing. Any other text must parse to a JSON
	// array, or the cast throws.
	if (rowsJson == "") return UTSArray()
	return JSON.parse(rowsJson) as UTSArray<Any>
}

/**
 * 获取默认数据库实例
 */
fun getDefaultDb(): Database {
	// The top-level var is copied into a local because Kotlin cannot smart-cast a mutable
	// top-level property after a null check.
	val db = defaultDb
	if (db != null) {
		return db
	}
	// The error is thrown at once in the caller, before any promise exists. So the wrappers below
	// fail synchronously instead of returning a rejected promise.
	throw UTSError("Database not opened")
}

/**
 * 获取默认数据库目录
 * @returns string 数据库文件所在目录路径
 */
fun getDatabaseDirectory(): String {
	return SQLCipherHelper.getDatabaseDirectory()
}

/**
 * 打开加密数据库
 * @param config 数据库配置选项
 * @returns Promise<Database>
 */
fun openDatabase(config: DatabaseConfig): UTSPromise<Database> {
	return UTSPromise<Database>(fun(resolve, reject) {
		try {
			// defaultDb is replaced only when the open succeeds. A failed open leaves any earlier
			// instance in place, and that earlier instance is not closed here.
			Database().openDatabase(config).then(fun(db: Database) {
				defaultDb = db
				resolve(db)
			}, fun(err: Any?) {
				reject(err)
			})
		} catch (e: Throwable) {
			// Exceptions thrown while the open is being started become a rejection whose message
			// is the exception's string form.
			reject(UTSError("${e}"))
		}
	})
}

/**
 * 关闭数据库
 */
fun closeDatabase(): UTSPromise<Unit> {
	// This closes the stored instance but does not clear defaultDb, so the later calls still reach
	// the same closed instance.
	return getDefaultDb().closeDatabase()
}

/**
 * 数据库是否已打开
 */
fun isDatabaseOpen(): Boolean {
	// This gives false when nothing has ever been opened; otherwise it asks the stored instance.
	return defaultDb?.isDatabaseOpen() ?: false
}

/**
 * 执行 DDL（CREATE/ALTER）
 */
fun executeDDL(sql: String): UTSPromise<Unit> {
	return getDefaultDb().executeDDL(sql)
}

/**
 * 创建表
 */
fun createTable(tableName: String, definition: String): UTSPromise<Unit> {
	return getDefaultDb().createTable(tableName, definition)
}

/**
 * 删除表
 */
fun dropTable(tableName: String): UTSPromise<Unit> {
	return getDefaultDb().dropTable(tableName)
}

/**
 * 表是否存在
 */
fun tableExists(tableName: String): UTSPromise<Boolean> {
	return getDefaultDb().tableExists(tableName)
}

/**
 * 执行 SQL（返回 ResultSet）
 */
fun executeSql(sql: String, params: UTSArray<Any>? = null): UTSPromise<ResultSet> {
	return getDefaultDb().executeSql(sql, params)
}

/**
 * 查询（返回行数组）
 */
fun query(sql: String, params: UTSArray<Any>? = null): UTSPromise<UTSArray<Any>> {
	return getDefaultDb().query(sql, params)
}

/**
 * 插入
 */
fun insert(tableName: String, data: UTSJSONObject): UTSPromise<Number> {
	return getDefaultDb().insert(tableName, data)
}

/**
 * 批量插入
 */
fun batchInsert(tableName: String, dataList: UTSArray<UTSJSONObject>): UTSPromise<Number> {
	return getDefaultDb().batchInsert(tableName, dataList)
}

/**
 * 更新
 */
fun update(tableName: String, data: UTSJSONObject, where: String?, whereParams: UTSArray<Any>?): UTSPromise<Number> {
	return getDefaultDb().update(tableName, data, where, whereParams)
}

/**
 * 删除
 */
fun deleteRecord(tableName: String, where: String?, whereParams: UTSArray<Any>?): UTSPromise<Number> {
	return getDefaultDb().deleteRecord(tableName, where, whereParams)
}

/**
 * 开始事务
 */
fun beginTransaction(): UTSPromise<Unit> {
	return getDefaultDb().beginTransaction()
}

/**
 * 提交事务
 */
fun commitTransaction(): UTSPromise<Unit> {
	return getDefaultDb().commitTransaction()
}

/**
 * 回滚事务
 */
fun rollbackTransaction(): UTSPromise<Unit> {
	return getDefaultDb().rollbackTransaction()
}

/**
 * 执行事务
 */
fun transaction(callback: () -> Unit): UTSPromise<Unit> {
	return getDefaultDb().transaction(callback)
}

/**
 * 压缩数据库
 */
fun vacuum(): UTSPromise<Unit> {
	return getDefaultDb().vacuum()
}

/**
 * 重新加密数据库
 * @param newPassword 新密码
 * @param newCipherConfig 新的安全配置（可选）
 */
fun reencrypt(newPassword: String, newCipherConfig: CipherConfig? = null): UTSPromise<Unit> {
	return getDefaultDb().reencrypt(newPassword, newCipherConfig)
}

/**
 * 获取数据库版本
 */
fun getVersion(): UTSPromise<Number> {
	return getDefaultDb().getVersion()
}

/**
 * 设置数据库版本
 */
fun setVersion(version: Number): UTSPromise<Unit> {
	return getDefaultDb().setVersion(version)
}


// ====== JS API ======
fun getDatabaseDirectoryByJs(): String {
	return getDatabaseDirectory()
}

suspend fun openDatabaseByJs(config: DatabaseConfigJSONObject): Deferred<Database> {
	// The fields are passed by position, so their order must follow the DatabaseConfig
	// constructor's parameter order.
	return openDatabase(DatabaseConfig(config.databaseName, config.databasePath, config.password, config.keyHandle, config.createIfNotExists, config.version, config.cipherConfig, config.pragmas)).toDeferred()
}

suspend fun closeDatabaseByJs(): Deferred<Unit> {
	return closeDatabase().toDeferred()
}

fun isDatabaseOpenByJs(): Boolean {
	return isDatabaseOpen()
}

suspend fun executeDDLByJs(sql: String): Deferred<Unit> {
	return executeDDL(sql).toDeferred()
}

suspend fun createTableByJs(tableName: String, definition: String): Deferred<Unit> {
	return createTable(tableName, definition).toDeferred()
}

suspend fun dropTableByJs(tableName: String): Deferred<Unit> {
	return dropTable(tableName).toDeferred()
}

suspend fun tableExistsByJs(tableName: String): Deferred<Boolean> {
	return tableExists(tableName).toDeferred()
}

suspend fun executeSqlByJs(sql: String, params: UTSArray<Any>? = null): Deferred<ResultSet> {
	return executeSql(sql, params).toDeferred()
}

suspend fun queryByJs(sql: String, params: UTSArray<Any>? = null): Deferred<UTSArray<Any>> {
	return query(sql, params).toDeferred()
}

suspend fun insertByJs(tableName: String, data: UTSJSONObject): Deferred<Number> {
	return insert(tableName, data).toDeferred()
}

suspend fun batchInsertByJs(tableName: String, dataList: UTSArray<UTSJSONObject>): Deferred<Number> {
	return batchInsert(tableName, dataList).toDeferred()
}

suspend fun updateByJs(tableName: String, data: UTSJSONObject, where: String?, whereParams: UTSArray<Any>?): Deferred<Number> {
	return update(tableName, data, where, whereParams).toDeferred()
}

suspend fun deleteRecordByJs(tableName: String, where: String?, whereParams: UTSArray<Any>?): Deferred<Number> {
	return deleteRecord(tableName, where, whereParams).toDeferred()
}

suspend fun beginTransactionByJs(): Deferred<Unit> {
	return beginTransaction().toDeferred()
}

suspend fun commitTransactionByJs(): Deferred<Unit> {
	return commitTransaction().toDeferred()
}

suspend fun rollbackTransactionByJs(): Deferred<Unit> {
	return rollbackTransaction().toDeferred()
}

suspend fun transactionByJs(callback: UTSCallback): Deferred<Unit> {
	// 复用已有的 JS 函数包装，没有时先包装一个
	val fnJS: Any? = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun() {
			callback()
		}
		callback.fnJS
	}
	// The unchecked cast expects fnJS to hold a no-argument function, which transaction then runs
	// against the shared database.
	return transaction(fnJS as () -> Unit).toDeferred()
}

suspend fun vacuumByJs(): Deferred<Unit> {
	return vacuum().toDeferred()
}

suspend fun reencryptByJs(newPassword: String, newCipherConfig: CipherConfigJSONObject? = null): Deferred<Unit> {
	// Only compatibility, kdfIterations and useHMAC are copied over. A missing config is passed on
	// as null.
	return reencrypt(newPassword, if (newCipherConfig != null) CipherConfig(newCipherConfig.compatibility, newCipherConfig.kdfIterations, newCipherConfig.useHMAC) else null).toDeferred()
}

suspend fun getVersionByJs(): Deferred<Number> {
	return getVersion().toDeferred()
}

suspend fun setVersionByJs(version: Number): Deferred<Unit> {
	return setVersion(version).toDeferred()
}
