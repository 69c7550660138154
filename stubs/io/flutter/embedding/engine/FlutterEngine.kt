/* Stand-in for the Flutter engine: it only holds the DartExecutor whose messenger carries calls. */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
