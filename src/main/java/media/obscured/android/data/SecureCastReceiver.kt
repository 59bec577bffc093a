/*
 * Serializable receiver record whose four properties, including device type and security, are
 * plain strings.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SecureCastReceiver(
    val id: String,
    val name: String,
    val deviceType: String,
    val security: String,
)
