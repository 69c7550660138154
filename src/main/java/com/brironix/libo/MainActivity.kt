/*
 * Bridges the Flutter UI to Android services through method channels registered in
 * configureFlutterEngine: safe-area insets, location and microphone permission prompts, image and
 * SMS sharing, accelerometer samples, screenshot events, process exit records, and APK or store
 * updates. Lifecycle callbacks drive parts of these bridges: onStart and onStop switch the
 * screenshot detector and shake sensor, and onResume resumes a store update. A permission request
 * parks its channel Result in a pending field until onRequestPermissionsResult answers it. Image
 * sharing writes the bytes to a cache file exposed through FileProvider. It then walks the
 * requested packages, trying app-specific intents before a plain ACTION_SEND.
 */
package com.brironix.libo

import android.Manifest
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil
import com.tiktok.open.sdk.share.Format
import com.tiktok.open.sdk.share.MediaType
import com.tiktok.open.sdk.share.ShareApi
import com.tiktok.open.sdk.share.ShareRequest
import com.tiktok.open.sdk.share.model.MediaContent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterActivity() {
    private val systemInsetsChannel = "zhongdao_app_shell/system_insets"
    /**
     * Request code of the RESULT_INTENT PendingIntent built in tryStartSnapLite; it is not matched
     * anywhere else in this class.
     */
    private val SNAP_LITE_REQUEST_CODE = 23068

    private val geolocationChannel = "zhongdao_app_shell/geolocation"
    /**
     * Matched in onRequestPermissionsResult to route grant results to pendingLocationResult, so it
     * has to differ from microphonePermissionRequestCode.
     */
    private val locationPermissionRequestCode = 27660
    private val microphoneChannel = "zhongdao_app_shell/microphone"
    private val microphonePermissionRequestCode = 27932
    private val shareChannel = "zhongdao_app_shell/share"
    /**
     * Used both for share images in writeShareFile and by ApkUpdater. FileProvider.getUriForFile
     * throws when no provider with this authority covers the file's directory.
     */
    private val shareFileProviderAuthority = "com.brironix.libo.zhongdao.share.fileprovider"
    /**
     * Subdirectory of cacheDir that writeShareFile empties before each write, so normally only the
     * latest share image is kept there.
     */
    private val shareCacheDirName = "zhongdao_share"
    private val screenshotChannel = "zhongdao_app_shell/screenshot"
    private val shakeChannel = "zhongdao_app_shell/shake"
    private val apkUpdateChannel = "zhongdao_app_shell/apk_update"
    private val exitInfoChannel = "zhongdao_app_shell/exit_info"
    /**
     * Both are null until configureFlutterEngine creates them, so the safe calls in onStart and
     * onStop do nothing before that.
     */
    private var screenshotDetector: ScreenshotDetector? = null
    private var shakeSensor: ShakeSensor? = null
    /**
     * Result of the location prompt in flight; while non-null, further requests get false at once.
     * onRequestPermissionsResult answers and clears it.
     */
    private var pendingLocationResult: MethodChannel.Result? = null
    private var pendingMicrophoneResult: MethodChannel.Result? = null
    /**
     * Created on first use with the application context, from either onResume or the apk_update
     * channel.
     */
    private val storeUpdater by lazy { StoreUpdater(applicationContext) }

    /**
     * Returning false stops FlutterActivity from turning the launch intent's data into an initial
     * route.
     */
    override fun shouldHandleDeeplinking() = false

    /**
     * The window flag and crash handler are set before super.onCreate. The inset tweak comes after
     * it, because the Flutter view only exists once super has built the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw edge-to-edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Record uncaught crashes for the exit-info collector.
        ExitInfoReporter.installUncaughtHandler(this)
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        // Called after super.onCreate; any earlier, findViewById would find no Flutter view and
        // the method would return without effect.
        settleKeyboardInsetsInOneStep()
    }

    // On API 30+ drop the Flutter view's insets animation callback so keyboard
    // insets are applied in one step instead of animating.
    private fun settleKeyboardInsetsInOneStep() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // If no view carries the Flutter view id, the default insets animation stays in place.
        val view = findViewById<View>(FlutterActivity.FLUTTER_VIEW_ID)
            ?: return
        view.setWindowInsetsAnimationCallback(null)
    }

    override fun onResume() {
        super.onResume()
        title = getString(R.string.app_name)
        // Continue a store update that is still in progress, if any.
        storeUpdater.resumeIfInProgress(this)
    }

    // Start/stop of this Activity drive the screenshot detector and the shake
    // sensor's foreground state.
    override fun onStart() {
        super.onStart()
        screenshotDetector?.start()
        shakeSensor?.setForeground(true)
    }
    override fun onStop() {
        screenshotDetector?.stop()
        shakeSensor?.setForeground(false)
        super.onStop()
    }

    /**
     * Each channel is registered on this engine's messenger. Any earlier detector is stopped and
     * any earlier sensor released before replacement, so a repeated configuration leaves no old
     * instance running.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 截屏 → Dart `onScreenshot`.
        val screenshotChannelGateway = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, screenshotChannel)
        screenshotDetector?.stop()
        screenshotDetector = ScreenshotDetector(this) {
            screenshotChannelGateway.invokeMethod("onScreenshot", null)
        }

        // Recent process exit records for Dart.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, exitInfoChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "recentExits") {
                    // Dart may send an int or a long, so the value is read as Number. A missing
                    // sinceMs becomes 0.
                    val sinceMs = call.argument<Number>("sinceMs")?.toLong() ?: 0L
                    // Collected off the main thread.
                    Thread {
                        // Any Throwable from collect yields an empty list, so Dart always receives
                        // success and never an error.
                        val records = try {
                            ExitInfoReporter.collect(applicationContext, sinceMs)
                        } catch (_: Throwable) {
                            emptyList<Map<String, Any?>>()
                        }
                        // The reply is posted back to the UI thread, because MethodChannel results
                        // must be delivered on the platform thread.
                        runOnUiThread { result.success(records) }
                    }.start()
                } else result.notImplemented()
            }

        // Raw accelerometer samples → Dart `onSample`.
        val shakeChannelGateway = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, shakeChannel)
        // The old sensor is told it is no longer wanted before the field is overwritten. The new
        // handler closes over the local sensor, not the field.
        shakeSensor?.setWanted(false)
        val sensor = ShakeSensor(this) { sample ->
            shakeChannelGateway.invokeMethod("onSample", sample)
        }
        shakeSensor = sensor
        // "start" and "stop" reply with whatever setWanted returns for the new wanted state.
        shakeChannelGateway.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> result.success(sensor.setWanted(true))
                "stop" -> result.success(sensor.setWanted(false))
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, systemInsetsChannel)
            .setMethodCallHandler { call, result ->
                if (call.method != "getSafeAreaInsets") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // Insets in logical pixels; exact ⇒ read from the real window insets,
                // otherwise estimated from the system bar dimens.
                val scale = if (resources.displayMetrics.density == 0f) 1f else resources.displayMetrics.density
                // getIdentifier returns 0 when the dimen is absent, and the estimate for that side
                // then stays 0.
                val statusId = resources.getIdentifier("status_bar_height", "dimen", "android")
                val navId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                val statusDim = if (statusId > 0) resources.getDimensionPixelSize(statusId) else 0
                val navDim = if (navId > 0) resources.getDimensionPixelSize(navId) else 0
                var top = statusDim
                var bottom = navDim
                var exact = false
                // rootWindowInsets is null while the decor view is not attached. In that case the
                // dimen estimates are returned with exact = false.
                val insets = window?.decorView?.rootWindowInsets
                if (insets != null) {
                    exact = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Asking for several types at once yields, per edge, the largest inset
                        // among status bars, navigation bars and display cutout.
                        val bars = insets.getInsets(
                            WindowInsets.Type.statusBars() or
                                WindowInsets.Type.navigationBars() or
                                WindowInsets.Type.displayCutout())
                        top = bars.top; bottom = bars.bottom
                    } else {
                        // Cap the bottom inset at the nav bar height when that is smaller.
                        top = insets.systemWindowInsetTop
                        var navInset = insets.systemWindowInsetBottom
                        // Example: navDim 126 and systemWindowInsetBottom 800 gives bottom 126.
                        // With navDim 0 or an inset of 126 or less, the reported inset is kept.
                        if (navDim in 1..<navInset) navInset = navDim
                        bottom = navInset
                    }
                }
                // Float division, then widening to Double for the channel codec.
                result.success(mapOf("top" to (top / scale).toDouble(), "bottom" to (bottom / scale).toDouble(),
                    "exact" to exact))
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, geolocationChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "ensureLocationPermission" -> ensureLocationPermission(result)
                    else -> result.notImplemented()
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, microphoneChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "ensureMicrophonePermission" -> ensureMicrophonePermission(result)
                    else -> result.notImplemented()
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, shareChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "installedPackages" -> {
                        val packages = call.argument<List<String>>("packages") ?: emptyList()
                        // Keeps only the names for which isPackageInstalled succeeds, preserving
                        // the caller's order.
                        result.success(packages.filter { isPackageInstalled(it) })
                    }
                    "shareImage" -> {
                        val packages = call.argument<List<String>>("packages") ?: emptyList()
                        val bytes = call.argument<ByteArray>("bytes")
                        val text = call.argument<String>("text")
                        val fileName = call.argument<String>("fileName")
                        val intentKind = call.argument<String>("intentKind")
                        val sourceApplication = call.argument<String>("sourceApplication")
                        val snapClientId = call.argument<String>("snapClientId")
                        val notice = call.argument<String>("notice")
                        val tiktokClientKey = call.argument<String>("tiktokClientKey")
                        // Missing input is answered with a failure map through success, not
                        // result.error, so Dart reads every share outcome from the same map shape.
                        if (bytes == null || bytes.isEmpty() || packages.isEmpty()) {
                            result.success(mapOf("ok" to false, "code" to "share.failed", "message" to "bytes/packages required"))
                            return@setMethodCallHandler
                        }
                        result.success(
                            shareImageToPackage(
                                packages, bytes, text, fileName,
                                intentKind, sourceApplication, snapClientId,
                                notice, tiktokClientKey,
                            ),
                        )
                    }
                    "shareSms" -> {
                        val text = call.argument<String>("text") ?: ""
                        result.success(shareSms(text))
                    }
                    else -> result.notImplemented()
                }
            }
        // Reuses the share FileProvider authority, so both features rely on the same provider
        // declaration.
        val apkUpdater = ApkUpdater(applicationContext, shareFileProviderAuthority)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, apkUpdateChannel)
            .setMethodCallHandler { call, result ->
                try {
                    // A synchronous exception in any branch is reported as apk_update.failed.
                    // "playStart" and "playCheck" reply later, from their callbacks.
                    when (call.method) {
                        "start" -> {
                            val url = call.argument<String>("url")
                            val fileName = call.argument<String>("fileName")
                            if (url.isNullOrEmpty() || fileName.isNullOrEmpty()) {
                                result.error("apk_update.args", "url/fileName required", null)
                            } else result.success(apkUpdater.start(url, fileName))
                        }
                        "query" -> {
                            val id = call.argument<Number>("id")
                            // A missing id replies null without calling the updater.
                            result.success(id?.let { apkUpdater.query(it.toLong()) })
                        }
                        "install" -> {
                            val id = call.argument<Number>("id")
                            // A missing id, or a null from install, replies false.
                            result.success(id?.let { apkUpdater.install(it.toLong()) } ?: false)
                        }
                        "installSource" -> result.success(storeUpdater.installSource())
                        "playStart" -> storeUpdater.start(this) { ok -> result.success(ok) }
                        "playCheck" -> storeUpdater.check { map -> result.success(map) }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("apk_update.failed", e.message, null)
                }
            }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is absent or not visible to
     * this app.
     */
    private fun isPackageInstalled(packageName: String): Boolean =
        try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * Returns a map with ok true, shared and package on success; otherwise ok false plus a code
     * and an optional message. Packages are tried in the given order, and the first accepted send
     * ends the search.
     */
    private fun shareImageToPackage(
        packages: List<String>,
        bytes: ByteArray,
        text: String?,
        fileName: String?,
        intentKind: String?,
        sourceApplication: String?,
        snapClientId: String?,
        notice: String?,
        tiktokClientKey: String?,
    ): Map<String, Any> {
        // This branch returns before any file is written, so the image bytes are not used for it.
        if (intentKind == "bilibili") return openBilibiliPublish(packages, notice)
        val uri = try {
            // A failed write, including a FileProvider path mismatch, becomes share.failed with
            // the exception message.
            writeShareFile(bytes, fileName)
        } catch (e: Exception) {
            return mapOf("ok" to false, "code" to "share.failed", "message" to (e.message ?: "write failed"))
        }
        // Set once any listed package is installed. It separates share.target_unavailable (nothing
        // installed) from share.failed (installed but nothing took the image).
        var triedInstalled = false
        // QZone: try the package's qzone share activity first.
        if (intentKind == "qzone") {
            for (pkg in packages) {
                if (!isPackageInstalled(pkg)) continue
                val zone = findShareActivity(pkg) { it.contains("qzone", ignoreCase = true) }
                    ?: continue
                sendImage(pkg, uri, text, zone)?.let { return it }
            }
        }
        for (pkg in packages) {
            if (!isPackageInstalled(pkg)) continue
            triedInstalled = true
            // QQ friend: send the image without text to the JumpActivity if present,
            // otherwise to the package.
            if (intentKind == "qq_friend") {
                // jump is null when no JumpActivity exists, and sendImage then targets the package
                // instead. The text is always dropped in this branch.
                val jump = findShareActivity(pkg) { it.endsWith(".JumpActivity") }
                sendImage(pkg, uri, null, jump)?.let { return it }
            } else {
                if (intentKind == "instagram") {
                    // When a kind-specific attempt returns false, the same package falls through
                    // to the plain send below.
                    if (!sourceApplication.isNullOrBlank() && tryStartInstagram(pkg, uri, sourceApplication)) {
                        return mapOf("ok" to true, "shared" to true, "package" to pkg)
                    }
                }
                if (intentKind == "tiktok") {
                    if (!tiktokClientKey.isNullOrBlank() &&
                        tryStartTikTok(packages, uri, tiktokClientKey)) {
                        return mapOf("ok" to true, "shared" to true, "package" to pkg)
                    }
                }
                if (intentKind == "snap_lite") {
                    if (!snapClientId.isNullOrBlank() && tryStartSnapLite(pkg, uri, text, snapClientId)) {
                        return mapOf("ok" to true, "shared" to true, "package" to pkg)
                    }
                }
                // Fall back to a plain image send to the package.
                sendImage(pkg, uri, text, null)?.let { return it }
            }
        }
        return if (triedInstalled) mapOf("ok" to false, "code" to "share.failed", "message" to "target does not accept image/png")
        else mapOf("ok" to false, "code" to "share.target_unavailable")
    }

    // Sends to the explicit component if given, else to the package; null when
    // nothing can take the intent.
    private fun sendImage(pkg: String, uri: Uri, text: String?, component: ComponentName?): Map<String, Any>? {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (!text.isNullOrBlank()) putExtra(Intent.EXTRA_TEXT, text)
            // The URI is copied into ClipData so the read-grant flag applies to it; the empty
            // string is only the clip label.
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (component != null) intent.setComponent(component) else intent.setPackage(pkg)
        // An unresolved intent yields null so the caller can try another target; a
        // SecurityException instead returns a failure that ends the caller's loop.
        intent.resolveActivity(packageManager) ?: return null
        try {
            // Grants read access to the whole package explicitly, in addition to the intent flag
            // that covers the receiving activity.
            grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
            return mapOf("ok" to true, "shared" to true, "package" to pkg)
        } catch (_: ActivityNotFoundException) {
            return null
        } catch (e: SecurityException) {
            return mapOf("ok" to false, "code" to "share.failed", "message" to (e.message ?: "security"))
        }
    }

    private fun findShareActivity(pkg: String, matches: (String) -> Boolean): ComponentName? {
        val query = Intent(Intent.ACTION_SEND).apply { type = "image/png" }.setPackage(pkg)
        // Takes the first ACTION_SEND image/png activity of pkg whose class name passes matches;
        // returns null when none does.
        return packageManager.queryIntentActivities(query, 0)
            .firstOrNull { matches(it.activityInfo.name) }
            ?.let { ComponentName(pkg, it.activityInfo.name) }
    }

    // Bilibili: open the following-share page, else launch the app, and show the notice.
    private fun openBilibiliPublish(packages: List<String>, notice: String?): Map<String, Any> {
        var triedInstalled = false
        for (pkg in packages) {
            if (!isPackageInstalled(pkg)) continue
            triedInstalled = true
            // listOfNotNull drops a missing launch intent, so a package without a launcher offers
            // only the following-share action.
            val candidates = listOfNotNull(
                Intent("tv.danmaku.bili.intent.action.FOLLOWING_SHARE").setPackage(pkg),
                packageManager.getLaunchIntentForPackage(pkg),
            )
            for (intent in candidates) {
                if (intent.resolveActivity(packageManager) == null) continue
                try {
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    continue
                }
                // The notice is shown only after an activity actually started, and only when it is
                // non-blank.
                notice?.takeIf { it.isNotBlank() }?.let {
                    Toast.makeText(applicationContext, it, Toast.LENGTH_LONG).show()
                }
                return mapOf("ok" to true, "shared" to true, "package" to pkg)
            }
        }
        return if (triedInstalled) mapOf("ok" to false, "code" to "share.failed", "message" to "bilibili publish page unavailable")
        else mapOf("ok" to false, "code" to "share.target_unavailable")
    }

    // TikTok Share Kit image share; true when the share request was accepted.
    private fun tryStartTikTok(packages: List<String>, uri: Uri, clientKey: String): Boolean {
        // Returns false without granting anything when the SDK finds no installed app.
        if (TikTokAppCheckUtil.getInstalledTikTokApp(this) == null) return false
        return try {
            // Grant read access on the content URI to every candidate package.
            packages.forEach { p ->
                grantUriPermission(p, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val request = ShareRequest(
                clientKey,
                MediaContent(MediaType.IMAGE, arrayListOf(uri.toString())),
                Format.DEFAULT,
                packageName,
                TikTokShareResultActivity::class.java.name,
            )
            // Only a share result of 0 counts as accepted; any exception from the SDK also yields
            // false.
            ShareApi(this).share(request).result == 0
        } catch (_: Exception) {
            false
        }
    }

    // Instagram story/feed import intents carrying the image and source_application.
    private fun tryStartInstagram(pkg: String, uri: Uri, appId: String): Boolean {
        // The story action is tried before the feed action; the first one that resolves and starts
        // wins.
        for (action in listOf("com.instagram.share.ADD_TO_STORY", "com.instagram.share.ADD_TO_FEED")) {
            val intent = Intent(action).apply {
                setPackage(pkg)
                setDataAndType(uri, "image/png")
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra("interactive_asset_uri", uri)
                putExtra("source_application", appId)
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // An action no activity in pkg handles is skipped.
            intent.resolveActivity(packageManager) ?: continue
            try {
                grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
                // Try the next action.
            }
        }
        return false
    }

    // Snapchat Creative Kit Lite preview launch; false lets the caller fall back
    // to a plain image send.
    private fun tryStartSnapLite(pkg: String, uri: Uri, text: String?, clientId: String): Boolean {
        // Caps the caption at its first 250 characters; a null or blank caption adds no
        // captionText extra.
        val caption = text?.take(250)
        val intent = Intent(Intent.ACTION_SEND).apply {
            setPackage(pkg)
            setDataAndType(Uri.parse("snapchat://creativekit/preview"), "image/*")
            putExtra("CLIENT_ID", clientId)
            putExtra(Intent.EXTRA_STREAM, uri)
            if (!caption.isNullOrBlank()) putExtra("captionText", caption)
            putExtra(
                "RESULT_INTENT",
                PendingIntent.getActivity(
                    this@MainActivity,
                    SNAP_LITE_REQUEST_CODE,
                    Intent(),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_IMMUTABLE
                    else PendingIntent.FLAG_ONE_SHOT,
                ),
            )
            clipData = ClipData.newRawUri("", uri)
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        // An unresolved intent returns false before any URI grant is made.
        intent.resolveActivity(packageManager) ?: return false
        return try {
            grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    // Opens an SMS app with the text prefilled; nothing is sent automatically.
    private fun shareSms(text: String): Map<String, Any> {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // smsto: with no number leaves the recipient for the user. The text goes in both
            // sms_body and EXTRA_TEXT, since SMS apps differ in which extra they read.
            data = Uri.parse("smsto:")
            putExtra("sms_body", text)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        return try {
            // No resolveActivity check is made here; a missing SMS app surfaces as
            // ActivityNotFoundException and maps to target_unavailable.
            startActivity(intent)
            mapOf("ok" to true, "shared" to true)
        } catch (_: ActivityNotFoundException) {
            mapOf("ok" to false, "code" to "share.target_unavailable")
        }
    }

    private fun writeShareFile(bytes: ByteArray, fileName: String?): Uri {
        val dir = File(cacheDir, shareCacheDirName)
        if (!dir.exists()) dir.mkdirs()
        // Deletes every earlier share file before writing; failed deletes are ignored.
        dir.listFiles()?.forEach { it.delete() }
        // Example: "my pic: 1" becomes "my_pic_1" because runs of separators and whitespace
        // collapse to one underscore. A name that trims to empty becomes "share", and the result
        // is cut to 60 characters.
        val safe = (fileName ?: "share")
            .replace(Regex("""[\\/:*?"<>|\s]+"""), "_")
            .trim('_')
            .ifEmpty { "share" }
            .take(60)
        // The millisecond timestamp suffix gives each share a fresh file name and therefore a
        // fresh content URI.
        val file = File(dir, "${safe}_${System.currentTimeMillis()}.png")
        file.writeBytes(bytes)
        return FileProvider.getUriForFile(this, shareFileProviderAuthority, file)
    }

    /**
     * Replies true at once when already granted, false at once when a prompt is pending, and
     * otherwise stores result for onRequestPermissionsResult.
     */
    private fun ensureLocationPermission(result: MethodChannel.Result) {
        if (hasLocationPermission()) {
            result.success(true)
            return
        }
        if (pendingLocationResult != null) {
            result.success(false)
            return
        }
        pendingLocationResult = result
        // Fine and coarse are asked for together; either one being granted counts as success
        // later.
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            locationPermissionRequestCode,
        )
    }

    /**
     * Follows the same three-way flow as ensureLocationPermission, but for RECORD_AUDIO alone.
     */
    private fun ensureMicrophonePermission(result: MethodChannel.Result) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
            return
        }
        if (pendingMicrophoneResult != null) {
            result.success(false)
            return
        }
        pendingMicrophoneResult = result
        requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            microphonePermissionRequestCode,
        )
    }

    /**
     * Either the fine or the coarse grant is enough.
     */
    private fun hasLocationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The microphone result needs every entry granted. An empty grantResults, as happens when
        // the request is interrupted, yields false.
        if (requestCode == microphonePermissionRequestCode) {
            val granted = grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            pendingMicrophoneResult?.success(granted)
            pendingMicrophoneResult = null
            return
        }
        if (requestCode != locationPermissionRequestCode) return
        // The location result needs any entry granted. For example, fine denied with coarse
        // granted gives true.
        val granted = grantResults.isNotEmpty() &&
            grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        // The pending result is answered and cleared, so the next ensureLocationPermission call
        // can prompt again.
        pendingLocationResult?.success(granted)
        pendingLocationResult = null
    }

}
