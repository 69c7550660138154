/* Replacement for the TikTok share SDK: how the shared media is posted. */
package com.tiktok.open.sdk.share

enum class Format { DEFAULT }
