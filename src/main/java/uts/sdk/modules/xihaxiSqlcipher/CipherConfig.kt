package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.UTSObject

/**
 * SQLCipher 加密配置
 */
open class CipherConfig(
    // SQLCipher 版本兼容模式
    open var compatibility: Number? = null,
    // PBKDF2 迭代次数
    open var kdfIterations: Number? = null,
    // 是否使用 HMAC (默认 true)
    open var useHMAC: Boolean? = true
) : UTSObject()
