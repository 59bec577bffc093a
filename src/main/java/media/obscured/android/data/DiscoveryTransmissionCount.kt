/*
 * Counts transmissions. The sent count rises only after send returns, so a send that throws is not
 * counted.
 */
package media.obscured.android.data

internal class DiscoveryTransmissionCount {
    var sent = 0
        private set
    fun transmit(send: () -> Unit) { send(); sent++ }
}
