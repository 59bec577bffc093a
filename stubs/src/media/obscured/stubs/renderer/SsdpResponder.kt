// Stand-in for a UPnP/DLNA TV renderer, written from the client's calls: the SSDP side, which
// answers M-SEARCH on 239.255.255.250:1900 with a unicast reply to the searcher.
package media.obscured.stubs.renderer

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import kotlin.concurrent.thread

/**
 * Joins the SSDP group on the interface that holds [address] and replies from [address], so the
 * reply's source is the address that LOCATION names.
 */
class SsdpResponder(
    private val address: Inet4Address,
    private val location: String,
    private val udn: String,
    private val targets: List<String>,
) {
    private val group = InetAddress.getByName("239.255.255.250")
    private var listener: MulticastSocket? = null
    private var sender: DatagramSocket? = null

    fun start() {
        val socket = MulticastSocket(null)
        socket.reuseAddress = true
        // Bound to the group, so only multicast to 239.255.255.250:1900 arrives here.
        socket.bind(InetSocketAddress(group, 1900))
        socket.joinGroup(InetSocketAddress(group, 0), NetworkInterface.getByInetAddress(address))
        listener = socket
        val replies = DatagramSocket(InetSocketAddress(address, 0))
        sender = replies
        thread(isDaemon = true, name = "renderer-ssdp") {
            val buffer = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    for (reply in answers(String(packet.data, 0, packet.length, Charsets.UTF_8))) {
                        val bytes = reply.toByteArray(Charsets.UTF_8)
                        replies.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                    }
                } catch (error: IOException) {
                    if (!socket.isClosed) System.err.println("SSDP: ${error.message}")
                }
            }
        }
    }

    fun stop() {
        listener?.close()
        sender?.close()
    }

    private fun answers(message: String): List<String> {
        val lines = message.split("\r\n")
        if (!lines[0].startsWith("M-SEARCH * HTTP/1.1")) return emptyList()
        val headers = lines.drop(1).mapNotNull { line ->
            line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().uppercase() to line.substring(it + 1).trim() }
        }.toMap()
        if (headers["MAN"]?.trim('"') != "ssdp:discover") return emptyList()
        val target = headers["ST"] ?: return emptyList()
        val matched = if (target == "ssdp:all") targets else targets.filter { it == target }
        return matched.map { st ->
            "HTTP/1.1 200 OK\r\n" +
                "CACHE-CONTROL: max-age=1800\r\n" +
                "EXT:\r\n" +
                "LOCATION: $location\r\n" +
                "SERVER: Linux UPnP/1.0 ObscuredStandInTV/1.0\r\n" +
                "ST: $st\r\n" +
                "USN: ${if (st == udn) udn else "$udn::$st"}\r\n\r\n"
        }
    }
}
