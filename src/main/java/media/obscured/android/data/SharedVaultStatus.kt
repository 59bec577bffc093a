/*
 * Serializable vault-sharing status; fields absent from decoded input fall back to false, zero and
 * empty.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedVaultStatus(
    val acceptingDevice: Boolean = false,
    val expiresUnixMs: Long = 0,
    val protocol: String = "",
)
