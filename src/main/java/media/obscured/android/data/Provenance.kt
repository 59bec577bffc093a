/*
 * Three provenance levels; enum comparisons follow the order ASSUMED, PROBED, PROVEN.
 */
package media.obscured.android.data

enum class Provenance { ASSUMED, PROBED, PROVEN }
