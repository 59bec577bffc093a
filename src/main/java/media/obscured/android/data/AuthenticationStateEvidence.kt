/*
 * Authentication inputs; authenticated is true only when API, token and usable lease all hold.
 */
package media.obscured.android.data

data class AuthenticationStateEvidence(
    val apiPresent: Boolean,
    val tokenPresent: Boolean,
    val leaseUsable: Boolean,
    val leaseRemainingMs: Long = 0L,
    val apiInstance: Int = 0,
) {
    val authenticated: Boolean get() = apiPresent && tokenPresent && leaseUsable
}
