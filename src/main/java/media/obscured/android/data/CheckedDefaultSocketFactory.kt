/*
 * Each socket-creating overload first calls the supplied isCurrent callback and passes the call to
 * the platform default factory only when it returns true. Otherwise it throws an IOException
 * before any socket exists. The check runs on every call, so a kept factory starts refusing new
 * sockets once the callback turns false.
 */
package media.obscured.android.data

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/** The platform's default sockets, refused once the LAN they were meant for has changed. */
internal class CheckedDefaultSocketFactory(private val isCurrent: () -> Boolean) : SocketFactory() {
    /**
     * The default factory is fetched once at construction, through the inherited static
     * SocketFactory.getDefault.
     */
    private val delegate = getDefault()

    /**
     * The check runs before open, so a refused call creates nothing. Exceptions from open
     * propagate unchanged.
     */
    private fun <T> checked(open: () -> T): T {
        if (!isCurrent()) throw IOException("LAN configuration changed; search again")
        return open()
    }

    /**
     * An unconnected socket is checked only at creation. A later connect on it is not rechecked.
     */
    override fun createSocket(): Socket = checked { delegate.createSocket() }
    override fun createSocket(host: String, port: Int): Socket = checked { delegate.createSocket(host, port) }
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        checked { delegate.createSocket(host, port, localHost, localPort) }
    override fun createSocket(host: InetAddress, port: Int): Socket = checked { delegate.createSocket(host, port) }
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        checked { delegate.createSocket(address, port, localAddress, localPort) }
}
