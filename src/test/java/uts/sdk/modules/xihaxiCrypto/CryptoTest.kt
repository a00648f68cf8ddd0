/*
 * Checks the crypto module's ByJs calls against the Android keystore provider under Robolectric,
 * setting the host up before each test. Stored keys are read straight from the KeyStore, so their
 * bytes and sizes can be compared with what the calls did. The server's side is done with the JDK:
 * AES-GCM laid out as a 12-byte IV, ciphertext and 16-byte tag, and RSA-OAEP wraps made against
 * the exported public key. Each test uses aliases of its own.
 */
package uts.sdk.modules.xihaxiCrypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.await
import uts.sdk.modules.b64
import uts.sdk.modules.randomBytes
import uts.sdk.modules.rejection
import uts.sdk.modules.startHost
import uts.sdk.modules.unb64
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Before
    fun setUp() {
        startHost()
    }

    /**
     * The KeyStore must be loaded before use. getKey gives null for an alias the store doesn't
     * hold, and the tests compare the key's encoded bytes.
     */
    private fun stored(alias: String) = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(alias, null)

    /**
     * keySize is in bits, so 128 makes a 16-byte key.
     */
    private fun size(bits: Int) = KeyConfigJSONObject().apply { keySize = bits }

    /** AES-GCM with a raw key, laid out as IV(12) + ciphertext + tag(16), as the app's server does. */
    private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(plain)
    }

    private fun open(key: ByteArray, sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits, which is 16 bytes, and the IV is read from the first 12 bytes of
        // the sealed data.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        // The rest is ciphertext plus tag. A wrong key or a changed byte makes doFinal throw
        // instead of giving plaintext.
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    private fun wrapForPair(pairAlias: String, kek: ByteArray, mgf1: MGF1ParameterSpec = MGF1ParameterSpec.SHA1): String {
        // The wrap is made against the exported key, as the app's server would receive it.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(await { exportPublicKeyByJs(pairAlias) })))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", mgf1, PSource.PSpecified.DEFAULT))
        return b64(cipher.doFinal(kek))
    }

    @Test
    fun hasKeyTellsAStoredAliasFromAnUnknownOne() {
        await { generateKeyByJs("c1", null) }
        assertTrue(await { hasKeyByJs("c1") })
        assertFalse(await { hasKeyByJs("c1-unknown") })
    }

    @Test
    fun generateKeyMakes256BitsByDefaultTheConfiguredSizeOtherwiseAndKeepsAnExistingAlias() {
        await { generateKeyByJs("c2", null) }
        val first = stored("c2").encoded
        assertEquals(32, first.size)
        // Generating again under a taken alias leaves the key as it was, even when another size is
        // asked for.
        await { generateKeyByJs("c2", size(128)) }
        assertArrayEquals(first, stored("c2").encoded)
        await { generateKeyByJs("c2-128", size(128)) }
        assertEquals(16, stored("c2-128").encoded.size)
    }

    @Test
    fun importKeyStoresTheKeyReplacingTheAliasAndRejectsAWrongLength() {
        val key = randomBytes(32)
        await { importKeyByJs("c3", b64(randomBytes(32)), null) }
        // The second import replaces the first key, since the ciphertext below opens with key.
        await { importKeyByJs("c3", b64(key), null) }
        assertArrayEquals("hi".toByteArray(), open(key, unb64(await { encryptByJs("c3", b64("hi".toByteArray())) })))
        await { importKeyByJs("c3-128", b64(randomBytes(16)), size(128)) }
        // Without a config 32 bytes are expected, so 16 bytes reject and nothing is stored under
        // the alias.
        assertTrue(rejection { importKeyByJs("c3-short", b64(randomBytes(16)), null) }.contains("expected 32 bytes"))
        assertFalse(await { hasKeyByJs("c3-short") })
    }

    @Test
    fun deleteKeyRemovesTheAlias() {
        await { generateKeyByJs("c4", null) }
        await { deleteKeyByJs("c4") }
        assertFalse(await { hasKeyByJs("c4") })
    }

    @Test
    fun encryptGivesIvCiphertextAndTagWithAFreshIvEachCall() {
        await { generateKeyByJs("c5", null) }
        val plain = "hello".toByteArray()
        val first = unb64(await { encryptByJs("c5", b64(plain)) })
        val second = unb64(await { encryptByJs("c5", b64(plain)) })
        // 12 bytes of IV, 5 of "hello" and 16 of tag give 33.
        assertEquals(12 + 5 + 16, first.size)
        assertFalse(first.copyOf(12).contentEquals(second.copyOf(12)))
        assertArrayEquals(plain, open(stored("c5").encoded, first))
    }

    @Test
    fun decryptGivesThePlaintextBackAndRejectsTamperedShortOrUnknownAliasInput() {
        await { generateKeyByJs("c6", null) }
        val sealed = await { encryptByJs("c6", b64("secret".toByteArray())) }
        assertEquals("secret", String(unb64(await { decryptByJs("c6", sealed) })))
        // Adding 1 to the last tag byte makes authentication fail.
        val tampered = unb64(sealed).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        rejection { decryptByJs("c6", b64(tampered)) }
        // An empty Base64 string seals the empty plaintext into 12 + 0 + 16 = 28 bytes, which
        // decrypt back to "".
        val emptyPlaintext = await { encryptByJs("c6", "") }
        assertEquals("", await { decryptByJs("c6", emptyPlaintext) })
        // 27 bytes is one short of the 28 that the IV and tag need.
        assertEquals("invalid cipher data length", rejection { decryptByJs("c6", b64(unb64(emptyPlaintext).copyOf(27))) })
        rejection { decryptByJs("c6-unknown", sealed) }
        rejection { encryptByJs("c6-unknown", b64("x".toByteArray())) }
    }

    @Test
    fun isHardwareAvailableTellsWhetherTheKeystoreOpens() {
        assertTrue(await { isHardwareAvailableByJs() })
        val provider = Security.getProvider("AndroidKeyStore")
        // Security's providers are shared by the whole JVM, so the finally block puts this one
        // back for the other tests.
        Security.removeProvider("AndroidKeyStore")
        try {
            // Without the provider the keystore can't open, and both calls resolve false instead
            // of rejecting.
            assertFalse(await { isHardwareAvailableByJs() })
            assertFalse(await { hasKeyByJs("c7") })
        } finally {
            Security.addProvider(provider)
        }
    }

    @Test
    fun generateKeyPairMakesAnRsa2048PairAndKeepsAnExistingOne() {
        await { generateKeyPairByJs("c8") }
        val publicKey = await { exportPublicKeyByJs("c8") }
        assertEquals(2048, (stored("c8") as RSAPrivateKey).modulus.bitLength())
        // A second generate under the same alias keeps the pair, so the exported key is unchanged.
        await { generateKeyPairByJs("c8") }
        assertEquals(publicKey, await { exportPublicKeyByJs("c8") })
    }

    @Test
    fun exportPublicKeyGivesTheX509KeyOfThePair() {
        await { generateKeyPairByJs("c9") }
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(await { exportPublicKeyByJs("c9") })))
        // The exported key belongs to the stored pair, since both share one modulus.
        assertEquals((stored("c9") as RSAPrivateKey).modulus, (publicKey as RSAPublicKey).modulus)
        assertEquals("key pair not found", rejection { exportPublicKeyByJs("c9-unknown") })
    }

    @Test
    fun importWrappedKeyStoresTheUnwrappedKekWhichEncrypts() {
        await { generateKeyPairByJs("c10") }
        val kek = randomBytes(32)
        await { importWrappedKeyByJs("c10-kek", "c10", wrapForPair("c10", kek), null) }
        val sealed = await { encryptByJs("c10-kek", b64("data".toByteArray())) }
        // The stored KEK is the server's own: what it seals opens with the raw bytes, and decrypt
        // gives the plaintext back as Base64.
        assertArrayEquals("data".toByteArray(), open(kek, unb64(sealed)))
        assertEquals(b64("data".toByteArray()), await { decryptByJs("c10-kek", sealed) })
        // The wrap's MGF1 digest is SHA-1: one wrapped with SHA-256 doesn't unwrap.
        rejection { importWrappedKeyByJs("c10-other", "c10", wrapForPair("c10", kek, MGF1ParameterSpec.SHA256), null) }
        rejection { importWrappedKeyByJs("c10-other", "c10-unknown", wrapForPair("c10", kek), null) }
    }

    @Test
    fun unwrapKeyToHandleStoresTheKeyUnderANewAliasEachCall() {
        val kek = randomBytes(32)
        val dbKey = randomBytes(32)
        await { importKeyByJs("c11-kek", b64(kek), null) }
        val handle = await { unwrapKeyToHandleByJs("c11-kek", b64(seal(kek, dbKey)), null) }
        // A handle is the KEK's alias, then _dbk_, then 32 lowercase hex digits. The handle also
        // serves as the failure message.
        assertTrue(handle, Regex("c11-kek_dbk_[0-9a-f]{32}").matches(handle))
        assertArrayEquals(dbKey, stored(handle).encoded)
        // Unwrapping the same input again stores the key a second time under a new handle.
        assertNotEquals(handle, await { unwrapKeyToHandleByJs("c11-kek", b64(seal(kek, dbKey)), null) })
        // Data sealed with another key fails GCM's check and rejects.
        rejection { unwrapKeyToHandleByJs("c11-kek", b64(seal(randomBytes(32), dbKey)), null) }
    }

    @Test
    fun unwrapKeyToPlaintextGivesTheKeyBytesBack() {
        val kek = randomBytes(32)
        val dbKey = randomBytes(32)
        await { importKeyByJs("c12-kek", b64(kek), null) }
        assertEquals(b64(dbKey), await { unwrapKeyToPlaintextByJs("c12-kek", b64(seal(kek, dbKey)), null) })
    }
}
