/*
 * Carries key options from JS; the ByJs proxies copy both fields into a KeyConfig.
 */
package uts.sdk.modules.xihaxiCrypto

import io.dcloud.uts.UTSJSONObject

/**
 * A null keySize becomes 256 later, in resolveKeySize.
 */
open class KeyConfigJSONObject : UTSJSONObject() {
    /**
     * 密钥长度（位），未设置时默认 256
     */
    var keySize: Number? = null
    /**
     * 键是否仅在当前设备使用，默认 true
     */
    var thisDeviceOnly: Boolean? = true
}
