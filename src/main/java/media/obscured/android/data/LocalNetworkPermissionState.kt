/*
 * States of the local-network permission, including the case where none is needed.
 */
package media.obscured.android.data

enum class LocalNetworkPermissionState {
    NOT_REQUIRED,
    GRANTED,
    REQUIRED,
    DENIED
}
