/*
 * Ties one Android Network to its transport and allowed IPv4 subnets, so that sockets, name
 * lookups and address checks all go through that network, and resolve drops any non-IPv4 results.
 */
package media.obscured.android.data

import android.net.Network
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.UnknownHostException
import javax.net.SocketFactory

class LanNetworkHandle(
    internal val network: Network,
    internal val transport: LanTransport,
    private val subnets: List<Ipv4Subnet>,
    internal val interfaceName: String = "",
    internal val localAddresses: List<Inet4Address> = emptyList(),
    internal val isCurrent: () -> Boolean = { true }
) {
    val socketFactory: SocketFactory get() = network.socketFactory

    fun bind(socket: DatagramSocket) {
        network.bindSocket(socket)
    }

    @Throws(UnknownHostException::class)
    fun resolve(host: String): List<Inet4Address> =
        network.getAllByName(host).filterIsInstance<Inet4Address>()

    // True only if isSafeLocalReceiver accepts the address and some listed subnet contains it;
    // with an empty subnets list this is always false.
    fun permits(address: Inet4Address): Boolean =
        isSafeLocalReceiver(address) && subnets.any { it.contains(address) }
}
