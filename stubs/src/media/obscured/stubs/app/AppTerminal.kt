package media.obscured.stubs.app

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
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
import org.robolectric.RuntimeEnvironment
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
 * target/app-screen.png); `--tv` puts the phone and a TV stand-in on the LAN of [TvLan]; `--television`
 * runs the app as a TV against another start's stand-in.
 */
fun main(args: Array<String>) {
    // "--name value" sets app.name; a flag without a value (--tv) sets it to "true".
    args.forEachIndexed { i, arg ->
        if (arg.startsWith("--")) System.setProperty("app." + arg.removePrefix("--"), args.getOrNull(i + 1)?.takeUnless { it.startsWith("--") } ?: "true")
    }
    val result = JUnitCore.runClasses(AppTerminal::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The stand-in on [media] (filled with the sample media when empty); it runs in the sandbox, as the app does. */
fun standIn(media: File, state: File, password: String, port: Int = 0, discoveryPort: Int = 0, castAddress: String = "127.0.0.1"): MediaServerStandIn {
    if (!media.isDirectory || media.list().isNullOrEmpty()) writeSampleMedia(media)
    return MediaServerStandIn(
        StandInConfig(media, state, password, port, castAddress, discoveryPort = discoveryPort, log = { System.err.println("[stand-in] $it") }),
    ).also { it.start() }
}

/**
 * `--tv`: the renderer stand-in "Living Room TV" in namespace obscured-tv (stubs/netns.sh) at
 * [TV]:49152, and [HOST], the veth host end, as the phone's Wi-Fi and the server's cast address.
 */
object TvLan {
    const val HOST = "10.77.0.1"
    const val TV = "10.77.0.2"
    private var renderer: Process? = null

    private fun netns(vararg args: String) = ProcessBuilder(listOf("bash", "stubs/netns.sh") + args).inheritIO().start()

    fun up() {
        check(netns("up").waitFor() == 0) { "stubs/netns.sh up failed" }
        Runtime.getRuntime().addShutdownHook(Thread(::down))
        renderer = netns("run-renderer", "Living Room TV", "49152")
        repeat(1200) {
            if (runCatching { (URL("http://$TV:49152/description.xml").openConnection() as HttpURLConnection).responseCode }.getOrNull() == 200) return
            check(renderer!!.isAlive) { "the renderer stand-in ended" }
            Thread.sleep(100)
        }
        error("the renderer stand-in did not start")
    }

    @Synchronized fun down() {
        renderer?.run { destroy(); waitFor() } ?: return
        renderer = null
        netns("down").waitFor()
    }
}

/** Drives MainActivity for a test or a person; [start] launches it on a Wi-Fi network. */
class AppHost(val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    val viewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    /** [wifiAddress] is the phone's Wi-Fi address, on interface [wifiInterface] when given. */
    fun start(wifiAddress: String = "127.0.0.1/8", wifiInterface: String? = null): AppHost {
        DeviceKeys.source = MemoryKeySource()
        val connectivity = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivity.activeNetwork?.let {
            shadowOf(connectivity).setNetworkCapabilities(it, wifi)
            // The phone's Wi-Fi is this machine's loopback (or the veth host end), so the app's LAN search stays on it.
            shadowOf(connectivity).setLinkProperties(it, LinkProperties().apply { interfaceName = wifiInterface; addLinkAddress(LinkAddress(wifiAddress)) })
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
            runCatching { rule.waitForIdle() }
            runLooper(150)
            val state = viewModel.state.value
            val now = screenText()
            val working = state.busy || state.connectionPhase in setOf(ConnectionPhase.SEARCHING, ConnectionPhase.VERIFYING)
            same = if (now == last && !working) same + 1 else 0
            last = now
        }
        return this
    }

    fun tap(text: String) {
        if (!idles()) {
            val node = windowNode(SemanticsActions.OnClick, text)
            scenario.onActivity { node.config[SemanticsActions.OnClick].action?.invoke() }
            settle()
            return
        }
        // An icon button shows its description as its text.
        val exact = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        val nodes = rule.onAllNodes(exact).fetchSemanticsNodes()
        val matcher = if (nodes.isNotEmpty()) exact else (hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true)) and hasClickAction()
        val control = rule.onAllNodes(matcher)[0]
        // A control below the fold is scrolled into view; where no touch reaches it, its click action runs.
        runCatching { control.performScrollTo() }
        runCatching { control.performClick() }.onFailure { control.performSemanticsAction(SemanticsActions.OnClick) }
        settle()
    }

    /** A long press on the control showing [text] (a video tile's preview). */
    fun hold(text: String) {
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performTouchInput { longClick() }
        settle()
    }

    /** Types into the field labelled [label]; the password box is an Android view, reached directly. */
    fun type(label: String, value: String) {
        if (!idles()) {
            val field = windowNode(SemanticsActions.SetText, label)
            scenario.onActivity { field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value)) }
        } else if (rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty()) {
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

    /** `leave` (CREATED: paused and stopped, as when the app goes to the background) or `return` (RESUMED). */
    fun moveTo(state: Lifecycle.State) {
        scenario.moveToState(state)
        settle()
    }

    /** `close`: the activity is destroyed; Android's clock runs on a few seconds so the closing calls go out. */
    fun close() {
        scenario.moveToState(Lifecycle.State.DESTROYED)
        repeat(30) { runLooper(100) }
    }

    /** Runs Android's main looper for [ms] of real time, its clock and Compose's (its effects' delays) in step. */
    fun runLooper(ms: Long) {
        val start = System.nanoTime()
        Thread.sleep(ms)
        val elapsed = Duration.ofNanos(System.nanoTime() - start)
        shadowOf(Looper.getMainLooper()).idleFor(elapsed)
        runCatching { rule.mainClock.advanceTimeBy(elapsed.toMillis()) }
    }

    fun passwordBoxes(): List<SecurePasswordEditText> {
        val found = mutableListOf<SecurePasswordEditText>()
        fun walk(view: View) {
            if (view is SecurePasswordEditText && view.isShown) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        // Every window's views, so a password box in a dialog (the settings' PIN) is found too.
        scenario.onActivity { windowViews(it).forEach(::walk) }
        return found
    }

    private fun windowViews(activity: MainActivity): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
    }.getOrDefault(emptyList()).ifEmpty { listOf(activity.window.decorView) }

    /** False when Compose does not get idle (the cast picker keeps a layout pending under Robolectric). */
    private fun idles() = runCatching { rule.waitForIdle() }.isSuccess

    /** The screen's roots, read from the windows when Compose does not get idle. */
    private fun roots(): List<SemanticsNode> = if (idles()) rule.onAllNodes(isRoot()).fetchSemanticsNodes() else buildList {
        fun walk(view: View) {
            if (view is ViewRootForTest) add(view.semanticsOwner.rootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        scenario.onActivity { windowViews(it).forEach(::walk) }
    }

    /** The node with [action] showing [text], read from the windows (where Compose does not idle). */
    private fun windowNode(action: SemanticsPropertyKey<*>, text: String) =
        allNodes().first { n ->
            n.config.contains(action) && (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { text.equals(it, true) }
        }

    private fun allNodes(): List<SemanticsNode> = roots().flatMap { generateSequence(listOf(it)) { l -> l.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }

    /** Each visible text and control of the screen, one a line, top to bottom. */
    fun screenText(): String = if (scenario.state != Lifecycle.State.RESUMED) "(the app is not on screen)\n" else buildString {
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
        roots().forEachIndexed { i, root ->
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
        val tv = System.getProperty("app.tv") == "true"
        // Compose never gets idle while the cast picker is open here: the screen is then read from the windows.
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        if (tv) TvLan.up()
        try {
            session(media, state, password, port, tv)
        } finally {
            if (tv) TvLan.down().also { println("TV stand-in stopped, namespace obscured-tv removed.") }
        }
    }

    private fun session(media: File, state: File, password: String, port: Int, tv: Boolean) {
        // --television: MainActivity finds TV mode (Robolectric does not derive UiModeManager's mode type from the
        // qualifier) and signs in to the stand-in that another start runs, found by its LAN search.
        val television = System.getProperty("app.television") == "true"
        if (television) {
            RuntimeEnvironment.setQualifiers("+television")
            shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        } else {
            val cast = if (tv) TvLan.HOST else "127.0.0.1"
            // Another stand-in on this machine may hold the ports: then a free port and no LAN answer.
            val server = runCatching { standIn(media, state, password, port, DiscoveryService.PORT, cast) }
                .getOrElse { standIn(media, state, password, castAddress = cast).also { println("(ports busy: the stand-in does not answer the LAN search)") } }
            println("Stand-in server on 127.0.0.1:${server.port}, password \"$password\".")
        }
        if (tv) println("TV stand-in \"Living Room TV\" at http://${TvLan.TV}:49152/description.xml; the phone's Wi-Fi is ${TvLan.HOST}/24.")
        val host = if (tv) AppHost(rule).start("${TvLan.HOST}/24", "obscured-h") else AppHost(rule).start()
        val png = File(System.getProperty("app.png") ?: if (television) "target/tv-screen.png" else "target/app-screen.png")
        println("Commands: tap TEXT | hold TEXT | type LABEL = VALUE | back | leave | return | close | show | quit")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine(lines::put)
            lines.put("quit")
        }
        while (true) {
            // What the app asked Android to open (the share sheet, say), which a phone would show.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.forEach { println("Android was asked to start: ${started(it)}") }
            println("----- screen (${png.path}) -----")
            print(host.screenText())
            host.savePng(png)
            print("> ")
            System.out.flush()
            // While the next line is awaited, Android's clock keeps pace with real time, as on a phone.
            while (lines.isEmpty()) host.runLooper(50)
            val line = lines.take().trim()
            runCatching {
                when {
                    line == "quit" || line == "exit" -> return
                    line == "close" -> return host.close()
                    line == "back" -> host.back()
                    line == "leave" -> host.moveTo(Lifecycle.State.CREATED)
                    line == "return" -> host.moveTo(Lifecycle.State.RESUMED)
                    line.startsWith("tap ") -> host.tap(line.removePrefix("tap ").trim())
                    line.startsWith("hold ") -> host.hold(line.removePrefix("hold ").trim())
                    line.startsWith("type ") && "=" in line ->
                        line.removePrefix("type ").split("=", limit = 2).let { host.type(it[0].trim(), it[1].trim()) }
                    else -> host.settle()
                }
            }.onFailure { println("! ${it.message}") }
        }
    }

    /** A started intent as text; a chooser shows what it offers to share. */
    private fun started(intent: Intent): String {
        val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: return intent.toString()
        return "${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)} (${shared.action}, ${shared.type}):\n${shared.getStringExtra(Intent.EXTRA_TEXT)}"
    }
}
