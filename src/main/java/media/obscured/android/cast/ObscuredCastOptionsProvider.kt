/*
 * Supplies the Cast framework's options: the default media receiver, a media notification built
 * with builder defaults, session transfer turned on, remote-to-local transfer turned off, and the
 * system output switcher shown when the Cast icon is tapped.
 */
package media.obscured.android.cast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Provides Cast framework configuration consumed when the CastContext is first
 * initialized.
 */
class ObscuredCastOptionsProvider : OptionsProvider {

    /**
     * Each call builds a fresh options object; nothing is cached in this class.
     */
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setCastMediaOptions(
                CastMediaOptions.Builder()
                    .setNotificationOptions(NotificationOptions.Builder().build())
                    .build(),
            )
            .setSessionTransferEnabled(true)
            .setRemoteToLocalEnabled(false)
            .setShowSystemOutputSwitcherOnCastIconClick(true)
            .build()

    /**
     * Returning null adds no session providers beyond the Cast one configured above.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
