/*
 * Exposes each Database operation to the JS side under a ByJs name. Each method forwards its
 * arguments to the inherited method and wraps the result with toDeferred, so JS callers receive a
 * Deferred. Two methods convert JSON-shaped arguments first: openDatabaseByJs turns a
 * DatabaseConfigJSONObject into a DatabaseConfig, and reencryptByJs turns a CipherConfigJSONObject
 * into a CipherConfig. transactionByJs makes sure its callback carries a function before handing
 * it on. isDatabaseOpenByJs is the only method that returns a plain value instead of a Deferred.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

/**
 * DatabaseByJs - JS 端兼容的数据库操作类
 * 继承自 Database 并提供 JS 兼容的方法签名
 */
open class DatabaseByJs : Database() {
    
    // ===== 连接管理方法 (JS 兼容版本) =====
    
    open suspend fun openDatabaseByJs(config: DatabaseConfigJSONObject): Deferred<Database> {
        // Arguments are positional and must follow DatabaseConfig's constructor order.
        // databasePath, password and keyHandle are all String?, so swapping two of them would
        // still compile but pass the wrong value.
        return openDatabase(
            DatabaseConfig(
                config.databaseName,
                config.databasePath,
                config.password,
                config.keyHandle,
                config.createIfNotExists,
                config.version,
                config.cipherConfig,
                config.pragmas
            )
        ).toDeferred()
    }

    open suspend fun closeDatabaseByJs(): Deferred<Unit> {
        return closeDatabase().toDeferred()
    }

    /**
     * This method is neither suspending nor wrapped, so the open state is returned synchronously.
     */
    fun isDatabaseOpenByJs(): Boolean {
        return isDatabaseOpen()
    }

    // ===== DDL 和表管理方法 (JS 兼容版本) =====

    open suspend fun executeDDLByJs(sql: String): Deferred<Unit> {
        return executeDDL(sql).toDeferred()
    }

    open suspend fun createTableByJs(tableName: String, definition: String): Deferred<Unit> {
        return createTable(tableName, definition).toDeferred()
    }

    open suspend fun dropTableByJs(tableName: String): Deferred<Unit> {
        return dropTable(tableName).toDeferred()
    }

    open suspend fun tableExistsByJs(tableName: String): Deferred<Boolean> {
        return tableExists(tableName).toDeferred()
    }

    // ===== 查询和数据操作方法 (JS 兼容版本) =====

    open suspend fun executeSqlByJs(sql: String, params: UTSArray<Any>): Deferred<ResultSet> {
        return executeSql(sql, params).toDeferred()
    }

    open suspend fun queryByJs(sql: String, params: UTSArray<Any>): Deferred<UTSArray<Any>> {
        return query(sql, params).toDeferred()
    }

    open suspend fun insertByJs(tableName: String, data: UTSJSONObject): Deferred<Number> {
        return insert(tableName, data).toDeferred()
    }

    open suspend fun batchInsertByJs(tableName: String, dataList: UTSArray<UTSJSONObject>): Deferred<Number> {
        return batchInsert(tableName, dataList).toDeferred()
    }

    open suspend fun updateByJs(tableName: String, data: UTSJSONObject, where: String, whereParams: UTSArray<Any>): Deferred<Number> {
        return update(tableName, data, where, whereParams).toDeferred()
    }

    open suspend fun deleteRecordByJs(tableName: String, where: String, whereParams: UTSArray<Any>): Deferred<Number> {
        return deleteRecord(tableName, where, whereParams).toDeferred()
    }

    // ===== 事务和高级操作方法 (JS 兼容版本) =====

    open suspend fun beginTransactionByJs(): Deferred<Unit> {
        return beginTransaction().toDeferred()
    }

    open suspend fun commitTransactionByJs(): Deferred<Unit> {
        return commitTransaction().toDeferred()
    }

    open suspend fun rollbackTransactionByJs(): Deferred<Unit> {
        return rollbackTransaction().toDeferred()
    }

    /**
     * The callback is changed in place: when it has no fnJS, a wrapper that calls invoke() is
     * stored on it, so later calls with the same callback reuse that wrapper.
     */
    open suspend fun transactionByJs(callback: UTSCallback): Deferred<Unit> {
        // 回调没有 JS 函数时，包装为调用该回调的无参函数
        if (callback.fnJS == null) {
            val wrapped: () -> Unit = { callback.invoke() }
            callback.fnJS = wrapped
        }
        // The cast checks at run time only that fnJS is a zero-argument function; any other kind
        // of value stored in fnJS fails here with a ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return transaction(callback.fnJS as () -> Unit).toDeferred()
    }

    open suspend fun vacuumByJs(): Deferred<Unit> {
        return vacuum().toDeferred()
    }

    /**
     * A null newCipherConfig is passed on as null; otherwise only compatibility, kdfIterations and
     * useHMAC are copied into the new CipherConfig.
     */
    open suspend fun reencryptByJs(newPassword: String, newCipherConfig: CipherConfigJSONObject?): Deferred<Unit> {
        // 将 CipherConfigJSONObject? 转换为 CipherConfig? (Database.reencrypt 需要的类型)
        return reencrypt(
            newPassword,
            if (newCipherConfig != null) CipherConfig(
                newCipherConfig.compatibility,
                newCipherConfig.kdfIterations,
                newCipherConfig.useHMAC
            ) else null
        ).toDeferred()
    }

    open suspend fun getVersionByJs(): Deferred<Number> {
        return getVersion().toDeferred()
    }

    open suspend fun setVersionByJs(version: Number): Deferred<Unit> {
        return setVersion(version).toDeferred()
    }
}
