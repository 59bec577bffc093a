/*
 * Runs an SSDP search attempt over each route in declaration order, builds per-route multicast
 * sockets, and turns the scan counters into a final result. configureSsdpSocket creates its socket
 * through openSsdpRoute, which closes the socket if setup throws. ssdpTerminalResult picks its
 * message from the counts.
 */
package media.obscured.android.data

import java.io.Closeable
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun runSsdpRoutes(
    isCurrent: () -> Boolean,
    hasTime: () -> Boolean,
    failed: (SsdpRoute, IOException) -> Unit,
    attempt: suspend (SsdpRoute) -> Unit
) {
    for (route in SsdpRoute.entries) {
        coroutineContext.ensureActive()
        // This check runs before every route. A network change aborts the search with
        // SecurityException, while running out of time returns normally and skips the remaining
        // routes.
        if (!isCurrent()) throw SecurityException("Network changed; search again")
        if (!hasTime()) return
        try {
            attempt(route)
        } catch (exception: IOException) {
            // Only an IOException is reported for a route before the loop moves on. Any other
            // exception from attempt stops all later routes.
            failed(route, exception)
        }
    }
}

internal fun <T : Closeable> openSsdpRoute(create: () -> T, configure: (T) -> Unit): T =
    create().also { resource ->
        try {
            configure(resource)
        } catch (failure: Throwable) {
            // The resource is closed before rethrowing so that it does not leak. Callers only ever
            // receive a fully configured resource.
            resource.close()
            throw failure
        }
    }

internal fun configureSsdpSocket(
    route: SsdpRoute,
    local: Inet4Address,
    bindNetwork: (MulticastSocket) -> Unit
): MulticastSocket = openSsdpRoute(
    create = { MulticastSocket(null) },
    configure = { socket ->
        socket.reuseAddress = true
        if (route == SsdpRoute.PHYSICAL_NETWORK) bindNetwork(socket)
        socket.bind(InetSocketAddress(if (route == SsdpRoute.OS_DEFAULT) null else local, 0))
        if (route == SsdpRoute.PHYSICAL_NETWORK || route == SsdpRoute.MULTICAST_INTERFACE) {
            socket.networkInterface = NetworkInterface.getByInetAddress(local)
                ?: throw IOException("Physical interface disappeared")
        }
        socket.timeToLive = 2
        socket.soTimeout = 200
    }
)

internal fun ssdpTerminalResult(
    sent: Int,
    replies: Int,
    verified: Int,
    unsupported: Int,
    descriptionFailures: Boolean
): ProviderScanResult = when {
    // The first matching case wins. For example, verified=1 with descriptionFailures=true gives
    // COMPLETE, and replies=4, unsupported=1 with failures gives FAILED.
    sent == 0 -> ProviderScanResult(
        ProviderRunState.BLOCKED,
        "Android could not send TV searches using the available network routes. Check VPN/local-network access or use a TV description address."
    )
    verified > 0 -> ProviderScanResult(
        ProviderRunState.COMPLETE,
        "Smart-TV search completed with compatible receivers"
    )
    descriptionFailures -> ProviderScanResult(
        ProviderRunState.FAILED,
        "Devices replied, but identification or playback-service verification failed"
    )
    unsupported > 0 -> ProviderScanResult(
        ProviderRunState.COMPLETE,
        "Network devices were seen but were not compatible"
    )
    replies > 0 -> ProviderScanResult(
        ProviderRunState.COMPLETE,
        "Devices replied, but no compatible playback service was verified"
    )
    else -> ProviderScanResult(
        ProviderRunState.COMPLETE,
        "TV searches were sent, but no compatible TV replied; delivery is unverified"
    )
}
