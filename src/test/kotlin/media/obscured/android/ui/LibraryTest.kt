package media.obscured.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import media.obscured.stubs.app.AppHost
import media.obscured.stubs.app.standIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library jobs through MainActivity and its AppViewModel, signed in to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val server by lazy { standIn(File(folder.root, "Library"), File(folder.root, "state"), "secret") }
    private val host by lazy {
        AppHost(rule).start().apply {
            type("Server address", "127.0.0.1:${server.port}")
            tap("Check server")
            type("Server password", "secret")
            tap("Sign in")
        }
    }
    private val state get() = host.viewModel.state.value

    @After fun stop() = server.stop()

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    @Test fun browsesFoldersAndSearches() {
        host.tap("Folders")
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

    @Test fun loadsThumbnailsAndClearsThem() {
        assertEquals(3, state.thumbnails.size)
        host.tap("More")
        host.tap("Settings")
        host.tap("Clear thumbnail cache")
        host.tap("Done")
        assertEquals(0, state.thumbnails.size)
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

    @Test fun showsAndClearsDiagnostics() {
        host.tap("More")
        host.tap("Diagnostics")
        val events = host.viewModel.diagnosticsStore.events
        assertEquals(true, events.value.any { it.name == "Succeeded" })
        host.tap("Clear logs")
        assertEquals(emptyList<Any>(), events.value)
        host.back()
        assertEquals(AppScreen.LIBRARY, state.screen)
    }
}
