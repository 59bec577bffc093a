package media.obscured.android.data

/** A verified server: where it answers and the TLS identity it proved. */
data class ServerEndpoint(
    val serverId: String,
    val friendlyName: String,
    val host: String,
    val port: Int,
    val baseUrl: String,
    val spkiPin: String,
    val identityFingerprint: String,
    val certificateFingerprint: String,
    val productVersion: String,
    val discoveryMethod: String,
    val buildCommit: String = "",
)

/** Where to look for a server before it is verified. */
data class ServerAddress(val host: String, val port: Int) {
    companion object {
        const val DEFAULT_PORT = 8443

        /** Accepts `host`, `host:port`, `[v6]:port` or an https URL; a missing port means [DEFAULT_PORT]. */
        fun parse(input: String): ServerAddress {
            val text = input.trim().removePrefix("https://").substringBefore('/')
            val match = Regex("^\\[([0-9A-Fa-f:.]+)](?::(\\d{1,5}))?$|^([^:\\[\\]\\s]+)(?::(\\d{1,5}))?$").find(text)
                ?: throw IllegalArgumentException("Enter the server address, for example 192.168.1.20:43721.")
            val host = match.groupValues[1].ifEmpty { match.groupValues[3] }
            val port = (match.groupValues[2].ifEmpty { match.groupValues[4] }).ifEmpty { "$DEFAULT_PORT" }.toInt()
            require(port in 1..65535) { "The port must be between 1 and 65535." }
            return ServerAddress(host, port)
        }
    }
}

/** A server found by discovery or remembered, not yet verified. */
data class DiscoveryHint(
    val serverId: String,
    val friendlyName: String,
    val host: String,
    val port: Int,
    val apiMajor: Int,
    val method: String,
)

/** The same server key: a changed certificate over the same key still matches. */
fun sameServerIdentity(a: ServerEndpoint, b: ServerEndpoint): Boolean =
    a.serverId == b.serverId && a.spkiPin == b.spkiPin && a.identityFingerprint.equals(b.identityFingerprint, ignoreCase = true)

fun androidDeviceName(model: String) = deviceLabel("Android", model)

fun headsetDeviceName(model: String) = deviceLabel("Headset", model)

fun shieldDeviceName(model: String) = deviceLabel("TV", model)

private fun deviceLabel(kind: String, model: String) = "$kind ${model.trim()}".trim().take(64)

/** The server no longer trusts the stored credential (rejected or revoked), so keeping it is useless. */
fun ApiException.shouldForgetTrustedCredential(): Boolean = status == 401 || status == 403
