/*
 * Wraps AuthenticatedResponseHandler for the rebuild call. Each response first fires
 * markResponseReceived and then goes to an inner handler built with a fresh BooleanRef, whose map
 * is returned unchanged.
 */
package media.obscured.android.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

/** AuthenticatedResponseHandler for the rebuild call, which reports a response through [markResponseReceived]. */
internal class RebuildThumbnailResponseHandler(
    request: Request,
    scope: CoroutineScope,
    authenticationRoute: Boolean,
    serverApi: AuthenticatedServerApi,
    startedAt: Long,
    firstProtectedRequest: Boolean,
    private val markResponseReceived: () -> Unit,
) : (Response) -> Map<String, Boolean> {
    private val handler = AuthenticatedResponseHandler(
        Ref.BooleanRef(), request, scope, authenticationRoute, serverApi, startedAt, firstProtectedRequest,
    )

    override fun invoke(response: Response): Map<String, Boolean> {
        // Runs before the inner handler, so arrival is reported even if handling the response
        // throws.
        markResponseReceived()
        return handler(response)
    }
}
