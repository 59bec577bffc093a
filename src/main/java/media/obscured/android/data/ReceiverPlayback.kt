package media.obscured.android.data

/** Adapter for a receiver that loads and plays media created at the server as [T]. */
interface ReceiverPlayback<T> : ReceiverSeeking, ReceiverStopping, ReceiverVolume {
    suspend fun loadMedia(endpoint: String, created: T)
    suspend fun play(endpoint: String)
    suspend fun pause(endpoint: String)
}
