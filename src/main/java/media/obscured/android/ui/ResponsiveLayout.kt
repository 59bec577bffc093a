/*
 * Maps window width in dp and font scale to layout flags. The width is divided by the font scale,
 * split into size classes at 600 and 840, and then decides which sections stack.
 */
package media.obscured.android.ui

fun responsiveUiPolicy(
    widthDp: Float,
    fontScale: Float,
): ResponsiveUiPolicy {
    val safeFontScale = fontScale.coerceAtLeast(1f)
    // Larger text narrows the effective width: 900dp at scale 1.5 gives 600, which is MEDIUM.
    // Scales below 1 count as 1.
    val layoutWidth = widthDp.coerceAtLeast(0f) / safeFontScale
    val sizeClass = when {
        layoutWidth < 600f -> ResponsiveSizeClass.COMPACT
        layoutWidth < 840f -> ResponsiveSizeClass.MEDIUM
        else -> ResponsiveSizeClass.EXPANDED
    }
    return ResponsiveUiPolicy(
        sizeClass = sizeClass,
        collapseLibraryActions = sizeClass != ResponsiveSizeClass.EXPANDED,
        stackPlayerHeader = layoutWidth < 700f,
        stackPlaybackControls = sizeClass != ResponsiveSizeClass.EXPANDED,
        stackSavedMomentsEditor = sizeClass != ResponsiveSizeClass.EXPANDED,
    )
}
