/*
 * Exercises AuthenticatedServerApi's failure paths against a MockWebServer over HTTPS, with the
 * client pinned to the server's certificate key. signedIn() scripts a token response and consumes
 * its request, so each test's takeRequest calls see only their own traffic. The tests cover
 * session cleanup after a bad cast response, the sign-in timeout, and server-side logout.
 */
package media.obscured.android.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** executeJson's failure path, against a scripted HTTPS server. */
@RunWith(RobolectricTestRunner::class)
class RequestFailureTest {
    /**
     * A throwaway certificate for "localhost". Its SPKI pin is handed to the endpoint below.
     */
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        start()
    }
    private val deviceId = "0123456789abcdef0123456789abcdef"
    private val token = "a".repeat(64)

    @After fun stop() = server.close()

    private fun api(authTimeoutMs: Long = 12_000) = AuthenticatedServerApi(
        ServerEndpoint("s", "S", server.hostName, server.port, server.url("").toString().trimEnd('/'), spkiPin(cert.certificate), "", "", "1", "manual"),
        DiagnosticsStore(),
        authTimeoutMs,
    )

    /**
     * Queues a valid token response, signs in, then takes that request off the server's queue.
     */
    private suspend fun signedIn() = api().also {
        server.enqueue(MockResponse(body = """{"accessToken":"$token","expiresInSeconds":60,"libraryScope":"PRIVATE","deviceId":"$deviceId"}"""))
        it.authenticate("secret", deviceId, "Test")
        server.takeRequest()
    }

    @Test fun failedCastRequestDeletesItsServerSession() = runBlocking {
        val api = signedIn()
        val session = "b".repeat(32)
        // The first response has an id but no other cast fields, so createBasicCast fails. The
        // second response answers the DELETE that follows.
        server.enqueue(MockResponse(body = """{"id":"$session"}""")) // a session, but no BasicCastCreated
        server.enqueue(MockResponse(body = "{}"))
        assertTrue(runCatching { api.createBasicCast(BasicCastRequest("m1", "127.0.0.1", "TV", false)) }.isFailure)
        assertEquals("/api/v1/cast/sessions", server.takeRequest().url.encodedPath)
        // Waits up to 5 s for the cleanup request. The !! fails the test if it never comes.
        val cleanup = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("DELETE /api/v1/cast/sessions/$session", "${cleanup.method} ${cleanup.url.encodedPath}")
        assertEquals("Bearer $token", cleanup.headers["Authorization"])
    }

    @Test fun signInPastItsTimeoutIsAuthenticationTimeout() = runBlocking {
        // The headers are held for 3 s while the client allows 300 ms.
        server.enqueue(MockResponse.Builder().headersDelay(3, TimeUnit.SECONDS).body("{}").build())
        val error = runCatching { api(300).authenticate("secret", deviceId, "Test") }.exceptionOrNull()
        assertTrue("$error", error is AuthenticationTimeoutException)
    }

    @Test fun logoutRevokesTheSessionAtTheServer() = runBlocking {
        val api = signedIn()
        server.enqueue(MockResponse(body = """{"ok":true}"""))
        api.logout()
        val revoke = server.takeRequest()
        assertEquals("POST /api/v1/auth/logout Bearer $token", "${revoke.method} ${revoke.url.encodedPath} ${revoke.headers["Authorization"]}")
        // No response is queued, so the expiry comes from the logged-out client itself.
        assertTrue(runCatching { api.catalogue() }.exceptionOrNull() is AuthenticationExpiredException)
    }
}
