package media.obscured.android.data

import java.io.IOException
import java.net.Proxy
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

/** Colon-separated uppercase hex, 95 characters for SHA-256. */
internal fun colonHex(bytes: ByteArray) = bytes.joinToString(":") { "%02X".format(it) }

/** The server's identity: SHA-256 over the certificate's SubjectPublicKeyInfo. */
fun spkiFingerprint(certificate: X509Certificate) = colonHex(sha256(certificate.publicKey.encoded))

fun certificateFingerprint(certificate: X509Certificate) = colonHex(sha256(certificate.encoded))

fun spkiPin(certificate: X509Certificate) = "sha256/" + Base64.getEncoder().encodeToString(sha256(certificate.publicKey.encoded))

/** Trusts exactly the server whose key matches the pin taken when it was verified; no CA is consulted. */
class PinnedTrustManager(private val spkiPin: String) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        throw CertificateException("client certificates are not trusted")

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        val leaf = chain.firstOrNull() ?: throw CertificateException("no server certificate")
        if (spkiPin(leaf) != spkiPin) throw CertificateException("server key does not match the pinned identity")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/** An OkHttp client that speaks TLS only to the holder of [trustManager]'s key. */
internal fun tlsClient(trustManager: X509TrustManager, proxy: Proxy?): OkHttpClient.Builder {
    val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), SecureRandom()) }
    return OkHttpClient.Builder()
        .sslSocketFactory(context.socketFactory, trustManager)
        // The certificate names an identity, not this address; the key pin is what is checked.
        .hostnameVerifier { _, _ -> true }
        .apply { if (proxy != null) proxy(proxy) }
        .connectTimeout(10, TimeUnit.SECONDS)
        // Long enough for the 30 s long poll of waitSecureCastCommand.
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
}

private val Call.trace get() = request().tag(CastRequestTrace::class.java)

/**
 * The pinned server client. Its event listener and network interceptor fill each traced cast
 * request's [CastRequestTrace]: how far the exchange got, the server's request id, and the cast
 * session the server created.
 */
fun secureServerClient(diagnostics: DiagnosticsStore, trustManager: PinnedTrustManager, proxy: Proxy?): OkHttpClient =
    tlsClient(trustManager, proxy)
        .eventListener(object : EventListener() {
            override fun requestHeadersEnd(call: Call, request: Request) {
                call.trace?.requestHeadersSent?.set(true)
            }

            override fun responseHeadersEnd(call: Call, response: Response) {
                call.trace?.responseHeadersReceived?.set(true)
            }

            override fun callFailed(call: Call, ioe: IOException) {
                if (ioe.isTlsVerificationFailure()) {
                    diagnostics.recordException("Tls", "PinnedVerificationFailed", ioe, mapOf("requestPath" to diagnosticRequestPath(call.request().url.encodedPath)))
                }
            }
        })
        .addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            chain.request().tag(CastRequestTrace::class.java)?.let { trace ->
                response.header("X-Obscured-Request-ID")?.let { trace.serverRequestId = it }
                if (response.isSuccessful && response.code != 202 && chain.request().url.encodedPath == "/api/v1/cast/sessions") {
                    runCatching {
                        responseJson.parseToJsonElement(response.peekBody(256L * 1024).string()).jsonObject["id"]?.jsonPrimitive?.content
                    }.getOrNull()?.let { trace.castSessionId = it }
                }
            }
            response
        }
        .build()
