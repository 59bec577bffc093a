package media.obscured.android.data

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** Reads server bodies: fields the client does not know are skipped. */
val responseJson = Json { ignoreUnknownKeys = true }

/** Writes request bodies, defaults included, so the server sees every field. */
val strictJson = Json { encodeDefaults = true }

val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()

/** Reads at most [limit] bytes; a longer body fails rather than being cut. A null stream reads as empty. */
fun InputStream?.readBounded(limit: Int): ByteArray {
    if (this == null) return ByteArray(0)
    use { input ->
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return out.toByteArray()
            if (out.size() + read > limit) throw IOException("response larger than $limit bytes")
            out.write(buffer, 0, read)
        }
    }
}

fun Throwable.isTimeoutFailure(): Boolean =
    generateSequence(this) { it.cause }.any { it is SocketTimeoutException || (it is InterruptedIOException && it.message == "timeout") }

fun Throwable.isTlsVerificationFailure(): Boolean =
    generateSequence(this) { it.cause }.any { it is SSLPeerUnverifiedException || it is SSLHandshakeException || it is CertificateException }

/** The path with each id-like segment replaced, so the log shows which call ran but not on what. */
fun diagnosticRequestPath(path: String): String =
    path.split('/').joinToString("/") { segment ->
        if (segment.length >= 16 || segment.any(Char::isDigit)) ":id" else segment
    }
