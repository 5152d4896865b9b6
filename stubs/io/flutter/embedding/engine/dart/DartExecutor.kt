// Stand-in for the Flutter engine's embedding, which no reachable registry serves: just the members
// that MainActivity calls. It runs no Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
