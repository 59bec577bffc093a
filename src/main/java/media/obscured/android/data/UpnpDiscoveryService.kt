/*
 * Finds smart TVs and DIAL devices on the local network over SSDP and reports each one as a
 * CastingDevice row through the caller's emit callback. scan moves to the IO dispatcher and calls
 * scanUpnp, which holds a Wi-Fi multicast lease, builds a LAN-routed HTTP client and passes
 * per-scan counters, dedup sets and a job list to UpnpDiscoveryScanRoutes, then waits for every
 * job. verifyAdvertisement handles one advertisement: it fetches the device description, filters
 * and dedupes it, and, for media renderers, probes playback support, updating the shared counters
 * that scanUpnp turns into the final result. The identityOnly flag switches the whole service to
 * DIAL mode, which changes its kind, search target and id prefix and never probes renderers.
 */
package media.obscured.android.data

import android.content.Context
import android.net.wifi.WifiManager
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * With identityOnly true the service only identifies DIAL devices and reports them as detected but
 * not playable; otherwise it discovers UPnP media renderers and checks whether they can play
 * media.
 */
class UpnpDiscoveryService(
    private val appContext: Context,
    internal val diagnostics: DiagnosticsStore,
    private val scanWindowMs: Long,
    private val identityOnly: Boolean = false
) : CastingDiscoveryProvider {
    /**
     * Uses the application context, a 12 000 ms scan window and the default non-DIAL mode.
     */
    constructor(
        context: Context,
        diagnostics: DiagnosticsStore
    ) : this(context.applicationContext, diagnostics, 12_000)
    override val kind = if (identityOnly) DiscoveryProviderKind.DIAL else DiscoveryProviderKind.SMART_TV_UPNP

    /**
     * The fully qualified name reaches the package-level list, because this property's own name
     * shadows it.
     */
    internal val searchTargets: List<String> =
        if (identityOnly) listOf("urn:dial-multiscreen-org:service:dial:1") else media.obscured.android.data.searchTargets

    override val requiresDirectLan = true

    override suspend fun scan(
        context: DiscoveryScanContext,
        emit: suspend (CastingDevice) -> Unit
    ): ProviderScanResult = withContext(Dispatchers.IO) {
        scanUpnp(context, diagnostics, emit)
    }

    /**
     * emittedIds is shared across all advertisements of one scan, so each device id yields at most
     * one row. compatible, incompatible and descriptorFailures are the same objects scanUpnp reads
     * once the scan ends.
     */
    internal suspend fun verifyAdvertisement(
        client: UpnpDescriptorClient,
        advertisement: SsdpAdvertisement,
        sourceIp: String,
        emittedIds: MutableSet<String>,
        emit: suspend (CastingDevice) -> Unit,
        compatible: AtomicInteger,
        incompatible: AtomicInteger,
        descriptorFailures: ConcurrentHashMap<String, AtomicInteger>
    ) {
        diagnostics.record(
            "CastingDiscovery",
            "IdentificationStarted",
            mapOf("evidenceId" to advertisement.evidenceId)
        )
        val description = try {
            client.fetch(advertisement, sourceIp)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any exception that is not a UpnpDescriptorVerificationException falls into the
            // "unexpected_failure" bucket.
            val category = (error as? UpnpDescriptorVerificationException)
                ?.category ?: "unexpected_failure"
            diagnostics.recordException(
                "CastingDiscovery",
                "DescriptorException",
                error,
                mapOf(
                    "failureCategory" to category,
                    "evidenceId" to advertisement.evidenceId
                )
            )
            // The map exists only for one scan, so DescriptorFailed is logged once per category
            // per scan. For example, three timeouts in the same category give one log entry and a
            // counter of 3. Any entry here also makes scanUpnp report descriptor failures.
            val firstFailure = descriptorFailures
                .computeIfAbsent(category) { AtomicInteger(0) }
                .incrementAndGet() == 1
            if (firstFailure) {
                diagnostics.record(
                    "CastingDiscovery",
                    "DescriptorFailed",
                    mapOf("failureCategory" to category, "outcome" to "rejected")
                )
            }
            // The id is keyed on the source IP and the location's hash. Repeated replies for the
            // same location therefore give one row, while different locations from the same IP
            // give separate rows.
            val deviceId = "upnp:unverified:${sourceIp}:${advertisement.location.hashCode()}"
            if (emittedIds.add(deviceId)) {
                val isSamsung = advertisement.target.contains("samsung", ignoreCase = true)
                val failureName = if (isSamsung) {
                    // The SSDP target only hints at the vendor; the descriptor could not be read.
                    "Samsung device ($sourceIp)"
                } else {
                    "Network device ($sourceIp)"
                }
                val failureReason = if (category == "parser_configuration") {
                    // The device answered SSDP; only the local XML reader could not be set up.
                    "Device detected; the app could not initialise its XML reader"
                } else {
                    "Device detected; identification failed ($category)"
                }
                reportDevice(
                    advertisement,
                    emit,
                    CastingDevice(
                    id = deviceId,
                    nativeId = deviceId,
                    name = failureName,
                    category = "Network device / UPnP",
                    protocol = CastProtocol.UPNP_DIAGNOSTIC,
                    state = CastDeviceState.FAILED_VERIFICATION,
                    reason = failureReason
                ))
            }
            return
        }
        // In DIAL mode, a device with no DIAL evidence in either the SSDP target or the described
        // service types is dropped silently, without a row or a counter change.
        if (
            identityOnly &&
            !advertisement.target.contains("dial-multiscreen-org", ignoreCase = true) &&
            description.serviceTypes.none {
                it.contains("dial-multiscreen-org", ignoreCase = true)
            }
        ) {
            return
        }
        val prefix = if (identityOnly) "dial" else "upnp"
        // The prefix keeps DIAL and UPnP ids distinct for the same UDN. A second advertisement of
        // the same UDN in this scan, for example under another search target, is only logged as
        // merged.
        val deviceId = "$prefix:${description.udn}"
        if (!emittedIds.add(deviceId)) {
            diagnostics.record(
                "CastingDiscovery",
                "DeviceDuplicate",
                mapOf("outcome" to "merged")
            )
            return
        }
        diagnostics.record(
            "CastingDiscovery",
            "DeviceIdentity",
            mapOf(
                "evidenceId" to advertisement.evidenceId,
                "friendlyName" to description.friendlyName,
                "manufacturer" to description.manufacturer,
                "model" to description.modelName,
                "serviceTypes" to description.serviceTypes.joinToString(","),
                "classification" to description.kind.name,
                "reason" to description.reason
            )
        )
        val renderer = description.renderer
        // Filtered devices are logged but counted as neither compatible nor incompatible.
        if (!showDiscoveredDevice(description)) {
            diagnostics.record(
                "CastingDiscovery",
                "NonReceiverFiltered",
                mapOf(
                    "classification" to description.kind.name,
                    "evidenceId" to advertisement.evidenceId
                )
            )
            return
        }
        // Blank parts are dropped. A manufacturer "Maker" with an empty model gives "Maker", and
        // both present give "Maker · Model".
        val model = listOf(description.manufacturer, description.modelName)
            .filter(String::isNotBlank)
            .joinToString(" · ")
        // Renderers get two rows with the same id: a VERIFYING row right away, then the final
        // state once the capability probe returns.
        if (renderer != null && !identityOnly) {
            reportDevice(
                advertisement,
                emit,
                CastingDevice(
                id = deviceId,
                nativeId = description.udn,
                name = description.friendlyName,
                category = "Smart TV / DLNA · $model",
                protocol = CastProtocol.UPNP_MEDIA_RENDERER,
                state = CastDeviceState.VERIFYING,
                reason = "Checking playback support…",
                receiverIp = sourceIp
            ))
            val verification = client.verifyCapabilities(
                renderer = renderer,
                evidenceId = advertisement.evidenceId
            )
            // The renderer is attached only when it is ready, and it carries the verified MIME
            // types in place of the described ones.
            val capableRenderer = if (verification.ready) {
                renderer.copy(supportedMimeTypes = verification.mimeTypes)
            } else {
                null
            }
            // ready is checked first, so a result that is both ready and failed counts as
            // READY_TO_CAST.
            val state = when {
                verification.ready -> CastDeviceState.READY_TO_CAST
                verification.failed -> CastDeviceState.FAILED_VERIFICATION
                else -> CastDeviceState.FOUND_NOT_SUPPORTED
            }
            if (verification.ready) {
                compatible.incrementAndGet()
            } else {
                incompatible.incrementAndGet()
                // Failed probes add a "capability_failed" entry, which also makes
                // descriptorFailures non-empty for the final result.
                if (verification.failed) {
                    descriptorFailures
                        .computeIfAbsent("capability_failed") { AtomicInteger() }
                        .incrementAndGet()
                }
            }
            diagnostics.record(
                "CastingDiscovery",
                "DeviceClassified",
                mapOf(
                    "classification" to if (verification.ready) {
                        "media_renderer_ready"
                    } else {
                        "media_renderer_unavailable"
                    },
                    "outcome" to state.name.lowercase()
                )
            )
            reportDevice(
                advertisement,
                emit,
                CastingDevice(
                id = deviceId,
                nativeId = description.udn,
                name = description.friendlyName,
                category = "Smart TV / DLNA · $model",
                protocol = CastProtocol.UPNP_MEDIA_RENDERER,
                state = state,
                reason = verification.reason,
                receiverIp = sourceIp,
                renderer = capableRenderer
            ))
            return
        }
        // This path covers non-renderers and every device in DIAL mode; all are counted as
        // incompatible and shown as diagnostic rows.
        incompatible.incrementAndGet()
        diagnostics.record(
            "CastingDiscovery",
            "DeviceClassified",
            mapOf("classification" to "diagnostic_only", "outcome" to "unsupported")
        )
        reportDevice(
            advertisement,
            emit,
            CastingDevice(
            id = deviceId,
            nativeId = description.udn,
            name = description.friendlyName,
            category = listOf(diagnosticCategory(description.kind), model)
                .filter(String::isNotBlank)
                .joinToString(" · "),
            protocol = CastProtocol.UPNP_DIAGNOSTIC,
            state = CastDeviceState.FOUND_NOT_SUPPORTED,
            reason = if (identityOnly) {
                "TV detected. This discovery service does not provide media playback; another supported TV connection is needed."
            } else {
                description.reason
            },
            receiverIp = sourceIp
        ))
        if (identityOnly) {
            diagnostics.record(
                "CastingDial",
                "IdentityResolved",
                mapOf("outcome" to "detected_not_playable")
            )
        }
    }

    /**
     * The row state is logged before each emit, so the diagnostics show every state a row passed
     * through, including the intermediate VERIFYING state.
     */
    private suspend fun reportDevice(
        advertisement: SsdpAdvertisement,
        emit: suspend (CastingDevice) -> Unit,
        device: CastingDevice
    ) {
        diagnostics.record(
            "CastingDiscovery",
            "DeviceRowState",
            mapOf(
                "evidenceId" to advertisement.evidenceId,
                "state" to device.state.name,
                "selected" to device.selected
            )
        )
        emit(device)
    }

    /**
     * One SSDP scan over the scan's LAN handle, bounded by the scan window: a multicast lease is
     * held while it runs, replies are verified in parallel (at most four at a time) and the
     * counters decide the provider result.
     */
    private suspend fun scanUpnp(
        context: DiscoveryScanContext,
        diagnostics: DiagnosticsStore,
        emit: suspend (CastingDevice) -> Unit,
    ): ProviderScanResult {
        // Without a LAN handle, nothing is sent and the provider reports BLOCKED.
        val handle = context.environment.handle
            ?: return ProviderScanResult(ProviderRunState.BLOCKED, "No eligible physical LAN")
        // The window is clamped to 1–15 s. The default 12 000 stays as it is, 20 000 becomes 15
        // 000 and 500 becomes 1 000. The deadline is in nanoseconds, hence the factor of 1 000
        // 000.
        val window = scanWindowMs.coerceIn(1_000L, 15_000L)
        val deadline = System.nanoTime() + window * 1_000_000
        val trace = mapOf<String, Any?>(
            "provider" to kind.name.lowercase(),
            "transport" to handle.transport.name.lowercase(),
            "generation" to context.generation,
        )
        // The lock is not reference-counted, so one release frees it however many times it was
        // acquired. If no WifiManager is available, there is no lease.
        val lock = (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("obscured-ssdp")?.apply { setReferenceCounted(false) }
        val lease = lock?.let { MulticastLease(MulticastLeaseAcquire(it), { it.isHeld }, MulticastLeaseRelease(it)) }
        // The lease is acquired inside this call. The logged flag is false when there is no lease
        // or the acquire fails.
        diagnostics.record("CastingDiscovery", "SsdpStarted", trace + mapOf("multicastLease" to (lease?.acquire() == true)))
        val transmissions = DiscoveryTransmissionCount()
        val responses = AtomicInteger()
        val compatible = AtomicInteger()
        val incompatible = AtomicInteger()
        val duplicates = AtomicInteger()
        val rejectedPackets = Ref.IntRef()
        val rejectionCounts = ConcurrentHashMap<String, AtomicInteger>()
        val descriptorFailures = ConcurrentHashMap<String, AtomicInteger>()
        val jobs = ArrayList<Job>()
        // Descriptor fetches go out over the scan's LAN handle with redirects turned off, a 3 s
        // connect, 4 s read and 8 s overall call limit, and an endpoint policy bound to the same
        // handle.
        val descriptorClient = UpnpDescriptorClient(
            OkHttpClient.Builder()
                .withOrdinaryLanRoute(handle)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .build(),
            PinnedLanEndpointPolicy(handle),
            diagnostics,
        )
        try {
            coroutineScope {
                // Each scan gets fresh state: a new random UUID, empty key sets, the send offsets
                // 0, 1 000 and 3 000 ms, and a four-permit semaphore that bounds parallel
                // verification.
                UpnpDiscoveryScanRoutes(
                    handle, deadline, this@UpnpDiscoveryService, trace, Ref.ObjectRef<String>().apply { element = "open" },
                    Ref.ObjectRef<String>().apply { element = "" }, transmissions, responses, window, Ref.IntRef(),
                    ConcurrentHashMap.newKeySet(), listOf(0L, 1_000L, 3_000L), rejectedPackets, UUID.randomUUID().toString(),
                    rejectionCounts, duplicates, jobs, descriptorFailures, Semaphore(4), descriptorClient,
                    ConcurrentHashMap.newKeySet(), compatible, incompatible, emit,
                ).scan(this)
                // Waits for every job added to the shared list before coroutineScope returns, so
                // the counters are final when they are read below.
                jobs.joinAll()
            }
        } finally {
            // The finally block releases the lease even when the scan is cancelled or throws.
            lease?.release()
        }
        diagnostics.record(
            "CastingDiscovery",
            "SsdpCompleted",
            trace + mapOf(
                "sent" to transmissions.sent,
                "replies" to responses.get(),
                "duplicates" to duplicates.get(),
                "rejected" to rejectedPackets.element,
                "rejections" to rejectionCounts.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" },
                "compatible" to compatible.get(),
                "incompatible" to incompatible.get(),
            ),
        )
        // The terminal state comes from the send, reply and classification counts, plus whether
        // any descriptor or capability failure was recorded.
        return ssdpTerminalResult(transmissions.sent, responses.get(), compatible.get(), incompatible.get(), descriptorFailures.isNotEmpty())
    }
}
