package media.obscured.android.data

import android.content.Context
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import media.obscured.android.BuildConfig

/**
 * The demo overlay route: with a ZeroTier network configured, server traffic goes through the
 * local ZeroTier node's SOCKS5 port. Off (direct connections) while no network id is built in.
 */
class ZeroTierDemoTransport private constructor(private val networkId: String) {
    val enabled: Boolean get() = networkId.isNotEmpty()

    fun proxyFor(address: ServerAddress): Proxy =
        if (enabled) Proxy(Proxy.Type.SOCKS, InetSocketAddress(InetAddress.getLoopbackAddress(), SOCKS_PORT)) else Proxy.NO_PROXY

    fun activeProxyFor(address: ServerAddress): Proxy? = if (enabled) proxyFor(address) else null

    companion object {
        private const val SOCKS_PORT = 1080

        @Volatile private var instance: ZeroTierDemoTransport? = null

        fun get(context: Context): ZeroTierDemoTransport =
            instance ?: synchronized(this) { instance ?: ZeroTierDemoTransport(BuildConfig.ZEROTIER_NETWORK_ID).also { instance = it } }
    }
}
