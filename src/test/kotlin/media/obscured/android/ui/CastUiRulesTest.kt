/*
 * Checks the plain rules behind the cast UI, with no Android and no server: the next queue item a
 * receiver can play, the CastFailureLayer a failure falls into, when plaintext consent is asked,
 * and how picker rows keep their slots and choose their button labels and states. Each test builds
 * plain values and calls the rule functions directly.
 */
package media.obscured.android.ui

import media.obscured.android.data.CastDeviceState
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.CastSettings
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.requiresPlaintextConsent
import media.obscured.android.ui.CastFailureLayer.AUTHENTICATION_SESSION
import media.obscured.android.ui.CastFailureLayer.CAST_SESSION
import media.obscured.android.ui.CastFailureLayer.MEDIA_REPRESENTATION
import media.obscured.android.ui.CastFailureLayer.RECEIVER_CONTROL
import media.obscured.android.ui.CastFailureLayer.RECEIVER_MEDIA
import media.obscured.android.ui.CastFailureLayer.REQUEST_BOUNDARY
import media.obscured.android.ui.CastFailureLayer.SERVER_MEDIA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CastUiRulesTest {
    /**
     * The id also serves as the name; items are available and direct-play, mp4 unless a type is
     * given.
     */
    private fun media(id: String, mimeType: String = "video/mp4") = RemoteMedia(id, id, mimeType, available = true, directPlay = true)

    @Test
    fun theQueueAdvancesToTheNextItemTheReceiverCanPlay() {
        val items = listOf(media("a"), media("photo", "image/png"), media("b"), media("c", "audio/mpeg"))
        // After "a" the png is passed over, so "b" comes next. In the reversed list the step after
        // "b" also skips the photo and gives "a". After "b" in forward order the audio item "c" is
        // not returned, and an id that is not in the list gives null.
        assertEquals("b", nextCastItem(items, "a", CastProtocol.UPNP_MEDIA_RENDERER)?.id)
        assertEquals("a", nextCastItem(items.asReversed(), "b", CastProtocol.UPNP_MEDIA_RENDERER)?.id)
        assertNull(nextCastItem(items, "b", CastProtocol.UPNP_MEDIA_RENDERER))
        assertNull(nextCastItem(items, "gone", CastProtocol.UPNP_MEDIA_RENDERER))
    }

    @Test
    fun failuresAreClassifiedByTheFirstLayerThatMatches() {
        // The order of the checks matters: a 404 that arrives after the request headers were sent
        // but before any response headers is REQUEST_BOUNDARY, while a 403 with its api code is
        // AUTHENTICATION_SESSION.
        assertEquals(REQUEST_BOUNDARY, classifyCastFailure("Preparing media", true, 404, requestHeadersSent = true, responseHeadersReceived = false).layer)
        assertEquals(AUTHENTICATION_SESSION, classifyCastFailure("Preparing media", true, 403, "cast_preparation_failed").layer)
        assertEquals(MEDIA_REPRESENTATION, classifyCastFailure("Launching media", true, apiCode = "unsupported_cast_media").layer)
        assertEquals(SERVER_MEDIA, classifyCastFailure("Preparing media", false).layer)
        // For the same stage, the second argument as true, false or null gives RECEIVER_MEDIA,
        // RECEIVER_CONTROL and CAST_SESSION, in that order.
        assertEquals(listOf(RECEIVER_MEDIA, RECEIVER_CONTROL, CAST_SESSION), listOf(true, false, null).map { classifyCastFailure("Starting playback", it).layer })
    }

    @Test
    fun consentIsAskedUntilCastingIsBothEnabledAndConsented() {
        // Only the settings with both flags true skip consent; the defaults and enabled-only
        // settings still need it.
        assertEquals(listOf(true, true, false), listOf(CastSettings(), CastSettings(enabled = true), CastSettings(true, true)).map(::requiresPlaintextConsent))
    }

    @Test
    fun pickerRowsKeepTheirSlotAndButtonsFollowTheConnection() {
        val tv = CastTarget("upnp:tv", "TV", "TV", "", CastProtocol.UPNP_MEDIA_RENDERER, CastDeviceState.READY_TO_CAST, "", logicalId = "room")
        val off = CastTarget("upnp:old", "Old", "TV", "", CastProtocol.UPNP_MEDIA_RENDERER, CastDeviceState.FOUND_NOT_SUPPORTED, "")
        val order = ReceiverPickerOrder()
        order.rows(listOf(off, tv))
        // The first rows call gave off slot 0 and tv slot 1. tv comes back under the new id
        // "cast:tv" with the same logicalId and keeps slot 1, listed among the selectable rows,
        // while the unsupported receiver stays in the other section.
        val sections = order.sections(listOf(tv.copy(id = "cast:tv"), off))
        assertEquals(listOf(1 to "cast:tv", 0 to "upnp:old"), (sections.selectable + sections.other).map { it.stableIndex to it.target.id })
        // A receiver with the default connection shows Connect, a FAILED one shows Retry, and a
        // CONNECTED one shows Cast when the second argument is true.
        assertEquals(listOf("Connect", "Retry", "Cast"), listOf(tv, tv.copy(connection = ReceiverConnection.FAILED), tv.copy(connection = ReceiverConnection.CONNECTED)).mapIndexed { i, t -> receiverButtonLabel(t, i == 2) })
        assertEquals(ReceiverAction.UNAVAILABLE, receiverAction(off, true))
        // Connecting one receiver leaves the others choosable, and the unsupported one not.
        val others = AppUiState(castTargets = listOf(tv, tv.copy(id = "upnp:den"), off)).completeReceiverConnection(tv.copy(connection = ReceiverConnection.CONNECTED), null).castTargets
        assertEquals(listOf(true, false), others.drop(1).map { receiverButtonEnabled(it, false, false) })
    }
}
