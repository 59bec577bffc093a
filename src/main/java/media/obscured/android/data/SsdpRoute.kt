/*
 * Four named SSDP route choices, the last being the operating system default.
 */
package media.obscured.android.data

enum class SsdpRoute {
    PHYSICAL_NETWORK,
    LOCAL_ADDRESS,
    MULTICAST_INTERFACE,
    OS_DEFAULT,
}
