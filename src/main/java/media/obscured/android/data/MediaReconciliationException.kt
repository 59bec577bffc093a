/*
 * Internal IOException subtype that carries only a message and no cause.
 */
package media.obscured.android.data

import java.io.IOException

internal class MediaReconciliationException(message: String) : IOException(message)
