/*
 * Serializable request carrying protocol, version and correlation identifier.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BroadcastRequest(
    val protocol: String,
    val version: Int,
    val correlationId: String,
)
