/*
 * Enumerates the connection states a receiver can report.
 */
package media.obscured.android.ui

enum class ReceiverConnection {
    AVAILABLE,
    CONNECTING,
    CONNECTED,
    FAILED,
    DISCONNECTED
}
