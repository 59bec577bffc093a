/*
 * Turns the activity's LAN permission request, rather than a view model call, into a no-argument
 * callback.
 */
package media.obscured.android.ui

import media.obscured.android.MainActivity

internal class CastPickerLanPermissionFunction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestLanPermission()
    }
}
