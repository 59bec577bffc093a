package media.obscured.android.data

/** Adapter capability interface for seeking. */
interface ReceiverSeeking {
    suspend fun seek(endpoint: String, positionMs: Long)
}
