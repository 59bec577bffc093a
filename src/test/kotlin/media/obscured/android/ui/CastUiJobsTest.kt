/*
 * Exercises casting through the AppViewModel held by a Robolectric-built MainActivity, against a
 * MediaServerStandIn and the TV that CastLan provides. Before each test the device keys move to a
 * fresh in-memory source, the phone joins the cast network, and a new server starts with
 * CastLan.HOST as its cast address. The companion brings CastLan up once for the whole class and
 * down after it. Helpers poll state by running the main looper in 50 ms steps, sign in through the
 * view model, and walk the picker, consent and resume prompt to an active cast. Tests then drive
 * transport controls and compare the app's state with what the TV's renderer and the server
 * report.
 */
package media.obscured.android.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import media.obscured.android.MainActivity
import media.obscured.android.data.ApiException
import media.obscured.android.data.CastLan
import media.obscured.android.data.CastDeviceState
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.RemoteMedia
import kotlinx.coroutines.flow.update
import media.obscured.android.data.DeviceKeys
import media.obscured.stubs.keys.MemoryKeySource
import media.obscured.stubs.server.MediaServerStandIn
import media.obscured.stubs.server.StandInConfig
import media.obscured.stubs.server.writeSampleMedia
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/** Casting jobs through the view model MainActivity holds, against the server and TV stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CastUiJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: MediaServerStandIn

    @Before
    fun start() {
        // A new MemoryKeySource is set before the server and the activity start, so each test
        // begins with keys of its own.
        DeviceKeys.source = MemoryKeySource()
        CastLan.phoneOn()
        // The server's log lines are thrown away; it is tied to CastLan.HOST for casting.
        server = MediaServerStandIn(StandInConfig(folder.newFolder().also(::writeSampleMedia), folder.newFolder(), "pw", castAddress = CastLan.HOST, discoveryPort = -1, log = {}))
        server.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Virtual time and real time both move: idling the main looper for 50 ms runs posted work, and
     * the real 50 ms sleep gives server and network threads time. The deadline is measured by the
     * wall clock, and why() is only evaluated on timeout, so the message shows the state at that
     * moment.
     */
    private fun eventually(timeoutMs: Long = 20_000, why: () -> String = { "" }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out ${why()}" }
            Thread.sleep(50)
        }
    }

    private fun AppViewModel.await(timeoutMs: Long = 20_000, done: (AppUiState) -> Boolean): AppUiState {
        // On timeout the message shows the cast stage, the error and the discovery failure, the
        // three fields that say why casting stalled.
        eventually(timeoutMs, { state.value.run { "$castStage $error $castDiscoveryFailureMessage" } }) { done(state.value) }
        return state.value
    }

    /**
     * Signs in only through the view model: check the server, wait for login, send the password,
     * then wait until media is listed. The controller is returned so that tests can drive the
     * activity's lifecycle.
     */
    private fun signedIn(tv: Boolean = false): Pair<ActivityController<MainActivity>, AppViewModel> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity to ViewModelProvider(activity.get())[AppViewModel::class.java].apply {
            setTVMode(tv)
            checkServer("127.0.0.1:${server.port}")
            await { it.screen == AppScreen.LOGIN }
            updatePassword("pw")
            login()
            await { it.media.isNotEmpty() }
        }
    }

    /** Casts [media] to the TV added by its address: consent, then the resume question when it has a position. */
    private fun AppViewModel.castToTv(media: RemoteMedia = state.value.media.first { it.mimeType == "video/mp4" }): ActiveCast {
        // The TV is added from CastLan.DESCRIPTION, and it must show up in castTargets before it
        // can be selected.
        probeManualTv(CastLan.DESCRIPTION)
        await { s -> s.castTargets.any { it.receiverIp == CastLan.TV } }
        openCastPicker(media)
        selectCastTarget(tv())
        await { it.consentTarget != null }
        acceptBasicConsent()
        // The resume question appears only for a position above 0; answering with fromStart =
        // false keeps that position, so a 5 000 ms resume starts the cast at 5 000 ms.
        if (media.resumePositionMs > 0) {
            await { it.castResumeMedia != null }
            confirmCastResume(fromStart = false)
        }
        return await { it.activeCast != null }.activeCast!!
    }

    private fun AppViewModel.tv() = state.value.castTargets.single { it.receiverIp == CastLan.TV }

    /**
     * Reads the transport state from the TV's renderer itself, not from the app's state, blocking
     * on the suspending repository call.
     */
    private fun AppViewModel.transport() = runBlocking { repository.basicCastTransportState(tv().renderer!!) }

    @Test
    fun pickConnectCastControlAndStopATv() {
        val (_, vm) = signedIn()
        // The cast control opens the picker, whose opening searches.
        vm.showNowCasting()
        vm.await { s -> s.castTargets.any { it.receiverIp == CastLan.TV } }
        assertEquals("Connect", receiverButtonLabel(vm.tv(), false))
        vm.selectCastTarget(vm.tv())
        vm.await { vm.tv().connection == ReceiverConnection.CONNECTED }
        assertEquals("Disconnect", receiverButtonLabel(vm.tv(), false))
        vm.disconnectCastTarget(vm.tv())
        vm.await { vm.tv().connection == ReceiverConnection.DISCONNECTED }

        // Takes the first two mp4 items, so the sample media must contain at least two.
        val (first, second) = vm.state.value.media.filter { it.mimeType == "video/mp4" }
        val cast = vm.castToTv(first.copy(resumePositionMs = 5_000))
        assertEquals(5_000L, cast.positionMs)
        assertTrue(cast.nextAvailable)

        vm.await { it.activeCast!!.durationMs > 0 }
        vm.toggleCastPlayback()
        vm.await { it.activeCast?.playing == false }
        assertEquals("PAUSED_PLAYBACK", vm.transport())
        // Worked example: 20 000 ms, then a skip of −10 000 ms, gives 10 000 ms. The later +30 000
        // ms skip is ignored because the stream is marked not seekable, so 10 000 ms is what the
        // TV must report below.
        vm.seekCast(20_000)
        vm.await { it.activeCast!!.positionMs == 20_000L }
        vm.seekCastBy(-10_000)
        vm.adjustCastVolume(-0.05f)
        // A stream that is not seekable is not moved by a skip.
        vm.mutableState.update { it.copy(activeCast = it.activeCast!!.copy(seekable = false)) }
        vm.seekCastBy(30_000)
        vm.toggleCastMute()
        val renderer = vm.tv().renderer!!
        val controlled = vm.await { it.activeCast!!.muted }.activeCast!!
        // Both values come from the TV's renderer: the position must be 10 000 ms and the volume
        // must equal the volume the app shows once mute has landed.
        runBlocking { assertEquals(10_000L to controlled.volume, vm.repository.basicCastPosition(renderer).positionMs to vm.repository.basicCastVolume(renderer)) }
        // Seekable is set back, so the seek near the end below does move the stream.
        vm.mutableState.update { it.copy(activeCast = it.activeCast!!.copy(seekable = true)) }

        // At its natural end the next item replaces the running cast, whose session is revoked.
        vm.toggleCastPlayback()
        // Playback resumes and jumps to 500 ms before the end, so the natural end arrives soon;
        // the next wait allows up to 30 s.
        vm.seekCast(vm.state.value.activeCast!!.durationMs - 500)
        vm.await(30_000) { it.activeCast?.media?.id == second.id }
        // Revoking the first cast's session again answers 404, which shows it was already revoked
        // when the next item took over.
        assertEquals(404, (runCatching { runBlocking { vm.repository.revokeBasicCast(cast.basicSession!!.id) } }.exceptionOrNull() as ApiException).status)
        vm.castAdjacent(-1)
        vm.await { it.activeCast?.media?.id == first.id }
        vm.stopCasting()
        vm.await { it.activeCast == null }
        // Stopping leaves the TV itself in STOPPED, not only the app's state cleared.
        assertEquals("STOPPED", vm.transport())
    }

    @Test
    fun aCastsStopIsCheckpointedAndOfferedAsTheResumePosition() {
        val (_, vm) = signedIn()
        val media = vm.state.value.media.first { it.mimeType == "video/mp4" }
        vm.castToTv(media)
        vm.await { it.activeCast!!.durationMs > 0 }
        vm.toggleCastPlayback()
        vm.await { it.activeCast?.playing == false }
        vm.seekCast(20_000)
        vm.await { it.activeCast!!.positionMs == 20_000L }
        vm.stopCasting()
        // The media list read after the stop carries the checkpointed position for the same id.
        val stopped = vm.await { it.activeCast == null }.media.first { it.id == media.id }
        assertEquals(20_000L, stopped.resumePositionMs)
        vm.openCastPicker(stopped)
        vm.selectCastTarget(vm.tv())
        // Picking the TV again for that item asks the resume question with the same 20 000 ms.
        assertEquals(20_000L, vm.await { it.castResumeMedia != null }.castResumeMedia!!.resumePositionMs)
    }

    @Test
    fun closingTheAppStopsAndRevokesWhatIsCasting() {
        val (activity, vm) = signedIn()
        val stream = vm.castToTv().basicSession!!.streamUrl
        val renderer = vm.tv().renderer!!
        // The activity runs through pause, stop and destroy; the cleanup finishes asynchronously,
        // so the TV's state is polled until STOPPED.
        activity.pause().stop().destroy()
        eventually { runBlocking { vm.repository.basicCastTransportState(renderer) } == "STOPPED" }
        // The stream URL the TV was given now answers 404, which shows its session was revoked.
        assertEquals(404, (URL(stream).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun aTvThatGoesAwayIsCleanedUp() {
        val (_, vm) = signedIn()
        vm.castToTv()
        // With the TV gone, the cast must end and the receiver must be marked disconnected;
        // finally brings CastLan back so later tests in the class still have a TV.
        CastLan.down()
        try {
            vm.await(30_000) { it.activeCast == null }
            assertEquals(ReceiverConnection.DISCONNECTED, vm.tv().connection)
        } finally {
            CastLan.up()
        }
    }

    @Test
    fun secureCastPlaysOnTheServersOwnReceiverInTvMode() {
        val (_, phone) = signedIn()
        // The TV is another device, with a device id of its own.
        phone.repository.deviceId.let { phone.getApplication<Application>().getSharedPreferences("connection_hints", Context.MODE_PRIVATE).edit().remove("device_id").commit() }
        val (_, tv) = signedIn(tv = true)
        val media = phone.state.value.media.first { it.mimeType == "video/mp4" }
        phone.openCastPicker(media)
        // Waits up to 40 s for a receiver of that protocol, and single fails if there is more than
        // one.
        val receiver = phone.await(40_000) { s -> s.castTargets.any { it.protocol == CastProtocol.AUTHENTICATED_SHIELD } }.castTargets.single { it.protocol == CastProtocol.AUTHENTICATED_SHIELD }
        phone.selectCastTarget(receiver)
        // Selecting that receiver on the phone must make the TV-mode view model open its player on
        // the same media id.
        assertEquals(media.id, tv.await { it.screen == AppScreen.PLAYER && it.activePlayback != null }.activePlayback!!.media.id)
    }

    @Test
    fun googleCastWithoutPlayServicesIsReportedAndItsReceiverMarkedFailed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // Under Robolectric the Cast SDK module is missing: the system picker does not open and initialisation fails.
        assertFalse(activity.showCastSelector())
        vm.onGoogleCastPickerPressed()
        // The failed initialisation is recorded as a diagnostics event.
        assertTrue(vm.diagnosticsStore.events.value.any { it.name == "GoogleCastInitialisationFailed" })
        // The Google Cast receiver is built by hand and placed in the state, since nothing here
        // discovers one.
        val target = CastTarget("cast:kitchen", "Kitchen", "Chromecast", "", CastProtocol.GOOGLE_CAST, CastDeviceState.READY_TO_CAST, "", receiverIp = "10.79.0.3")
        vm.mutableState.update { it.copy(castTargets = listOf(target)) }
        vm.selectCastTarget(target)
        // Selecting it ends in FAILED, with the connection error shown to the user.
        vm.await { it.castTargets.single().connection == ReceiverConnection.FAILED }
        assertEquals("Google Cast could not connect to this receiver.", vm.state.value.error)
    }

    companion object {
        /**
         * CastLan is brought up once for the class; aTvThatGoesAwayIsCleanedUp takes it down and
         * up again inside its own test.
         */
        @BeforeClass @JvmStatic fun up() = CastLan.up()
        @AfterClass @JvmStatic fun down() = CastLan.down()
    }
}
