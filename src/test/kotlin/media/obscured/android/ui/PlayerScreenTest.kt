/*
 * Runs MainActivity under Robolectric against a media server from standIn and drives it through
 * AppHost by the texts on screen, checking the view model's state after each step. Each test must
 * call signedIn first, which starts the server in a temporary folder and signs in through the UI.
 */
package media.obscured.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import java.io.File
import media.obscured.stubs.app.AppHost
import media.obscured.stubs.app.standIn
import media.obscured.stubs.server.MediaServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Playing, full screen and Quick Resume from the app's start: MainActivity's screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: MediaServerStandIn
    private lateinit var host: AppHost
    /**
     * The state is read again on each access, so an assertion sees it as it stands after the last
     * tap.
     */
    private val state get() = host.viewModel.state.value

    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    /** Runs the clock and settles the screen until [done] holds (the player works on its own threads and timers). */
    private fun until(done: () -> Boolean) {
        // This allows up to 100 rounds of 50 ms of looper time plus 20 ms of sleep, then one last
        // settle; a failed check prints the state.
        repeat(100) {
            if (done()) return
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        host.settle()
        check(done()) { "state: $state" }
    }

    private fun signedIn() {
        server = standIn(File(folder.root, "media"), File(folder.root, "state"), "secret")
        host = AppHost(rule).start()
        // The port comes from the running server, whose default port is 0.
        host.type("Server address", "127.0.0.1:${server.port}")
        host.tap("Check server")
        host.type("Server password", "secret")
        host.tap("Sign in")
    }

    @After fun stop() {
        // The guards stop teardown from failing when signedIn failed before these were set.
        if (::host.isInitialized) host.scenario.close()
        if (::server.isInitialized) server.stop()
    }

    @Test fun aTilePlaysGoesFullScreenAndComesBackToResume() {
        signedIn()
        host.tap("Sample Clip")
        assertEquals(AppScreen.PLAYER, state.screen)
        // Playback here ends in a FAILED recovery, so the test waits for that before using the
        // controls.
        until { state.playbackRecovery.phase == media.obscured.android.data.PlaybackRecoveryPhase.FAILED }
        shows("Back to Library")
        host.tap("Full screen")
        assertTrue(state.fullScreen)
        // The exit control stays hidden until a full-screen interaction shows it.
        rule.onNodeWithText("Exit full screen").assertDoesNotExist()
        host.viewModel.fullScreenInteraction()
        host.tap("Exit full screen")
        assertFalse(state.fullScreen)
        // 65 000 ms is the "1:05" that the resume prompt shows below.
        host.viewModel.seekPlayback(65_000)
        host.tap("Back to Library")
        assertEquals(AppScreen.LIBRARY, state.screen)
        host.tap("Sample Clip")
        shows("You stopped at 1:05.")
        host.tap("Resume")
        assertEquals(65_000L, state.positionMs)
        until { state.playbackRecovery.phase == media.obscured.android.data.PlaybackRecoveryPhase.FAILED }
        shows("Retry")
    }

    @Test fun quickResumeLocksWhenTheAppLeavesAndUnlocksWithThePin() {
        signedIn()
        host.tap("More")
        host.tap("Settings")
        host.type("New four-digit PIN", "2468")
        host.tap("Turn on Quick Resume")
        assertTrue(state.quickResumeEnabled)
        host.tap("Done")
        // Going to CREATED and back to RESUMED is leaving and returning to the app, which locks
        // Quick Resume.
        host.scenario.moveToState(Lifecycle.State.CREATED)
        host.scenario.moveToState(Lifecycle.State.RESUMED)
        host.settle()
        assertTrue(state.quickResumeLocked)
        shows("Obscured Media is locked.")
        host.type("Quick Resume PIN", "2468")
        host.tap("Unlock")
        assertFalse(state.quickResumeLocked)
        // Unlocking goes back to the library, not to the settings that were open before.
        assertEquals(AppScreen.LIBRARY, state.screen)
        shows("Sample Clip")
    }
}
