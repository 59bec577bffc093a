/*
 * After a refresh, finds the item matching a retained media: an exact id wins, otherwise the one
 * item sharing its non-blank content identity. Unavailable or ambiguous matches return no media.
 * The file also compares two items by the same rule and turns values into short fingerprints for
 * diagnostics.
 */
package media.obscured.android.data

import java.security.MessageDigest

data class MediaReconciliation(
    val outcome: MediaReconciliationOutcome,
    val media: RemoteMedia? = null,
    val candidateCount: Int = 0
)

// Matches by exact id first, then falls back to a unique content identity.
internal fun reconcileMediaAfterRefresh(
    retained: RemoteMedia,
    refreshed: List<RemoteMedia>
): MediaReconciliation {
    /**
     * An id match returns at once, even when unavailable, so content identity is never consulted
     * for that item.
     */
    refreshed.firstOrNull { it.id == retained.id }?.let { exact ->
        return if (exact.available) {
            MediaReconciliation(MediaReconciliationOutcome.EXACT_ID, exact, 1)
        } else {
            MediaReconciliation(MediaReconciliationOutcome.GENUINE_UNAVAILABLE, candidateCount = 1)
        }
    }
    if (retained.contentIdentity.isBlank()) {
        return MediaReconciliation(MediaReconciliationOutcome.IDENTITY_UNAVAILABLE)
    }
    /**
     * Example: two refreshed items sharing the identity give AMBIGUOUS_IDENTITY with
     * candidateCount 2, rather than picking one.
     */
    val candidates = refreshed.filter { it.contentIdentity == retained.contentIdentity }
    return when (candidates.size) {
        0 -> MediaReconciliation(MediaReconciliationOutcome.GENUINE_UNAVAILABLE)
        1 -> if (candidates.single().available) {
            MediaReconciliation(MediaReconciliationOutcome.STABLE_IDENTITY, candidates.single(), 1)
        } else {
            MediaReconciliation(MediaReconciliationOutcome.GENUINE_UNAVAILABLE, candidateCount = 1)
        }
        else -> MediaReconciliation(
            MediaReconciliationOutcome.AMBIGUOUS_IDENTITY,
            candidateCount = candidates.size
        )
    }
}

/**
 * Unlike reconcileMediaAfterRefresh, this ignores availability and ambiguity; a blank identity on
 * the first item never matches.
 */
internal fun sameLogicalMedia(first: RemoteMedia, second: RemoteMedia): Boolean =
    first.id == second.id ||
        first.contentIdentity.isNotBlank() &&
        first.contentIdentity == second.contentIdentity

// Short hex prefix of the SHA-256 digest, safe to put in diagnostics.
internal fun diagnosticFingerprint(value: String): String {
    if (value.isBlank()) return "absent"
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
    // Eight bytes give sixteen lowercase hex characters.
    return bytes.take(8).joinToString(separator = "") { "%02x".format(it) }
}
