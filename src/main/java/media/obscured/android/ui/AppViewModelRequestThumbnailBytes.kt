/*
 * Fetches a media item's thumbnail bytes from the repository, or null.
 */
package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

internal suspend fun AppViewModel.requestThumbnailBytes(media: RemoteMedia): ByteArray? =
    repository.thumbnail(media.id, 0)
