package media.obscured.android.data

import kotlinx.serialization.Serializable

/** The library a session opens; the server sends the constant's name. */
@Serializable
enum class LibraryScope { PRIVATE, SHARED }

/** What this device can decode, sent at sign-in so the server can pick playable renditions. */
@Serializable
data class DecodeCapabilities(
    val containers: List<String>,
    val videoCodecs: List<VideoDecodeCapability>,
    val audioCodecs: List<AudioDecodeCapability>,
)

@Serializable
data class VideoDecodeCapability(
    val codec: String,
    val mimeType: String,
    val hardwareAccelerated: Boolean,
    val maxWidth: Int,
    val maxHeight: Int,
    val supportedSizes: List<VideoSizeSupport> = emptyList(),
)

@Serializable
data class AudioDecodeCapability(val codec: String, val mimeType: String, val hardwareAccelerated: Boolean)

@Serializable
data class LoginRequest(
    val password: String,
    val deviceId: String,
    val deviceName: String,
    val clientType: String,
    val decodeCapabilities: DecodeCapabilities? = null,
)

/** A session the server created; pairing and trusted reconnects also carry a trust credential. */
@Serializable
data class SessionCreated(
    val accessToken: String?,
    val trustCredential: String? = null,
    val expiresInSeconds: Long,
    val libraryScope: LibraryScope,
    val deviceId: String,
    val deviceName: String = "",
)

@Serializable
data class PairingStartRequest(
    val deviceId: String,
    val deviceName: String,
    val clientType: String = "headset",
    val decodeCapabilities: DecodeCapabilities,
)

/** The code the user approves on the server, and how often to poll while waiting. */
@Serializable
data class PairingStarted(val pairingId: String, val userCode: String, val intervalSeconds: Int, val expiresInSeconds: Long)

@Serializable
data class PairingPollRequest(val pairingId: String, val deviceId: String)

@Serializable
data class PairingPending(val intervalSeconds: Int)

sealed class PairingPollResult {
    data class Approved(val session: SessionCreated) : PairingPollResult()
    data class Pending(val intervalSeconds: Int) : PairingPollResult()
    object Denied : PairingPollResult()
    object Expired : PairingPollResult()
}

@Serializable
data class TrustedReconnectRequest(
    val deviceId: String,
    val deviceName: String,
    val clientType: String = "headset",
    val trustCredential: String,
    val decodeCapabilities: DecodeCapabilities,
)
