package uts.sdk.modules.xihaxiCrypto

import io.dcloud.uts.UTSObject

// KeyConfig 类映射
open class KeyConfig (
	/**
	 * 密钥长度（位），未设置时默认 256
	 */
	var keySize: Number? = null,
	/**
	 * 键是否仅在当前设备使用，默认 true
	 */
	var thisDeviceOnly: Boolean? = true
): UTSObject()
