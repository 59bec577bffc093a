/*
 * Mirrors a Media3 Player into a platform MediaSession and a low-importance notification, and
 * routes the session's commands back to the player. Each batch of player events calls update,
 * which republishes the playback state and reposts the notification. close then removes the
 * listener, deactivates and releases the session, and cancels the notification.
 */
package media.obscured.android.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import androidx.media3.common.Player

internal class LocalMediaControls(
    context: Context,
    private val player: Player,
    private val diagnostics: DiagnosticsStore
) : AutoCloseable {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val session = MediaSession(context, "ObscuredMediaLocal")
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = update()
    }
    /**
     * Built once and reused; each update reposts the same content under the one ID, and
     * setOnlyAlertOnce keeps those reposts from alerting again.
     */
    private val builder = Notification.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("Obscured Media")
        .setContentText("Private local playback")
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(true)
        .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))

    init {
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Local playback", NotificationManager.IMPORTANCE_LOW))
        session.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Obscured Media")
            .build())
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() {
                player.play()
            }

            override fun onPause() {
                player.pause()
            }

            override fun onSeekTo(pos: Long) {
                // Negative seek requests are clamped, so -500 becomes 0.
                player.seekTo(pos.coerceAtLeast(0))
            }

            override fun onStop() {
                // Stop only pauses; the player is neither stopped nor released here.
                player.pause()
            }
        })
        player.addListener(listener)
        // Publishes the initial state at once instead of waiting for the first player event.
        update()
    }

    private fun update() {
        session.isActive = true
        // Speed is 1 while playing and 0 otherwise, and the position is read from the player at
        // the moment update runs.
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SEEK_TO or
                    PlaybackState.ACTION_STOP
            )
            .setState(if (player.isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                player.currentPosition,
                if (player.isPlaying) 1f else 0f)
            .build())
        // Posting throws SecurityException when notification permission is missing; the failure is
        // recorded in diagnostics and the player keeps running.
        try {
            manager.notify(ID, builder.build())
        } catch (permissionDenied: SecurityException) {
            diagnostics.recordException("Playback", "MediaNotificationDenied", permissionDenied)
        }
    }

    override fun close() {
        player.removeListener(listener)
        session.isActive = false
        session.release()
        // Removes the notification posted under ID once the session has been released.
        manager.cancel(ID)
    }

    private companion object {
        const val CHANNEL = "local_media"
        const val ID = 0x967
    }
}
