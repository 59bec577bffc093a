/*
 * Width buckets picked by responsiveUiPolicy, from narrowest to widest.
 */
package media.obscured.android.ui

enum class ResponsiveSizeClass {
    COMPACT,
    MEDIUM,
    EXPANDED,
}
