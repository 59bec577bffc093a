package media.obscured.android.data

import java.net.DatagramSocket

/**
 * Binds a datagram socket to the given [LanNetworkHandle].
 */
internal class SocketBinder(private val handle: LanNetworkHandle) : (DatagramSocket) -> Unit {
    /**
     * Lets the handle be passed wherever a socket callback is expected.
     */
    override fun invoke(socket: DatagramSocket) {
        handle.bind(socket)
    }
}
