/*
 * Holds an IPv4 network as a packed 32-bit Int plus a prefix length. It is built from an Android
 * LinkAddress or from an address string with a prefix, and it tests whether an address falls
 * inside the subnet.
 */
package media.obscured.android.data

import android.net.LinkAddress
import java.net.Inet4Address
import java.net.InetAddress

data class Ipv4Subnet(
    val network: Int,
    val prefixLength: Int,
) {
    fun contains(address: Inet4Address): Boolean {
        val value = address.address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
        // Netmask with the top prefixLength bits set; a zero prefix matches everything.
        val mask = if (prefixLength == 0) 0 else (-1 shl (32 - prefixLength))
        // Both sides are masked, so any host bits stored in network are ignored.
        return (value and mask) == (network and mask)
    }

    companion object {
        fun from(linkAddress: LinkAddress): Ipv4Subnet? {
            val address = linkAddress.address as? Inet4Address ?: return null
            if (linkAddress.prefixLength !in 0..32) return null
            // Host bits are kept as given, because contains masks them off.
            val network = address.address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
            return Ipv4Subnet(network, linkAddress.prefixLength)
        }

        fun parse(
            address: String,
            prefixLength: Int,
        ): Ipv4Subnet? {
            // Parse failures and non-IPv4 results both return null.
            val inet = runCatching { InetAddress.getByName(address) as? Inet4Address }
                .getOrNull()
                ?: return null
            if (prefixLength !in 0..32) return null
            val value = inet.address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
            return Ipv4Subnet(value, prefixLength)
        }
    }
}
