/*
 * Categories of local-network reachability, ranging from ready Wi-Fi or Ethernet to unavailable.
 */
package media.obscured.android.data

enum class LanCategory {
    READY_WIFI,
    READY_ETHERNET,
    VPN_WITH_PHYSICAL_LAN,
    VPN_ONLY,
    CELLULAR_ONLY,
    CAPTIVE_OR_ISOLATED,
    NO_LOCAL_ROUTE,
    UNAVAILABLE,
}
