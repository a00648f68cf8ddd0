package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.UTSObject

/**
 * PRAGMA 配置
 * @param journalMode 日志模式: WAL | DELETE | TRUNCATE | PERSIST | MEMORY | OFF
 * @param synchronous 同步模式: OFF | NORMAL | FULL | EXTRA
 * @param cacheSize 页缓存大小（负数=KiB, 正数=页数，如 -3000 = 3000KiB = 3MB）
 * @param busyTimeout 忙等待超时（毫秒）
 */
open class PragmaConfig(
    open var journalMode: String? = null,
    open var synchronous: String? = null,
    open var cacheSize: Number? = null,
    open var busyTimeout: Number? = null,
) : UTSObject()
