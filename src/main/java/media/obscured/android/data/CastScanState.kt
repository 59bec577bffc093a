/*
 * Names the states of a cast scan: idle, requirement checks, cast and smart-TV searches, device
 * verification, and end results.
 */
package media.obscured.android.data

enum class CastScanState {
    IDLE,
    CHECKING_REQUIREMENTS,
    SEARCHING_CAST,
    SEARCHING_SMART_TV,
    VERIFYING_DEVICES,
    COMPLETE_WITH_COMPATIBLE_DEVICES,
    COMPLETE_WITH_INCOMPATIBLE_DEVICES_ONLY,
    COMPLETE_NO_DEVICES,
    PERMISSION_REQUIRED,
    NETWORK_UNAVAILABLE,
    BLOCKED_OR_DEGRADED,
    FAILED,
    CANCELLED
}
