/*
 * Carries a failure category that doubles as the exception message.
 */
package media.obscured.android.data

class UpnpDescriptorVerificationException(
    val category: String,
    cause: Throwable? = null
) : Exception(category, cause)
