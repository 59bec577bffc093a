/*
 * Serializable wrapper that carries a single name string for an update request.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class NameUpdateRequest(val name: String)
