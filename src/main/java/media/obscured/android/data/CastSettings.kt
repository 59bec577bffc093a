/*
 * Serializable cast preferences; the defaults are all false, with an empty last receiver.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class CastSettings(
    val enabled: Boolean = false,
    val consentGranted: Boolean = false,
    val sendRealTitle: Boolean = false,
    val lastReceiver: String = ""
)
