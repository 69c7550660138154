/*
 * Stand-in for the Flutter embedding's activity (no engine, no Dart VM): onCreate creates a
 * FlutterEngine, hands it to configureFlutterEngine and shows a FlutterView under FLUTTER_VIEW_ID.
 * The Dart side reaches the app's channels through flutterEngine.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun shouldHandleDeeplinking(): Boolean = true

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
        setContentView(FlutterView(this).apply { id = FLUTTER_VIEW_ID })
    }

    companion object {
        @JvmField
        val FLUTTER_VIEW_ID = 0x00f10001
    }
}
