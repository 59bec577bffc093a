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

    private fun server(seconds: Long = 3600) = MediaServerStandIn(
        StandInConfig(File(folder.root, "media").apply { mkdirs() }, File(folder.root, "state"), "secret", discoveryPort = 0, sessionSeconds = seconds, log = {}),
    ).also { servers += it; it.start() }

    @After fun stop() = servers.forEach { it.stop() }

    private inline fun <reified E : Throwable> fails(block: () -> Unit): E {
        try { block() } catch (error: Throwable) { if (error is E) return error; throw error }
        fail("no ${E::class.simpleName}"); throw AssertionError()
    }

    @Test fun findsVerifiesSignsInAndOut() = runBlocking {
        val server = server()
        val lan = DiscoveryService(org.robolectric.RuntimeEnvironment.getApplication(), diagnostics)
        lan.targets = { listOf(InetSocketAddress("127.0.0.1", server.discoveryPort)) }
        val hint = lan.discover().single()
        val endpoint = ServerVerifier(diagnostics).probe(ServerAddress(hint.host, hint.port), hint, lan.effectiveMethod())
        assertEquals(listOf(server.serverId, server.spkiPin, server.identityFingerprint), listOf(endpoint.serverId, endpoint.spkiPin, endpoint.identityFingerprint))
        val api = AuthenticatedServerApi(endpoint, diagnostics)
        assertEquals(401, fails<ApiException> { api.authenticate("wrong", deviceId, "Android test") }.status)
        api.authenticate("secret", deviceId, "Android test")
        assertTrue(api.validateSession())
        api.logout()
        assertFalse(api.validateSession())
    }
}
