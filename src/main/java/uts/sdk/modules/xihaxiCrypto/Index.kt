package uts.sdk.modules.xihaxiCrypto

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

// 解析 keySize 参数，未设置时默认 256
fun resolveKeySize(config: KeyConfig?): Number {
    // A missing config and a config whose keySize is null both fall back to 256 bits.
    if (config == null) return 256
    // The value is returned without a range check. Callers apply toInt(), so a fractional size
    // such as 192.7 becomes 192.
    return config.keySize ?: 256
}

// hasKey
/**
 * 判断对应别名的键是否存在
 * @param alias 键的唯一别名
 * @return 存在返回 true，不存在或出错返回 false
 */
fun hasKey(alias: String): UTSPromise<Boolean> {
  return UTSPromise { resolve, reject ->
    try {
      val result = CryptoHelper.hasKey(alias)
      resolve(result)
    } catch (err: Throwable) {
      // Any exception from the helper resolves false instead of rejecting. Callers therefore
      // cannot tell a failed lookup from a key that does not exist, and reject is never called.
      resolve(false)
    }
  }
}

// generateKey
/**
 * 生成一把新的对称密钥
 * @param alias 唯一的密钥别名
 * @param config 密钥配置选项
 */
// generateKey — 返回 Promise
fun generateKey(alias: String, config: KeyConfig?): UTSPromise<Unit> {
  return UTSPromise<Unit> { resolve, reject ->
    try {
      // The resolved size is cut to an Int here. With no config, or no keySize, the helper
      // receives 256.
      val result = CryptoHelper.generateKey(alias, resolveKeySize(config).toInt())
      if (result.success) {
        resolve(Unit)
      } else {
        // A failure reported by the helper rejects with the helper's own error text. A thrown
        // exception instead takes the catch branch below.
        reject(UTSError(result.error))
      }
    } catch (e: Throwable) {
      // "$e" uses toString(), so the message carries the exception class name as well as its text.
      reject(UTSError("$e"))
    }
  }
}

// importKey
/**
 * 导入已有的对称密钥
 * @param alias 唯一的密钥别名
 * @param keyBase64 密钥字节的 base64 字符串
 * @param config 密钥配置选项
 */
fun importKey(alias: String, keyBase64: String, config: KeyConfig?): UTSPromise<Unit> {
  return UTSPromise<Unit> { resolve, reject ->
    try {
      val result = CryptoHelper.importKey(alias, keyBase64, resolveKeySize(config).toInt())
      if (result.success) {
        resolve(Unit)
      } else {
        reject(UTSError(result.error))
      }
    } catch (e: Throwable) {
      reject(UTSError("$e"))
    }
  }
}

// deleteKey
/**
 * 删除已保存的密钥
 * @param alias 对应密钥的别名
 */
