/*
 * Enumerates receiver actions: connect, cast, choose media, or unavailable.
 */
package media.obscured.android.ui

internal enum class ReceiverAction {
    CONNECT,
    CAST,
    CHOOSE_MEDIA,
    UNAVAILABLE
}
