package media.obscured.android.data

/** Adapter capability interface for stopping playback. */
interface ReceiverStopping {
    suspend fun stop(endpoint: String)
}
