/*
 * Drives local playback through an AppViewModel built on the Robolectric application with no
 * activity, against a MediaServerStandIn whose request log lines are gathered in requests. Setup
 * writes the sample media plus two WAV files named as mp4 and starts the server. It then signs in
 * and waits until the library lists at least four items. Tests advance the main looper in small
 * steps with waitFor and check state, request counts through served, and diagnostics events.
 * Teardown releases the player before stopping the server.
 */
package media.obscured.android.ui

import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import media.obscured.android.data.DeviceKeys
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.RemoteMedia
import media.obscured.stubs.keys.MemoryKeySource
import media.obscured.stubs.server.MediaServerStandIn
import media.obscured.stubs.server.StandInConfig
import media.obscured.stubs.server.writeSampleMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Issue 9's jobs through AppViewModel against the media server stand-in, with the real media3
 * player reading the stream (the sample "videos" are not decodable, which is the failure path).
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: MediaServerStandIn
    private lateinit var vm: AppViewModel
    /**
     * Server threads add lines while the test counts them, so the list is synchronized and served
     * locks it while it counts.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Before fun start() {
        val media = File(folder.root, "media").also(::writeSampleMedia)
        // Tone lasts 2 s, so it ends quickly; Long Tone lasts 600 s, so it is still playing when
        // the app is backgrounded.
        File(media, "Tone.mp4").writeBytes(wav(seconds = 2))
        File(media, "Long Tone.mp4").writeBytes(wav(seconds = 600))
        server = MediaServerStandIn(StandInConfig(media, File(folder.root, "state"), "secret", discoveryPort = -1, log = { requests += it }))
        server.start()
        DeviceKeys.source = MemoryKeySource()
        vm = AppViewModel(RuntimeEnvironment.getApplication())
        vm.checkServer("127.0.0.1:${server.port}")
        waitFor("login screen") { state.screen == AppScreen.LOGIN }
        vm.updatePassword("secret")
        vm.login()
        waitFor("library") { state.screen == AppScreen.LIBRARY && state.media.size >= 4 }
    }

    @After fun stop() {
        // The player is released while the server it streams from is still up.
        vm.releaseLocalPlayback()
        server.stop()
    }

    private val state get() = vm.state.value

    /** A stream media3 can read and play here: 16-bit mono PCM in a RIFF/WAVE file (the server serves it as a video). */
    private fun wav(seconds: Int): ByteArray {
        // At 8 000 samples a second and 2 bytes a sample, 2 seconds comes to 32 000 bytes of
        // zeroed, silent data behind a 44-byte header.
        val rate = 8_000
        val data = ByteArray(rate * 2 * seconds)
        val b = java.nio.ByteBuffer.allocate(44 + data.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        // A 16-byte fmt chunk: PCM format 1, one channel, the sample rate, a byte rate of rate ×
        // 2, a block align of 2 and 16 bits a sample.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data.size).put(data)
        return b.array()
    }
    private fun video(name: String) = state.media.first { it.name == name }
    /**
     * Counts the log lines that contain the fragment; the trailing space in "POST
     * /api/v1/playback-sessions " matches only the create call, not the longer paths under it.
     */
    private fun served(fragment: String) = synchronized(requests) { requests.count { fragment in it } }

    /** Runs the main looper (and the clock, [stepMs] at a time) until [done] holds. */
    private fun waitFor(what: String, stepMs: Long = 20, done: () -> Boolean) {
        // The 15 s limit runs on the wall clock; each pass advances looper time by stepMs and
        // sleeps 5 ms of real time for other threads.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; state: $state" }
            shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun playToFailure(media: RemoteMedia) {
        vm.openMedia(media)
        waitFor("playback") { state.activePlayback?.media?.id == media.id }
        // First waits for this media to become the active playback, then for recovery to reach
        // FAILED, which is the path the undecodable sample clip takes.
        waitFor("stream failure") { state.playbackRecovery.phase == PlaybackRecoveryPhase.FAILED }
    }

    @Test fun playsResumesRecoversAndCheckpoints() {
        val clip = video("Sample Clip.mp4")
        playToFailure(clip)
        val first = state.activePlayback!!
        assertEquals(AppScreen.PLAYER, state.screen)
        // Exactly one playback was created and started at the server.
        assertTrue(served("POST /api/v1/playback-sessions ") == 1 && served("/playback/start") == 1)
        assertTrue("heartbeat sent", served("/heartbeat") >= 1)
        assertTrue("media3 read the stream", served("GET /api/v1/playback-sessions/${first.playbackId}/stream") >= 1)
        // "Retry" makes a new playback at the server and ends the broken one.
        vm.retryPlayback()
        // Retry must give a new playback id and delete the old one exactly once.
        waitFor("recreated playback") { state.activePlayback?.playbackId != first.playbackId && served("DELETE /api/v1/playback-sessions/${first.playbackId}") == 1 }
        // Leaving at 42 s checkpoints there, so the tile asks next time.
        waitFor("failed again") { state.playbackRecovery.phase == PlaybackRecoveryPhase.FAILED }
        // A seek to 42 s followed by a pause makes a "pause" checkpoint; leaving the player adds a
        // second one, and the library then shows 42 000 ms.
        vm.seekPlayback(42_000)
        vm.pauseLocalPlayback()
        waitFor("pause checkpoint") { checkpoints() == listOf("pause") }
        vm.leavePlayer()
        waitFor("library with resume position") { state.screen == AppScreen.LIBRARY && state.activePlayback == null && checkpoints().size == 2 && video("Sample Clip.mp4").resumePositionMs == 42_000L }
        assertNull(state.activePlayback)
        vm.openMedia(video("Sample Clip.mp4"))
        // Opening an item with a saved position asks the resume question instead of playing at
        // once.
        assertEquals(clip.id, state.resumePromptMedia?.id)
        vm.answerResumePrompt(startOver = false)
        waitFor("resumed") { state.activePlayback != null }
        assertEquals(42_000L, state.positionMs)
        vm.leavePlayer()
        // At least three deletes: the broken playback on retry, the retried one on leaving, and
        // the resumed one just now.
        waitFor("left") { state.activePlayback == null && served("DELETE") >= 3 }
        vm.openMedia(video("Sample Clip.mp4"))
        vm.answerResumePrompt(startOver = true)
        waitFor("started over") { state.activePlayback != null }
        // Starting over ignores the saved 42 s and begins at 0.
        assertEquals(0L, state.positionMs)
    }

    @Test fun aReadableStreamPlaysToItsEndAndCompletes() {
        val tone = video("Tone.mp4")
        // An order of one item, so the end has nothing to move on to.
        vm.openMedia(tone, order = listOf(tone))
        waitFor("playing") { state.playing }
        waitFor("position moves") { state.positionMs > 0 }
        // Steps of 100 ms let the 2 s tone reach its end sooner in looper time.
        waitFor("finished", stepMs = 100) { state.message == "Finished." && video("Tone.mp4").completed }
        assertTrue(served("/heartbeat") >= 1)
        // The end alone gives one "completed" checkpoint; leaving afterwards adds a second.
        assertEquals(listOf("completed"), checkpoints())
        // Leaving after the end keeps the item finished.
        vm.leavePlayer()
        waitFor("left") { checkpoints().size == 2 && state.activePlayback == null }
        assertTrue(video("Tone.mp4").completed)
    }

    @Test fun anEndAfterBackStartsNoNextItem() {
        val tone = video("Tone.mp4")
        vm.openMedia(tone, order = listOf(tone, video("Sample Clip.mp4")))
        waitFor("playback") { state.activePlayback != null }
        vm.leavePlayer()
        // The still-running player's end event arrives after Back.
        vm.onPlaybackEnded()
        // The session's one delete must land before the end event can be judged.
        waitFor("stopped") { state.activePlayback == null && served("DELETE /api/v1/playback-sessions") == 1 }
        // 50 further steps of 20 ms give any late work the chance to start a next item, which the
        // single create below rules out.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS); Thread.sleep(5) }
        assertEquals(AppScreen.LIBRARY, state.screen)
        assertEquals(1, served("POST /api/v1/playback-sessions "))
    }

    /**
     * The reason of each Checkpointed event, in the order they were recorded.
     */
    private fun checkpoints() = vm.diagnosticsStore.events.value.filter { it.name == "Checkpointed" }.map { it.details["reason"] }

    @Test fun subtitlesFollowTheChoice() {
        playToFailure(video("Sample Clip.mp4"))
        // Subtitle track "0" is chosen by default; choosing off reloads the player, so
        // PlayerLoaded shows "0" and then "off".
        assertEquals("0", selectedSubtitle(state.activePlayback!!, state.subtitleChoice)?.metadata?.id)
        vm.chooseSubtitle("off")
        val loads = vm.diagnosticsStore.events.value.filter { it.name == "PlayerLoaded" }.map { it.details["subtitle"] }
        assertEquals(listOf("0", "off"), loads)
    }

    @Test fun completionPlaysTheNextEligibleItemThenFinishes() {
        val first = video("Sample Clip.mp4")
        val second = video("Beach Walk.mp4")
        val image = state.media.first { it.isImage }
        // The image between the two videos is passed over by both next and previous.
        vm.openMedia(first, order = listOf(first, image, second))
        waitFor("first") { state.activePlayback?.media?.id == first.id }
        // True while the second video is ahead, false once it is playing.
        assertTrue(vm.hasAdjacentMedia(1))
        vm.onPlaybackEnded()
        waitFor("second") { state.activePlayback?.media?.id == second.id }
        waitFor("first completed") { video("Sample Clip.mp4").completed }
        assertFalse(vm.hasAdjacentMedia(1))
        vm.onPlaybackEnded()
        waitFor("finished") { state.message == "Finished." && video("Beach Walk.mp4").completed }
        // Previous walks back over the image to the first video.
        vm.playAdjacent(-1)
        waitFor("previous") { state.activePlayback?.media?.id == first.id }
    }

    @Test fun fullScreenOverlayShowsOnInteractionAndHides() {
        playToFailure(video("Sample Clip.mp4"))
        vm.enterFullScreen()
        assertTrue(state.fullScreen)
        // Full screen starts with its controls hidden; an interaction shows them, and they hide
        // again after a delay, waited for in 200 ms steps.
        assertFalse(state.fullScreenControlsVisible)
        vm.fullScreenInteraction()
        waitFor("overlay shown") { state.fullScreenControlsVisible }
        waitFor("overlay hidden", stepMs = 200) { !state.fullScreenControlsVisible }
        vm.exitFullScreen()
        assertFalse(state.fullScreen)
    }

    @Test fun savedMomentsAreKeptAtTheServerAndSkipped() {
        val clip = video("Sample Clip.mp4")
        playToFailure(clip)
        // Each at() seeks the local player, so the marker, session or skip edge that follows takes
        // that position.
        fun at(ms: Long) = vm.seekPlayback(ms)
        at(9_000); vm.addMarker("Later")
        waitFor("marker") { state.markers.size == 1 }
        at(3_000); vm.addMarker("Intro")
        // Markers are ordered by position: "Intro" at 3 s comes before "Later" at 9 s, even though
        // it was added second.
        waitFor("markers in order") { state.markers.map { it.name } == listOf("Intro", "Later") }
        vm.renameMarker(state.markers[0], "Opening")
        waitFor("renamed") { state.markers[0].name == "Opening" }
        vm.deleteMarker(state.markers[1])
        waitFor("deleted") { state.markers.size == 1 }

        at(20_000); vm.savePlaybackSession("Halfway")
        waitFor("session") { state.savedSessions.size == 1 }
        vm.renamePlaybackSession(state.savedSessions[0], "Middle")
        waitFor("session renamed") { state.savedSessions[0].name == "Middle" }
        // After a seek to 0, resumeFrom brings the player back to the saved 20 000 ms.
        at(0); vm.resumeFrom(state.savedSessions[0].positionMs)
        assertEquals(20_000L, state.positionMs)
        vm.deletePlaybackSession(state.savedSessions[0])
        waitFor("session deleted") { state.savedSessions.isEmpty() }

        // Start at 2 s and end at 4 s make a scene named "Credits"; the 30–31 s range below has no
        // name.
        at(2_000); vm.markSkipStart(); at(4_000); vm.markSkipEnd("Credits")
        waitFor("skip scene") { state.skipScenes.size == 1 }
        at(30_000); vm.markSkipStart(); at(31_000); vm.markSkipEnd()
        waitFor("A/B range") { state.skipScenes.size == 2 }
        val credits = state.skipScenes[0]
        assertEquals(listOf(2_000L, 4_000L, "Credits"), listOf(credits.startMs, credits.endMs, credits.name))
        // Moves the scene's end, not its start, to the current 5 s.
        at(5_000); vm.setSkipSceneEdgeHere(credits, start = false)
        waitFor("end moved") { state.skipScenes[0].endMs == 5_000L }
        vm.updateSkipScene(state.skipScenes[0], name = "Titles")
        waitFor("scene renamed") { state.skipScenes[0].name == "Titles" }
        vm.deleteSkipScene(state.skipScenes[1])
        waitFor("scene deleted") { state.skipScenes.size == 1 }
        // The scenes in state match those the server returns for the clip.
        assertEquals(state.skipScenes, runBlocking { vm.repository.savedMoments(clip.id) }.skipScenes)

        // Playing into the scene jumps to its end, once.
        vm.applySkipScenes(2_500)
        assertEquals(5_000L, state.positionMs)
        assertEquals(state.skipScenes[0].id, state.playbackMoments.lastSkippedSceneId)
    }

    @Test fun quickResumeLocksUnlocksWithPinAndCountsWrongOnes() {
        vm.enableQuickResume("1234")
        waitFor("enabled") { state.quickResumeEnabled }
        // The privacy transition locks playback at once, and the wrong PIN is counted as failure
        // 1.
        vm.onAppPrivacyTransition()
        assertTrue(state.quickResumeLocked)
        vm.onAppBackgrounded()
        vm.unlockQuickResume("0000")
        waitFor("refused") { state.quickResumeFailureCount == 1L }
        assertTrue(state.quickResumeLocked)
        // The retry time is compared with SystemClock.elapsedRealtime, which waitFor's looper
        // steps move forward.
        assertTrue(state.quickResumeRetryAtMs > SystemClock.elapsedRealtime())
        vm.unlockQuickResume("1234")
        // The right PIN sent before the retry time is refused with this message and is not
        // counted.
        assertEquals("PIN not accepted. Please wait before retrying.", state.error)
        assertEquals(1L, state.quickResumeFailureCount)
        waitFor("wait over", stepMs = 200) { SystemClock.elapsedRealtime() >= state.quickResumeRetryAtMs }
        vm.unlockQuickResume("1234")
        waitFor("unlocked") { !state.quickResumeLocked && !state.quickResumeBusy }
        assertEquals(AppScreen.LIBRARY, state.screen)
        // A successful unlock sets the failure count back to 0.
        assertEquals(0L, state.quickResumeFailureCount)
        vm.refreshLibrary()
        // A second media listing works, which shows that the recovered session is used.
        waitFor("signed in with the recovered session") { served("GET /api/v1/media") >= 2 }
        vm.disableQuickResume()
        assertFalse(state.quickResumeEnabled)
        // Once quick resume is disabled, the privacy transition no longer locks.
        vm.onAppPrivacyTransition()
        assertFalse(state.quickResumeLocked)
    }

    @Test fun afterQuickResumeUnlocksThePausedVideoPlaysOn() {
        vm.enableQuickResume("1234")
        waitFor("enabled") { state.quickResumeEnabled }
        val long = video("Long Tone.mp4")
        vm.openMedia(long, order = listOf(long))
        waitFor("playing") { state.playing }
        val before = state.activePlayback!!.playbackId
        vm.onAppPrivacyTransition()
        vm.onAppBackgrounded()
        // Backgrounding pauses the long tone and records a "pause" checkpoint.
        waitFor("paused") { !state.playing && checkpoints() == listOf("pause") }
        val pausedAt = state.positionMs
        vm.unlockQuickResume("1234")
        // The recovered credential is a new session: the video goes on in a new playback of it.
        waitFor("new playback") { !state.quickResumeLocked && state.activePlayback?.playbackId.let { it != null && it != before } }
        vm.togglePlayback()
        waitFor("playing on") { state.playing }
        // Playback goes on from where it paused, not from the start.
        assertTrue(state.positionMs >= pausedAt)
    }

    @Test fun fiveWrongPinsFallBackToSignIn() {
        vm.enableQuickResume("1234")
        waitFor("enabled") { state.quickResumeEnabled }
        vm.onAppPrivacyTransition()
        repeat(5) { attempt ->
            waitFor("retry allowed", stepMs = 500) { SystemClock.elapsedRealtime() >= state.quickResumeRetryAtMs && !state.quickResumeBusy }
            vm.unlockQuickResume("999$attempt")
            waitFor("answer $attempt") { !state.quickResumeBusy }
        }
        assertEquals(AppScreen.LOGIN, state.screen)
        assertFalse(state.quickResumeLocked)
        assertEquals("Five incorrect PIN attempts. Sign in again.", state.error)
        // The selected server is kept, so signing in again goes to the same server.
        assertNotEquals(null, state.selectedServer)
    }
}
