package media.obscured.android.data

import android.content.Context
import android.net.ConnectivityManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Finds servers on the LAN: one UDP query to the broadcast address of each active network, then
 * every [LanAdvertisement] that answers it within the window becomes a hint at its sender's address.
 */
class DiscoveryService(private val context: Context, private val diagnostics: DiagnosticsStore) {
    /** Where the query goes; by default the broadcast address of each IPv4 subnet of the active network. */
    @Volatile var targets: () -> List<InetSocketAddress> = ::broadcastTargets
    @Volatile var windowMs = 1_500L
    @Volatile var lastOutcome = "not_started"
        private set

    fun effectiveMethod() = "lan"

    suspend fun discover(): List<DiscoveryHint> = withContext(Dispatchers.IO) {
        val correlationId = UUID.randomUUID().toString().replace("-", "")
        val query = buildJsonObject {
            put("protocol", PROTOCOL)
            put("version", 1)
            put("correlationId", correlationId)
        }.toString().encodeToByteArray()
        val hints = linkedMapOf<String, DiscoveryHint>()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val destinations = targets()
                destinations.forEach { runCatching { socket.send(DatagramPacket(query, query.size, it)) } }
                val deadline = System.currentTimeMillis() + windowMs
                val buffer = ByteArray(4096)
                while (true) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    ensureActive()
                    // Short waits keep the search cancellable when the remembered server answers first.
                    socket.soTimeout = left.coerceAtMost(200).toInt()
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (timeout: SocketTimeoutException) {
                        continue
                    }
                    val message = runCatching {
                        responseJson.decodeFromString(LanAdvertisement.serializer(), packet.data.decodeToString(0, packet.length))
                    }.getOrNull() ?: continue
                    if (message.protocol != PROTOCOL || message.version != 1 || message.correlationId != correlationId) continue
                    val host = packet.address.hostAddress ?: continue
                    hints.getOrPut(message.serverId) {
                        DiscoveryHint(message.serverId, message.friendlyName, host, message.port, message.apiMajor, effectiveMethod())
                    }
                }
                lastOutcome = if (hints.isEmpty()) "no_servers" else "found"
                diagnostics.record("Discovery", "Completed", mapOf("targets" to destinations.size, "servers" to hints.size))
            }
        } catch (error: Exception) {
            lastOutcome = "failed"
            diagnostics.recordException("Discovery", "Failed", error)
            throw error
        }
        hints.values.toList()
    }

    private fun broadcastTargets(): List<InetSocketAddress> {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        val links = connectivity.activeNetwork?.let(connectivity::getLinkProperties)?.linkAddresses.orEmpty()
        return links.filter { it.address is Inet4Address }.map { link ->
            val address = ByteBuffer.wrap(link.address.address).int
            val host = if (link.prefixLength >= 32) 0 else -1 ushr link.prefixLength
            InetSocketAddress(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address or host).array()), PORT)
        }.distinct()
    }

    companion object {
        const val PROTOCOL = "obscured-discovery"
        const val PORT = 38271
    }
}
