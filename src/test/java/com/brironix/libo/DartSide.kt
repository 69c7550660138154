package com.brironix.libo

import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * The Dart side of MainActivity's channels, for the tests and the start runner: sends calls on
 * `zhongdao_app_shell/<channel>` as Dart does, runs the main looper until the reply comes, and
 * keeps the calls that the app makes to Dart.
 */
class DartSide(activity: MainActivity) {
    data class MethodError(val code: String, val message: String?)

    object NotImplemented {
        override fun toString() = "not implemented"
    }

    /** A reply still to come: done is set with the value, a MethodError or NotImplemented. */
    class Pending : MethodChannel.Result {
        var done = false
        var reply: Any? = null
        override fun success(result: Any?) = answer(result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer(MethodError(errorCode, errorMessage))
        override fun notImplemented() = answer(NotImplemented)
        private fun answer(value: Any?) {
            reply = value
            done = true
        }

        /** Runs the main looper until the reply comes (some come from another thread). */
        fun await(): Any? {
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done) return reply
                Thread.sleep(10)
            }
            throw AssertionError("no reply")
        }
    }

    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls from the app to Dart: the short channel name, the method and its arguments. */
    val received = ArrayList<Triple<String, String, Any?>>()

    init {
        messenger.dartListener = { channel, call ->
            received += Triple(channel.substringAfter('/'), call.method, call.arguments)
        }
    }

    fun send(channel: String, method: String, args: Map<String, Any?>? = null) =
        Pending().also { messenger.send("zhongdao_app_shell/$channel", MethodCall(method, args), it) }

    fun call(channel: String, method: String, args: Map<String, Any?>? = null) =
        send(channel, method, args).await()
}

/** Each test runs as a fresh process: statics that hold an earlier test's state are cleared. */
fun freshProcess() {
    Thread.setDefaultUncaughtExceptionHandler(null)
    ExitInfoReporter::class.java.getDeclaredField("handlerInstalled").apply { isAccessible = true }
        .setBoolean(ExitInfoReporter, false)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
