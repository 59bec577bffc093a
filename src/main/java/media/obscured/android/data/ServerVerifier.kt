/*
 * Probe builds an https base URL from the address and opens one GET to /api/v1/server over a
 * client whose trust manager records the leaf certificate instead of rejecting anything. The body
 * is read, capped at 64 KiB, before any check runs. A non-2xx status becomes an ApiException. On
 * success the body's claimed identity and certificate fingerprints must both equal those computed
 * from the recorded certificate, and apiMajor must be 1, before the endpoint is built.
 */
package media.obscured.android.data

import java.io.IOException
import java.net.Proxy
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Verifies a server on first use: it accepts whatever certificate is presented, computes the
 * identity from it, and requires the server's own public description to name that same identity.
 * The resulting endpoint carries the SPKI pin every later connection is held to.
 */
class ServerVerifier(private val diagnostics: DiagnosticsStore) {
    /** Accepts any certificate and keeps the one presented, which the checks below then hold to account. */
    private class TrustOnFirstUse : X509TrustManager {
        /**
         * Written during the TLS handshake and read by probe afterwards; only the first
         * certificate of the chain is kept, and it stays null when the chain is empty.
         */
        @Volatile var presented: X509Certificate? = null
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            presented = chain.firstOrNull()
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    suspend fun probe(
        address: ServerAddress,
        hint: DiscoveryHint? = null,
        method: String = "manual",
        timeoutMs: Long = 5_000L,
        proxy: Proxy? = null,
    ): ServerEndpoint = withContext(Dispatchers.IO) {
        val host = if (':' in address.host) "[${address.host}]" else address.host
        val baseUrl = "https://$host:${address.port}"
        val trust = TrustOnFirstUse()
        // The call timeout bounds the whole exchange, handshake and body read included.
        val client = tlsClient(trust, proxy).callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        diagnostics.record("Connection", "VerificationStarted", mapOf("method" to method, "hinted" to (hint != null)))
        try {
            client.newCall(Request.Builder().url("$baseUrl/api/v1/server").header("Accept", "application/json").build())
                .execute().use { response ->
                    val bytes = response.body?.byteStream().readBounded(64 * 1024)
                    if (!response.isSuccessful) {
                        // An unreadable error body falls back to a default ErrorResponse, so the
                        // status code still reaches the ApiException.
                        val error = runCatching { responseJson.decodeFromString(ErrorResponse.serializer(), bytes.decodeToString()) }
                            .getOrDefault(ErrorResponse())
                        throw ApiException(response.code, error.code, error.error)
                    }
                    val certificate = trust.presented ?: throw SSLPeerUnverifiedException("no server certificate")
                    val server = responseJson.decodeFromString(PublicServer.serializer(), bytes.decodeToString())
                    val identity = spkiFingerprint(certificate)
                    val certificateFingerprint = certificateFingerprint(certificate)
                    // Both values are compared ignoring case, so a body in uppercase hex still
                    // matches lowercase fingerprints.
                    if (!server.serverIdentityFingerprint.equals(identity, ignoreCase = true) ||
                        !server.currentCertificateFingerprint.equals(certificateFingerprint, ignoreCase = true)
                    ) {
                        diagnostics.record("Tls", "PeerIdentityMismatch", mapOf("serverId" to server.serverId, "method" to method))
                        throw SSLPeerUnverifiedException("presented certificate is not the server's identity")
                    }
                    // The version is checked only after the identity matches.
                    if (server.apiMajor != 1) throw IOException("Unsupported server API version ${server.apiMajor}")
                    diagnostics.record("Connection", "Verified", mapOf("serverId" to server.serverId, "method" to method))
                    ServerEndpoint(
                        serverId = server.serverId,
                        friendlyName = server.friendlyName,
                        host = address.host,
                        port = address.port,
                        baseUrl = baseUrl,
                        spkiPin = spkiPin(certificate),
                        identityFingerprint = identity,
                        certificateFingerprint = certificateFingerprint,
                        productVersion = server.productVersion,
                        discoveryMethod = method,
                    )
                }
        } finally {
            // Runs whether the probe returned or threw, evicting the idle connections in the pool.
            client.connectionPool.evictAll()
        }
    }
}
