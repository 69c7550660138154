/*
 * Drives the apk_update channel of a live MainActivity through DartSide and checks each reply
 * against Robolectric's shadowed DownloadManager, PackageManager and queue of started activities.
 * start() enqueues a download and answers its request id, which query and install then take as
 * their key. Each download test sets that request's status by hand to steer the activity down one
 * branch, while the store tests look only at the replies and the started intent.
 */
package com.brironix.libo

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    /**
     * Kotlin runs init blocks and property initializers in source order, so this clears statics
     * left by earlier tests before the activity below is built.
     */
    init {
        freshProcess()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = DartSide(activity)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    private val args = mapOf("url" to "https://example.invalid/app.apk", "fileName" to "app.apk")

    /**
     * The channel hands the id back as Any?; the cast holds only for a successful start reply, and
     * a MethodError reply would throw ClassCastException here.
     */
    private fun download(id: Any?) = shadowOf(downloads.getRequest(id as Long))

    private fun start() = dart.call("apk_update", "start", args)

    @Test
    fun downloadsReportsAndInstallsAnApk() {
        val id = start()
        download(id).apply {
            setStatus(DownloadManager.STATUS_SUCCESSFUL)
            setBytesSoFar(3)
            setTotalSize(3)
        }
        assertEquals(mapOf("status" to "successful", "downloaded" to 3L, "total" to 3L), dart.call("apk_update", "query", mapOf("id" to id)))
        // Marking the request successful writes no file, so the test puts one where install looks:
        // the app's external Downloads directory under the fileName it was given.
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").writeText("apk")
        assertEquals(true, dart.call("apk_update", "install", mapOf("id" to id)))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.brironix.libo.zhongdao.share.fileprovider", intent.data!!.authority)
    }

    @Test
    fun aTaskIsReusedWhileAliveAndReplacedWhenFailedOrItsFileIsGone() {
        val id = start()
        download(id).setStatus(DownloadManager.STATUS_RUNNING)
        // While the request is still running, a second start with the same arguments answers the
        // same id instead of enqueuing again.
        assertEquals(id, start())
        download(id).setStatus(DownloadManager.STATUS_FAILED)
        val next = start()
        assertNotEquals(id, next)
        download(next).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The request is successful but no file was written, so install answers false; the next
        // start then enqueues afresh because the file is gone.
        assertEquals(false, dart.call("apk_update", "install", mapOf("id" to next)))
        assertNotEquals(next, start())
        val noFile = dart.call("apk_update", "start", mapOf("url" to "https://example.invalid/app.apk"))
        // Without fileName the reply is an error with code apk_update.args, which DartSide turns
        // into this MethodError.
        assertEquals(DartSide.MethodError("apk_update.args", "url/fileName required"), noFile)
    }

    @Test
    fun installSourceTellsTheInstallerAndTheDeclaredInstallPermission() {
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        assertEquals(mapOf("installer" to "com.android.vending", "canInstallPackages" to true),
            dart.call("apk_update", "installSource"))
    }

    @Test
    fun storeUpdateWithoutPlayStoreChecksNothingAndOpensTheListing() {
        // Without Play Store services the check answers null, and playStart instead opens the
        // market listing aimed at the Play Store package.
        assertEquals(null, dart.call("apk_update", "playCheck"))
        assertEquals(true, dart.call("apk_update", "playStart"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.brironix.libo" to "com.android.vending", intent.dataString to intent.`package`)
        controller.pause().resume()
    }
}
