package media.obscured.android.data

/**
 * Accepts 1–64 characters, alphanumeric at both ends; anything else becomes "TV".
 */
internal fun String.castRequestReceiverName(): String = if (Regex("^[A-Za-z0-9][A-Za-z0-9 ._-]{0,62}[A-Za-z0-9]$|^[A-Za-z0-9]$").matches(this)) this else "TV"
