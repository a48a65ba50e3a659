// Stand-in for the Flutter engine's Dart executor (not served by any registry): it only records that
// the entrypoint was run, since the Dart side is played by the start example and the tests.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor(val binaryMessenger: BinaryMessenger) {
    var isExecutingDart = false
        private set

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        isExecutingDart = true
    }

    /**
     * Holds only the function name; Flutter's entrypoint also carries the app bundle path.
     */
    class DartEntrypoint(val dartEntrypointFunctionName: String) {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint("main")
        }
    }
}
