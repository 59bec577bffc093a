/*
 * Robolectric checks on the built app. They confirm that generated resource ids resolve to the
 * expected merged names, and that a route button built with the Cast theme runs its press
 * callback.
 */
package media.obscured.android

import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import media.obscured.android.ui.ObservableMediaRouteButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun checkedInIdsNameTheMergedResources() {
        val names = mapOf(
            R.string.app_name to "string/app_name",
            R.color.launcher_background to "color/launcher_background",
            R.drawable.prism_appicon_dark_1024 to "drawable/prism_appicon_dark_1024",
            R.drawable.prism_mark_gradient_64 to "drawable/prism_mark_gradient_64",
            R.drawable.tv_banner to "drawable/tv_banner",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.mipmap.ic_launcher_round to "mipmap/ic_launcher_round",
            R.style.Theme_ObscuredMedia to "style/Theme.ObscuredMedia",
            R.style.Theme_ObscuredMedia_Cast to "style/Theme.ObscuredMedia.Cast",
            R.xml.data_extraction_rules to "xml/data_extraction_rules",
        )
        // getResourceName returns "package:type/name", so each id must resolve to exactly that
        // entry in the app's package.
        names.forEach { (id, name) -> assertEquals("media.obscured.android:$name", app.resources.getResourceName(id)) }
        // The mediarouter library's string, looked up through the library's own R, must resolve
        // under the app's package. This shows it was merged into the app's resources.
        assertTrue(app.resources.getResourceName(androidx.mediarouter.R.string.mr_button_content_description).startsWith("media.obscured.android:string/"))
    }

    @Test
    fun routeButtonInTheCastThemeSignalsItsPress() {
        var pressed = 0
        // The lambda counts presses, so one performClick must raise the count from 0 to exactly 1.
        val button = ObservableMediaRouteButton(ContextThemeWrapper(app, R.style.Theme_ObscuredMedia_Cast)) { pressed++ }
        button.performClick()
        assertEquals(1, pressed)
    }
}
