/*
 * Turns Google Cast route snapshots from a GoogleCastRouteSource into CastingDevice values during
 * one scan window, logging the start, each route and the completion to diagnostics. Each snapshot
 * gets a CastDeviceState and a user-facing reason before it is passed to emit. A receiver address
 * is kept only if it passes the local-safety check and receiverAllowed, and only ready routes
 * carry it. The source's result is returned unchanged.
 */
package media.obscured.android.data

import android.content.Context
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

class GoogleCastDiscoveryProvider(
    private val source: GoogleCastRouteSource,
    private val diagnostics: DiagnosticsStore,
    private val scanWindowMs: Long = DEFAULT_CAST_SCAN_MS,
    private val receiverAllowed: (DiscoveryScanContext, Inet4Address) -> Boolean = { context, address ->
        context.environment.handle?.permits(address) == true
    },
) : CastingDiscoveryProvider {
    constructor(context: Context, diagnostics: DiagnosticsStore) : this(
        source = AndroidGoogleCastRouteSource(context, diagnostics),
        diagnostics = diagnostics,
    )

    override val kind: DiscoveryProviderKind = DiscoveryProviderKind.GOOGLE_CAST
    override val requiresDirectLan: Boolean = false

    override suspend fun scan(context: DiscoveryScanContext, emit: suspend (CastingDevice) -> Unit): ProviderScanResult {
        diagnostics.record("CastingDiscovery", "GoogleCastStarted", mapOf("provider" to "google_cast"))
        var emitted = 0
        // The window is clamped to 250..15000 ms, so 100 becomes 250, 20000 becomes 15000 and the
        // default 12000 passes through unchanged; emitted counts only snapshots not marked
        // removed.
        val result = source.observe(scanWindowMs.coerceIn(250L, 15000L)) { snapshot ->
            if (!snapshot.removed) emitted += 1
            // The reported address is only kept when it parses as IPv4, is a safe local
            // receiver and is permitted for the current scan.
            val resolvedIp = (try {
                // IPv6 results fail the safe cast, and any lookup exception becomes null; both
                // leave the address empty.
                InetAddress.getByName(snapshot.receiverIp) as? Inet4Address
            } catch (_: Throwable) {
                null
            })
            // When the address is accepted, the snapshot's original string is kept rather than the
            // resolved address's text.
            val receiverIp = resolvedIp
                ?.takeIf { isSafeLocalReceiver(it) && receiverAllowed(context, it) }
                ?.let { snapshot.receiverIp }
                .orEmpty()
            // Order matters here: a removed or disabled route is unreachable before capability is
            // checked, and a missing address fails verification only for an enabled video route,
            // e.g. enabled, video-capable, IPv6 address gives FAILED_VERIFICATION.
            val state = when {
                snapshot.removed -> CastDeviceState.TEMPORARILY_UNREACHABLE
                !snapshot.enabled -> CastDeviceState.TEMPORARILY_UNREACHABLE
                !snapshot.videoCapable -> CastDeviceState.FOUND_NOT_SUPPORTED
                receiverIp.isBlank() -> CastDeviceState.FAILED_VERIFICATION
                else -> CastDeviceState.READY_TO_CAST
            }
            val status = when (state) {
                CastDeviceState.READY_TO_CAST -> {
                    if (snapshot.selected) {
                        "Selected in Google Cast"
                    } else {
                        "Compatible and available — press Connect to select this receiver"
                    }
                }
                CastDeviceState.TEMPORARILY_UNREACHABLE -> "Google Cast route is no longer available"
                CastDeviceState.FOUND_NOT_SUPPORTED -> "Cast route found, but it does not advertise video playback"
                CastDeviceState.FAILED_VERIFICATION -> "Cast route found, but its local receiver address could not be verified"
                else -> "Google Cast route found"
            }
            diagnostics.record("CastingDiscovery", "GoogleCastRouteSeen", mapOf(
                "scanGeneration" to context.generation,
                "provider" to "google_cast",
                "friendlyName" to sanitiseRendererName(snapshot.name),
                "protocol" to "GOOGLE_CAST",
                "routeSelected" to snapshot.selected,
                "available" to snapshot.enabled,
                "state" to state.name,
            ))
            // Only READY_TO_CAST devices carry a receiver address; every other state gets an empty
            // one.
            emit(CastingDevice(
                id = "cast:${snapshot.id}",
                nativeId = snapshot.id,
                name = sanitiseRendererName(snapshot.name),
                category = "Google Cast",
                protocol = CastProtocol.GOOGLE_CAST,
                state = state,
                reason = status,
                receiverIp = if (state == CastDeviceState.READY_TO_CAST) receiverIp else "",
                selected = snapshot.selected,
            ))
        }
        // Locale.ROOT keeps the lowercased outcome name independent of the device language.
        diagnostics.record("CastingDiscovery", "GoogleCastCompleted", mapOf(
            "provider" to "google_cast",
            "resultCategory" to if (emitted > 0) "routes_seen" else "no_routes",
            "outcome" to result.state.name.lowercase(Locale.ROOT),
            "errorCategory" to result.failureCategory,
        ))
        return result
    }
}
