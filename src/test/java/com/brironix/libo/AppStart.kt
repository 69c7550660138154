package com.brironix.libo

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: Robolectric, as the host, takes MainActivity through create, start and resume, then
 * this plays the Dart side. It reads calls from the file named by -Dcalls, one a line:
 * `channel method {JSON arguments}`, sends each, and prints each reply and each call that the app
 * makes to Dart. Not a test: the plain test run leaves it out (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        File(System.getProperty("calls")).forEachLine { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size < 2) return@forEachLine
            @Suppress("UNCHECKED_CAST")
            val args = parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) } as Map<String, Any?>?
            val reply = try {
                dart.send(parts[0], parts[1], args).await()
            } catch (_: AssertionError) {
                "no reply yet"
            }
            println("${parts[0]} ${parts[1]} -> ${show(reply)}")
            dart.received.forEach { (channel, method, arguments) -> println("  Dart <- $channel $method ${show(arguments)}") }
            dart.received.clear()
        }
    }

    /** JSON objects become maps, arrays lists, and a string under "bytes" its UTF-8 bytes. */
    private fun plain(value: Any?, key: String? = null): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it), it) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (key == "bytes") value.toByteArray() else value
        else -> value
    }

    private fun show(value: Any?) = if (value is DoubleArray) value.contentToString() else value.toString()
}
