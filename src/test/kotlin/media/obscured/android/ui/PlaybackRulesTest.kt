/*
 * Checks the playback rules outside any screen: when a resume prompt appears and where playback
 * starts, how the next eligible video is chosen, how saved moments are sorted, when a skip scene
 * fires, how the PIN retry delay grows, and how PinRecovery answers a lock's challenge. Each case
 * builds its inputs through small local builders, so only the field under test varies. The PIN
 * test calls enable, lock and unlock in that order against an in-memory exchange that records each
 * action and checks the proof itself.
 */
package media.obscured.android.ui

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import media.obscured.android.data.ApiException
import media.obscured.android.data.LibraryScope
import media.obscured.android.data.MediaMarker
import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.PinRecovery
import media.obscured.android.data.PinRecoveryRequest
import media.obscured.android.data.PinRecoveryResponse
import media.obscured.android.data.PlaybackCheckpoint
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.SavedMoments
import media.obscured.android.data.SavedPlaybackSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the playback and Quick Resume jobs rest on. */
class PlaybackRulesTest {
    /**
     * The defaults give an available, direct-play MP4 with no resume point, no duration and not
     * completed, so a case sets only what it checks.
     */
    private fun media(id: String, mime: String = "video/mp4", resume: Long = 0, duration: Long = 0, completed: Boolean = false, direct: Boolean = true) =
        RemoteMedia(id, "$id.mp4", mime, available = true, directPlay = direct, resumePositionMs = resume, durationMs = duration, completed = completed)

    @Test fun resumeChoiceAndStartPosition() {
        assertFalse(needsResumeChoice(media("a")))
        assertTrue(needsResumeChoice(media("a", resume = 5_000)))
        assertFalse(needsResumeChoice(media("a", resume = 5_000, completed = true)))
        // A resume point equal to the duration counts as finished, so no prompt is shown even
        // without the completed flag.
        assertFalse(needsResumeChoice(media("a", resume = 60_000, duration = 60_000)))
        val history = PlaybackCheckpoint(resumePositionMs = 7_000, revision = 3, sessionId = "s")
        assertEquals(0L, startPositionFor(media("a", resume = 5_000), history, startFromBeginning = true))
        // When not starting over, the checkpoint's 7 000 wins over the media's own 5 000.
        assertEquals(7_000L, startPositionFor(media("a", resume = 5_000), history, startFromBeginning = false))
        // A checkpoint without a resume position falls back to the media's 5 000.
        assertEquals(5_000L, startPositionFor(media("a", resume = 5_000), PlaybackCheckpoint(revision = 1), false))
        assertEquals(0L, startPositionFor(media("a", resume = 5_000), history.copy(completed = true), false))
    }

    @Test fun completionTakesTheNextEligibleVideo() {
        // eligibleContextVideo rejects b (an image) and c (not direct-play), so the video after a
        // is d.
        val items = listOf(media("a"), media("b", mime = "image/png"), media("c", direct = false), media("d"))
        val context = PlaybackContext().apply { select(items[0], items) }
        assertEquals("d", context.adjacent(1, ::eligibleContextVideo)?.id)
        assertEquals("d", context.move(1, ::eligibleContextVideo)?.id)
        // After move, d is current, so nothing follows it, and stepping back from d skips c and b
        // to reach a.
        assertNull(context.adjacent(1, ::eligibleContextVideo))
        assertEquals("a", context.adjacent(-1, ::eligibleContextVideo)?.id)
    }

    @Test fun momentsAreOrderedForTheEditor() {
        fun marker(id: String, at: Long, name: String = id) = MediaMarker(id, "m", name, at)
        fun session(id: String, updated: Long) = SavedPlaybackSession(id, "m", id, 0, 0, updatedUnixMs = updated)
        fun scene(id: String, start: Long) = MediaSkipScene(id, "m", id, start, start + 1_000, true)
        val ordered = SavedMoments(
            listOf(marker("x", 9_000), marker("y", 1_000, "b"), marker("z", 1_000, "a")),
            listOf(session("old", 1), session("new", 5)),
            listOf(scene("late", 50_000), scene("early", 2_000)),
        ).ordered()
        // Markers sort by time and then by name: z and y share 1 000, and z's name "a" puts it
        // first.
        assertEquals(listOf("z", "y", "x"), ordered.markers.map { it.id })
        // Sessions are newest first by updatedUnixMs.
        assertEquals(listOf("new", "old"), ordered.sessions.map { it.id })
        assertEquals(listOf("early", "late"), ordered.skipScenes.map { it.id })
    }

