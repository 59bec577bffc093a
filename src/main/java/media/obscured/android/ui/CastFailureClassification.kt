/*
 * Turns a cast failure into a GenericCastFailure that pairs a CastFailureLayer with a user-facing
 * message. missingReceiverAuthorityFailure maps a protocol whose receiver endpoint has gone to a
 * fixed failure. classifyCastFailure checks transport facts first, then the HTTP status and API
 * code, and finally the failed stage together with whether the receiver still responded.
 * classifyGenericCastFailure is the stage-only form, leaving every transport and HTTP input at its
 * default so only the stage rules apply.
 */
package media.obscured.android.ui

import media.obscured.android.data.CastProtocol

/**
 * The when has no else, so it must list every CastProtocol value. Google Cast and UPnP renderer
 * map to RECEIVER_CONTROL, and the Shield and diagnostic protocols map to CAST_SESSION.
 */
internal fun missingReceiverAuthorityFailure(protocol: CastProtocol): GenericCastFailure = when (protocol) {
    CastProtocol.GOOGLE_CAST -> GenericCastFailure(
        CastFailureLayer.RECEIVER_CONTROL,
        "The selected receiver address is no longer available. Open the receiver picker and connect again.",
    )
    CastProtocol.UPNP_MEDIA_RENDERER -> GenericCastFailure(
        CastFailureLayer.RECEIVER_CONTROL,
        "The selected TV control endpoint is no longer available. Search for the TV again and retry.",
    )
    CastProtocol.AUTHENTICATED_SHIELD -> GenericCastFailure(
        CastFailureLayer.CAST_SESSION,
        "The secure receiver registration is no longer available. Search for the Shield again and retry.",
    )
    CastProtocol.UPNP_DIAGNOSTIC -> GenericCastFailure(
        CastFailureLayer.CAST_SESSION,
        "This discovered device does not expose a usable TV playback endpoint. Choose a ready receiver.",
    )
}

/**
 * Classifies a failure from only the failed stage and whether the receiver
 * still responded.
 */
internal fun classifyGenericCastFailure(
    failedStage: String,
    receiverResponsive: Boolean?,
): GenericCastFailure = classifyCastFailure(failedStage, receiverResponsive)

internal fun classifyCastFailure(
    failedStage: String,
    receiverResponsive: Boolean?,
    httpStatus: Int? = null,
    apiCode: String? = null,
    requestHeadersSent: Boolean? = null,
    responseHeadersReceived: Boolean? = null,
    timedOut: Boolean = false,
): GenericCastFailure {
    // A request that got no response headers is reported at the request boundary.
    if (requestHeadersSent != null && responseHeadersReceived == false) {
        // This block runs only when requestHeadersSent is known and responseHeadersReceived is
        // false; a null responseHeadersReceived skips it. An unsent request wins over timedOut,
        // and sent=true, received=false, timedOut=true gives the timeout message.
        return if (!requestHeadersSent) {
            GenericCastFailure(
                CastFailureLayer.REQUEST_BOUNDARY,
                "The cast request could not be sent to the server. Check the connection and try again.",
            )
        } else if (timedOut) {
            GenericCastFailure(
                CastFailureLayer.REQUEST_BOUNDARY,
                "The server did not answer the cast request in time. The diagnostic timeline shows whether it arrived.",
            )
        } else {
            GenericCastFailure(
                CastFailureLayer.REQUEST_BOUNDARY,
                "The connection ended before the server answered the cast request. Try again and export Diagnostics if it continues.",
            )
        }
    }

    // Status checks have a fixed precedence: 401/403, then 404, then 415 or a listed apiCode. So a
    // 404 carrying apiCode unsupported_cast_media is reported as MEDIA_UNAVAILABLE.
    if (httpStatus == 401 || httpStatus == 403) {
        return GenericCastFailure(
            CastFailureLayer.AUTHENTICATION_SESSION,
            "Casting permission or the authenticated server session expired. Reconnect and try again.",
        )
    }
    if (httpStatus == 404) {
        return GenericCastFailure(
            CastFailureLayer.MEDIA_UNAVAILABLE,
            "The video is no longer available or the cast session expired. Return to the Private Library and try again.",
        )
    }
    // A null apiCode is never in the set, so without an API code only status 415 reaches this
    // branch.
    if (httpStatus == 415 || apiCode in setOf("unsupported_cast_media", "cast_preparation_failed")) {
        return GenericCastFailure(
            CastFailureLayer.MEDIA_REPRESENTATION,
            "The server could not create a playable representation of this video for the TV.",
        )
    }

    // With no decisive transport or HTTP fact, the stage name decides. "Preparing media" and
    // "Launching media" must match exactly, while any stage beginning with "Starting playback"
    // matches by prefix.
    return when {
        failedStage == "Preparing media" -> GenericCastFailure(
            CastFailureLayer.SERVER_MEDIA,
            "The server could not prepare this video for casting. The TV may still be connected.",
        )
        // A null receiverResponsive gives CAST_SESSION. For example, the stage "Starting playback
        // on TV" with false yields RECEIVER_CONTROL, and with true yields RECEIVER_MEDIA.
        failedStage == "Launching media" || failedStage.startsWith("Starting playback") -> when (receiverResponsive) {
            true -> GenericCastFailure(
                CastFailureLayer.RECEIVER_MEDIA,
                "The TV is connected, but it did not accept, retrieve or start this video.",
            )
            false -> GenericCastFailure(
                CastFailureLayer.RECEIVER_CONTROL,
                "The receiver control path could not be reached. Check that the TV is on and connected to this network.",
            )
            null -> GenericCastFailure(
                CastFailureLayer.CAST_SESSION,
                "Playback setup on the TV could not be confirmed. Try again and export Diagnostics if it continues.",
            )
        }
        else -> when (receiverResponsive) {
            // Every other stage, including an empty string, lands here; false gives the same
            // RECEIVER_CONTROL failure as the launch branch.
            true -> GenericCastFailure(
                CastFailureLayer.CAST_SESSION,
                "The TV is still responding, but casting setup failed. Try casting again.",
            )
            false -> GenericCastFailure(
                CastFailureLayer.RECEIVER_CONTROL,
                "The receiver control path could not be reached. Check that the TV is on and connected to this network.",
            )
            null -> GenericCastFailure(
                CastFailureLayer.CAST_SESSION,
                "Casting could not be completed. Try again and export Diagnostics if it continues.",
            )
        }
    }
}
