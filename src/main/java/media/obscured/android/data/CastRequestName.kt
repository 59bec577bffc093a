package media.obscured.android.data

/**
 * Accepts 1–64 characters, alphanumeric at both ends; anything else becomes "TV".
 */
internal fun String.castRequestReceiverName(): String = if (Regex("^[A-Za-z0-9][A-Za-z0-9 ._-]{0,62}[A-Za-z0-9]$|^[A-Za-z0-9]$").matches(this)) this else "TV"

/** A receiver's advertised name as shown: control characters dropped, at most 64 characters, "TV" when blank. */
internal fun sanitiseRendererName(name: String): String =
    name.filterNot { it.isISOControl() || it in "\u200B\u200E\u200F\u202A\u202B\u202C\u202D\u202E" }.trim().take(64).trim().ifBlank { "TV" }

/** Text from a receiver or SDK made safe for the log: addresses and URLs masked, one line, at most 120 characters. */
internal fun redactDiagnosticText(text: String): String = text
    .replace(Regex("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+"), "[url]")
    .replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"), "[address]")
    .replace(Regex("\\s+"), " ").trim().take(120)

/** The server's receiver profile for a UPnP renderer, from its manufacturer; "BasicTV" when unknown. */
internal fun receiverTargetClass(renderer: UpnpRenderer): String = renderer.manufacturer.lowercase().let {
    when {
        "samsung" in it -> "SamsungTV"
        Regex("\\blg\\b").containsMatchIn(it) -> "LGTV"
        "sony" in it -> "SonyTV"
        else -> "BasicTV"
    }
}
