/*
 * Checks what MainActivity sets up on start and how its insets, geolocation, microphone,
 * exit_info, screenshot and shake channels answer, all through DartSide. The activity is only
 * built at construction: the lazy dart property is what runs create, start and resume, so every
 * test touches it. Fixtures it must see at start, such as the accelerometer, are added before
 * that. Later lifecycle calls on the same controller move that activity through pause, stop and
 * restart to check what flows only in the foreground.
 */
package com.brironix.libo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo
import android.app.IScreenCaptureObserver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        freshProcess()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
    /**
     * Registered on the shadow SensorManager at construction, before any test sets the activity
     * up.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        .also { sensors.addSensor(it) }
    /**
     * First access sets the activity up; a bare dart statement in a test is there only to force
     * this.
     */
    private val dart by lazy { DartSide(controller.setup().get()) }

    @Test
    fun startsEdgeToEdgeWithTitleCrashHandlerAndSettledInsets() {
        dart
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertFalse(activity.window.decorFitsSystemWindows())
        // Compared by prefix because the installed handler may be a nested or anonymous class of
        // ExitInfoReporter, whose JVM names start with the outer class name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(ExitInfoReporter::class.java.name))
        val flutterView = activity.findViewById<android.view.View>(FlutterActivity.FLUTTER_VIEW_ID)
        assertFalse(flutterView!!.hasWindowInsetsAnimationCallback())
    }

    @Test
    fun safeAreaInsetsAreExactWhenAttachedElseBarDimens() {
        assertEquals(true, (dart.call("system_insets", "getSafeAreaInsets") as Map<*, *>)["exact"])
        // This activity is only created, never attached to a window, so there are no measured
        // insets and the reply falls back to bar dimensions with exact false.
        val detached = DartSide(Robolectric.buildActivity(MainActivity::class.java).create().get())
        assertEquals(mapOf("top" to 24.0, "bottom" to 48.0, "exact" to false), detached.call("system_insets", "getSafeAreaInsets"))
    }

    @Test
    fun locationAsksForFineAndCoarseAndTakesAnyGrant() {
        // Sent without waiting: the reply is held until the permission result arrives.
        val first = dart.send("geolocation", "ensureLocationPermission")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions)
        // A second ask while the first is pending answers false at once and leaves the first reply
        // open.
        assertEquals(false, dart.call("geolocation", "ensureLocationPermission"))
        assertFalse(first.done)
        // Fine denied but coarse granted is enough for true, since a grant of either of the two
        // counts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals(true, first.await())
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(true, dart.call("geolocation", "ensureLocationPermission"))
    }

    @Test
    fun microphoneNeedsEveryResultGranted() {
        val first = dart.send("microphone", "ensureMicrophonePermission")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        assertEquals(false, dart.call("microphone", "ensureMicrophonePermission"))
        // One denial among the results makes the answer false, even beside a grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(false, first.await())
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        assertEquals(true, dart.call("microphone", "ensureMicrophonePermission"))
    }

    @Test
    fun recentExitsGiveTheSavedCrashFirstThenFilteredRecordsWithCutAnrTraces() {
        dart
        // Feeding a crash to the installed handler saves it, and recentExits reports it ahead of
        // the system's exit records.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val exits = shadowOf(activity.getSystemService(ActivityManager::class.java))
        fun exit(timestamp: Long, reason: Int, importance: Int, trace: String? = null) = exits.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setTimestamp(timestamp).setReason(reason).setImportance(importance)
                .setTraceInputStream(trace?.byteInputStream()).build(),
        )
        // Five records at timestamps 100 to 500; only the signaled one at 400 and the ANR at 500
        // are expected back.
        exit(100, ApplicationExitInfo.REASON_CRASH, IMPORTANCE_FOREGROUND)
        exit(200, ApplicationExitInfo.REASON_LOW_MEMORY, IMPORTANCE_CACHED)
        exit(300, ApplicationExitInfo.REASON_USER_REQUESTED, IMPORTANCE_FOREGROUND)
        exit(400, ApplicationExitInfo.REASON_SIGNALED, IMPORTANCE_FOREGROUND)
        val header = (1..40).joinToString("") { "header $it\n" }
        exit(500, ApplicationExitInfo.REASON_ANR, IMPORTANCE_CACHED, header + "\"main\" tid=1\n  at a.b\n\n\"other\"\n")

        val events = dart.call("exit_info", "recentExits", mapOf("sinceMs" to 100)) as List<*>
        val crash = events[0] as Map<*, *>
        assertEquals("java_crash", crash["kind"])
        assertTrue((crash["trace"] as String).contains("IllegalStateException: boom"))
        // Sorted by timestamp so the comparison does not depend on the order of the records in the
        // reply.
        val records = events.drop(1).map { it as Map<*, *> }.sortedBy { it["timestamp"] as Long }
        assertEquals(listOf("signaled", "anr"), records.map { it["reason"] })
        assertEquals(header.lines().take(30).joinToString("\n") + "\n...\n\"main\" tid=1\n  at a.b\n", records[1]["trace"])
        // Two entries on the second call: the saved crash is reported once, while the two records
        // come back again.
        assertEquals(2, (dart.call("exit_info", "recentExits", mapOf("sinceMs" to 100)) as List<*>).size)
    }

    /**
     * Fires the screen capture observer that Activity registers for its screenshot callbacks, as
     * the system would on a capture, then idles the main looper so the callback posted to it runs.
     */
    private fun screenshot() {
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler")
            .apply { isAccessible = true }.get(activity)
        (handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
            as IScreenCaptureObserver).onScreenCaptured()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun screenshotsReachDartAtMostOnceASecondWhileStarted() {
        dart
        screenshot()
        // The second capture falls within one second of the first, so only one call reaches Dart.
        screenshot()
        assertEquals(listOf(Triple("screenshot", "onScreenshot", null)), dart.received)
        Thread.sleep(1000)
        screenshot()
        assertEquals(2, dart.received.size)
        // Once the activity is stopped, a capture past the one-second window still reaches
        // nothing.
        controller.pause().stop()
        Thread.sleep(1000)
        screenshot()
        assertEquals(2, dart.received.size)
    }

    /** MediaStore as Android 11+ serves it: its query builder takes only a plain sort order. */
    class MediaImages : ContentProvider() {
        private val db = SQLiteDatabase.create(null)
            .apply { execSQL("CREATE TABLE images (${Media.DISPLAY_NAME}, ${Media.DATA}, ${Media.DATE_ADDED})") }
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            SQLiteQueryBuilder().apply {
                tables = "images"
                // Strict grammar makes the builder check the tokens of the sort order and
                // projection, so an order it does not accept throws rather than running.
                isStrictGrammar = true
                projectionMap = columns!!.associateWith { it }
            }.query(db, columns, where, args, null, null, order)
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            db.insert("images", null, values)
            // The change notification on the inserted URI is what any observer of the images
            // collection receives.
            context!!.contentResolver.notifyChange(uri, null)
            return uri
        }
        override fun getType(uri: Uri) = null
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    }

    @Test
    fun beforeAndroid14ANewScreenshotImageReachesDart() {
        dart
        controller.pause().stop()
        // Forced to 33 while the activity is stopped, so the restart below runs at that SDK level;
        // the image permission and the MediaStore provider are in place before it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        shadowOf(activity.application).grantPermissions(READ_MEDIA_IMAGES)
        Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)
        controller.restart().resume()
        activity.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DISPLAY_NAME, "Screenshot_1.png")
            put(Media.DATA, "/sdcard/Pictures/Screenshot_1.png")
            put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Triple("screenshot", "onScreenshot", null)), dart.received)
    }

    @Test
    fun shakeSamplesFlowOnlyWhileWantedAndInForeground() {
        // The timestamp is in nanoseconds: 2,500,000,000 ns reaches Dart as 2500.0 after the x, y
        // and z values, that is, as milliseconds.
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(1f, 2f, 3f))
            .setTimestamp(2_500_000_000).build()
        fun samples(): Int {
            sensors.sendSensorEventToListeners(event)
            return dart.received.size
        }
        assertEquals(0, samples())
        assertEquals(true, dart.call("shake", "start"))
        assertEquals(1, samples())
        assertEquals(listOf(1.0, 2.0, 3.0, 2500.0), (dart.received[0].third as DoubleArray).toList())
        assertEquals("shake" to "onSample", dart.received[0].first to dart.received[0].second)
        controller.pause().stop()
        // While stopped, the event adds nothing; after restart and resume, samples flow again
        // without a new start call.
        assertEquals(1, samples())
        controller.restart().resume()
        assertEquals(2, samples())
        assertEquals(false, dart.call("shake", "stop"))
        assertEquals(2, samples())
    }
}
