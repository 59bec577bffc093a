/*
 * Configures an OkHttp builder so that LAN requests stay tied to one network configuration. The
 * socket factory receives the handle's isCurrent check and any proxy is bypassed. An interceptor
 * checks the handle before sending and again once the response arrives, and it throws an
 * IOException if the LAN changed.
 */
package media.obscured.android.data

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The connection pool keeps zero idle connections with a one-second keep-alive, so a later request
 * does not reuse a connection left over from an earlier one.
 */
internal fun OkHttpClient.Builder.withOrdinaryLanRoute(
    handle: LanNetworkHandle,
): OkHttpClient.Builder =
    socketFactory(CheckedDefaultSocketFactory(handle.isCurrent))
        .proxy(Proxy.NO_PROXY)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .addInterceptor(
            // Fails the request when the LAN changed before or while it ran.
            object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    if (!handle.isCurrent()) throw IOException("LAN configuration changed; search again")
                    val response = chain.proceed(chain.request())
                    if (!handle.isCurrent()) {
                        // Closes the response before throwing, so its body and connection are
                        // released.
                        response.close()
                        throw IOException("LAN configuration changed; search again")
                    }
                    return response
                }
            },
        )
