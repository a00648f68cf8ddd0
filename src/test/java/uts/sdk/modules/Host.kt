/*
 * Gives the tests the host's setup and a way to call the modules as the app's JavaScript would.
 * Each call is run and awaited on a blocking coroutine with a 20-second limit, so a promise that
 * never settles fails the test instead of hanging it. A rejection is expected as a thrown
 * UTSError, and its message is handed back for the test to check.
 */
package uts.sdk.modules

import android.app.Activity
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertThrows
import org.robolectric.Robolectric
import java.security.SecureRandom
import java.security.Security

/** Does the host's part, as the app and the system would: the activity, and the keystore provider. */
fun startHost(): Activity {
    // Each test calls startHost again, but provider registration lasts for the whole JVM, so the
    // provider is added only while none of that name is installed.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    return Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.uniActivity = it }
}

/** What a ByJs call resolves with, as the app's JavaScript awaits it; one that never settles fails. */
fun <T> await(call: suspend () -> Deferred<T>): T = runBlocking { withTimeout(20_000) { call().await() } }

/** The message that a ByJs call rejects with. */
fun rejection(call: suspend () -> Deferred<*>): String =
    assertThrows(UTSError::class.java) { await(call) }.message!!

fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

fun unb64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

fun randomBytes(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }
