package uts.sdk.modules.xihaxiSqlcipher

/**
 * PRAGMA 配置
 */
data class PragmaConfigData(
    // 日志模式: WAL (默认, 推荐) | DELETE | TRUNCATE | PERSIST | MEMORY | OFF
    // WAL 支持并发读写, 性能更好
    var journalMode: String = "WAL",

    // 同步模式: OFF | NORMAL (默认) | FULL | EXTRA
    // NORMAL 在安全性和性能之间取得平衡
    var synchronous: String = "NORMAL",

    // 页缓存大小 (负数=KiB, 正数=页数)
    var cacheSize: Int = 2000,

    // 忙等待超时时间 (毫秒)
    var busyTimeout: Int = 5000
)
