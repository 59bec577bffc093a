/*
 * Layout flags from responsiveUiPolicy; every flag except stackPlayerHeader is true unless
 * sizeClass is EXPANDED.
 */
package media.obscured.android.ui

data class ResponsiveUiPolicy(
    val sizeClass: ResponsiveSizeClass,
    val collapseLibraryActions: Boolean,
    val stackPlayerHeader: Boolean,
    val stackPlaybackControls: Boolean,
    val stackSavedMomentsEditor: Boolean,
)
