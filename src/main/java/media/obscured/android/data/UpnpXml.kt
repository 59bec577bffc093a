package media.obscured.android.data

import java.io.IOException
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import org.w3c.dom.Element

/** Thrown from inside the bounded device-XML reader; [reason] becomes the failure category. */
class DeviceXmlRejected(val reason: String) : RuntimeException(reason)

val XML_MEDIA_TYPE: MediaType = "text/xml; charset=\"utf-8\"".toMediaType()

/** MPEG transport-stream MIME types a renderer may list in its protocol info. */
val MPEG_TS_MIME_TYPES = setOf("video/mp2t", "video/vnd.dlna.mpeg-tts", "video/x-mpegts", "video/mpeg2ts")

fun List<String>.supportsMpegTs(): Boolean = any { it.lowercase() in MPEG_TS_MIME_TYPES }

/**
 * Runs the call and reads at most [maxBytes] of the body. [onResponse] sees every status; a non-2xx
 * status then fails with IllegalStateException, a transport failure with IOException.
 */
internal fun Call.executeBounded(
    maxBytes: Int,
    onResponse: (code: Int, contentType: String?, body: ByteArray) -> Unit = { _, _, _ -> },
): ByteArray = execute().use { response ->
    if (response.body.contentLength() > maxBytes) throw IllegalStateException("response larger than $maxBytes bytes")
    val bytes = response.body.byteStream().readBounded(maxBytes)
    onResponse(response.code, response.header("Content-Type"), bytes)
    check(response.isSuccessful) { "HTTP ${response.code}" }
    bytes
}

internal fun descriptorMimeClass(contentType: String?): String = contentType.orEmpty().substringBefore(';').trim().lowercase().let {
    when {
        it.isEmpty() -> "missing"
        it.endsWith("/xml") || it.endsWith("+xml") -> "xml"
        it == "text/html" -> "html"
        else -> "other"
    }
}

internal fun descriptorFormatClass(body: ByteArray): String {
    val start = String(body, 0, minOf(body.size, 256), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\r', '\n', '\t').lowercase()
    return when {
        body.isEmpty() -> "empty"
        start.startsWith("<!doctype html") || start.startsWith("<html") -> "html"
        start.startsWith("<") -> "xml"
        else -> "other"
    }
}

/** Every element below this one with the given local name, namespace ignored, in document order. */
internal fun Element.descendants(localName: String): List<Element> {
    val nodes = getElementsByTagNameNS("*", localName)
    return (0 until nodes.length).map { nodes.item(it) as Element }
}

/** Trimmed text of the first direct child with the given local name, or null. */
internal fun Element.childText(localName: String): String? {
    var node = firstChild
    while (node != null) {
        if (node is Element && node.localName == localName) return node.textContent.trim()
        node = node.nextSibling
    }
    return null
}

/** The MIME types (third field) of the Sink entries in a GetProtocolInfo response. */
internal fun parseProtocolInfo(bytes: ByteArray): List<String> {
    val root = parseBoundedDeviceXml(bytes).documentElement
    val sink = root.descendants("Sink").firstOrNull()?.textContent.orEmpty()
    return sink.split(',').mapNotNull { entry -> entry.trim().split(':').getOrNull(2)?.trim()?.lowercase() }.filter { it.isNotEmpty() }
}

fun xmlEscape(value: String): String = buildString {
    value.forEach {
        when (it) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(it)
        }
    }
}

/** Text of the first element with this local name in a SOAP response, "" when absent. */
internal fun elementText(xml: String, localName: String): String =
    Regex("<(?:[A-Za-z0-9_.-]+:)?$localName(?:\\s[^>]*)?>([^<]*)</(?:[A-Za-z0-9_.-]+:)?$localName>").find(xml)
        ?.groupValues?.get(1)?.trim()
        ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")
        .orEmpty()

/** UPnP duration form H+:MM:SS; 65_000 ms gives "0:01:05". Negative values count as zero. */
fun formatUpnpTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** Reads H+:MM:SS[.fff] (also a F0/F1 fraction); blank, NOT_IMPLEMENTED or anything unparsable gives 0. */
fun parseUpnpTime(value: String): Long {
    val match = Regex("(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d+)(?:/(\\d+))?)?").matchEntire(value.trim().removePrefix("+")) ?: return 0
    val (h, m, s, fraction, divisor) = match.destructured
    val fractionMs = when {
        fraction.isEmpty() -> 0L
        divisor.isNotEmpty() -> if (divisor.toLong() == 0L) 0L else fraction.toLong() * 1000 / divisor.toLong()
        else -> (fraction + "00").take(3).toLong()
    }
    return (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000 + fractionMs
}

/** DIDL-Lite metadata for SetAVTransportURI: the title and one res with the representation's DLNA flags. */
internal fun buildDidlLite(cast: BasicCastCreated): String {
    val representation = cast.representation
    val flags = "DLNA.ORG_OP=${representation.dlnaOperation};DLNA.ORG_CI=${representation.dlnaConversion};" +
        "DLNA.ORG_FLAGS=01700000000000000000000000000000"
    val attributes = buildString {
        append(" protocolInfo=\"http-get:*:${xmlEscape(cast.mimeType)}:$flags\"")
        if (cast.size > 0) append(" size=\"${cast.size}\"")
        if (cast.durationMs > 0) append(" duration=\"${formatUpnpTime(cast.durationMs)}\"")
        if (cast.width > 0 && cast.height > 0) append(" resolution=\"${cast.width}x${cast.height}\"")
    }
    return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
        "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"${xmlEscape(cast.id)}\" parentID=\"0\" restricted=\"1\">" +
        "<dc:title>${xmlEscape(cast.title)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
        "<res$attributes>${xmlEscape(cast.streamUrl)}</res></item></DIDL-Lite>"
}

/** A renderer's UPnP fault for an action its current transport state does not allow (701, 705…). */
class RendererStateFault(message: String, val errorCode: Int = 0) : CastControlException(message)

/** Turns a SOAP reply's status into the text, or the fault it carries. */
internal fun soapResult(code: Int, body: String, action: String): String {
    if (code in 200..299) return body
    val errorCode = elementText(body, "errorCode").toIntOrNull() ?: 0
    if (errorCode in setOf(701, 705, 710, 711)) throw RendererStateFault("The TV refused $action in its current state ($errorCode).", errorCode)
    if (code >= 500 && errorCode != 0) throw CastControlException("The TV rejected $action (UPnP error $errorCode).")
    throw IOException("The TV answered $action with HTTP $code")
}
