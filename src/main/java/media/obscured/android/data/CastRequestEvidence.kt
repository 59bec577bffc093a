/*
 * Carries a map of named details whose values may be null.
 */
package media.obscured.android.data

internal data class CastRequestEvidence(val details: Map<String, Any?>)
