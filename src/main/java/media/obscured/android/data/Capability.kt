/*
 * Lists capability names as plain enum constants with no data or behaviour of their own.
 */
package media.obscured.android.data

enum class Capability {
    DISCOVERABLE,
    MEDIA_PLAYBACK,
    DIRECT_URL_PLAYBACK,
    CUSTOM_RECEIVER_REQUIRED,
    PLAY_PAUSE,
    SEEK,
    STOP,
    VOLUME,
    SESSION_STATUS,
    EVENT_DRIVEN_STATUS,
    REQUIRES_PLAINTEXT_TRANSPORT,
    CONTAINER_CONSTRAINED,
}
