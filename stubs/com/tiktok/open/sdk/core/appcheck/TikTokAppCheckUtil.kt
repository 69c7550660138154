/* Replacement for the TikTok share SDK's app check: finds an installed TikTok app. */
package com.tiktok.open.sdk.core.appcheck

import android.content.Context
import android.content.pm.PackageManager

object TikTokAppCheckUtil {
    private val TIKTOK_PACKAGES = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

    /** The package name of the installed TikTok app, or null when none is installed. */
    fun getInstalledTikTokApp(context: Context): String? = TIKTOK_PACKAGES.firstOrNull {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
