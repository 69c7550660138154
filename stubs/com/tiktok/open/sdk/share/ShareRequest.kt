/* Replacement for the TikTok share SDK: a share request and where its result is sent back. */
package com.tiktok.open.sdk.share

import com.tiktok.open.sdk.share.model.MediaContent

class ShareRequest(
    val clientKey: String,
    val mediaContent: MediaContent,
    val format: Format,
    val packageName: String,
    val resultActivityFullPath: String,
)
