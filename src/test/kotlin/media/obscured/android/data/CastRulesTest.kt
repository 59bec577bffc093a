/*
 * Plain JUnit checks of the casting rules, with no device. They cover bounded device XML parsing,
 * pinning advertised UPnP endpoints to the LAN address that answered, the receiver registry,
 * end-of-playback detection, and UPnP time and SOAP fault handling. Each rejection is compared by
 * its reason or category string, which the rejection() helper extracts.
 */
package media.obscured.android.data

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CastRulesTest {
    /**
     * Returns the reason of a DeviceXmlRejected or the category of an
     * UpnpDescriptorVerificationException. It gives null if the block succeeds or throws anything
     * else.
     */
    private fun rejection(block: () -> Unit): String? =
        runCatching(block).exceptionOrNull().let { (it as? DeviceXmlRejected)?.reason ?: (it as? UpnpDescriptorVerificationException)?.category }

    /**
     * The policy treats only addresses starting with "192.168.1." as LAN.
     */
    private val lan = LocalEndpointPolicy { uri, ip -> pinAdvertisedEndpointToSource(uri, ip) { it.hostAddress!!.startsWith("192.168.1.") } }

    @Test
    fun deviceXmlOutsideItsBoundsIsRejected() {
        // Builds 25 nested elements, which the parser must refuse as over its structure limit.
        val deep = "<a>".repeat(25) + "</a>".repeat(25)
        assertEquals("xml_dtd_forbidden", rejection { parseBoundedDeviceXml("<!DOCTYPE r [<!ENTITY x 'y'>]><r>&x;</r>".toByteArray()) })
        assertEquals("xml_structure_limit", rejection { parseBoundedDeviceXml(deep.toByteArray()) })
        assertEquals("xml_unsupported_encoding", rejection { parseBoundedDeviceXml("<r/>".toByteArray(Charsets.UTF_16LE)) })
        // Empty input is reported as a size violation, not as a parse error.
        assertEquals("xml_size_limit", rejection { parseBoundedDeviceXml(ByteArray(0)) })
        val noUdn = "<root><device><friendlyName>TV</friendlyName></device></root>".toByteArray()
        assertEquals("missing_udn", rejection { parseUpnpDescription(noUdn, URI("http://192.168.1.20/d.xml"), "192.168.1.20", lan) })
    }

    @Test
    fun advertisedEndpointsArePinnedToTheAnsweringLanAddress() {
        val xml = """<root xmlns="urn:schemas-upnp-org:device-1-0"><URLBase>http://203.0.113.9:9000/</URLBase><device>
            <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><UDN>uuid:tv</UDN><friendlyName>TV</friendlyName>
            <serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/av?x=1</controlURL>
            <SCPDURL>av.xml</SCPDURL></service></serviceList></device></root>""".toByteArray()
        val renderer = parseUpnpDescription(xml, URI("http://192.168.1.20:8000/d.xml"), "192.168.1.20", lan).renderer!!
        assertEquals("http://192.168.1.20:9000/av?x=1", renderer.avTransportUrl)
        assertEquals("http://192.168.1.20:9000/av.xml", renderer.avTransportDescriptionUrl)
        // No ConnectionManager service is listed, so its type comes back empty.
        assertEquals("", renderer.connectionManagerServiceType)
        // The pin must refuse a source address outside the LAN, an https scheme, and user
        // credentials in the URI.
        assertEquals("endpoint_outside_lan", rejection { lan.pin(URI("http://192.168.1.20/d.xml"), "10.0.0.5") })
        assertEquals("endpoint_scheme_rejected", rejection { lan.pin(URI("https://192.168.1.20/d.xml"), "192.168.1.20") })
        assertEquals("endpoint_credentials_rejected", rejection { lan.pin(URI("http://u:p@192.168.1.20/d.xml"), "192.168.1.20") })
    }

    @Test
    fun registryMergesRoutesOfOneTvAndRanksThem() {
        val store = MemoryReceiverEvidenceStore()
        val configuration = ProviderConfiguration(setOf("cast", "upnp"), store)
        var clock = 1_000_000L
        // The clock lambda reads the local variable, so moving clock forward changes the time the
        // registry sees.
        val registry = ReceiverRegistry(configuration, store, "salt", { clock })
        fun device(id: String, protocol: CastProtocol) =
            CastingDevice(id, id, "TV", "", protocol, CastDeviceState.READY_TO_CAST, "", receiverIp = "192.168.1.20")
        val cast = device("cast:1", CastProtocol.GOOGLE_CAST).asAssociation(ReceiverProviders.cast)
        val upnp = device("upnp:1", CastProtocol.UPNP_MEDIA_RENDERER).asAssociation(ReceiverProviders.upnp)
        registry.publish(cast)
        registry.publish(upnp)
        val tv = registry.devices().single()
        assertEquals(listOf("cast", "upnp"), registry.rank(tv).map { it.provider.id })
        // A failed cast attempt pushes the cast route below upnp.
        registry.recordOutcome(cast, success = false)
        assertEquals("upnp", registry.rank(tv).first().provider.id)
        // Moves time forward by 300,001 ms before the preference is set.
        clock += 300_001
        registry.prefer("upnp:1", "cast")
        assertEquals(listOf("cast", "upnp"), registry.providerChoices("upnp:1"))
        configuration.setEnabled("cast", false)
        // Once "cast" is disabled, only the upnp route is presented.
        assertEquals(listOf("upnp:1"), registry.presentation().map { it.id })
        assertFalse(device("upnp:2", CastProtocol.UPNP_MEDIA_RENDERER).copy(receiverIp = "8.8.8.8").asAssociation(ReceiverProviders.upnp).permitted)
    }

    @Test
    fun castEndIsReportedOnceAndOnlyAfterPlayback() {
        val detector = CastEndDetector()
        val end = CastPosition(60_000, 60_000)
        // STOPPED at the end position before any playback has been seen does not count as an end.
        assertFalse(detector.observe(CastTransportStatus("STOPPED", "finished"), end))
        assertFalse(detector.observe(CastTransportStatus("PLAYING", "not_stopped"), CastPosition(1_000, 60_000)))
        assertFalse(detector.observe(CastTransportStatus("STOPPED", "unavailable"), CastPosition(59_000, 60_000)))
        // Stopped at the full 60,000 ms duration after playback counts once. The next identical
        // observation returns false.
        assertTrue(detector.observe(CastTransportStatus("STOPPED", "unavailable"), end))
        assertFalse(detector.observe(CastTransportStatus("STOPPED", "finished"), end))
    }

    @Test
    fun upnpTimesAndSoapFaults() {
        // 65,999 ms truncates to 65 s, which is 0:01:05.
        assertEquals("0:01:05", formatUpnpTime(65_999))
        // 100,000,000 ms is 100,000 s, which is 27 h 46 min 40 s. Hours do not wrap at 24.
        assertEquals("27:46:40", formatUpnpTime(100_000_000))
        // 1 h 2 min 3.5 s is 3,723,500 ms.
        assertEquals(3_723_500L, parseUpnpTime("1:02:03.5"))
        // The fraction 1/2 adds 500 ms to 1 s.
        assertEquals(1_500L, parseUpnpTime("0:00:01.1/2"))
        // Empty text, a non-time word and 99 minutes all parse to 0.
        listOf("", "NOT_IMPLEMENTED", "1:99:00").forEach { assertEquals(0L, parseUpnpTime(it)) }
        assertEquals("a&b", elementText("<s:Body><u:R><CurrentURI>a&amp;b</CurrentURI></u:R></s:Body>", "CurrentURI"))
        val fault = "<s:Fault><detail><UPnPError><errorCode>701</errorCode></UPnPError></detail></s:Fault>"
        // An HTTP 500 whose body carries a UPnPError is raised as RendererStateFault with
        // errorCode 701.
        assertEquals(701, (runCatching { soapResult(500, fault, "Play") }.exceptionOrNull() as RendererStateFault).errorCode)
    }
}
