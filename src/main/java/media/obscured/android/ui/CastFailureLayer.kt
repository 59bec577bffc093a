/*
 * Names the layers to which classifyCastFailure assigns a cast failure.
 */
package media.obscured.android.ui

internal enum class CastFailureLayer {
    REQUEST_BOUNDARY,
    AUTHENTICATION_SESSION,
    MEDIA_UNAVAILABLE,
    SERVER_MEDIA,
    MEDIA_REPRESENTATION,
    RECEIVER_CONTROL,
    RECEIVER_MEDIA,
    CAST_SESSION,
}
