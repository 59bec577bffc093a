package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Serializable description of a media representation: its receiver profile,
 * delivery mode, codecs, seek behaviour and the HTTP/DLNA delivery semantics
 * used when serving it.
 */
@Serializable
data class RepresentationContract(
    val representationId: String = "",
    val receiverProfile: String = "",
    val evidenceLevel: String = "ASSUMED",
    val deliveryMode: String = "DIRECT_PLAY",
    val container: String = "",
    val mimeType: String = "video/mp4",
    val videoCodec: String = "",
    val videoProfile: String = "",
    val videoLevel: Int = 0,
    val audioCodec: String = "",
    val converted: Boolean = false,
    val seekable: Boolean = true,
    val progressive: Boolean = false,
    val finalised: Boolean = true,
    val lengthKnown: Boolean = true,
    val contentLength: Long = 0,
    val rangeSupported: Boolean = true,
    val acceptRanges: String = "bytes",
    val httpSemantics: String = "GET_HEAD_RANGE",
    val headSemantics: String = "SAME_HEADERS_AS_GET_NO_BODY",
    val dlnaOperation: String = "01",
    val dlnaConversion: String = "0",
    val transferFraming: String = "FIXED_CONTENT_LENGTH"
)
