/*
 * Mirrors CipherConfig's three optional fields on a UTSJSONObject, with useHMAC starting as true.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.UTSJSONObject

/**
 * CipherConfig 的 JSON 版本
 */
open class CipherConfigJSONObject : UTSJSONObject() {
    open var compatibility: Number? = null
    open var kdfIterations: Number? = null
    open var useHMAC: Boolean? = true
}
