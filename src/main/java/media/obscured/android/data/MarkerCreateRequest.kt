/*
 * Serializable request body: marker position in milliseconds, name empty by default.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkerCreateRequest(val positionMs: Long, val name: String = "")
