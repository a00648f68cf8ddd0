// The start: does the uni-app host's part under Robolectric (Android's host here) and no more, then calls the
// modules' ByJs functions as the app's JavaScript would, printing each call and what came back.
// Run it with: mvn -q test -Dtest=HostExample
import android.app.Activity
import android.util.Base64
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.xihaxiSqlcipher.DatabaseConfigJSONObject
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Security
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import uts.sdk.modules.xihaxiCrypto.decryptByJs
import uts.sdk.modules.xihaxiCrypto.encryptByJs
import uts.sdk.modules.xihaxiCrypto.exportPublicKeyByJs
import uts.sdk.modules.xihaxiCrypto.generateKeyByJs
import uts.sdk.modules.xihaxiCrypto.generateKeyPairByJs
import uts.sdk.modules.xihaxiCrypto.importWrappedKeyByJs
import uts.sdk.modules.xihaxiCrypto.unwrapKeyToHandleByJs
import uts.sdk.modules.xihaxiSqlcipher.closeDatabaseByJs
import uts.sdk.modules.xihaxiSqlcipher.createTableByJs
import uts.sdk.modules.xihaxiSqlcipher.insertByJs
import uts.sdk.modules.xihaxiSqlcipher.openDatabaseByJs
import uts.sdk.modules.xihaxiSqlcipher.queryByJs

@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * A call that resolves with Unit prints as "done"; any other result prints through its
     * toString.
     */
    private fun show(call: String, result: Any?) = println("$call -> ${if (result == Unit) "done" else result}")

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * These bytes serve as the KEK, the GCM IV and the database key below.
     */
    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

    /**
     * runBlocking awaits each Deferred in turn, since each step uses what an earlier one gave
     * back.
     */
    @Test
    fun run() = runBlocking {
        // The host's part: the app's activity, and the system's keystore.
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Provider registration lasts for the whole JVM, so the provider is only added when none
        // of that name is installed yet.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(AndroidKeyStoreProvider())
        }

        show("generateKeyPairByJs(\"device-pair\")", generateKeyPairByJs("device-pair").await())
        val publicKey = exportPublicKeyByJs("device-pair").await()
        show("exportPublicKeyByJs(\"device-pair\")", publicKey.take(40) + "...")

        // The app's server: a fresh KEK wrapped with the device's public key, a fresh database key wrapped with the KEK.
        val kek = random(32)
        // SHA-256 is the OAEP digest but MGF1 uses SHA-1; the crypto tests show that a wrap made
        // with MGF1 SHA-256 is rejected on the device side.
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(
            Cipher.ENCRYPT_MODE,
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))),
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        )
        // With the 2048-bit pair, the 32-byte KEK comes out as 256 bytes of ciphertext before
        // Base64.
        val wrappedKek = b64(rsa.doFinal(kek))
        val iv = random(12)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, iv))
        // The layout is IV, ciphertext and 16-byte tag, so 12 + 32 + 16 = 60 bytes. The plain
        // database key is not kept.
        val wrappedDbKey = b64(iv + aes.doFinal(random(32)))

        // The KEK is unwrapped with the private key of "device-pair" and stored under
        // "server-kek"; null passes no key config.
        show("importWrappedKeyByJs(\"server-kek\", \"device-pair\", ...)", importWrappedKeyByJs("server-kek", "device-pair", wrappedKek, null).await())
        // The handle is the alias that the unwrapped database key is stored under, so the key
        // bytes never reach this code.
        val keyHandle = unwrapKeyToHandleByJs("server-kek", wrappedDbKey, null).await()
        show("unwrapKeyToHandleByJs(\"server-kek\", ...)", keyHandle)

        val config = DatabaseConfigJSONObject().apply {
            databaseName = "example.db"
            // With a handle set and no password, the database is keyed with the stored key.
            this.keyHandle = keyHandle
        }
        show("openDatabaseByJs({ databaseName: \"example.db\", keyHandle })", openDatabaseByJs(config).await().databaseName)
        show("createTableByJs(\"notes\", ...)", createTableByJs("notes", "id INTEGER PRIMARY KEY, text TEXT").await())
        // Each insert resolves with the new row's id: 1, then 2.
        for (text in listOf("first note", "second note")) {
            val row = UTSJSONObject().apply { this["text"] = text }
            show("insertByJs(\"notes\", { text: \"$text\" })", insertByJs("notes", row).await())
        }
        // The one bound value, 1, fills the ?, so both rows come back.
        val rows = queryByJs("SELECT id, text FROM notes WHERE id >= ?", UTSArray<Any>().apply { add(1) }).await()
        show("queryByJs(\"SELECT id, text FROM notes WHERE id >= ?\", [1])", JSON.stringify(rows))
        show("closeDatabaseByJs()", closeDatabaseByJs().await())

        // With no config the key is 256 bits, as the crypto tests check.
        show("generateKeyByJs(\"notes-key\", null)", generateKeyByJs("notes-key", null).await())
        // Data goes in and comes out as Base64. "hello" seals to 12 + 5 + 16 = 33 bytes before
        // encoding.
        val sealed = encryptByJs("notes-key", b64("hello".toByteArray())).await()
        show("encryptByJs(\"notes-key\", base64(\"hello\"))", sealed)
        val opened = decryptByJs("notes-key", sealed).await()
        // decrypt resolves with the plaintext as Base64, which is decoded here to show the text.
        show("decryptByJs(\"notes-key\", ...)", "$opened = base64(\"${String(Base64.decode(opened, Base64.NO_WRAP))}\")")
    }
}