fun deleteKey(alias: String): UTSPromise<Unit> {
    return UTSPromise<Unit> { resolve, reject ->
        try {
            val result = CryptoHelper.deleteKey(alias)
            if (result.success) {
                resolve(Unit)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// encrypt
/**
 * 使用指定密钥对明文进行加密
 * @param alias 对称加密密钥的别名
 * @param plainBase64 需要加密数据的 base64 字符串
 * @return 密文的 base64 字符串
 */
fun encrypt(alias: String, plainBase64: String): UTSPromise<String> {
    return UTSPromise<String> { resolve, reject ->
        try {
            val result = CryptoHelper.encrypt(alias, plainBase64)
            if (result.success) {
                resolve(result.data)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// decrypt
/**
 * 使用指定密钥解密密文数据
 * @param alias 密钥别名
 * @param cipherBase64 密文数据的 base64 字符串
 * @return 明文数据的 base64 字符串
 */
fun decrypt(alias: String, cipherBase64: String): UTSPromise<String> {
    return UTSPromise<String> { resolve, reject ->
        try {
            val result = CryptoHelper.decrypt(alias, cipherBase64)
            if (result.success) {
                resolve(result.data)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// =====================
// 非对称密钥对 API
// =====================

// isHardwareAvailable
/**
 * 检测当前设备是否支持硬件密钥
 * @return true: 支持，false: 不支持或出错
 */
fun isHardwareAvailable(): UTSPromise<Boolean> {
    return UTSPromise<Boolean> { resolve, reject ->
        try {
            val result = CryptoHelper.isHardwareAvailable()
            resolve(result)
        } catch (e: Throwable) {
            // As in hasKey, an exception is reported as false rather than as a rejection, so an
            // error looks the same as missing hardware support.
            resolve(false)
        }
    }
}

// generateKeyPair
/**
 * 生成密钥对
 *
 * @param alias 密钥对别名，后续 exportPublicKey/importWrappedKey 通过此 alias 定位
 */
fun generateKeyPair(alias: String): UTSPromise<Unit> {
    return UTSPromise<Unit> { resolve, reject ->
        try {
            val result = CryptoHelper.generateKeyPair(alias)
            if (result.success) {
                resolve(Unit)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// exportPublicKey
/**
 * 导出公钥
 *
 * @param alias 密钥对别名
 * @return 公钥字符串
 */
fun exportPublicKey(alias: String): UTSPromise<String> {
    return UTSPromise<String> { resolve, reject ->
        try {
            val result = CryptoHelper.exportPublicKey(alias)
            if (result.success) {
                resolve(result.data)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// importWrappedKey
/**
 * 导入经密钥对公钥加密的 KEK
 *
 * @param kekAlias KEK 落库别名（用于后续 encrypt/decrypt 操作）
 * @param keyPairAlias 密钥对别名（必须先通过 generateKeyPair 创建）
 * @param wrappedKekBase64 加密后的 KEK 的 base64 字符串
 * @param config 密钥配置选项
 */
fun importWrappedKey(
    kekAlias: String,
    keyPairAlias: String,
    wrappedKekBase64: String,
    config: KeyConfig?
): UTSPromise<Unit> {
    return UTSPromise<Unit> { resolve, reject ->
        try {
            // The key pair under keyPairAlias is passed alongside the wrapped KEK. The size
            // follows resolveKeySize, so it is 256 unless config sets keySize.
            val result = CryptoHelper.importWrappedKey(
                kekAlias,
                keyPairAlias,
                wrappedKekBase64,
                resolveKeySize(config).toInt()
            )
            if (result.success) {
                resolve(Unit)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// unwrapKeyToHandle
/**
 * 使用 KEK 解包 wrapped key，返回 alias handle
 *
 * @param kekAlias 包裹该密钥的 KEK alias（必须已通过 importWrappedKey 导入）
 * @param wrappedKeyBase64 wrapped 密钥的 base64 字符串
 * @param config 密钥配置选项
 * @return alias handle
 */
fun unwrapKeyToHandle(
    kekAlias: String,
    wrappedKeyBase64: String,
    config: KeyConfig?
): UTSPromise<String> {
    return UTSPromise<String> { resolve, reject ->
        try {
            // On success this resolves with result.data, the handle string returned by the helper.
            // The key size is resolved the same way as for importWrappedKey.
            val result = CryptoHelper.unwrapKeyToHandle(
                kekAlias,
                wrappedKeyBase64,
                resolveKeySize(config).toInt()
            )
            if (result.success) {
                resolve(result.data)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}

// unwrapKeyToPlaintext
/**
 * 使用 KEK 解包 wrapped key，返回解包结果
 *
 * @param kekAlias 包裹该密钥的 KEK alias（必须已通过 importWrappedKey 导入）
 * @param wrappedKeyBase64 wrapped 密钥的 base64 字符串
 * @param config 密钥配置选项（当前未使用）
 * @return 解包结果
 */
fun unwrapKeyToPlaintext(
    kekAlias: String,
    wrappedKeyBase64: String,
    config: KeyConfig?
): UTSPromise<String> {
    return UTSPromise<String> { resolve, reject ->
        try {
            val result = CryptoHelper.unwrapKeyToPlaintext(kekAlias, wrappedKeyBase64)
            if (result.success) {
                resolve(result.data)
            } else {
                reject(UTSError(result.error))
            }
        } catch (e: Throwable) {
            reject(UTSError("$e"))
        }
    }
}


// =====================
// 供 JS 端调用的异步代理
// =====================

// hasKeyByJs — 供 JS 端调用的代理
suspend fun hasKeyByJs(alias: String): Deferred<Boolean> {
  // toDeferred exposes the same promise to JS callers as a Deferred.
  return hasKey(alias).toDeferred()
}

// generateKeyByJs
suspend fun generateKeyByJs(alias: String, config: KeyConfigJSONObject?): Deferred<Unit> {
  // A null JSON config stays null, so resolveKeySize falls back to 256. Otherwise keySize and
  // thisDeviceOnly are copied field by field into a KeyConfig.
  val parsedConfig = if (config != null) KeyConfig(keySize = config.keySize, thisDeviceOnly = config.thisDeviceOnly) else null
  return generateKey(alias, parsedConfig).toDeferred()
}

// importKeyByJs
suspend fun importKeyByJs(alias: String, keyBase64: String, config: KeyConfigJSONObject?): Deferred<Unit> {
  // Same conversion as generateKeyByJs, so a null config again means a 256-bit key.
  val parsedConfig = if (config != null) KeyConfig(keySize = config.keySize, thisDeviceOnly = config.thisDeviceOnly) else null
  return importKey(alias, keyBase64, parsedConfig).toDeferred()
}

// deleteKeyByJs
suspend fun deleteKeyByJs(alias: String): Deferred<Unit> {
    return deleteKey(alias).toDeferred()
}

// encryptByJs
suspend fun encryptByJs(alias: String, plainBase64: String): Deferred<String> {
    return encrypt(alias, plainBase64).toDeferred()
}

// decryptByJs
suspend fun decryptByJs(alias: String, cipherBase64: String): Deferred<String> {
    return decrypt(alias, cipherBase64).toDeferred()
}

// =====================
// 非对称密钥对 JS 代理
// =====================

// isHardwareAvailableByJs
suspend fun isHardwareAvailableByJs(): Deferred<Boolean> {
    return isHardwareAvailable().toDeferred()
}

// generateKeyPairByJs
suspend fun generateKeyPairByJs(alias: String): Deferred<Unit> {
    return generateKeyPair(alias).toDeferred()
}

// exportPublicKeyByJs
suspend fun exportPublicKeyByJs(alias: String): Deferred<String> {
    return exportPublicKey(alias).toDeferred()
}

// importWrappedKeyByJs
suspend fun importWrappedKeyByJs(kekAlias: String, keyPairAlias: String, wrappedKekBase64: String, config: KeyConfigJSONObject?): Deferred<Unit> {
  // Same JSON-to-KeyConfig conversion as generateKeyByJs. keyPairAlias must already name a pair
  // made by generateKeyPair.
  val parsedConfig = if (config != null) KeyConfig(keySize = config.keySize, thisDeviceOnly = config.thisDeviceOnly) else null
  return importWrappedKey(kekAlias, keyPairAlias, wrappedKekBase64, parsedConfig).toDeferred()
}

// unwrapKeyToHandleByJs
suspend fun unwrapKeyToHandleByJs(kekAlias: String, wrappedKeyBase64: String, config: KeyConfigJSONObject?): Deferred<String> {
    // Same conversion as generateKeyByJs. The resolved handle string comes back unchanged through
    // the Deferred.
    val parsedConfig = if (config != null) KeyConfig(keySize = config.keySize, thisDeviceOnly = config.thisDeviceOnly) else null
    return unwrapKeyToHandle(kekAlias, wrappedKeyBase64, parsedConfig).toDeferred()
}

// unwrapKeyToPlaintextByJs
suspend fun unwrapKeyToPlaintextByJs(kekAlias: String, wrappedKeyBase64: String, config: KeyConfigJSONObject?): Deferred<String> {
    // Same conversion as generateKeyByJs, kept so that both unwrap proxies share one signature.
    val parsedConfig = if (config != null) KeyConfig(keySize = config.keySize, thisDeviceOnly = config.thisDeviceOnly) else null
    return unwrapKeyToPlaintext(kekAlias, wrappedKeyBase64, parsedConfig).toDeferred()
}
