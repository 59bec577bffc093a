/*
 * Seven device states covering discovery, verification, readiness and unreachability.
 */
package media.obscured.android.data

enum class CastDeviceState {
    DISCOVERED,
    VERIFYING,
    READY_TO_CAST,
    FOUND_NOT_SUPPORTED,
    TEMPORARILY_UNREACHABLE,
    LAST_SEEN_OFFLINE,
    FAILED_VERIFICATION
}
