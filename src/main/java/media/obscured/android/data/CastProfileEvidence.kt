/*
 * record builds a key and adds it, and contains looks it up; both give false when no key can be
 * built. Eviction follows first insertion, because re-adding an existing key leaves its position
 * unchanged.
 */
package media.obscured.android.data

/** Remembers media profiles already proven to play on a receiver, keeping the 128 most recent. */
class CastProfileEvidence {
    private val proven = linkedSetOf<List<String>>()

    private fun key(
        receiver: String,
        protocol: CastProtocol,
        media: RemoteMedia
    ): List<String>? {
        val values = listOf(media.container, media.videoCodec, media.audioCodec)
            .map { it.trim().lowercase() }
        // There is no key when the receiver is blank, or when the container or either codec is
        // blank, "unknown" or "n/a" after trimming and lowercasing.
        return if (receiver.isBlank() || values.any { it.isBlank() || it in setOf("unknown", "n/a") }) {
            null
        } else {
            listOf(
                receiver,
                protocol.name,
                values[0], values[1], values[2],
                media.width.toString(), media.height.toString()
            )
        }
    }

    fun contains(receiver: String, protocol: CastProtocol, media: RemoteMedia): Boolean =
        key(receiver, protocol, media)?.let(proven::contains) == true

    fun record(receiver: String, protocol: CastProtocol, media: RemoteMedia): Boolean {
        val value = key(receiver, protocol, media) ?: return false
        val added = proven.add(value)
        while (proven.size > 128) proven.remove(proven.first())
        return added
    }
}
