package media.obscured.android.data

/** Adapter capability interface for volume control. */
interface ReceiverVolume {
    suspend fun setVolume(endpoint: String, level: Double)
}
