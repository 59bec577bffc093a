/*
 * Reduces a media item to coarse diagnostic fields: a fingerprint, codec names, and classes for
 * duration, resolution, bitrate and size. Each field is "unknown" when its input is blank or not
 * positive.
 */
package media.obscured.android.data

fun castMediaDiagnosticDetails(media: RemoteMedia): Map<String, Any> {
    // Bits per second is size*8000/duration, so 1,500,000,000 bytes over 3,600,000 ms gives about
    // 3,333,333, which is under_5mbps.
    val bitsPerSecond = if (media.size > 0 && media.durationMs > 0) {
        (media.size * 8_000.0 / media.durationMs).toLong().coerceAtLeast(0)
    } else {
        0L
    }
    return mapOf(
        "mediaFingerprint" to diagnosticFingerprint(media.contentIdentity.ifBlank { media.id }),
        "container" to media.container.ifBlank { "unknown" },
        "videoCodec" to media.videoCodec.ifBlank { "unknown" },
        "audioCodec" to media.audioCodec.ifBlank { "unknown" },
        "durationClass" to when {
            // Each when takes the first bound that holds, so 30 minutes lands in 10m_to_1h.
            media.durationMs <= 0 -> "unknown"
            media.durationMs < 10 * 60_000L -> "under_10m"
            media.durationMs < 60 * 60_000L -> "10m_to_1h"
            media.durationMs < 2 * 60 * 60_000L -> "1h_to_2h"
            else -> "over_2h"
        },
        "resolutionClass" to when {
            media.width <= 0 || media.height <= 0 -> "unknown"
            // Pixel counts are multiplied as Long to avoid Int overflow, so 2560x1440 exceeds the
            // 1080p count and becomes uhd_4k.
            media.width.toLong() * media.height <= 854L * 480 -> "sd"
            media.width.toLong() * media.height <= 1_280L * 720 -> "hd"
            media.width.toLong() * media.height <= 1_920L * 1_080 -> "full_hd"
            media.width.toLong() * media.height <= 3_840L * 2_160 -> "uhd_4k"
            else -> "over_4k"
        },
        "bitrateClass" to when {
            bitsPerSecond <= 0L -> "unknown"
            bitsPerSecond < 5_000_000L -> "under_5mbps"
            bitsPerSecond < 15_000_000L -> "5_to_15mbps"
            bitsPerSecond < 30_000_000L -> "15_to_30mbps"
            else -> "over_30mbps"
        },
        "sizeClass" to when {
            // Size bounds are binary, so 512 MiB is 536,870,912 bytes.
            media.size <= 0L -> "unknown"
            media.size < 512L * 1024 * 1024 -> "under_512mib"
            media.size < 2L * 1024 * 1024 * 1024 -> "512mib_to_2gib"
            media.size < 8L * 1024 * 1024 * 1024 -> "2_to_8gib"
            else -> "over_8gib"
        }
    )
}
