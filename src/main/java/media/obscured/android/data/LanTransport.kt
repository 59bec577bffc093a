/*
 * Kinds of network link a LAN handle can be tied to.
 */
package media.obscured.android.data

enum class LanTransport { WIFI, ETHERNET }
