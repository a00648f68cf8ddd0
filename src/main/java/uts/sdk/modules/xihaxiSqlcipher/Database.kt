/*
 * Wraps one SQLCipherHelper, which the constructor creates, and exposes it through promise-based
 * calls. Most methods follow the same path: they call the helper inside a UTSPromise executor,
 * resolve when the returned result's success flag is set, and reject with a UTSError built from
 * its error otherwise. Any Throwable also becomes a rejection. openDatabase must succeed first.
 * tableExists, reencrypt, getVersion and setVersion check isDatabaseOpen and reject early; the
 * other methods rely on the helper to report a closed database. Bind parameters go through
 * buildParamsJson, and returned rows come back through parseRows.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc

/**
 * 数据库实例类
 */
open class Database {
    // 当前数据库名称
    open var databaseName: String = ""
    
    // 原生 SQLCipher 辅助对象
    private var helper: SQLCipherHelper
    
    /**
     * loadLibs is called before newInstance, so the native libraries are prepared before the
     * helper is built. Each Database gets its own helper, so open state is per instance.
     */
    constructor() {
        // 初始化原生 SQLCipher
        SQLCipherHelper.loadLibs()
        helper = SQLCipherHelper.newInstance()
    }
    
    /**
     * 打开数据库
     */
    open fun openDatabase(config: DatabaseConfig): UTSPromise<Database> {
        // The whole config is serialized with JSON.stringify and handed to the native side in one
        // string.
        return UTSPromise(fun(resolve: (Database) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 调用原生方法打开数据库
                val configJson = JSON.stringify(config)
                val result = helper.openDatabase(configJson)
                
                if (result.success) {
                    // 保存数据库名称
                    this.databaseName = config.databaseName ?: ""
                    resolve(this)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                // Concatenating with "" turns the Throwable into its string form for the error
                // message.
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 关闭数据库
     */
    open fun closeDatabase(): UTSPromise<Unit> {
        // No result object is checked here; only a thrown exception rejects. databaseName is not
        // cleared on close.
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                helper.closeDatabase()
                resolve(Unit)
            } catch (e: Throwable) {
                reject(UTSError("Failed to close database: $e"))
            }
        })
    }
    
    /**
     * 检查数据库是否已打开
     */
    open fun isDatabaseOpen(): Boolean {
        // 调用原生方法检查
        return helper.isDatabaseOpen()
    }
    
    /**
     * 执行 DDL 语句（CREATE、ALTER、DROP 等）
     * 这些语句不返回结果，仅执行操作
     */
    open fun executeDDL(sql: String): UTSPromise<Unit> {
        // createTable, dropTable and vacuum all route through this method, so they share its
        // success and error handling.
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 调用原生方法执行 DDL
                val result = helper.executeDDL(sql)
                
                if (result.success) {
                    resolve(Unit)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 创建表
     */
    open fun createTable(tableName: String, definition: String): UTSPromise<Unit> {
        // tableName and definition are placed into the SQL text as-is, not bound. For example,
        // ("users", "id INTEGER PRIMARY KEY, name TEXT") becomes "CREATE TABLE IF NOT EXISTS users
        // (id INTEGER PRIMARY KEY, name TEXT)".
        val sql = "CREATE TABLE IF NOT EXISTS $tableName ($definition)"
        return executeDDL(sql)
    }
    
    /**
     * 删除表
     */
    open fun dropTable(tableName: String): UTSPromise<Unit> {
        // IF EXISTS makes dropping a table that is not there succeed instead of failing.
        return executeDDL("DROP TABLE IF EXISTS $tableName")
    }
    
    /**
     * 检查表是否存在
     */
    open fun tableExists(tableName: String): UTSPromise<Boolean> {
        // The executor is an anonymous fun, so the bare return after reject exits only the
        // executor, not tableExists.
        return UTSPromise(fun(resolve: (Boolean) -> Unit, reject: (Any?) -> Unit) {
            try {
                if (!helper.isDatabaseOpen()) {
                    reject(UTSError("Database not opened"))
                    return
                }
                // The helper returns a plain Boolean here rather than a result object, so only
                // exceptions lead to rejection after the open check.
                val exists = helper.tableExists(tableName)
                resolve(exists)
            } catch (e: Throwable) {
                reject(UTSError("Failed to check table existence: $e"))
            }
        })
    }
    
    /**
     * 执行 SQL 语句（支持参数绑定）
     * 用于 DML 语句（INSERT、UPDATE、DELETE）和 SELECT 查询
     */
    open fun executeSql(sql: String, params: UTSArray<Any>?): UTSPromise<ResultSet> {
        // rowsAffected, insertId and the parsed rows all come from the same helper result, so
        // every ResultSet field is filled whatever the statement type.
        return UTSPromise(fun(resolve: (ResultSet) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 调用原生方法执行 SQL，传递参数数组
                val result = helper.executeSql(sql, buildParamsJson(params))

                if (result.success) {
                    val rs = ResultSet(
                        rowsAffected = result.rowsAffected,
                        insertId = result.insertId,
                        rows = parseRows(result.rowsJson)
                    )
                    resolve(rs)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }

    /**
     * 查询数据（SELECT）
     * 只返回 rows 数组
     */
    open fun query(sql: String, params: UTSArray<Any>?): UTSPromise<UTSArray<Any>> {
        // Uses helper.query rather than executeSql and resolves only the rows array.
        return UTSPromise(fun(resolve: (UTSArray<Any>) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 调用原生方法查询数据，传递参数数组
                val result = helper.query(sql, buildParamsJson(params))

                if (result.success) {
                    resolve(parseRows(result.rowsJson))
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 插入数据
     * 返回 insertId
     */
    open fun insert(tableName: String, data: UTSJSONObject): UTSPromise<Number> {
        // The row object is serialized to JSON, and the helper builds the insert from it. Only
        // insertId is passed back.
        return UTSPromise(fun(resolve: (Number) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 将数据对象转换为 JSON 字符串
                val dataJson = JSON.stringify(data)

                // 调用原生方法插入数据
                val result = helper.insertIntoTable(tableName, dataJson)

                if (result.success) {
                    resolve(result.insertId)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 批量插入数据
     * 返回插入的行数
     */
    open fun batchInsert(tableName: String, dataList: UTSArray<UTSJSONObject>): UTSPromise<Number> {
        // Each element is inserted in its own helper call, with no transaction around the loop. A
        // row whose result is unsuccessful is skipped silently, and the promise still resolves
        // with the count. For example, with 3 rows where the second fails, it resolves 2; an empty
        // list resolves 0. If an exception is thrown mid-loop, the promise rejects, but earlier
        // rows stay inserted.
        return UTSPromise(fun(resolve: (Number) -> Unit, reject: (Any?) -> Unit) {
            try {
                var totalInserted: Number = 0

                // 逐条插入数据
                var i: Number = 0
                // The comparison and ++ on Number use the imported compareTo and inc operators
                // from io.dcloud.uts.
                while (i < dataList.length) {
                    val dataJson = JSON.stringify(dataList[i])
                    val result = helper.insertIntoTable(tableName, dataJson)
                    if (result.success) {
                        totalInserted++
                    }
                    i++
                }

                resolve(totalInserted)
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 更新数据
     * 返回受影响的行数
     */
    open fun update(tableName: String, data: UTSJSONObject, where: String?, whereParams: UTSArray<Any>?): UTSPromise<Number> {
        return UTSPromise(fun(resolve: (Number) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 将数据对象转换为 JSON 字符串
                val dataJson = JSON.stringify(data)

                // 调用原生方法更新数据，传递参数数组
                val result = helper.updateTable(tableName, dataJson, where, buildParamsJson(whereParams))

                if (result.success) {
                    resolve(result.rowsAffected)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 删除数据
     * 返回受影响的行数
     */
    open fun deleteRecord(tableName: String, where: String?, whereParams: UTSArray<Any>?): UTSPromise<Number> {
        return UTSPromise(fun(resolve: (Number) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 调用原生方法删除数据，传递参数数组
                val result = helper.deleteFromTable(tableName, where, buildParamsJson(whereParams))

                if (result.success) {
                    resolve(result.rowsAffected)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 开始事务
     */
    open fun beginTransaction(): UTSPromise<Unit> {
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                // This is a thin wrapper; pairing it with commitTransaction or rollbackTransaction
                // is left to the caller.
                val result = helper.beginTransaction()

                if (result.success) {
                    resolve(Unit)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 提交事务
     */
    open fun commitTransaction(): UTSPromise<Unit> {
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                // Commits whatever the helper's open transaction holds and reports failure through
                // the result's error.
                val result = helper.commitTransaction()

                if (result.success) {
                    resolve(Unit)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 回滚事务
     */
    open fun rollbackTransaction(): UTSPromise<Unit> {
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                // Rolls back the helper's open transaction; a failure is reported rather than
                // ignored, unlike inside transaction().
                val result = helper.rollbackTransaction()

                if (result.success) {
                    resolve(Unit)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 执行事务（自动提交或回滚）
     */
    open fun transaction(callback: () -> Unit): UTSPromise<Unit> {
        // callback is synchronous (() -> Unit), so only work that finishes before it returns falls
        // between begin and commit.
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                val beginResult = helper.beginTransaction()

                // A failed begin rejects before the callback runs, so no commit or rollback is
                // attempted.
                if (!beginResult.success) {
                    reject(UTSError(beginResult.error))
                    return
                }

                try {
                    callback()

                    val commitResult = helper.commitTransaction()

                    if (commitResult.success) {
                        resolve(Unit)
                    } else {
                        reject(UTSError(commitResult.error))
                    }
                } catch (e: Throwable) {
                    // 发生错误，回滚事务
                    try {
                        // Any rollback exception is swallowed so that the rejection carries the
                        // callback's original error.
                        helper.rollbackTransaction()
                    } catch (rollbackError: Throwable) {
                        // 忽略回滚错误
                    }
                    reject(UTSError("" + e))
                }
            } catch (e: Throwable) {
                // This outer catch covers exceptions thrown by beginTransaction itself, before the
                // inner try is entered.
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 数据库压缩（VACUUM）
     * 重建数据库文件，回收空间
     */
    open fun vacuum(): UTSPromise<Unit> {
        // VACUUM goes through executeDDL, so it rejects with the helper's error under the same
        // rules as other DDL.
        return executeDDL("VACUUM")
    }
    
    /**
     * 修改加密密钥
     * 使用新密码重新加密数据库
     */
    open fun reencrypt(newPassword: String, newCipherConfig: CipherConfig?): UTSPromise<Unit> {
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                // 检查数据库是否已打开
                if (!helper.isDatabaseOpen()) {
                    reject(UTSError("Database not opened"))
                    return
                }

                // 调用原生方法重新加密
                val result = helper.reencrypt(newPassword, if (newCipherConfig != null) JSON.stringify(newCipherConfig) else null)

                if (result.success) {
                    resolve(Unit)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("" + e))
            }
        })
    }
    
    /**
     * 获取数据库版本
     */
    open fun getVersion(): UTSPromise<Number> {
        return UTSPromise(fun(resolve: (Number) -> Unit, reject: (Any?) -> Unit) {
            try {
                if (!helper.isDatabaseOpen()) {
                    reject(UTSError("Database not opened"))
                    return
                }
                // getVersion returns the value directly rather than a result object, so errors
                // arrive only as exceptions.
                val version = helper.getVersion()
                resolve(version)
            } catch (e: Throwable) {
                reject(UTSError("Failed to get version: $e"))
            }
        })
    }
    
    /**
     * 设置数据库版本
     */
    open fun setVersion(version: Number): UTSPromise<Unit> {
        return UTSPromise(fun(resolve: (Unit) -> Unit, reject: (Any?) -> Unit) {
            try {
                if (!helper.isDatabaseOpen()) {
                    reject(UTSError("Database not opened"))
                    return
                }
                // Unlike getVersion, setVersion returns a result object, so both a reported
                // failure and a thrown exception reject.
                val result = helper.setVersion(version)

                if (result.success) {
                    resolve(Unit)
                } else {
                    reject(UTSError(result.error))
                }
            } catch (e: Throwable) {
                reject(UTSError("Failed to set version: $e"))
            }
        })
    }
}
