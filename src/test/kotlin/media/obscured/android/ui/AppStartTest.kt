package media.obscured.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import java.io.File
import java.net.InetSocketAddress
import media.obscured.stubs.app.AppHost
import media.obscured.stubs.app.standIn
import media.obscured.stubs.server.MediaServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, connection and sign-in jobs through MainActivity and its AppViewModel, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val servers = mutableListOf<MediaServerStandIn>()
    private fun start(port: Int = 0) = standIn(File(folder.root, "media"), File(folder.root, "state"), "secret", port).also { servers += it }
    private val server by lazy { start() }
    private val host by lazy {
        AppHost(rule).start().also { host -> host.viewModel.repository.discovery.targets = { listOf(InetSocketAddress("127.0.0.1", server.discoveryPort)) } }
    }

    @After fun stop() = servers.forEach { it.stop() }

    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    private fun check(port: Int = server.port) {
        host.type("Server address", "127.0.0.1:$port")
        host.tap("Check server")
    }

    private fun signIn(password: String) {
        host.type("Server password", password)
        host.tap("Sign in")
    }

    @Test fun findsTheServerWhenTheNetworkChanges() {
        host.viewModel.onNetworkChanged()
        host.settle().tap("Connect")
        assertEquals(AppScreen.LOGIN, host.viewModel.state.value.screen)
        shows("Obscured Stand-in")
    }

    @Test fun aBadAddressOrNoNetworkShowsTheError() {
        check(port = java.net.ServerSocket(0).use { it.localPort })
        shows("Could not reach an Obscured Media server")
        host.type("Server address", "host:99999")
        host.tap("Check server")
        shows("The port must be between 1 and 65535.")
        host.viewModel.onNetworkUnavailable()
        host.settle()
        shows("No local network")
    }

    @Test fun signsInWithTheRightPasswordOnly() {
        check()
        signIn("wrong")
        shows("Wrong password.")
        signIn("secret")
        shows("Beach Walk")
    }

    @Test fun tvModeSignsInAsATv() {
        host.viewModel.setTVMode(true)
        check()
        signIn("secret")
        assertEquals(AppScreen.LIBRARY, host.viewModel.state.value.screen)
    }

    @Test fun leavingTheAppEndsTheSession() {
        check()
        signIn("secret")
        host.scenario.moveToState(Lifecycle.State.CREATED)
        host.scenario.moveToState(Lifecycle.State.RESUMED)
        host.settle()
        assertEquals(AppScreen.LOGIN, host.viewModel.state.value.screen)
        assertEquals(emptyList<Any>(), host.viewModel.state.value.media)
    }

    @Test fun aChangedIdentityIsRefusedUntilForgotten() {
        check()
        val port = server.port
        server.stop()
        File(folder.root, "state/identity.pem").delete()
        start(port)
        host.tap("Choose a different server")
        check(port)
        shows("identity changed")
        host.tap("Forget saved server identity")
        check(port)
        assertEquals(AppScreen.LOGIN, host.viewModel.state.value.screen)
    }
}
