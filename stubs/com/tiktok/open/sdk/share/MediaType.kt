/* Replacement for the TikTok share SDK: the kind of the shared media. */
package com.tiktok.open.sdk.share

enum class MediaType { IMAGE }
