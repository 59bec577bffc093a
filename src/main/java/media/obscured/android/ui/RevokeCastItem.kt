package media.obscured.android.ui

suspend fun AppViewModel.revokeCastItem(videoId: String) {
    // Repository failures propagate unchanged to the caller.
    repository.revokeBasicCast(videoId)
}
