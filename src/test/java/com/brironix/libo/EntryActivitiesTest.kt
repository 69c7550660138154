/*
 * Starts the entry activities that other apps open to hand back a result, and checks that each is
 * finishing right after setup; the TikTok one must also log the response once under the
 * TikTokShare tag. The last test calls the imported Outline helpers with a live MainActivity and a
 * FlutterView.
 */
package com.brironix.libo

import android.content.Intent
import android.media.AudioManager
import android.view.View
import com.alipay.sdk.m.f0.`b$$ExternalSyntheticApiModelOutline0` as Outline
import com.brironix.libo.wxapi.WXPayEntryActivity
import com.tiktok.open.sdk.share.ShareApi
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EntryActivitiesTest {
    @Test
    fun tikTokShareResultIsLoggedAndTheActivityFinishes() {
        // An error code of -2 is non-zero, so ShareApi.getShareResponseFromIntent reports
        // isSuccess false, which is the success=false in the expected log line.
        val result = Intent().putExtra(ShareApi.EXTRA_ERROR_CODE, -2).putExtra(ShareApi.EXTRA_SUB_ERROR_CODE, 7)
            .putExtra(ShareApi.EXTRA_ERROR_MSG, "cancelled")
        val activity = Robolectric.buildActivity(TikTokShareResultActivity::class.java, result).setup().get()
        assertTrue(activity.isFinishing)
        // single() throws unless exactly one line was logged under the tag.
        assertEquals("success=false code=-2 sub=7 msg=cancelled", ShadowLog.getLogsForTag("TikTokShare").single().msg)
    }

    @Test
    fun weChatPayEntryFinishes() {
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent()).setup().get().isFinishing)
    }

    @Test
    fun apiOutlinesBuildTheirPlatformObjects() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Outline.m_3()
        Outline.`m$1`()
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, Outline.m(AudioManager.AUDIOFOCUS_GAIN).build().focusGain)
        assertEquals("a.b", Outline.m("a.b", 1, 2).packageName)
        assertEquals("iface", Outline.m("iface").interfaceDescriptor)
        assertNotNull(Outline.m().build())
        assertNotNull(Outline.m(activity))
        assertNotNull(Outline.m("", javaClass.classLoader))
        // A real FlutterView is needed so the autofill importance set by the call can be read
        // back.
        val view = FlutterView(activity)
        Outline.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
    }
}
