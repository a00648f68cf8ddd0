/*
 * Bundles the result of one statement; the companion factories give failures zero counts and an
 * empty "[]" row list, and give successes an empty error string.
 */
package uts.sdk.modules.xihaxiSqlcipher

/**
 * 查询结果
 */
data class QueryResult(
    var success: Boolean = false,
    var rowsAffected: Int = 0,
    var insertId: Long = 0L,
    var rowsJson: String = "[]",
    var error: String = ""
) {
    companion object {
        fun success(rowsAffected: Int = 0, insertId: Long = 0L, rowsJson: String = "[]"): QueryResult {
            return QueryResult(true, rowsAffected, insertId, rowsJson, "")
        }

        fun failure(error: String): QueryResult {
            return QueryResult(false, 0, 0L, "[]", error)
        }
    }
}
