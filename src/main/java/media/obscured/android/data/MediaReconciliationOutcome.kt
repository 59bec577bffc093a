/*
 * Result kinds of reconcileMediaAfterRefresh; only EXACT_ID and STABLE_IDENTITY come with matched
 * media.
 */
package media.obscured.android.data

enum class MediaReconciliationOutcome {
    EXACT_ID,
    STABLE_IDENTITY,
    GENUINE_UNAVAILABLE,
    IDENTITY_UNAVAILABLE,
    AMBIGUOUS_IDENTITY
}
