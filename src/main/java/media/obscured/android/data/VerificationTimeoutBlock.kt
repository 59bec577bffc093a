/*
 * Runs the descriptor check for one SSDP advertisement under a shared semaphore and a time limit
 * tied to the scan deadline, passing on every device the service emits. When time runs out, it
 * increments a shared failure counter, records a diagnostic with the trace fields, and sends the
 * last device again, marked as failed.
 */
package media.obscured.android.data

import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Verifies one advertisement while holding a verifier permit, bounded by the scan
 * deadline. On timeout the failure is counted and recorded, and the last emitted
 * device is emitted again as failed.
 */
internal class VerificationTimeoutBlock(
    private val deadline: Long,
    private val descriptorFailures: ConcurrentHashMap<String, AtomicInteger>,
    private val service: UpnpDiscoveryService,
    private val trace: Map<String, Any?>,
    private val advertisement: SsdpAdvertisement,
    private val verifierLimit: Semaphore,
    private val descriptorClient: UpnpDescriptorClient,
    private val source: Inet4Address,
    private val emittedIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val compatible: AtomicInteger,
    private val incompatible: AtomicInteger,
    private val emit: suspend (CastingDevice) -> Unit
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The emit wrapper below sets this, so after a timeout it holds the last device already
        // sent, or null if none was sent.
        var lastDevice: CastingDevice? = null
        // Remaining time until four seconds past the deadline, in milliseconds.
        val timeoutMs = (deadline + 4_000_000_000L - System.nanoTime()) / 1_000_000
        // A deadline 1 s ahead allows 5,000 ms; a deadline 10 s past gives a negative value, which
        // is raised to 1 ms. A timeout yields null, and the equality check below turns that into
        // false.
        val verified = withTimeoutOrNull(timeoutMs.coerceAtLeast(1)) {
            // Time spent waiting for a permit counts against the same timeout.
            verifierLimit.withPermit {
                service.verifyAdvertisement(
                    client = descriptorClient,
                    advertisement = advertisement,
                    sourceIp = source.hostAddress.orEmpty(),
                    emittedIds = emittedIds,
                    emit = { device ->
                        lastDevice = device
                        emit(device)
                    },
                    compatible = compatible,
                    incompatible = incompatible,
                    descriptorFailures = descriptorFailures
                )
                true
            }
        } == true
        if (!verified) {
            // The counter for this key is created on first use and shared by all verifications.
            descriptorFailures.computeIfAbsent("verification_timeout") { AtomicInteger() }.incrementAndGet()
            service.diagnostics.record(
                "CastingDiscovery", "DescriptorFailed", trace + mapOf(
                    "failureCategory" to "verification_timeout", "evidenceId" to advertisement.evidenceId
                )
            )
            // If no device was sent before the timeout, nothing is sent again.
            lastDevice?.copy(
                state = CastDeviceState.FAILED_VERIFICATION,
                reason = "Playback-service verification timed out; search again",
                renderer = null
            )?.let { emit(it) }
        }
    }
}
