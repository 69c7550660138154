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
    // A null response means the intent carried no share result, so nothing is logged.
    val response = ShareApi(this).getShareResponseFromIntent(intent)
    if (response != null) {
      val success = response.isSuccess
      val code = response.errorCode
      val subCode = response.subErrorCode
      val message = response.errorMsg
      Log.i("TikTokShare", "success=$success code=$code sub=$subCode msg=$message")
    }
    // Finishes on every path.
    finish()
  }
}
