package media.obscured.android.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import media.obscured.stubs.server.MediaServerStandIn
import media.obscured.stubs.server.StandInConfig
import media.obscured.stubs.server.writeSampleMedia
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastSessionJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val phone = ObscuredRepository(app, DiagnosticsStore())
    private lateinit var server: MediaServerStandIn

    @Before
    fun signIn() = runBlocking {
        CastLan.phoneOn()
        // The server advertises the host veth address for casting. Its discoveryPort is set to -1,
        // and it is seeded with sample media.
        server = MediaServerStandIn(StandInConfig(folder.newFolder().also(::writeSampleMedia), folder.newFolder(), "pw", castAddress = CastLan.HOST, discoveryPort = -1, log = {}))
        server.start()
        phone.selectServer(phone.verifyManual("127.0.0.1:${server.port}"))
        phone.authenticate("pw")
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Rereads the value every 200 ms until done() accepts it. After 15 s, withTimeout throws and
     * the test fails.
     */
    private suspend fun <T> awaitValue(read: suspend () -> T, done: (T) -> Boolean): T =
        withTimeout(15_000) { var value = read(); while (!done(value)) { delay(200); value = read() }; value }

    @Test
    fun basicCastRunsOnTheTvFromCreationToRevocation() = runBlocking {
        phone.updateCastSettings(CastSettingsRequest(enabled = true, consentGranted = true, sendRealTitle = false, lastReceiver = ""))
        val media = phone.catalogue().first { it.mimeType == "video/mp4" }
        val renderer = phone.probeManualAddress(CastLan.DESCRIPTION).single { it.receiverIp == CastLan.TV }.renderer!!
        val cast = phone.createBasicCast(media, renderer, sendRealTitle = false, castAttemptId = "attempt-1")
        phone.prepareBasicCast(renderer, cast)
        awaitValue({ phone.basicCastTransportState(renderer) }) { it == "PLAYING" }
        phone.pauseBasicCast(renderer)
        assertEquals("PAUSED_PLAYBACK", phone.basicCastTransportState(renderer))
        phone.setBasicCastVolume(renderer, 0.3f)
        phone.setBasicCastMute(renderer, true)
        assertEquals(0.3f to true, phone.basicCastVolume(renderer) to phone.basicCastMuted(renderer))
        // Seeks to 599,000 ms, and the renderer must then report exactly that position.
        phone.seekBasicCast(renderer, 599_000)
        assertEquals(599_000L, phone.basicCastPosition(renderer).positionMs)
        phone.playBasicCast(renderer)
        val detector = CastEndDetector()
        // Polls the detector until it reports the end of playback once, after the resumed play.
        awaitValue({ detector.observe(phone.basicCastTransportStatus(renderer), phone.basicCastPosition(renderer)) }) { it }
        phone.stopBasicCast(renderer, cast.id)
        // Once stopped, the cast is gone at the server, so revoking it answers 404.
        assertEquals(404, (runCatching { phone.revokeBasicCast(cast.id) }.exceptionOrNull() as ApiException).status)
    }

    @Test
    fun secureCastReachesTheServersOwnReceiver() = runBlocking {
        // Removes the stored device_id before a second repository is built on the same app
        // context.
        app.getSharedPreferences("connection_hints", Context.MODE_PRIVATE).edit().remove("device_id").commit()
        val tv = ObscuredRepository(app, DiagnosticsStore())
        tv.selectServer(tv.verifyManual("127.0.0.1:${server.port}"))
        tv.authenticateTV("pw", DecodeCapabilities(emptyList(), emptyList(), emptyList()))
        // With "upnp" and "dial" off, single() needs exactly one authenticated receiver in the
        // results.
        listOf("upnp", "dial").forEach { phone.providerRegistration.configuration.setEnabled(it, false) }
        val receiver = phone.discoverCasting { }.devices.single { it.protocol == CastProtocol.AUTHENTICATED_SHIELD }
        assertEquals(CastDeviceState.READY_TO_CAST, receiver.state)
        // With nothing sent yet, a wait of 0 returns null.
        assertNull(tv.waitSecureCastCommand(0))
        val media = phone.catalogue().first()
        phone.sendSecureCast(receiver.nativeId, media.id, 5_000)
        // Waits up to 5 for the command. The !! fails the test if none arrives.
        val command = tv.waitSecureCastCommand(5)!!
        assertEquals(media.id to 5_000L, command.assetId to command.positionMs)
    }

    @Test
    fun googleCastCallsFailAsTheAppReportsThemWithoutPlayServices() = runBlocking {
        // CastContext.getSharedInstance throws a RuntimeException (ModuleUnavailableException) here.
        assertEquals(false, phone.initialiseGoogleCast())
        assertTrue(phone.diagnostics.events.value.any { it.name == "GoogleCastInitialisationFailed" && it.details["errorCategory"] == "RuntimeException" })
        assertTrue(runCatching { phone.selectGoogleCast("cast-device") }.exceptionOrNull() is RuntimeException)
        // Playing on a receiver that was not selected fails with the picker message.
        val unselected = runCatching { phone.playGoogleCast("cast-device") }.exceptionOrNull()
        assertEquals("Select this receiver in the Google Cast picker, then try again.", unselected?.message)
    }

    companion object {
        @BeforeClass @JvmStatic fun up() = CastLan.up()
        @AfterClass @JvmStatic fun down() = CastLan.down()
    }
}
