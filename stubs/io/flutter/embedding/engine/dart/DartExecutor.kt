/* Stand-in for the engine's Dart executor: it runs no Dart, and holds the channels' messenger. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
