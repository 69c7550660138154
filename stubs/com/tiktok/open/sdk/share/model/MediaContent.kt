/* Replacement for the TikTok share SDK: the media to share, as content URI strings. */
package com.tiktok.open.sdk.share.model

import com.tiktok.open.sdk.share.MediaType

class MediaContent(val mediaType: MediaType, val mediaPaths: ArrayList<String>)
