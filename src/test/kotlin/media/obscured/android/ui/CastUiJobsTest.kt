package media.obscured.android.ui

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import media.obscured.android.MainActivity
import media.obscured.android.data.ApiException
import media.obscured.android.data.CastLan
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.DeviceKeys
import media.obscured.stubs.keys.MemoryKeySource
import media.obscured.stubs.server.MediaServerStandIn
import media.obscured.stubs.server.StandInConfig
import media.obscured.stubs.server.writeSampleMedia
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Casting jobs through the view model MainActivity holds, against the server and TV stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CastUiJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: MediaServerStandIn

    @Before
    fun start() {
        DeviceKeys.source = MemoryKeySource()
        CastLan.phoneOn()
        server = MediaServerStandIn(StandInConfig(folder.newFolder().also(::writeSampleMedia), folder.newFolder(), "pw", castAddress = CastLan.HOST, discoveryPort = -1, log = {}))
        server.start()
    }

    @After
    fun stop() = server.stop()

    private fun AppViewModel.await(timeoutMs: Long = 20_000, done: (AppUiState) -> Boolean): AppUiState {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            state.value.takeIf(done)?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out in ${state.value.castStage} ${diagnosticsStore.events.value.takeLast(25).joinToString("\n")}" }
            Thread.sleep(50)
        }
    }

    private fun signedIn(tv: Boolean = false): Pair<MainActivity, AppViewModel> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        vm.setTVMode(tv)
        vm.checkServer("127.0.0.1:${server.port}")
        vm.await { it.screen == AppScreen.LOGIN }
        vm.updatePassword("pw")
        vm.login()
        vm.await { it.media.isNotEmpty() }
        return activity to vm
    }

    private fun AppViewModel.tv() = state.value.castTargets.single { it.receiverIp == CastLan.TV }

    private fun AppViewModel.transport() = runBlocking { repository.basicCastTransportState(tv().renderer!!) }

    @Test
    fun pickConnectCastControlAndStopATv() {
        val (_, vm) = signedIn()
        // The cast control opens the picker, whose opening searches.
        vm.showNowCasting()
        vm.await { s -> s.castTargets.any { it.receiverIp == CastLan.TV } }
        assertEquals("Connect", receiverButtonLabel(vm.tv(), false))
        vm.probeManualTv(CastLan.DESCRIPTION)
        vm.selectCastTarget(vm.tv())
        vm.await { vm.tv().connection == ReceiverConnection.CONNECTED }
        assertEquals("Disconnect", receiverButtonLabel(vm.tv(), false))
        vm.disconnectCastTarget(vm.tv())
        vm.await { vm.tv().connection == ReceiverConnection.DISCONNECTED }

        val (first, second) = vm.state.value.media.filter { it.mimeType == "video/mp4" }
        vm.openCastPicker(first.copy(resumePositionMs = 5_000))
        vm.selectCastTarget(vm.tv())
        vm.await { it.consentTarget != null }
        vm.acceptBasicConsent()
        vm.await { it.castResumeMedia != null }
        vm.confirmCastResume(fromStart = false)
        val cast = vm.await { it.activeCast != null }.activeCast!!
        assertEquals(5_000L, cast.positionMs)
        assertTrue(cast.nextAvailable)

        vm.await { it.activeCast!!.durationMs > 0 }
        vm.toggleCastPlayback()
        vm.await { it.activeCast?.playing == false }
        assertEquals("PAUSED_PLAYBACK", vm.transport())
        vm.seekCast(20_000)
        vm.await { it.activeCast!!.positionMs == 20_000L }
        vm.seekCastBy(-10_000)
        vm.adjustCastVolume(-0.05f)
        vm.toggleCastMute()
        val renderer = vm.tv().renderer!!
        val controlled = vm.await { it.activeCast!!.muted }.activeCast!!
        runBlocking { assertEquals(10_000L to controlled.volume, vm.repository.basicCastPosition(renderer).positionMs to vm.repository.basicCastVolume(renderer)) }

        // At its natural end the next item replaces the running cast, whose session is revoked.
        vm.toggleCastPlayback()
        vm.seekCast(vm.state.value.activeCast!!.durationMs - 500)
        vm.await(30_000) { it.activeCast?.media?.id == second.id }
        assertEquals(404, (runCatching { runBlocking { vm.repository.revokeBasicCast(cast.basicSession!!.id) } }.exceptionOrNull() as ApiException).status)
        vm.castAdjacent(-1)
        vm.await { it.activeCast?.media?.id == first.id }
        vm.stopCasting()
        vm.await { it.activeCast == null }
        assertEquals("STOPPED", vm.transport())
    }

    companion object {
        @BeforeClass @JvmStatic fun up() = CastLan.up()
        @AfterClass @JvmStatic fun down() = CastLan.down()
    }
}
