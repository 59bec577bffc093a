/*
 * Lifecycle states a provider scan can report, including BLOCKED when disabled.
 */
package media.obscured.android.data

enum class ProviderRunState { IDLE, SEARCHING, COMPLETE, BLOCKED, DEGRADED, FAILED, CANCELLED }
