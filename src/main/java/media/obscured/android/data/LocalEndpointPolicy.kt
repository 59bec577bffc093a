/*
 * Functional interface that takes a URI and its source IP and returns a URI, or throws on a
 * syntax, lookup or verification failure.
 */
package media.obscured.android.data

import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException

fun interface LocalEndpointPolicy {
    @Throws(URISyntaxException::class, UnknownHostException::class, UpnpDescriptorVerificationException::class)
    fun pin(value: URI, sourceIp: String): URI
}
