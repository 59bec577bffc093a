/*
 * Callback that casts its held object to a WiFi MulticastLock and acquires it.
 */
package media.obscured.android.data

import android.net.wifi.WifiManager

internal class MulticastLeaseAcquire(private val lock: Any) : () -> Unit {
    override fun invoke() {
        (lock as WifiManager.MulticastLock).acquire()
    }
}
