/*
 * Has the same fields as CastSettings but no defaults, so callers must set each one.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class CastSettingsRequest(
    val enabled: Boolean,
    val consentGranted: Boolean,
    val sendRealTitle: Boolean,
    val lastReceiver: String
)