    @Test fun skipScenesApplyInsideEnabledRangesOnce() {
        val scenes = listOf(MediaSkipScene("s", "m", "Intro", 2_000, 4_000, true), MediaSkipScene("off", "m", "Off", 10_000, 12_000, false))
        // The start is inclusive and the end exclusive; a disabled scene never fires, and a scene
        // already skipped is not skipped again.
        assertEquals("s", skipSceneAt(scenes, 2_000)?.id)
        assertNull(skipSceneAt(scenes, 4_000))
        assertNull(skipSceneAt(scenes, 11_000))
        assertNull(skipSceneAt(scenes, 3_000, lastSkippedId = "s"))
    }

    @Test fun refusedPinsWaitLonger() {
        // From one refusal the delay doubles from 1 000 ms (3 gives 4 000, 5 gives 16 000); 6 and
        // 40 are both held at 30 000.
        assertEquals(listOf(0L, 1_000L, 2_000L, 4_000L, 16_000L, 30_000L, 30_000L), listOf(0L, 1, 2, 3, 5, 6, 40).map(::pinRetryDelayMs))
    }

    /** The unlock answers the server's challenge with HMAC-SHA256 keyed by the enrolled verifier, bound to the lock's operation. */
    @Test fun pinProofAnswersTheChallengeWithTheEnrolledVerifier() = runBlocking {
        // The exchange writes into these locals, so the test can rebuild the proof and check the
        // order of the requests.
        var verifier = ByteArray(0)
        var operation = ""
        var clock = 1_000L
        val seen = mutableListOf<String>()
        val recovery = PinRecovery(
            exchange = { request, _ ->
                seen += request.action
                when (request.action) {
                    "enrol" -> {
                        // The verifier arrives as hex and is decoded two characters per byte.
                        verifier = request.verifier.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        PinRecoveryResponse(id = "r1", credential = "c1", anchor = "a1")
                    }
                    "lock" -> { operation = request.operation; PinRecoveryResponse(id = "r1", challenge = "ch") }
                    "recover" -> {
                        // The proof is HMAC-SHA256 keyed by the verifier, taken over a fixed
                        // prefix, the id r1, the operation sent with lock and the challenge "ch",
                        // joined by "|" and written as lowercase hex.
                        val expected = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(verifier, "HmacSHA256")) }
                            .doFinal("POC24O|r1|$operation|ch".encodeToByteArray()).joinToString("") { "%02x".format(it) }
                        // A proof that does not match is refused with status 403.
                        if (request.response != expected) throw ApiException(403, "pin_rejected", "PIN not accepted.")
                        PinRecoveryResponse(id = "r1", session = null)
                    }
                    else -> PinRecoveryResponse(id = "r1", credential = "c2", anchor = "a2")
                }
            },
            seal = { it.copyOf() }, open = { it.copyOf() },
            currentDevice = { "d" }, currentScope = { LibraryScope.entries.first() },
            accept = { _, _, _ -> },
            now = { clock },
        )
        recovery.enable("1234")
        clock += 10_000
        recovery.lock()
        // The wrong PIN gives a different proof: 403, and the lock stays.
        val wrong = runCatching { recovery.unlock("4321") }.exceptionOrNull()
        assertEquals(403, (wrong as ApiException).status)
        assertTrue(recovery.locked)
        // The right PIN's proof matches; this fake answers without a session, which keeps the lock.
        val right = runCatching { recovery.unlock("1234") }.exceptionOrNull()
        assertTrue(right is IllegalArgumentException)
        // There is one recover request for each unlock, with a second lock request between them,
        // so the second proof answers a lock of its own.
        assertEquals(listOf("enrol", "lock", "recover", "lock", "recover"), seen)
        // Only the length of the bound operation is checked, not its content.
        assertEquals(64, operation.length)
    }
}
