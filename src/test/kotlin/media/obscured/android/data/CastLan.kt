package media.obscured.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * A TV stand-in in its own network namespace (stubs/netns.sh, under names of these tests' own),
 * and the phone's Wi-Fi on the veth host end as Robolectric's active network.
 */
object CastLan {
    const val HOST = "10.79.0.1"
    const val TV = "10.79.0.2"
    const val DESCRIPTION = "http://$TV:49152/description.xml"
    private val env = mapOf("TV_NETNS" to "ocast", "TV_HOST_ADDR" to "$HOST/24", "TV_NS_ADDR" to "$TV/24", "TV_HOST_IF" to "ocast-h", "TV_NS_IF" to "ocast-t")
    private var renderer: Process? = null

    /**
     * Waits for the script to finish. A non-zero exit fails the caller with the arguments it was
     * given.
     */
    private fun netns(vararg args: String) = ProcessBuilder(listOf("bash", "stubs/netns.sh") + args).inheritIO()
        .apply { environment().putAll(env) }.start().waitFor().also { check(it == 0) { "netns.sh ${args.toList()} failed" } }

    fun up() {
        netns("up")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the renderer in the namespace on this test JVM's java binary and classpath. Its
        // arguments are the TV address, its friendly name and port 49152.
        renderer = ProcessBuilder("ip", "netns", "exec", "ocast", java, "-cp", System.getProperty("java.class.path"),
            "media.obscured.stubs.renderer.RendererStandInKt", TV, "Living Room TV", "49152").inheritIO().start()
        repeat(100) {
            if (runCatching { (URL(DESCRIPTION).openConnection() as HttpURLConnection).responseCode }.getOrNull() == 200) return
            Thread.sleep(100)
        }
        error("renderer stand-in did not start")
    }

    fun down() {
        // The renderer process is stopped and waited for before the namespace it runs in is torn
        // down.
        renderer?.destroy()
        renderer?.waitFor()
        netns("down")
    }

    /** Makes the active network Wi-Fi on the veth host end, or cellular without a LAN. */
    fun phoneOn(wifi: Boolean = true) {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Clearing first makes each call replace the earlier network instead of adding a second
        // one.
        connectivity.clearAllNetworks()
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        val network = ShadowNetwork.newInstance(type)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.addNetwork(network, info)
        connectivity.setActiveNetworkInfo(info)
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        connectivity.setLinkProperties(network, LinkProperties().apply {
            interfaceName = "ocast-h"
            addLinkAddress(LinkAddress("$HOST/24"))
        })
    }
}
