package media.obscured.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the screens, each kept as a single shared instance.
 */
internal object ScreenLabels {
    /**
     * Each val is built once, when this object is first initialised. Because none of these lambdas
     * captures any state, that one instance can be handed to every caller on every recomposition.
     * `RowScope`-receiver entries only fit content slots typed `RowScope.() -> Unit`. The
     * backticked names carry no meaning, and renaming one means updating every reference to it.
     */
    internal val `lambda$_2129736245`: @Composable RowScope.() -> Unit = {
        Text(text = "Cast controls")
    }

    internal val `lambda$_881776848`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Diagnostics")
    }

    internal val `lambda$1432818901`: @Composable RowScope.() -> Unit = {
        Text(text = "Forget saved server identity")
    }

    /**
     * Receiver-less entries fit slots typed `() -> Unit`. They are not interchangeable with the
     * `RowScope` entries, even where the label text matches.
     */
    internal val `lambda$728061994`: @Composable () -> Unit = {
        Text(text = "Server address")
    }

    /**
     * This is display text only. Nothing in this object parses or connects to this address.
     */
    internal val `lambda$_875941879`: @Composable () -> Unit = {
        Text(text = "192.168.1.20:43721")
    }

    internal val `lambda$73161602`: @Composable RowScope.() -> Unit = {
        Text(text = "Check server")
    }

    internal val `lambda$_1543227360`: @Composable RowScope.() -> Unit = {
        Text(text = "Connect")
    }

    internal val `lambda$1336368780`: @Composable RowScope.() -> Unit = {
        Text(text = "Choose a different server")
    }

    internal val `lambda$_922690944`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val `lambda$_1635359237`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Settings")
    }

    internal val `lambda$276615600`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "More")
    }

    /**
     * This has the same text as the `RowScope` entry above it but a different receiver type.
     * Editing one label does not change the other.
     */
    internal val `lambda$_1281503437`: @Composable () -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val `lambda$1808757739`: @Composable () -> Unit = {
        SingleLineLabel(text = "Settings")
    }

    internal val `lambda$_1287866344`: @Composable () -> Unit = {
        SingleLineLabel(text = "Diagnostics")
    }

    internal val `lambda$576433679`: @Composable () -> Unit = {
        SingleLineLabel(text = "Sign out")
    }

    internal val `lambda$_11028592`: @Composable () -> Unit = {
        SingleLineLabel(text = "Switch server")
    }

    internal val `lambda$943541235`: @Composable () -> Unit = {
        Text(text = "Search titles, tags, playlists")
    }

    internal val `lambda$_308115562`: @Composable () -> Unit = {
        SingleLineLabel(text = "All media")
    }

    internal val `lambda$_747658917`: @Composable () -> Unit = {
        SingleLineLabel(text = "Folders")
    }

    /**
     * "Back" also appears as separate instances further down. Each is its own val, so a wording
     * change must be made in every one that should change.
     */
    internal val `lambda$378585553`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back")
    }

    internal val `lambda$_1389072124`: @Composable () -> Unit = {
        SingleLineLabel(text = "All Library")
    }

    internal val `lambda$1914252081`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Play first")
    }

    internal val `lambda$1436003302`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Retry Private Library")
    }

    /**
     * The `LazyGridItemScope` receiver means this can only be a lazy-grid item's content. It is
     * not a drop-in for a `RowScope` or receiver-less slot.
     */
    internal val `lambda$461054163`: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            modifier =
                androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }

    /**
     * The escape is a single Unicode character kept as an escape so the source stays ASCII. It
     * renders as one glyph, not as literal backslash text.
     */
    internal val `lambda$2023613760`: @Composable RowScope.() -> Unit = {
        Text(text = "\u22ee")
    }

    internal val `lambda$_1612039208`: @Composable () -> Unit = {
        Text(text = "Rebuild thumbnail")
    }

    internal val `lambda$13070773`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Resume")
    }

    internal val `lambda$1613262764`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Start over")
    }

    internal val `lambda$1976900469`: @Composable RowScope.() -> Unit = {
        Text(text = "Resume")
    }

    internal val `lambda$112228239`: @Composable RowScope.() -> Unit = {
        Text(text = "Start from beginning")
    }

    internal val `lambda$238920952`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1795850702`: @Composable () -> Unit = {
        Text(text = "Resume on TV?")
    }

    internal val `lambda$1427528638`: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val `lambda$_856456105`: @Composable () -> Unit = {
        Text(text = "Mobile settings")
    }

    internal val `lambda$_972361906`: @Composable RowScope.() -> Unit = {
        Text(text = "Clear thumbnail cache")
    }

    internal val `lambda$_1257387844`: @Composable RowScope.() -> Unit = {
        Text(text = "Disable Quick Resume")
    }

    internal val `lambda$2051505300`: @Composable () -> Unit = {
        Text(text = "Quick Resume")
    }

    /**
     * This is the same text as the other "Back" labels but a distinct instance. Changing it leaves
     * those labels as they are.
     */
    internal val `lambda$193379767`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back")
    }

    internal val `lambda$_2017793063`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val `lambda$511591366`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Full screen")
    }

    internal val `lambda$2047241738`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back")
    }

    internal val `lambda$_832526831`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val `lambda$819446461`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Full screen")
    }

    internal val `lambda$_1495546022`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Retry")
    }

    internal val `lambda$_1939816319`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back to Library")
    }

    internal val `lambda$1542694246`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back to Library")
    }

    internal val `lambda$_49021110`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set A")
    }

    internal val `lambda$_104338445`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set B")
    }

    internal val `lambda$_972265807`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Clear")
    }

    internal val `lambda$1935208139`: @Composable () -> Unit = {
        Text(text = "Marker name")
    }

    internal val `lambda$_1337983819`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Add marker here")
    }

    internal val `lambda$_1713617420`: @Composable () -> Unit = {
        Text(text = "Session name")
    }

    internal val `lambda$959938910`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Save current state")
    }

    /**
     * "Session name" is repeated in several entries. They share no value, so they can drift apart
     * if only one is edited.
     */
    internal val `lambda$_1806572341`: @Composable () -> Unit = {
        Text(text = "Session name")
    }

    internal val `lambda$_784912622`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Rename")
    }

    internal val `lambda$635987017`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Delete")
    }

    internal val `lambda$_2058533165`: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val `lambda$_1647560648`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set start here")
    }

    internal val `lambda$_412800902`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set end here")
    }

    internal val `lambda$2051465465`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Clear")
    }

    internal val `lambda$1601500085`: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val `lambda$_610975940`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Start here")
    }

    internal val `lambda$_2050463309`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "End here")
    }

    internal val `lambda$656210163`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Save name")
    }

    internal val `lambda$1510920491`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Delete")
    }

    /**
     * "Marker name" is likewise repeated in separate entries, and each must be edited on its own.
     */
    internal val `lambda$_475057909`: @Composable () -> Unit = {
        Text(text = "Marker name")
    }

    internal val `lambda$46563189`: @Composable RowScope.() -> Unit = {
        Text(text = "Add here")
    }

    internal val `lambda$574811306`: @Composable () -> Unit = {
        Text(text = "Session name")
    }

    internal val `lambda$1096432404`: @Composable RowScope.() -> Unit = {
        Text(text = "Save state")
    }

    internal val `lambda$303225358`: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    internal val `lambda$_207786801`: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    internal val `lambda$1624680521`: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val `lambda$_564174246`: @Composable RowScope.() -> Unit = {
        Text(text = "Set start here")
    }

    internal val `lambda$2146301619`: @Composable RowScope.() -> Unit = {
        Text(text = "Set end here")
    }

    internal val `lambda$1206807233`: @Composable RowScope.() -> Unit = {
        Text(text = "Start here")
    }

    internal val `lambda$186780536`: @Composable RowScope.() -> Unit = {
        Text(text = "End here")
    }

    internal val `lambda$_1044512007`: @Composable RowScope.() -> Unit = {
        Text(text = "Save name")
    }

    internal val `lambda$787870203`: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    internal val `lambda$163813080`: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    internal val `lambda$198637017`: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    internal val `lambda$1918072041`: @Composable () -> Unit = {
        Text(text = "Marker name")
    }

    internal val `lambda$_1121244606`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Rename")
    }

    internal val `lambda$_1085481301`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Delete")
    }

    internal val `lambda$_330287720`: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Exit full screen")
    }

    internal val `lambda$1190412825`: @Composable RowScope.() -> Unit = {
        Text(text = "Search again")
    }

    internal val `lambda$1034432283`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val `lambda$_1985864218`: @Composable RowScope.() -> Unit = {
        Text(text = "Grant permission / retry")
    }

    internal val `lambda$505881328`: @Composable () -> Unit = {
        Text(text = "TV description address (advanced)")
    }

    /**
     * This is display text only, like the server address example above. Nothing here fetches or
     * checks this URL.
     */
    internal val `lambda$1077110671`: @Composable () -> Unit = {
        Text(text = "http://192.168.1.20:8000/device.xml")
    }

    internal val `lambda$_2036790253`: @Composable RowScope.() -> Unit = {
        Text(text = "Check address")
    }

    internal val `lambda$938388586`: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    internal val `lambda$_952668457`: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out and switch")
    }

    internal val `lambda$1694935897`: @Composable RowScope.() -> Unit = {
        Text(text = "Stay connected")
    }

    internal val `lambda$1328959262`: @Composable () -> Unit = {
        Text(text = "Switch Obscured Media server?")
    }

    /**
     * Body text takes the shared `muted` colour, so changing that value also changes how this text
     * looks. The wording promises that the saved server identity stays trusted after switching, so
     * keep it in line with what the switch flow actually does.
     */
    internal val `lambda$505277791`: @Composable () -> Unit = {
        Text(
            text = "This ends the current sign-in and opens the server chooser. Your saved server identity remains trusted, but you will need to sign in after choosing a server.",
            color = muted
        )
    }

    internal val `lambda$489461754`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$_1693474283`: @Composable () -> Unit = {
        Text(text = "Before casting to this TV")
    }

    internal val `lambda$1656725085`: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    internal val `lambda$_1145629306`: @Composable RowScope.() -> Unit = {
        Text(text = "Clear logs")
    }

    internal val `lambda$_1885100066`: @Composable RowScope.() -> Unit = {
        Text(text = "Revoke unencrypted TV streaming permission")
    }
}
