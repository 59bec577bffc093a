/*
 * Parses a typed-in device-description URL and returns it only when every check passes; each
 * failed require throws IllegalArgumentException.
 */
package media.obscured.android.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI

internal fun validateManualLanAddress(input: String): URI {
    val value = URI(input.trim())
    require(
        value.scheme == "http" &&
            value.userInfo == null &&
            value.rawQuery == null &&
            value.fragment == null,
    ) {
        "Enter a private LAN HTTP device-description address, without a query or credentials."
    }
    val labels = value.host.orEmpty().split('.')
    require(
        labels.size == 4 &&
            labels.all { it.matches(Regex("0|[1-9][0-9]{0,2}")) && it.toInt() in 0..255 },
    ) {
        "Use the TV's private IPv4 address, not a hostname."
    }
    // -1 means no port was written.
    require(value.port == -1 || value.port in 1..65535)
    val address = InetAddress.getByName(value.host) as Inet4Address
    require(isSafeLocalReceiver(address)) { "Only a private LAN address is allowed." }
    require(value.path.isNotBlank() && value.path != "/") { "Include the TV's device-description path." }
    return value
}
