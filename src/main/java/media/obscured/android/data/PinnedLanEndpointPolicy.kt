package media.obscured.android.data

import java.net.URI
import java.net.URISyntaxException

/** Local endpoint policy bound to one LAN network handle. */
internal class PinnedLanEndpointPolicy(private val handle: LanNetworkHandle) : LocalEndpointPolicy {
    /**
     * Each call applies this instance's one network handle, passing its permits as the check.
     */
    @Throws(URISyntaxException::class, UpnpDescriptorVerificationException::class)
    override fun pin(value: URI, sourceIp: String): URI =
        pinAdvertisedEndpointToSource(value, sourceIp, handle::permits)
}
