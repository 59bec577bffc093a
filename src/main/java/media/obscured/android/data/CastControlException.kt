/*
 * Open, message-only Exception subclass that other exception types may extend.
 */
package media.obscured.android.data

open class CastControlException(message: String) : Exception(message)
