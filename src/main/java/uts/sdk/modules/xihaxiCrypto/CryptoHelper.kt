/*
 * Stores, generates and uses AES-GCM keys and an RSA-OAEP key pair in the Android keystore,
 * passing all bytes in and out as NO_WRAP Base64 strings. Each call opens a new keystore instance,
 * and nothing is shared between calls except the constants. The usual order is generateKeyPair,
 * then exportPublicKey to a peer, then importWrappedKey to store the RSA-wrapped key-encryption
 * key, and then unwrapKeyToHandle or unwrapKeyToPlaintext for keys wrapped under it. Public
 * methods returning CryptoResult catch every exception, log it and report it in error.
 */
package uts.sdk.modules.xihaxiCrypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import android.util.Base64
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {
	private val TAG = "xihaxi-crypto"

	/**
	 * load(null) must run before any alias lookup; the loaded instance is not cached.
	 */
	private fun keyStore(): KeyStore {
		val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
		keyStore.load(null)
		return keyStore
	}

	/**
	 * Matches generateKey's GCM and no-padding settings, so imported keys work with the same
	 * encrypt and decrypt paths.
	 */
	private fun keyProtection(): KeyProtection.Builder {
		return KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
	}

	/**
	 * Any keystore error is logged and returned as false, so false may mean absent or unreadable.
	 */
	fun hasKey(alias: String): Boolean {
		try {
			return keyStore().containsAlias(alias)
		} catch (e: Exception) {
			Log.e(TAG, "hasKey failed: " + e.message, e)
			return false
		}
	}

	fun generateKey(alias: String, keySize: Int): CryptoResult {
		try {
			// An existing alias is left untouched and success is returned, whatever keySize is
			// requested.
			if (!keyStore().containsAlias(alias)) {
				val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
				val spec = KeyGenParameterSpec.Builder(
					alias,
					KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
				)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(keySize)
					.build()
				keyGenerator.init(spec)
				keyGenerator.generateKey()
			}
			return CryptoResult(true)
		} catch (e: Exception) {
			Log.e(TAG, "generateKey failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "generateKey failed")
		}
	}

	fun importKey(alias: String, keyBase64: String, keySize: Int): CryptoResult {
		try {
			val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
			importKeyBytes(alias, keyBytes, keySize)
			return CryptoResult(true)
		} catch (e: Exception) {
			Log.e(TAG, "importKey failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "importKey failed")
		}
	}

	/**
	 * Example: keySize 256 needs exactly 32 bytes and 128 needs 16. An existing entry is deleted
	 * first, so the import replaces it rather than failing.
	 */
	private fun importKeyBytes(alias: String, keyBytes: ByteArray, keySize: Int) {
		val expectedLen = keySize / 8
		if (keyBytes.size != expectedLen) {
			throw IllegalArgumentException("key length mismatch: expected " + expectedLen + " bytes")
		}
		val keyStore = keyStore()
		if (keyStore.containsAlias(alias)) {
			keyStore.deleteEntry(alias)
		}
		val key = SecretKeySpec(keyBytes, KeyProperties.KEY_ALGORITHM_AES)
		val entry = KeyStore.SecretKeyEntry(key)
		keyStore.setEntry(alias, entry, keyProtection().build())
	}

	private fun aesGcmDecryptBytes(alias: String, combined: ByteArray): ByteArray {
		// Input must be a 12-byte IV, then ciphertext, then a 16-byte tag, so it must be at least
		// 28 bytes: the output of encrypting empty plaintext.
		if (combined.size < IV_LENGTH + TAG_LENGTH_BITS / 8) {
			throw IllegalArgumentException("invalid cipher data length")
		}
		// The first 12 bytes are the IV. The rest is ciphertext plus the trailing tag, and doFinal
		// checks the tag and throws on mismatch.
		val iv = combined.copyOfRange(0, IV_LENGTH)
		val cipherData = combined.copyOfRange(IV_LENGTH, combined.size)
		// For a missing alias, getKey returns null and the cast throws; callers catch this and
		// report failure.
		val key = keyStore().getKey(alias, null) as SecretKey
		val cipher = Cipher.getInstance(TRANSFORMATION)
		cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, iv))
		return cipher.doFinal(cipherData)
	}

	fun deleteKey(alias: String): CryptoResult {
		try {
			val keyStore = keyStore()
			if (keyStore.containsAlias(alias)) {
				keyStore.deleteEntry(alias)
			}
			return CryptoResult(true)
		} catch (e: Exception) {
			Log.e(TAG, "deleteKey failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "deleteKey failed")
		}
	}

	fun encrypt(alias: String, plainBase64: String): CryptoResult {
		try {
			val key = keyStore().getKey(alias, null) as SecretKey
			
			val cipher = Cipher.getInstance(TRANSFORMATION)
			// No IV is passed, so the keystore picks a fresh random one, which is read back from
			// cipher.iv.
			cipher.init(Cipher.ENCRYPT_MODE, key)
			val iv = cipher.iv
			val ciphertext = cipher.doFinal(Base64.decode(plainBase64, Base64.NO_WRAP))
			// The layout is the IV, then the ciphertext with the tag appended. For example, 5
			// plaintext bytes give 12 + 5 + 16 = 33 bytes, the form decrypt expects.
			val combined = ByteArray(iv.size + ciphertext.size)
			System.arraycopy(iv, 0, combined, 0, iv.size)
			System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
			val b64 = Base64.encodeToString(combined, Base64.NO_WRAP)
			return CryptoResult(true, b64)
		} catch (e: Exception) {
			Log.e(TAG, "encrypt failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "encrypt failed")
		}
	}

	fun decrypt(alias: String, cipherBase64: String): CryptoResult {
		try {
			
			val combined = Base64.decode(cipherBase64, Base64.NO_WRAP)
			val plainBytes = aesGcmDecryptBytes(alias, combined)
			val b64 = Base64.encodeToString(plainBytes, Base64.NO_WRAP)
			return CryptoResult(true, b64)
		} catch (e: Exception) {
			Log.e(TAG, "decrypt failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "decrypt failed")
		}
	}

	fun generateKeyPair(alias: String): CryptoResult {
		try {
			val keyStore = keyStore()
			// An existing pair is kept as is. A new pair is RSA 2048 with OAEP padding and a
			// SHA-256 digest, matching the decryption in importWrappedKey.
			if (!keyStore.containsAlias(alias)) {
				val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
				val spec = KeyGenParameterSpec.Builder(
					alias,
					KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
				)
					.setKeySize(2048)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
					.setDigests(KeyProperties.DIGEST_SHA256)
					.build()
				keyPairGenerator.initialize(spec)
				keyPairGenerator.generateKeyPair()
			}
			return CryptoResult(true)
		} catch (e: Exception) {
			Log.e(TAG, "generateKeyPair failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "generateKeyPair failed")
		}
	}

	fun exportPublicKey(alias: String): CryptoResult {
		try {
			val keyStore = keyStore()
			// The public key is read from the certificate stored with the pair, and its encoded
			// form is the X.509 SubjectPublicKeyInfo bytes.
			val cert = keyStore.getCertificate(alias)
				?: throw IllegalStateException("key pair not found")
			val b64 = Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
			return CryptoResult(true, b64)
		} catch (e: Exception) {
			Log.e(TAG, "exportPublicKey failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "exportPublicKey failed")
		}
	}

	fun importWrappedKey(
		kekAlias: String,
		keyPairAlias: String,
		wrappedKekBase64: String,
		keySize: Int
	): CryptoResult {
		try {
			val wrapped = Base64.decode(wrappedKekBase64, Base64.NO_WRAP)
			val privateKey = keyStore().getKey(keyPairAlias, null) as PrivateKey
			// The main digest is SHA-256 and MGF1 uses SHA-1, so the sender must wrap with exactly
			// these parameters or doFinal throws.
			val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
			cipher.init(
				Cipher.DECRYPT_MODE,
				privateKey,
				OAEPParameterSpec(
					"SHA-256",
					"MGF1",
					MGF1ParameterSpec.SHA1,
					PSource.PSpecified.DEFAULT
				)
			)
			val kekBytes = cipher.doFinal(wrapped)
			// The decrypted bytes must be keySize/8 long, and they replace any entry under
			// kekAlias.
			importKeyBytes(kekAlias, kekBytes, keySize)
			return CryptoResult(true)
		} catch (e: Exception) {
			Log.e(TAG, "importWrappedKey failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "importWrappedKey failed")
		}
	}

	fun unwrapKeyToHandle(kekAlias: String, wrappedKeyBase64: String, keySize: Int): CryptoResult {
		try {
			val combined = Base64.decode(wrappedKeyBase64, Base64.NO_WRAP)
			val plainKeyBytes = aesGcmDecryptBytes(kekAlias, combined)
			// Each call adds a new entry named kekAlias, then "_dbk_", then 32 hex digits, and
			// returns that alias in data. The entry stays until deleteKey removes it.
			val dbkAlias = kekAlias + "_dbk_" + UUID.randomUUID().toString().replace("-", "")
			importKeyBytes(dbkAlias, plainKeyBytes, keySize)
			return CryptoResult(true, dbkAlias)
		} catch (e: Exception) {
			Log.e(TAG, "unwrapKeyToHandle failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "unwrapKeyToHandle failed")
		}
	}

	fun unwrapKeyToPlaintext(kekAlias: String, wrappedKeyBase64: String): CryptoResult {
		try {
			val combined = Base64.decode(wrappedKeyBase64, Base64.NO_WRAP)
			// Unlike unwrapKeyToHandle, this returns the decrypted key bytes themselves and stores
			// nothing.
			val raw = aesGcmDecryptBytes(kekAlias, combined)
			val b64 = Base64.encodeToString(raw, Base64.NO_WRAP)
			return CryptoResult(true, b64)
		} catch (e: Exception) {
			Log.e(TAG, "unwrapKeyToPlaintext failed: " + e.message, e)
			return CryptoResult(false, error = e.message ?: "unwrapKeyToPlaintext failed")
		}
	}

	fun isHardwareAvailable(): Boolean {
		// True only means the keystore could be opened and loaded; no key is created or tested.
		return try {
			keyStore()
			true
		} catch (e: Exception) {
			Log.e(TAG, "isHardwareAvailable failed: " + e.message, e)
			false
		}
	}

	private val ANDROID_KEYSTORE = "AndroidKeyStore"
	private val TRANSFORMATION = "AES/GCM/NoPadding"
	/**
	 * These must match the keystore's GCM IV size and encrypt's 16-byte tag, because
	 * aesGcmDecryptBytes splits its input and checks its length with them.
	 */
	private val IV_LENGTH = 12
	private val TAG_LENGTH_BITS = 128
}
