package uts.sdk.modules.xihaxiSqlcipher

/**
 * 密码配置数据类
 */
data class CipherConfigData(
    var compatibility: Int = 4,
    var kdfIterations: Int = 256000,
    var useHMAC: Boolean = true
)
