/*
 * Starts an SSDP discovery scan over a LAN handle's routes by gathering all shared scan state into
 * one route task. The constructor only stores references. The Ref holders, atomic counters,
 * concurrent sets and maps, job list and semaphore are the same objects the caller holds, so
 * anything recorded through them stays visible to the caller after the scan. The scan method picks
 * a local address and passes runSsdpRoutes four things: a currency check, a deadline check, a
 * failure logger and the task's run method as the per-route attempt.
 */
package media.obscured.android.data

import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/**
 * Has no logic besides scan. Every field is passed straight through, either to ScanRouteTask or to
 * the failure logger.
 */
internal class UpnpDiscoveryScanRoutes(
    private val handle: LanNetworkHandle,
    private val deadline: Long,
    private val service: UpnpDiscoveryService,
    private val trace: Map<String, Any?>,
    private val socketStage: Ref.ObjectRef<String>,
    private val routeName: Ref.ObjectRef<String>,
    private val transmissions: DiscoveryTransmissionCount,
    private val responses: AtomicInteger,
    private val boundedWindow: Long,
    private val nextAttempt: Ref.IntRef,
    private val seenLocations: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val attemptOffsets: List<Long>,
    private val rejectedPackets: Ref.IntRef,
    private val scanSalt: String,
    private val rejectionCounts: ConcurrentHashMap<String, AtomicInteger>,
    private val duplicates: AtomicInteger,
    private val jobs: ArrayList<Job>,
    private val descriptorFailures: ConcurrentHashMap<String, AtomicInteger>,
    private val verifierLimit: Semaphore,
    private val descriptorClient: UpnpDescriptorClient,
    private val emittedIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val compatible: AtomicInteger,
    private val incompatible: AtomicInteger,
    private val emit: suspend (CastingDevice) -> Unit,
) {
    /**
     * Builds a single ScanRouteTask on each call and passes its run method as a bound reference,
     * so every attempt that runSsdpRoutes makes goes through that one task object. The failure
     * logger adds route and failedStage to a new map made from trace and leaves trace itself
     * unchanged.
     */
    suspend fun scan(scope: CoroutineScope) {
        // Takes the first local address. If the list is empty, the scan fails with an IOException
        // before runSsdpRoutes is called.
        val address = handle.localAddresses.firstOrNull()
            ?: throw IOException("Physical LAN has no usable IPv4 address")
        // deadline must be in System.nanoTime units for hasTime to work. Failures are logged
        // with whatever socketStage holds at that moment. The route name uses Locale.ROOT so the
        // key does not change with the device language.
        runSsdpRoutes(
            isCurrent = handle.isCurrent,
            hasTime = { System.nanoTime() < deadline },
            failed = { route, error ->
                service.diagnostics.recordException(
                    "CastingDiscovery",
                    "SsdpRouteFailed",
                    error,
                    trace + mapOf("route" to route.name.lowercase(Locale.ROOT), "failedStage" to socketStage.element),
                )
            },
            attempt = ScanRouteTask(
                routeName,
                transmissions,
                responses,
                deadline,
                boundedWindow,
                nextAttempt,
                socketStage,
                service,
                trace,
                address,
                handle,
                seenLocations,
                scope,
                attemptOffsets,
                rejectedPackets,
                scanSalt,
                rejectionCounts,
                duplicates,
                jobs,
                descriptorFailures,
                verifierLimit,
                descriptorClient,
                emittedIds,
                compatible,
                incompatible,
                emit,
            )::run,
        )
    }
}
