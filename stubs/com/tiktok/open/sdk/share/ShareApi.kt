/*
 * Replacement for the TikTok share SDK's ShareApi: share() starts the installed TikTok app's
 * share entry (ACTION_SEND of the media to that package) with the request in its extras; the
 * TikTok app answers by starting the request's result activity with the EXTRA_* result extras.
 */
package com.tiktok.open.sdk.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil

class ShareApi(private val activity: Activity) {
    /** result is 0 when the TikTok app was started, else 1. */
    class ShareResult(val result: Int)

    class ShareResponse(
        val isSuccess: Boolean,
        val errorCode: Int,
        val subErrorCode: Int,
        val errorMsg: String?,
    )

    fun share(request: ShareRequest): ShareResult {
        val tiktok = TikTokAppCheckUtil.getInstalledTikTokApp(activity) ?: return ShareResult(1)
        val intent = Intent(Intent.ACTION_SEND).setPackage(tiktok).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, request.mediaContent.mediaPaths.firstOrNull()?.let(Uri::parse))
            putStringArrayListExtra(EXTRA_MEDIA_PATHS, request.mediaContent.mediaPaths)
            putExtra(EXTRA_CLIENT_KEY, request.clientKey)
            putExtra(EXTRA_FORMAT, request.format.name)
            putExtra(EXTRA_CALLER_PACKAGE, request.packageName)
            putExtra(EXTRA_RESULT_ACTIVITY, request.resultActivityFullPath)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            activity.startActivity(intent)
            ShareResult(0)
        } catch (_: ActivityNotFoundException) {
            ShareResult(1)
        }
    }

    /** The share result that the TikTok app sent back, or null when the intent carries none. */
    fun getShareResponseFromIntent(intent: Intent?): ShareResponse? {
        if (intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) return null
        val errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0)
        return ShareResponse(
            errorCode == 0,
            errorCode,
            intent.getIntExtra(EXTRA_SUB_ERROR_CODE, 0),
            intent.getStringExtra(EXTRA_ERROR_MSG),
        )
    }

    companion object {
        const val EXTRA_MEDIA_PATHS = "tiktok.share.media_paths"
        const val EXTRA_CLIENT_KEY = "tiktok.share.client_key"
        const val EXTRA_FORMAT = "tiktok.share.format"
        const val EXTRA_CALLER_PACKAGE = "tiktok.share.caller_package"
        const val EXTRA_RESULT_ACTIVITY = "tiktok.share.result_activity"
        const val EXTRA_ERROR_CODE = "tiktok.share.error_code"
        const val EXTRA_SUB_ERROR_CODE = "tiktok.share.sub_error_code"
        const val EXTRA_ERROR_MSG = "tiktok.share.error_msg"
    }
}
