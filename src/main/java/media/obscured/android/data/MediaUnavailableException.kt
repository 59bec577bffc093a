/*
 * IOException subtype with a fixed message, so existing IOException handlers also catch it.
 */
package media.obscured.android.data

import java.io.IOException

class MediaUnavailableException : IOException("Media is no longer available")
