package media.obscured.android.data

import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import media.obscured.stubs.keys.MemoryKeySource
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
import org.robolectric.RuntimeEnvironment

/** The server jobs as the app runs them, through ObscuredRepository against the media server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    @get:Rule val folder = TemporaryFolder()
    private val servers = mutableListOf<MediaServerStandIn>()
    private val caps = DecodeCapabilities(listOf("mp4"), emptyList(), emptyList())

    /**
     * Port 0 picks a free port. seconds sets the session lifetime.
     */
    private fun server(seconds: Long = 3600, port: Int = 0) = MediaServerStandIn(
        StandInConfig(File(folder.root, "media").apply { mkdirs() }, File(folder.root, "state"), "secret", port, discoveryPort = 0, sessionSeconds = seconds, log = {}),
    ).also { servers += it; it.start() }

    private fun repository(server: MediaServerStandIn): ObscuredRepository {
        // Installs a fresh in-memory key source before each repository is built.
        DeviceKeys.source = MemoryKeySource()
        return ObscuredRepository(RuntimeEnvironment.getApplication(), DiagnosticsStore()).apply {
            val lan = listOf(InetSocketAddress("127.0.0.1", server.discoveryPort))
            discovery.targets = { lan }
        }
    }

    private suspend fun ObscuredRepository.connect(port: Int) = verifyManual("127.0.0.1:$port").also(::selectServer)

    @After fun stop() = servers.forEach { it.stop() }

    /**
     * Returns the thrown error if it is an E and rethrows anything else. If nothing is thrown,
     * fail() ends the test, and the final throw only gives the function a type.
     */
    private inline fun <reified E : Throwable> fails(block: () -> Unit): E {
        try { block() } catch (error: Throwable) { if (error is E) return error; throw error }
        fail("no ${E::class.simpleName}"); throw AssertionError()
    }

    @Test fun findsOnLanSignsInAndOut() = runBlocking {
        val server = server()
        val repo = repository(server)
        // A reply to another query (stale correlation id) is not a hint.
        val stale = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // A one-shot responder answers the first query it receives with correlation id "old",
        // which does not match the query.
        thread {
            val query = DatagramPacket(ByteArray(512), 512).also(stale::receive)
            val reply = """{"protocol":"obscured-discovery","version":1,"correlationId":"old","serverId":"x","friendlyName":"x","port":1,"apiMajor":1}""".toByteArray()
            stale.send(DatagramPacket(reply, reply.size, query.socketAddress))
        }
        val lan = listOf(InetSocketAddress("127.0.0.1", server.discoveryPort), stale.localSocketAddress as InetSocketAddress)
        repo.discovery.targets = { lan }
        // Only the real server survives discovery, because the stale reply is dropped.
        assertEquals(listOf(server.serverId), repo.discovery.discover().map { it.serverId })
        stale.close()
        val found = repo.findServers(includeRemembered = false).single()
        assertEquals(listOf(server.serverId, server.spkiPin, "lan"), listOf(found.serverId, found.spkiPin, found.discoveryMethod))
        repo.selectServer(found)
        val wrong = fails<ApiException> { repo.authenticate("wrong") }
        assertEquals(listOf(401, "invalid_credentials"), listOf(wrong.status, wrong.code))
        repo.authenticate("secret")
        assertTrue(repo.validateSession())
        assertEquals("/api/v1/auth/session", repo.diagnostics.events.value.single { it.name == "FirstProtectedRequest" }.details["path"])
        repo.logout()
        assertFalse(repo.validateSession())
    }

    @Test fun remembersAndRefusesAChangedIdentityUntilForgotten() = runBlocking {
        val first = server()
        val repo = repository(first)
        val remembered = repo.connect(first.port)
        assertTrue(sameServerIdentity(remembered, repo.findServers().single()))
        first.stop()
        // Deleting the identity file makes the next server on the same port start with a different
        // key.
        File(folder.root, "state/identity.pem").delete()
        val second = server(port = first.port)
        // The remembered pin no longer matches, so TLS verification fails. Lookups then raise
        // ServerIdentityChangedException until the server is forgotten.
        assertTrue(fails<IOException> { repo.authenticate("secret") }.isTlsVerificationFailure())
        fails<ServerIdentityChangedException> { repo.findServers() }
        fails<ServerIdentityChangedException> { repo.verifyManual("127.0.0.1:${second.port}") }
        repo.forgetRememberedServer()
        assertEquals(second.spkiPin, repo.connect(second.port).spkiPin)
        // Binds and releases a port so the manual probe targets a port with no listener.
        val closed = ServerSocket(0).use { it.localPort }
        fails<IOException> { repo.verifyManual("127.0.0.1:$closed") }
        // The block must end in Unit for runBlocking to give the test method its return type.
        Unit
    }

    @Test fun headsetPairsReconnectsAndForgetsARejectedCredential() = runBlocking {
        val server = server()
        val repo = repository(server)
        repo.connect(server.port)
        val started = repo.startPairing(caps)
        // The poll stays pending until the server approves the user code.
        assertTrue(repo.pollPairing(started.pairingId) is PairingPollResult.Pending)
        server.decidePairing(started.userCode)
        assertTrue(repo.pollPairing(started.pairingId) is PairingPollResult.Approved)
        repo.logout()
        repo.connect(server.port)
        repo.reconnectHeadset(caps)
        assertTrue(repo.validateSession())
        server.stop()
        repo.connect(server(port = server.port).port)
        fails<DeviceCredentialRejectedException> { repo.reconnectHeadset(caps) }
        assertFalse(repo.hasTrustedCredential())
        repo.authenticateTV("secret", caps)
        assertTrue(repo.validateSession())
    }

    @Test fun expiredSessionEndsWithAuthenticationExpired() = runBlocking {
        val server = server(seconds = 1)
        val repo = repository(server)
        repo.connect(server.port)
        repo.authenticate("secret")
        // Sleeps 1.2 s, past the 1 s session lifetime.
        Thread.sleep(1_200)
        fails<AuthenticationExpiredException> { repo.catalogue() }
        // After the expiry, no token is held.
        assertFalse(repo.authenticationStateEvidence().tokenPresent)
    }

    @Test fun pinUnlocksALockedSession() = runBlocking {
        val server = server()
        val repo = repository(server)
        repo.connect(server.port)
        repo.authenticate("secret")
        val pin = PinRecovery(repo.pinRecoveryApi(), QuickResumeStore())
        pin.enable("1234")
        pin.refreshAnchor()
        pin.lock()
        pin.registerLock()
        // With the session forced to expire, only the PIN can restore it. The wrong PIN gets 403
        // and the right one unlocks.
        repo.expireSessionImmediately()
        assertEquals(403, fails<ApiException> { pin.unlock("9999") }.status)
        pin.unlock("1234")
        assertFalse(pin.locked)
        assertTrue(repo.validateSession())
    }

    @Test fun readsAreBounded() {
        // A null stream reads as empty, and exactly 4 bytes fit a limit of 4. A fifth byte fails
        // with IOException.
        assertEquals(0, null.readBounded(4).size)
        assertEquals(4, ByteArray(4).inputStream().readBounded(4).size)
        fails<IOException> { ByteArray(5).inputStream().readBounded(4) }
    }
}
