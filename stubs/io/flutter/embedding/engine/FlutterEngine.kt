// Stand-in for the Flutter engine's embedding, which no reachable registry serves: just the members
// that MainActivity calls. It runs no Dart.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
