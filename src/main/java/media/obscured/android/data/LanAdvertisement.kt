/*
 * Serializable record of a server announced on the LAN: identifiers, display name, port, protocol
 * and API versions.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LanAdvertisement(
    val protocol: String,
    val version: Int,
    val correlationId: String,
    val serverId: String,
    val friendlyName: String,
    val port: Int,
    val apiMajor: Int,
)
