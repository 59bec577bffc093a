/*
 * A cancel callback that delegates wholly to ResponseCancelledCleanup for this request.
 */
package media.obscured.android.data

import okhttp3.Request

internal class RebuildThumbnailCancelAction(request: Request, api: AuthenticatedServerApi) : () -> Unit by ResponseCancelledCleanup(request, api)
