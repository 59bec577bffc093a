package media.obscured.android.data

import android.net.wifi.WifiManager
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MulticastLock.release. A receiver of any other type fails when invoked.
 */
internal class MulticastLeaseRelease(receiver: Any) :
    FunctionReferenceImpl(0, receiver, WifiManager.MulticastLock::class.java, "release", "release()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as WifiManager.MulticastLock).release()
    }
}
