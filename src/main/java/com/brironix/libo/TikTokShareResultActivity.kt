/*
 * Activity the TikTok SDK returns to after a share. It reads the share response from the launching
 * intent, logs its success flag and error codes when present, then finishes without showing any
 * UI.
 */
package com.brironix.libo

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.tiktok.open.sdk.share.ShareApi

/**
 * Receives the TikTok share result, logs it and finishes.
 */
class TikTokShareResultActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val response = ShareApi(this).getShareResponseFromIntent(intent)
    if (response != null) {
      Log.i(
        "TikTokShare",
        "success=${response.isSuccess} code=${response.errorCode} sub=${response.subErrorCode} msg=${response.errorMsg}",
      )
    }
    finish()
  }
}
