/*
 * Pure helpers that map SDK levels and grant flags to a permission state, decide whether a VPN
 * setup may use the physical LAN, and screen IPv4 addresses as local receivers.
 */
package media.obscured.android.data

import java.net.Inet4Address

private const val ANDROID_17_API = 37
private const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

fun localNetworkPermissionPolicy(
    targetSdk: Int,
    osSdk: Int,
    granted: Boolean,
    denied: Boolean = false,
): LocalNetworkPermissionState =
    when {
        // Both the target SDK and the OS SDK must reach the constant; granted outranks denied, so
        // (37, 37, true, true) gives GRANTED.
        targetSdk < ANDROID_17_API || osSdk < ANDROID_17_API -> LocalNetworkPermissionState.NOT_REQUIRED
        granted -> LocalNetworkPermissionState.GRANTED
        denied -> LocalNetworkPermissionState.DENIED
        else -> LocalNetworkPermissionState.REQUIRED
    }

/** Behind a VPN, local casting needs a physical network handle and a permission state
 * that is either not required or granted. */
fun vpnPhysicalLanPolicy(
    permission: LocalNetworkPermissionState,
    physicalHandlePresent: Boolean,
): Boolean =
    physicalHandlePresent &&
        permission in
        setOf(
            LocalNetworkPermissionState.NOT_REQUIRED,
            LocalNetworkPermissionState.GRANTED,
        )

internal fun isPrivateOrLinkLocal(address: Inet4Address): Boolean {
    val bytes = address.address
    // Masking turns signed bytes into 0..255, so 192 (stored as -64) matches; 172.20.x.x passes,
    // while 172.32.x.x does not.
    val first = bytes[0].toInt() and 0xff
    val second = bytes[1].toInt() and 0xff
    return first == 10 ||
        (first == 172 && second in 16..31) ||
        (first == 192 && second == 168) ||
        (first == 169 && second == 254)
}

/**
 * One link-local address is refused by exact text match.
 */
internal fun isSafeLocalReceiver(address: Inet4Address): Boolean =
    isPrivateOrLinkLocal(address) &&
        !address.isAnyLocalAddress &&
        !address.isLoopbackAddress &&
        !address.isMulticastAddress &&
        address.hostAddress != "169.254.169.254"
