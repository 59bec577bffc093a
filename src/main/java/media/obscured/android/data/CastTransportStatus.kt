/*
 * Pairs a cast transport state with a stop reason that defaults to "unavailable".
 */
package media.obscured.android.data

data class CastTransportStatus(val state: String, val stoppedReason: String = "unavailable")
