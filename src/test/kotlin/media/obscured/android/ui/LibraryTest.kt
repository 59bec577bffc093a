/*
 * Drives the library screens through MainActivity's compose UI under Robolectric, signed in to a
 * MediaServerStandIn whose media root is the "Library" folder. host signs in while it is being
 * built, so the first read of host or state in a test starts the server, the activity and the
 * session. A test that has to change files before the first listing does so before touching
 * either. Assertions read the view model's state directly or look for exact text on screen.
 */
package media.obscured.android.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import media.obscured.stubs.app.AppHost
import media.obscured.stubs.app.standIn
import media.obscured.stubs.server.writeSampleMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The library jobs through MainActivity and its AppViewModel, signed in to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val server by lazy { standIn(File(folder.root, "Library"), File(folder.root, "state"), "secret") }
    /**
     * Sign-in runs here in order: server address, check, password, sign in. Any later use of host
     * finds the library already loaded.
     */
    private val host by lazy {
        AppHost(rule).start().apply {
            type("Server address", "127.0.0.1:${server.port}")
            tap("Check server")
            type("Server password", "secret")
            tap("Sign in")
        }
    }
    /**
     * A getter, so each use reads the latest state rather than a copy taken once.
     */
    private val state get() = host.viewModel.state.value

    @After fun stop() = server.stop()

    /**
     * Needs an exact text match, not a substring.
     */
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    @Test fun browsesFoldersAndSearches() {
        host.tap("Folders")
        // The folder's label includes its item count.
        host.tap("Library (4)")
        host.tap("Holiday")
        shows("Beach Walk")
        host.tap("Play first")
        assertEquals(AppScreen.PLAYER, state.screen)
        host.back()
        host.tap("All Library")
        host.tap("All media")
        host.type("Search titles, tags, playlists", "sunset")
        shows("Sunset")
        rule.onNodeWithText("Sample Clip").assertDoesNotExist()
    }

    @Test fun loadsThumbnailsClearsAndRebuildsThem() {
        // This first read of state signs in; three items had thumbnails.
        val loaded = state.thumbnails.values
        assertEquals(3, loaded.size)
        host.tap("More")
        host.tap("Settings")
        host.tap("Clear thumbnail cache")
        host.tap("Done")
        // The tiles on screen read their thumbnails again.
        assertEquals(3, state.thumbnails.size)
        // None of the thumbnails read again equals one read before the clear.
        assertTrue(state.thumbnails.values.none { it in loaded })
        // "Beach Walk" (the first tile) had none; after a rebuild the server has one, and the tile reads it.
        val walk = state.media.first { it.name == "Beach Walk.mp4" }
        // Copying the png under the name "Beach Walk.thumb.png" gives the server a thumbnail for
        // that video to serve after the rebuild.
        File(folder.root, "Library/Holiday/Beach.png").copyTo(File(folder.root, "Library/Holiday/Beach Walk.thumb.png"))
        host.tap("⋮")
        host.tap("Rebuild thumbnail")
        assertTrue(walk.id in state.thumbnails)
    }

    @Test fun searchReachesItemsPastTheFirstPage() {
        // host has not been touched yet, so these files exist before sign-in and before the first
        // listing.
        val library = File(folder.root, "Library").also(::writeSampleMedia)
        // 70 photos sort before the sample items, which then lie past the first page of 60.
        repeat(70) { File(library, "Holiday/Beach.png").copyTo(File(library, "Album/Photo $it.png")) }
        host.type("Search titles, tags, playlists", "sunset")
        shows("Sunset")
    }

    @Test fun aLongPressPreviewsAVideosFramesUntilATapElsewhere() {
        val clip = state.media.first { it.name == "Sample Clip.mp4" }
        host.hold("Sample Clip")
        // The server has frames 1 and 2 (no 3): each is read once and shown in turn.
        val shown = mutableSetOf<Int>()
        val deadline = System.currentTimeMillis() + 10_000
        // Runs for at most 10 s of real time, 100 ms of looper at a time, and collects each frame
        // index seen while this clip is being previewed.
        while (shown.size < 2 && System.currentTimeMillis() < deadline) {
            host.runLooper(100)
            if (state.previewingMediaId == clip.id) shown += state.previewFrameIndex
        }
        assertEquals(setOf(1, 2), shown)
        assertEquals(setOf("${clip.id}:1", "${clip.id}:2"), state.previewFrames.keys)
        // Tapping another tile ends the preview.
        host.tap("Beach")
        assertNull(state.previewingMediaId)
    }

    @Test fun opensImagesInTurn() {
        host.tap("Beach")
        assertEquals(AppScreen.IMAGE, state.screen)
        host.tap("Next")
        shows("Sunset")
        host.back()
        assertEquals(AppScreen.LIBRARY, state.screen)
    }

    @Test fun signsOutOrSwitchesServer() {
        host.tap("More")
        host.tap("Sign out")
        assertEquals(AppScreen.LOGIN, state.screen)
        host.type("Server password", "secret")
        host.tap("Sign in")
        host.tap("More")
        host.tap("Switch server")
        host.tap("Sign out and switch")
        assertEquals(AppScreen.CONNECTION, state.screen)
    }

    @Test fun exportsDiagnosticsAndCastingEvidenceToTheShareSheet() {
        // A casting run that ended without closing leaves evidence for the next start.
        host.viewModel.castingFailureEvidence.run { arm(); restorePreviousRun(host.viewModel.diagnosticsStore) }
        host.tap("More")
        host.tap("Diagnostics")
        host.tap("Export")
        // The last activity started is the chooser, and the intent it shares is carried in
        // EXTRA_INTENT.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain"), listOf(chooser.action, shared.action, shared.type))
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        // The exported text is the assertion message, so a failure prints it; it must contain both
        // the sign-in event and the recovery evidence.
        assertTrue(text, "Authentication Succeeded" in text && "CastingRecovery/PersistentInterruptedRun" in text)
    }

    @Test fun showsAndClearsDiagnostics() {
        host.tap("More")
        host.tap("Diagnostics")
        val events = host.viewModel.diagnosticsStore.events
        // Signing in left a Succeeded event to show and then clear.
        assertEquals(true, events.value.any { it.name == "Succeeded" })
        host.tap("Clear logs")
        assertEquals(emptyList<Any>(), events.value)
        host.back()
        assertEquals(AppScreen.LIBRARY, state.screen)
    }
}
