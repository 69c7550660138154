/*
 * Checks the share channel against packages installed on the shadow PackageManager with chosen
 * intent filters, reading both the map reply and the intent the activity started. A successful
 * reply carries ok, shared and, for images, the chosen package; a failing one carries ok false and
 * a code. install() sets up the packages a test offers, filter() the intent they answer, and
 * share() sends three fixed image bytes.
 */
package com.brironix.libo

import android.content.ComponentName
import android.content.Intent
import android.content.Intent.ACTION_SEND
import android.content.Intent.EXTRA_STREAM
import android.content.Intent.EXTRA_TEXT
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import com.tiktok.open.sdk.share.ShareApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    init {
        freshProcess()
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)
    private val packages = shadowOf(activity.packageManager)

    /** Installs pkg with one activity for each (class name, intent filter). */
    private fun install(pkg: String, vararg activities: Pair<String, IntentFilter>) {
        packages.installPackage(PackageInfo().apply { packageName = pkg })
        for ((name, filter) in activities) {
            ComponentName(pkg, name).let {
                packages.addActivityIfNotPresent(it)
                // Implicit intents sent with startActivity carry CATEGORY_DEFAULT, so a filter
                // without it would not match; this also changes the filter passed in.
                packages.addIntentFilterForActivity(it, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
    }

    private fun filter(action: String = ACTION_SEND, type: String? = "image/*", scheme: String? = null) =
        IntentFilter(action).apply {
            type?.let(::addDataType)
            scheme?.let(::addDataScheme)
        }

    private fun share(vararg args: Pair<String, Any?>) =
        dart.call("share", "shareImage", mapOf("bytes" to byteArrayOf(1, 2, 3)) + args) as Map<*, *>

    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun installedPackagesKeepTheGivenOrder() {
        install("b.app")
        install("a.app")
        val asked = mapOf("packages" to listOf("x.none", "a.app", "b.app"))
        // The reply follows the asked order, not the install order, and drops x.none, which is not
        // installed; with no list given it is empty.
        assertEquals(listOf("a.app", "b.app"), dart.call("share", "installedPackages", asked))
        assertEquals(emptyList<String>(), dart.call("share", "installedPackages"))
    }

    @Test
    fun shareImageWritesOneCleanlyNamedPngAndSendsItToTheFirstTaker() {
        // none.send is installed but has no activity for ACTION_SEND, so it is passed over and
        // photo.app, the first taker, gets the image.
        install("none.send")
        install("photo.app", "photo.app.Send" to filter())
        val reply = share("packages" to listOf("x.none", "none.send", "photo.app"), "fileName" to "my pic: 1", "text" to "hi")
        assertEquals(mapOf("ok" to true, "shared" to true, "package" to "photo.app"), reply)
        val intent = started()
        assertEquals("photo.app", intent.`package`)
        assertEquals("hi", intent.getStringExtra(EXTRA_TEXT))
        val uri = intent.getParcelableExtra(EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.brironix.libo.zhongdao.share.fileprovider", uri.authority)
        // "my pic: 1" becomes my_pic_1: the space and the ": " run each turn into one underscore,
        // followed by a numeric suffix and .png.
        assertTrue(uri.lastPathSegment!!, uri.lastPathSegment!!.matches(Regex("""my_pic_1_\d+\.png""")))
        assertArrayEquals(byteArrayOf(1, 2, 3), activity.contentResolver.openInputStream(uri)!!.readBytes())
        share("packages" to listOf("photo.app"))
        // After a second share the cache folder still holds one file, so the earlier image is
        // gone.
        assertEquals(1, File(activity.cacheDir, "zhongdao_share").list()!!.size)
    }

    @Test
    fun shareImageFailsOnMissingBytesNoInstalledTargetOrNoTaker() {
        // Three failures are told apart: no bytes gives share.failed, no listed package installed
        // gives share.target_unavailable, and an installed package with no taker gives
        // share.failed again.
        val noBytes = dart.call("share", "shareImage", mapOf("packages" to listOf("a.app"))) as Map<*, *>
        assertEquals("share.failed", noBytes["code"])
        assertEquals(mapOf("ok" to false, "code" to "share.target_unavailable"), share("packages" to listOf("x.none")))
        install("none.send")
        assertEquals("share.failed", share("packages" to listOf("none.send"))["code"])
    }

    @Test
    fun eachIntentKindTriesItsOwnTargetFirst() {
        // Both activities answer the same filter, so only the intent kind decides which component
        // is named.
        install("qq.app", "qq.app.QZoneShareActivity" to filter(), "qq.app.JumpActivity" to filter())
        share("packages" to listOf("qq.app"), "intentKind" to "qzone", "text" to "t")
        assertEquals("qq.app.QZoneShareActivity", started().component!!.className)
        share("packages" to listOf("qq.app"), "intentKind" to "qq_friend", "text" to "t")
        started().let {
            assertEquals("qq.app.JumpActivity", it.component!!.className)
            // qq_friend leaves the text out of the intent even though one was given.
            assertNull(it.getStringExtra(EXTRA_TEXT))
        }

        install("ig.app", "ig.app.Story" to filter("com.instagram.share.ADD_TO_STORY", "image/png"))
        // The instagram kind uses the ADD_TO_STORY action for image/png and passes
        // sourceApplication on as source_application.
        share("packages" to listOf("ig.app"), "intentKind" to "instagram", "sourceApplication" to "fb1")
        started().let {
            assertEquals("com.instagram.share.ADD_TO_STORY", it.action)
            assertEquals("fb1", it.getStringExtra("source_application"))
        }

        install("snap.app", "snap.app.Preview" to filter(scheme = "snapchat"))
        // The 300 characters of text are cut to 250 in captionText, and snapClientId travels as
        // CLIENT_ID; the target here answers only a snapchat scheme.
        share("packages" to listOf("snap.app"), "intentKind" to "snap_lite", "snapClientId" to "c1", "text" to "x".repeat(300))
        started().let {
            assertEquals("c1", it.getStringExtra("CLIENT_ID"))
            assertEquals(250, it.getStringExtra("captionText")!!.length)
        }

        // This package name is first in TikTokAppCheckUtil's list, so ShareApi finds it and sends
        // ACTION_SEND there with the client key and the FileProvider URI as EXTRA_STREAM.
        install("com.zhiliaoapp.musically", "com.zhiliaoapp.musically.Share" to filter())
        val tiktok = share("packages" to listOf("com.zhiliaoapp.musically"), "intentKind" to "tiktok", "tiktokClientKey" to "k1")
        assertEquals(true, tiktok["ok"])
        started().let {
            assertEquals("k1", it.getStringExtra(ShareApi.EXTRA_CLIENT_KEY))
            assertEquals("com.brironix.libo.zhongdao.share.fileprovider", it.getParcelableExtra(EXTRA_STREAM, Uri::class.java)!!.authority)
        }

        install("tv.danmaku.bili", "tv.danmaku.bili.Publish" to filter("tv.danmaku.bili.intent.action.FOLLOWING_SHARE", null))
        assertEquals(true, share("packages" to listOf("tv.danmaku.bili"), "intentKind" to "bilibili", "notice" to "paste")["ok"])
        assertEquals("tv.danmaku.bili.intent.action.FOLLOWING_SHARE", started().action)
        assertEquals("paste", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun kindsWithoutTheirOwnTargetFallBackToThePlainSend() {
        install("photo.app", "photo.app.Send" to filter())
        // photo.app only answers a plain image SEND, so for each kind its own target is missing
        // and the share ends as ACTION_SEND to the package with no component.
        for (kind in listOf("qzone", "instagram", "snap_lite", "tiktok")) {
            share("packages" to listOf("photo.app"), "intentKind" to kind,
                "sourceApplication" to "fb1", "snapClientId" to "c1", "tiktokClientKey" to "k1")
            started().let {
                assertEquals(kind, ACTION_SEND to "photo.app", it.action to it.`package`)
                assertNull(kind, it.component)
            }
        }
    }

    @Test
    fun smsOpensAnSmsAppWithTheTextOrSaysThereIsNone() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves, which is how the case with no SMS app shows up.
        shadowOf(activity.application).checkActivities(true)
        val text = mapOf("text" to "hi")
        assertEquals(mapOf("ok" to false, "code" to "share.target_unavailable"), dart.call("share", "shareSms", text))
        install("sms.app", "sms.app.Compose" to filter(Intent.ACTION_SENDTO, null, "smsto"))
        assertEquals(mapOf("ok" to true, "shared" to true), dart.call("share", "shareSms", text))
        started().let {
            // An smsto URI with no number, with the text carried in sms_body.
            assertEquals("smsto:", it.dataString)
            assertEquals("hi", it.getStringExtra("sms_body"))
        }
    }
}
