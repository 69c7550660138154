/*
 * Calls onScreenshot when a screenshot is taken while the detector is started. On Android 14+ it
 * registers the activity's screen-capture callback. On older versions it watches MediaStore
 * images, and on each change checks whether the newest image is both fresh and named like a
 * screenshot. Both paths go through emitScreenshot(), which drops repeats within a second. stop()
 * undoes whichever registration start() made.
 */
package com.brironix.libo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * 截屏检测.
 *
 * Android 14+: [Activity.registerScreenCaptureCallback] 回调, 无需权限.
 * Android 13-:  仅在已授予读图片权限 (READ_MEDIA_IMAGES / READ_EXTERNAL_STORAGE) 时,
 *                观察 MediaStore 图片库的新截图文件 (文件名或路径像截图 + 10 秒内新增);
 *                权限未授予就静默不工作.
 */
class ScreenshotDetector(
    private val activity: Activity,
    private val onScreenshot: () -> Unit,
) {
    private var captureCallback: Activity.ScreenCaptureCallback? = null
    private var mediaObserver: ContentObserver? = null
    private var started = false
    private var lastNotifiedAt = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    fun start() {
        if (started) return
        started = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val callback = Activity.ScreenCaptureCallback { emitScreenshot() }
            captureCallback = callback
            // Registration throws SecurityException without the screen-capture detection
            // permission; the callback is then dropped and, because this branch always returns, no
            // MediaStore watching is set up.
            try {
                activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            } catch (e: SecurityException) {
                captureCallback = null
            }
            return
        }

        // started is already true here, so with the permission missing a later start() does
        // nothing until stop() resets the flag.
        if (!hasMediaReadPermission()) return
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                if (latestImageIsScreenshot()) emitScreenshot()
            }
        }
        mediaObserver = observer
        // notifyForDescendants=true also reports changes to individual image URIs under the
        // collection, so a newly inserted screenshot triggers onChange on the main looper.
        activity.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            observer,
        )
    }

    fun stop() {
        if (!started) return
        started = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            captureCallback?.let {
                activity.unregisterScreenCaptureCallback(it)
            }
            captureCallback = null
        }
        mediaObserver?.let {
            activity.contentResolver.unregisterContentObserver(it)
        }
        mediaObserver = null
    }

    // 1 秒内的重复回调只通知一次.
    private fun emitScreenshot() {
        val now = System.currentTimeMillis()
        // Example: events at 5000 and 5600 ms notify once, and the second is dropped; one at 6100
        // notifies, since 6100 - 5000 = 1100. lastNotifiedAt starts at 0, so the first event
        // always passes.
        if (now - lastNotifiedAt < DEDUPE_MS) return
        lastNotifiedAt = now
        onScreenshot()
    }

    private fun hasMediaReadPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    // 最新一张图需在 [FRESH_SECONDS] 秒内新增, 且名字或路径像截图.
    private fun latestImageIsScreenshot(): Boolean {
        val columns = arrayOf(
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
        )
        return try {
            // Sorted newest first by DATE_ADDED, so the first row is the newest image (Android 11+
            // rejects a LIMIT in the sort order); a query error, a null cursor, or no rows all
            // give false.
            activity.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null,
                "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return false
                val name = cursor.getString(0).orEmpty()
                val path = cursor.getString(1).orEmpty()
                val addedAt = cursor.getLong(2) // 秒
                val nowSeconds = System.currentTimeMillis() / 1000
                // DATE_ADDED is in seconds: an image added at 1000 and checked at 1012 is 12
                // seconds old, over FRESH_SECONDS, so it is ignored.
                if (nowSeconds - addedAt > FRESH_SECONDS) return false
                // Name and path are joined, so a marker in either one, such as a Screenshots
                // folder in the path, counts as a match.
                looksLikeScreenshot("$name $path")
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    private fun looksLikeScreenshot(text: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device language before the markers
        // are compared.
        val lowered = text.lowercase(Locale.ROOT)
        return SCREENSHOT_MARKERS.any { lowered.contains(it) }
    }

    companion object {
        private const val DEDUPE_MS = 1_000L
        private const val FRESH_SECONDS = 10L
        private val SCREENSHOT_MARKERS = listOf(
            "screenshot", "screen_shot", "screen-shot", "screencap", "截屏", "截图", "截圖",
        )
    }
}
