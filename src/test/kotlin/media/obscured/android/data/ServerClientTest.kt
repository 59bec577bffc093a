package media.obscured.android.data

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import media.obscured.stubs.server.MediaServerStandIn
import media.obscured.stubs.server.StandInConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    @get:Rule val folder = TemporaryFolder()
    private val servers = mutableListOf<MediaServerStandIn>()
    private val diagnostics = DiagnosticsStore()
    private val deviceId = "0123456789abcdef0123456789abcdef"

    private fun server(seconds: Long = 3600, port: Int = 0) = MediaServerStandIn(
        StandInConfig(File(folder.root, "media").apply { mkdirs() }, File(folder.root, "state"), "secret", port, discoveryPort = 0, sessionSeconds = seconds, log = {}),
    ).also { servers += it; it.start() }

    @After fun stop() = servers.forEach { it.stop() }

    private inline fun <reified E : Throwable> fails(block: () -> Unit): E {
        try { block() } catch (error: Throwable) { if (error is E) return error; throw error }
        fail("no ${E::class.simpleName}"); throw AssertionError()
    }

    private suspend fun verify(port: Int) = ServerVerifier(diagnostics).probe(ServerAddress("127.0.0.1", port))

    @Test fun findsVerifiesSignsInAndOut() = runBlocking {
        val server = server()
        val lan = DiscoveryService(org.robolectric.RuntimeEnvironment.getApplication(), diagnostics)
        lan.targets = { listOf(InetSocketAddress("127.0.0.1", server.discoveryPort)) }
        val hint = lan.discover().single()
        val endpoint = ServerVerifier(diagnostics).probe(ServerAddress(hint.host, hint.port), hint, lan.effectiveMethod())
        assertEquals(listOf(server.serverId, server.spkiPin, server.identityFingerprint), listOf(endpoint.serverId, endpoint.spkiPin, endpoint.identityFingerprint))
        val api = AuthenticatedServerApi(endpoint, diagnostics)
        val wrong = fails<ApiException> { api.authenticate("wrong", deviceId, "Android test") }
        assertEquals(listOf(401, "invalid_credentials"), listOf(wrong.status, wrong.code))
        api.authenticate("secret", deviceId, "Android test")
        assertTrue(api.validateSession())
        api.logout()
        assertFalse(api.validateSession())
    }

    @Test fun headsetPairsThenReconnectsWithItsCredential() = runBlocking {
        val server = server()
        val api = AuthenticatedServerApi(verify(server.port), diagnostics)
        val caps = DecodeCapabilities(listOf("mp4"), emptyList(), emptyList())
        val started = api.startPairing(deviceId, "Headset test", caps)
        assertTrue(api.pollPairing(started.pairingId, deviceId) is PairingPollResult.Pending)
        server.decidePairing(started.userCode)
        val approved = api.pollPairing(started.pairingId, deviceId) as PairingPollResult.Approved
        api.reconnectHeadset(deviceId, "Headset test", approved.session.trustCredential!!, caps)
        assertTrue(api.validateSession())
        assertTrue(fails<ApiException> { api.reconnectHeadset(deviceId, "Headset test", "0".repeat(64), caps) }.shouldForgetTrustedCredential())
        api.authenticateTV("secret", deviceId, "TV test", caps)
        assertTrue(api.validateSession())
    }

    @Test fun expiredSessionEndsAndClearsTheToken() = runBlocking {
        val api = AuthenticatedServerApi(verify(server(seconds = 1).port), diagnostics)
        api.authenticate("secret", deviceId, "Android test")
        Thread.sleep(1_200)
        fails<AuthenticationExpiredException> { api.catalogue() }
        assertFalse(api.authenticationStateEvidence().tokenPresent)
    }

    @Test fun changedKeyIsRefusedAndUnreachableFails() = runBlocking {
        val first = server()
        val remembered = verify(first.port)
        first.stop()
        File(folder.root, "state/identity.pem").delete()
        val second = server(port = first.port)
        val error = fails<IOException> { AuthenticatedServerApi(remembered, diagnostics).authenticate("secret", deviceId, "Android test") }
        assertTrue(error.isTlsVerificationFailure())
        val changed = verify(second.port)
        assertEquals(remembered.serverId, changed.serverId)
        assertFalse(sameServerIdentity(remembered, changed))
        val closed = ServerSocket(0).use { it.localPort }
        fails<IOException> { verify(closed) }
        Unit
    }

    @Test fun readsAreBounded() {
        assertEquals(0, null.readBounded(4).size)
        assertEquals(4, ByteArray(4).inputStream().readBounded(4).size)
        fails<IOException> { ByteArray(5).inputStream().readBounded(4) }
    }
}
