/*
 * Serializable record of a device session: connection and trust flags, CSRF token and library
 * scope.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticatedSession(
    val deviceId: String,
    val deviceName: String,
    val connected: Boolean,
    val trusted: Boolean = false,
    val csrfToken: String = "",
    val libraryScope: LibraryScope,
)
