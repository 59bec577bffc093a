/*
 * Turns an SSDP advertisement into a verified UPnP device description and checks whether a
 * renderer can take video. fetch parses the location, pins it through the endpoint policy,
 * downloads the description under a byte cap, parses it, then probes the renderer's AVTransport
 * description for the X_GetStoppedReason action. verifyCapabilities posts a SOAP GetProtocolInfo
 * request to the renderer's ConnectionManager and reduces the reply to a sorted list of video MIME
 * types. Both methods record diagnostics keyed by evidenceId and let coroutine cancellation pass
 * through every catch. fetch throws categorised exceptions, while verifyCapabilities returns its
 * failures inside a CapabilityResult.
 */
package media.obscured.android.data

import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import java.util.concurrent.CancellationException
import javax.xml.parsers.ParserConfigurationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fetches, verifies and enriches the device description for one SSDP advertisement.
 * Every response is read through a byte cap before XML parsing; failures are thrown as
 * [UpnpDescriptorVerificationException] carrying their own category.
 */
class UpnpDescriptorClient(
    private val http: OkHttpClient,
    private val endpointPolicy: LocalEndpointPolicy,
    private val diagnostics: DiagnosticsStore,
) {
    suspend fun fetch(advertisement: SsdpAdvertisement, sourceIp: String): UpnpDeviceDescription {
        val locationUri = try {
            URI(advertisement.location)
        } catch (t: Exception) {
            throw UpnpDescriptorVerificationException("invalid_location")
        }
        val descriptorUri = try {
            endpointPolicy.pin(locationUri, sourceIp)
        } catch (error: UpnpDescriptorVerificationException) {
            throw error
        } catch (t: Exception) {
            throw UpnpDescriptorVerificationException("endpoint_policy_rejected")
        }
        val request = Request.Builder()
            .url(descriptorUri.toString())
            .header("Accept", "text/xml, application/xml")
            .get()
            .build()
        val bytes = try {
            // Description responses are capped at 128 KiB.
            http.newCall(request).executeBounded(131072) { code, contentType, body ->
                diagnostics.record(
                    "CastingDiscovery",
                    "DescriptorResponse",
                    mapOf(
                        "evidenceId" to advertisement.evidenceId,
                        "status" to code,
                        "mimeClass" to descriptorMimeClass(contentType),
                        "byteCount" to body.size,
                        "formatClass" to descriptorFormatClass(body)
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            // Transport failures map to endpoint_unreachable. Anything else thrown while reading,
            // including a cap violation that is not an IOException, maps to response_rejected.
            throw UpnpDescriptorVerificationException("endpoint_unreachable", error)
        } catch (error: Exception) {
            throw UpnpDescriptorVerificationException("response_rejected", error)
        }
        val description = try {
            // The parser also receives the pinned URI, the source IP and the policy, not only the
            // raw bytes.
            parseUpnpDescription(bytes, descriptorUri, sourceIp, endpointPolicy)
        } catch (error: UpnpDescriptorVerificationException) {
            throw error
        } catch (error: ParserConfigurationException) {
            throw UpnpDescriptorVerificationException("parser_configuration", error)
        } catch (error: DeviceXmlRejected) {
            // A DeviceXmlRejected keeps its own reason string as the category.
            throw UpnpDescriptorVerificationException(error.reason, error)
        } catch (error: Exception) {
            throw UpnpDescriptorVerificationException("description_invalid", error)
        }
        // Success is recorded before the optional probe, so a failed probe never turns a verified
        // description into a failure.
        diagnostics.record(
            "CastingDiscovery",
            "DescriptorSucceeded",
            mapOf(
                "classification" to description.kind.name.lowercase(),
                "outcome" to "verified",
                "evidenceId" to advertisement.evidenceId
            )
        )
        // With no renderer or no AVTransport description URL, the description is returned
        // unchanged and no probe runs.
        val renderer = description.renderer ?: return description
        val avTransportDescriptionUrl = renderer.avTransportDescriptionUrl
            ?: return description
        // Any failure while probing the AVTransport description means the action is treated as unsupported.
        val capabilityProbe = try {
            val capabilityRequest = Request.Builder().url(avTransportDescriptionUrl).get().build()
            // This uses the same 128 KiB cap but records no response diagnostics.
            val body = http.newCall(capabilityRequest).executeBounded(131072)
            // This is true if any action element anywhere in the document has a name child exactly
            // equal to X_GetStoppedReason. The match is case-sensitive.
            parseBoundedDeviceXml(body).documentElement.descendants("action").any { action ->
                action.childText("name") == "X_GetStoppedReason"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        // Only supportsStoppedReason is replaced. All other renderer and description fields carry
        // over.
        return description.copy(
            renderer = renderer.copy(supportsStoppedReason = capabilityProbe)
        )
    }

    /**
     * Asks the TV which video formats it accepts via the UPnP ConnectionManager
     * GetProtocolInfo action.
     */
    suspend fun verifyCapabilities(
        renderer: UpnpRenderer,
        evidenceId: String = ""
    ): CapabilityResult {
        // Started is recorded before the service-type check, so a rejected service type logs
        // Started with no matching Completed.
        diagnostics.record(
            "CastingDiscovery",
            "CapabilityStarted",
            mapOf("evidenceId" to evidenceId)
        )
        // Only ConnectionManager versions 1 and 2 are accepted. Any other value returns not ready
        // without making a request.
        if (renderer.connectionManagerServiceType !in setOf(
                "urn:schemas-upnp-org:service:ConnectionManager:1",
                "urn:schemas-upnp-org:service:ConnectionManager:2"
            )
        ) {
            return CapabilityResult(
                ready = false,
                reason = "TV found, but it did not advertise a usable " +
                    "ConnectionManager service"
            )
        }
        // The renderer's service type is inserted verbatim as the namespace of the GetProtocolInfo
        // element.
        val body = buildString {
            append(
                """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """ +
                    """s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>""" +
                    """<u:GetProtocolInfo xmlns:u="${renderer.connectionManagerServiceType}" />""" +
                    """</s:Body></s:Envelope>"""
            )
        }
        try {
            // The SOAPACTION value is wrapped in literal quotes, for example
            // "urn:schemas-upnp-org:service:ConnectionManager:1#GetProtocolInfo".
            val request = Request.Builder()
                .url(renderer.connectionManagerUrl)
                .header(
                    "SOAPACTION",
                    "\"" +
                        renderer.connectionManagerServiceType +
                        "#GetProtocolInfo\""
                )
                .header("Accept", "text/xml")
                .post(body.encodeToByteArray().toRequestBody(XML_MEDIA_TYPE))
                .build()
            // Protocol info responses are capped at 64 KiB.
            val protocolInfo = parseProtocolInfo(
                http.newCall(request).executeBounded(65536) { code, _, bytes ->
                    diagnostics.record(
                        "CastingDiscovery",
                        "CapabilityResponse",
                        mapOf(
                            "evidenceId" to evidenceId,
                            "httpStatus" to code,
                            "byteCount" to bytes.size
                        )
                    )
                }
            )
            // Example: entries video/mp4, audio/mpeg and video/mp4 reduce to just video/mp4.
            val advertised = protocolInfo.filter { entry -> entry.startsWith("video/") }.distinct().sorted()
            // The MPEG-TS subset is used only for the diagnostic entry. Readiness depends only on
            // advertised being non-empty.
            val mpegTsFormats = advertised.filter { format -> MPEG_TS_MIME_TYPES.contains(format) }
            diagnostics.record(
                "CastingDiscovery",
                "CapabilityCompleted",
                mapOf(
                    "evidenceId" to evidenceId,
                    "videoFormatCount" to advertised.size,
                    "mpegTransportFormats" to mpegTsFormats.joinToString(","),
                    "mpegTsSupported" to advertised.supportsMpegTs(),
                    "outcome" to if (advertised.isEmpty()) "unsupported" else "verified"
                )
            )
            // A reply that parsed but listed no video formats gives not ready, without setting
            // failed.
            if (advertised.isEmpty()) {
                return CapabilityResult(
                    ready = false,
                    reason = "TV found, but its supported video formats could " +
                        "not be verified"
                )
            }
            return CapabilityResult(
                ready = true,
                mimeTypes = advertised,
                reason = "Ready to cast"
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // InterruptedIOException is tested before IOException because it is a subclass of it,
            // so timeouts get their own message.
            val message = when (error) {
                is InterruptedIOException ->
                    "Playback-support check timed out — Retry"
                is IOException ->
                    "Could not reach the TV playback service — Retry"
                else ->
                    "TV playback-service response could not be verified — Retry"
            }
            diagnostics.recordException(
                "CastingDiscovery",
                "CapabilityCheckFailed",
                error,
                mapOf("evidenceId" to evidenceId)
            )
            // failed = true marks an error during the check, as opposed to a check that finished
            // but found no usable formats.
            return CapabilityResult(
                ready = false,
                reason = message,
                failed = true
            )
        }
    }

}
