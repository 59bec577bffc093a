package media.obscured.android.data

/** Snapshot of a discovered Google Cast route. */
data class GoogleCastRouteSnapshot(
    val id: String,
    val name: String,
    val receiverIp: String,
    val enabled: Boolean,
    val selected: Boolean,
    val videoCapable: Boolean,
    val removed: Boolean = false,
)
