/*
 * Checks the loopback OAuth redirect listener. It is built from the SHA-256 hex of the expected
 * state, answers each callback with a status, and hands the first valid code to await.
 */
package app.host.module.auth

import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class LoopbackOAuthCallbackListenerTest {
    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun get(url: String): Int =
        (URI(url).toURL().openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    @Test
    fun `one-shot callback gives the code, refuses a bad state and a second callback`() = runBlocking {
        val listener = LoopbackOAuthCallbackListener(expectedStateHash = sha256Hex("st-1"))
        listener.start()
        try {
            val uri = listener.redirectUri()
            // A wrong state and a missing code each get 400. Neither uses up the single slot,
            // since the valid callback after them succeeds.
            assertEquals(400, get("$uri?code=c&state=wrong"))
            assertEquals(400, get("$uri?state=st-1"))
            assertEquals(200, get("$uri?code=abc&state=st-1"))
            assertEquals(LoopbackOAuthCallbackListener.OAuthCallbackResult.Success("abc", "st-1"), listener.await())
            // After success, even a correct state gets 409.
            assertEquals(409, get("$uri?code=other&state=st-1"))
        } finally {
            listener.stop()
        }
    }
}
