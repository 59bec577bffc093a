/*
 * Runs SSDP discovery on one network route. run sends the M-SEARCH bursts whose offsets from the
 * scan start have passed, then reads datagrams until the deadline and passes each one to accept.
 * accept keeps only 200 replies and alive NOTIFYs from permitted IPv4 sources, counts rejections
 * by reason, and drops locations already in the shared seenLocations set. For each new location it
 * launches one VerificationTimeoutBlock. The Ref and atomic fields are state the caller shares
 * across routes, so routeName, socketStage and nextAttempt stay readable after a route throws.
 */
package media.obscured.android.data

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentHashMap.KeySetView
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** SSDP search targets of a full UPnP scan: renderers, their AVTransport, and Samsung's own target. */
internal val searchTargets: List<String> = listOf(
    "urn:schemas-upnp-org:device:MediaRenderer:1",
    "urn:schemas-upnp-org:service:AVTransport:1",
    "urn:samsung.com:device:RemoteControlReceiver:1",
)

/**
 * The standard SSDP multicast group; every M-SEARCH goes to it on port 1900.
 */
private val SSDP_GROUP: InetAddress = InetAddress.getByName("239.255.255.250")

/**
 * One SSDP route: opens its socket, sends the M-SEARCH bursts still due (nextAttempt is shared,
 * so a failed route hands the rest to the next one), and reads replies until the deadline. Each
 * new permitted location is verified in its own job under the verifier limit.
 */
internal class ScanRouteTask(
    private val routeName: Ref.ObjectRef<String>,
    private val transmissions: DiscoveryTransmissionCount,
    private val responses: AtomicInteger,
    private val deadline: Long,
    private val boundedWindow: Long,
    private val nextAttempt: Ref.IntRef,
    private val socketStage: Ref.ObjectRef<String>,
    private val service: UpnpDiscoveryService,
    private val trace: Map<String, Any?>,
    private val address: Inet4Address,
    private val handle: LanNetworkHandle,
    private val seenLocations: KeySetView<String, Boolean>,
    private val scope: CoroutineScope,
    private val attemptOffsets: List<Long>,
    private val rejectedPackets: Ref.IntRef,
    private val scanSalt: String,
    private val rejectionCounts: ConcurrentHashMap<String, AtomicInteger>,
    private val duplicates: AtomicInteger,
    private val jobs: ArrayList<Job>,
    private val descriptorFailures: ConcurrentHashMap<String, AtomicInteger>,
    private val verifierLimit: Semaphore,
    private val descriptorClient: UpnpDescriptorClient,
    private val emittedIds: KeySetView<String, Boolean>,
    private val compatible: AtomicInteger,
    private val incompatible: AtomicInteger,
    private val emit: suspend (CastingDevice) -> Unit,
) {
    // Any exception other than a receive timeout leaves run, including the SecurityException
    // raised on a network change.
    suspend fun run(route: SsdpRoute) {
        routeName.element = route.name.lowercase(Locale.ROOT)
        // If configuring the socket throws, the stage stays "open"; after that it moves between
        // "send" and "receive".
        socketStage.element = "open"
        // deadline is in nanoTime units and boundedWindow is in ms, so with a 3000 ms window the
        // scan start is deadline minus 3_000_000_000 ns.
        val startedAt = deadline - boundedWindow * 1_000_000
        configureSsdpSocket(route, address, SocketBinder(handle)).use { socket ->
            val buffer = ByteArray(8192)
            while (System.nanoTime() < deadline) {
                coroutineContext.ensureActive()
                if (!handle.isCurrent()) throw SecurityException("Network changed; search again")
                // Sends every burst that is already due, back to back. With offsets [0, 500, 1000]
                // ms and nextAttempt 0 at 600 ms, bursts 1 and 2 go out now, and burst 3 waits
                // until 1000 ms.
                while (nextAttempt.element < attemptOffsets.size &&
                    System.nanoTime() >= startedAt + attemptOffsets[nextAttempt.element] * 1_000_000
                ) {
                    socketStage.element = "send"
                    // One datagram per target of service.searchTargets, so three targets make
                    // three sends per burst.
                    service.searchTargets.forEach { target ->
                        val message = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $target\r\n\r\n"
                            .toByteArray(Charsets.US_ASCII)
                        transmissions.transmit { socket.send(DatagramPacket(message, message.size, SSDP_GROUP, 1900)) }
                    }
                    // If a send throws, this increment is skipped, so the same burst is still due
                    // for the next user of nextAttempt.
                    nextAttempt.element += 1
                    // Recorded after the increment, so the attempt number is 1-based.
                    service.diagnostics.record("CastingDiscovery", "SsdpSearchSent", trace + mapOf("route" to routeName.element, "attempt" to nextAttempt.element))
                }
                socketStage.element = "receive"
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    // A timeout loops back to recheck the deadline, the network and any due
                    // bursts.
                    continue
                }
                accept(packet)
            }
        }
    }

    // Counts the total and a per-reason tally. It returns Unit, so accept can write return
    // reject(...).
    private fun reject(reason: String) {
        rejectedPackets.element += 1
        rejectionCounts.computeIfAbsent(reason) { AtomicInteger() }.incrementAndGet()
    }

    private fun accept(packet: DatagramPacket) {
        val source = packet.address as? Inet4Address
        if (source == null || !handle.permits(source)) return reject("source_not_permitted")
        // ISO_8859_1 maps every byte to one char, so any payload decodes. Lines split on CRLF or a
        // bare LF.
        val lines = String(packet.data, packet.offset, packet.length, Charsets.ISO_8859_1).split("\r\n", "\n")
        val start = lines.first().trim()
        val notification = start.startsWith("NOTIFY ", ignoreCase = true)
        // "HTTP/1.1 200 OK" matches. "HTTP/1.1 404 Not Found", other clients' M-SEARCH and
        // "HTTP/1.1 2000" do not.
        if (!notification && !Regex("HTTP/1\\.[01] 200\\b.*", RegexOption.IGNORE_CASE).matches(start)) return reject("not_a_reply")
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().uppercase(Locale.ROOT) to it.substringAfter(':').trim() }
        if (notification && headers["NTS"] != "ssdp:alive") return reject("not_alive")
        val location = headers["LOCATION"]?.takeIf { it.isNotBlank() && it.length <= 512 } ?: return reject("missing_location")
        // Counted before deduplication, so duplicates are included here.
        responses.incrementAndGet()
        // seenLocations is shared, so a location already found on another route counts as a
        // duplicate, not a rejection.
        if (!seenLocations.add(location)) {
            duplicates.incrementAndGet()
            return
        }
        // Gives 12 hex characters from the first 6 bytes of the digest. The record below carries
        // this id in place of the location.
        val evidenceId = MessageDigest.getInstance("SHA-256").digest("$scanSalt:$location".toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        // ST comes from an M-SEARCH reply and NT from a NOTIFY; when neither header is present it
        // is empty.
        val advertisement = SsdpAdvertisement(headers["ST"] ?: headers["NT"].orEmpty(), location, headers["USN"].orEmpty(), notification, evidenceId)
        service.diagnostics.record("CastingDiscovery", "SsdpReply", trace + mapOf("route" to routeName.element, "evidenceId" to evidenceId))
        // Verification runs in its own coroutine in scope, so the receive loop keeps reading.
        jobs += scope.launch {
            VerificationTimeoutBlock(
                deadline, descriptorFailures, service, trace, advertisement, verifierLimit, descriptorClient, source,
                emittedIds, compatible, incompatible, emit,
            ).invoke(this)
        }
    }
}
