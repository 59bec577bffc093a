/*
 * Chooses which runtime permission, if any, local-network access needs, with a stored switch for
 * testing on API 36.
 */
package media.obscured.android.data

import android.content.Context
import android.os.Build

object LanPermission {
    fun testMode(context: Context): Boolean = context.getSharedPreferences("casting_network", Context.MODE_PRIVATE)
        .getBoolean("restricted_test", false)

    fun setTestMode(context: Context, enabled: Boolean) {
        context.getSharedPreferences("casting_network", Context.MODE_PRIVATE)
            .edit().putBoolean("restricted_test", enabled).apply()
    }

    /**
     * Null means no permission is needed; the API 37 case also needs the app to target 37, and the
     * test switch counts only on exactly 36.
     */
    fun required(context: Context): String? = when {
        Build.VERSION.SDK_INT >= 37 &&
            context.applicationInfo.targetSdkVersion >= 37
            -> "android.permission.ACCESS_LOCAL_NETWORK"

        Build.VERSION.SDK_INT == 36 && testMode(context)
            -> "android.permission.NEARBY_WIFI_DEVICES"

        else -> null
    }
}
