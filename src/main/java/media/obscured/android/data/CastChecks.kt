/*
 * Three standalone checks: a compatibility estimate returning a flag and a warning, a consent test
 * on cast settings, and a stream address validator that throws.
 */
package media.obscured.android.data

/**
 * Estimates whether a receiver is likely to play the given container and codecs.
 * When the receiver advertises MIME types, the container must match one of them.
 */
fun castCompatibility(
    container: String,
    video: String,
    audio: String,
    supportedMimeTypes: List<String> = emptyList()
): CastCompatibility {
    // Splitting on comma, slash and semicolon turns "video/mp4" into "video" and "mp4", so any
    // token may match.
    val containers = container.lowercase().split(',', '/', ';').map { it.trim() }
    val videoCodec = video.lowercase()
    val audioCodec = audio.lowercase()
    val likely = containers.any { it in setOf("mp4", "mov", "m4v") } &&
        videoCodec in setOf("h264", "avc", "avc1") &&
        audioCodec in setOf("aac", "mp4a")
    // Unrecognised tokens map to no MIME types, which lets an unknown container pass the device
    // check below.
    val mimes = containers.flatMap { item ->
        when (item) {
            "mp4", "m4v" -> listOf("video/mp4")
            "mov" -> listOf("video/quicktime", "video/mp4")
            "webm" -> listOf("video/webm")
            "mkv", "matroska" -> listOf("video/x-matroska", "video/x-mkv")
            "avi" -> listOf("video/avi", "video/x-avi", "video/x-msvideo")
            else -> emptyList()
        }
    }
    // Passes when nothing was advertised or nothing mapped, so "mkv" against only "video/mp4"
    // fails.
    val deviceSupportsContainer = supportedMimeTypes.isEmpty() ||
        mimes.isEmpty() ||
        mimes.any { it in supportedMimeTypes }

    return CastCompatibility(
        likely && deviceSupportsContainer,
        when {
            // Checked first, so a likely H.264/AAC MP4 still gets this warning and a false flag.
            !deviceSupportsContainer ->
                "This TV did not advertise this container format. You can try it unchanged, but it may not play. No conversion will be performed."
            likely -> ""
            else -> "This video's container or codecs have not been verified for this TV. It may fail to play. You can try it unchanged; no conversion will be performed."
        }
    )
}

fun requiresPlaintextConsent(settings: CastSettings): Boolean =
    !settings.enabled || !settings.consentGranted

/** Accepts only LAN addresses whose path is a scoped cast stream. */
fun validateCastStreamAddress(value: String) {
    // Regex.matches needs the whole raw path to fit, so uppercase hex or extra segments throw
    // IllegalArgumentException.
    val rawPath = validateManualLanAddress(value).rawPath
    require(Regex("/cast/[0-9a-f]{64}/video\\.[a-z0-9]{1,8}").matches(rawPath)) {
        "The server did not return a valid scoped TV stream."
    }
}
