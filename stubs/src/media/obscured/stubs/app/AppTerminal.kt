package media.obscured.stubs.app

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import media.obscured.android.MainActivity
import media.obscured.android.data.DeviceKeys
import media.obscured.android.data.DiscoveryService
import media.obscured.android.ui.AppViewModel
import media.obscured.android.ui.ConnectionPhase
import media.obscured.android.ui.SecurePasswordEditText
import media.obscured.stubs.keys.MemoryKeySource
import media.obscured.stubs.server.MediaServerStandIn
import media.obscured.stubs.server.StandInConfig
import media.obscured.stubs.server.writeSampleMedia
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of running the app from a terminal: the media server stand-in on a sample
 * folder, MainActivity under Robolectric on a Wi-Fi network, and a screen read out as text (and
 * saved as a PNG) with taps, typing and back read from standard input.
 *
 * `--media DIR --password P --port N --png FILE` (defaults: target/sample-media, obscured, 43721,
 * target/app-screen.png).
 */
fun main(args: Array<String>) {
    args.toList().chunked(2).forEach { System.setProperty("app." + it[0].removePrefix("--"), it.getOrElse(1) { "" }) }
    val result = JUnitCore.runClasses(AppTerminal::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The stand-in on [media] (filled with the sample media when empty); it runs in the sandbox, as the app does. */
fun standIn(media: File, state: File, password: String, port: Int = 0, discoveryPort: Int = 0): MediaServerStandIn {
    if (!media.isDirectory || media.list().isNullOrEmpty()) writeSampleMedia(media)
    return MediaServerStandIn(
        StandInConfig(media, state, password, port, discoveryPort = discoveryPort, log = { System.err.println("[stand-in] $it") }),
    ).also { it.start() }
}

/** Drives MainActivity for a test or a person; [start] launches it on a Wi-Fi network. */
class AppHost(val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    val viewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    fun start(): AppHost {
        DeviceKeys.source = MemoryKeySource()
        val connectivity = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivity.activeNetwork?.let {
            shadowOf(connectivity).setNetworkCapabilities(it, wifi)
            // The phone's Wi-Fi is this machine's loopback, so the app's LAN search stays on it.
            shadowOf(connectivity).setLinkProperties(it, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/8")) })
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        return settle()
    }

    /** Waits until no search, check or sign-in runs and the screen stops changing. */
    fun settle(): AppHost {
        var last = ""
        var same = 0
        val deadline = System.currentTimeMillis() + 20_000
        while (same < 3 && System.currentTimeMillis() < deadline) {
            rule.waitForIdle()
            Thread.sleep(150)
            val state = viewModel.state.value
            val now = screenText()
            val working = state.busy || state.connectionPhase in setOf(ConnectionPhase.SEARCHING, ConnectionPhase.VERIFYING)
            same = if (now == last && !working) same + 1 else 0
            last = now
        }
        return this
    }

    fun tap(text: String) {
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes()
        val matcher = if (nodes.isNotEmpty()) hasText(text) and hasClickAction() else hasText(text, substring = true, ignoreCase = true) and hasClickAction()
        rule.onAllNodes(matcher)[0].performClick()
        settle()
    }

    /** Types into the field labelled [label]; the password box is an Android view, reached directly. */
    fun type(label: String, value: String) {
        if (rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty()) {
            rule.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(value)
        } else {
            val box = passwordBoxes().firstOrNull() ?: error("No field labelled \"$label\".")
            scenario.onActivity { box.setText(value) }
        }
        settle()
    }

    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    fun passwordBoxes(): List<SecurePasswordEditText> {
        val found = mutableListOf<SecurePasswordEditText>()
        fun walk(view: View) {
            if (view is SecurePasswordEditText && view.isShown) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    /** Each visible text and control of the screen, one a line, top to bottom. */
    fun screenText(): String = buildString {
        fun walk(node: SemanticsNode, depth: Int) {
            val config = node.config
            val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
            val edit = config.getOrNull(SemanticsProperties.EditableText)?.text
            val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ").orEmpty()
            val disabled = if (config.contains(SemanticsProperties.Disabled)) " (disabled)" else ""
            val line = when {
                edit != null -> "[field] $text: \"$edit\"$disabled"
                config.contains(SemanticsActions.OnClick) && (text + description).isNotEmpty() -> "[button] ${text.ifEmpty { description }}$disabled"
                config.contains(SemanticsProperties.ProgressBarRangeInfo) -> "(working…)"
                text.isNotEmpty() -> text
                else -> ""
            }
            if (line.isNotEmpty()) append("  ".repeat(depth.coerceAtMost(4))).append(line).append('\n')
            node.children.forEach { walk(it, depth + if (line.isEmpty()) 0 else 1) }
        }
        // Menus and dialogs are roots of their own, drawn over the screen: they come last.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            if (i > 0) append("---- over it ----\n")
            walk(root, 0)
        }
        passwordBoxes().forEach { append("[password field] \"${"•".repeat(it.length())}\"\n") }
    }

    /** Saves the screen as a PNG: a real capture in native graphics mode, else boxes and texts. */
    fun savePng(file: File) {
        file.parentFile?.mkdirs()
        runCatching {
            scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(android.graphics.Canvas(bitmap))
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }.recoverCatching {
            val root = rule.onAllNodes(isRoot()).fetchSemanticsNodes().first()
            val image = BufferedImage(root.size.width.coerceAtLeast(1), root.size.height.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            fun draw(node: SemanticsNode) {
                val b = node.boundsInRoot
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                    ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
                if (text != null) {
                    g.drawRect(b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
                    g.drawString(text, b.left.toInt() + 4, b.bottom.toInt() - 6)
                }
                node.children.forEach(::draw)
            }
            draw(root)
            ImageIO.write(image, "png", file)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTerminal {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun session() {
        val password = System.getProperty("app.password") ?: "obscured"
        val media = File(System.getProperty("app.media") ?: "target/sample-media")
        val state = File("target/standin-state")
        val port = (System.getProperty("app.port") ?: "43721").toInt()
        // Another stand-in on this machine may hold the ports: then a free port and no LAN answer.
        val server = runCatching { standIn(media, state, password, port, DiscoveryService.PORT) }
            .getOrElse { standIn(media, state, password).also { println("(ports busy: the stand-in does not answer the LAN search)") } }
        println("Stand-in server on 127.0.0.1:${server.port}, password \"$password\".")
        val host = AppHost(rule).start()
        val png = File(System.getProperty("app.png") ?: "target/app-screen.png")
        println("Commands: tap TEXT | type LABEL = VALUE | back | show | quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            println("----- screen (${png.path}) -----")
            print(host.screenText())
            host.savePng(png)
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            runCatching {
                when {
                    line == "quit" || line == "exit" -> return
                    line == "back" -> host.back()
                    line.startsWith("tap ") -> host.tap(line.removePrefix("tap ").trim())
                    line.startsWith("type ") && "=" in line ->
                        line.removePrefix("type ").split("=", limit = 2).let { host.type(it[0].trim(), it[1].trim()) }
                    else -> host.settle()
                }
            }.onFailure { println("! ${it.message}") }
        }
    }
}
