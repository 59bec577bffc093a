package media.obscured.android.data

/**
 * Only Wi-Fi and Ethernet are modelled as LAN transports.
 */
internal enum class LanTransport { WIFI, ETHERNET }
