/*
 * Plain SSDP advertisement record; evidenceId defaults to empty when not supplied.
 */
package media.obscured.android.data

data class SsdpAdvertisement(
    val target: String,
    val location: String,
    val usn: String,
    val notification: Boolean,
    val evidenceId: String = "",
)
