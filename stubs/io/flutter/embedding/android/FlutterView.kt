/*
 * Stand-in for the view that renders Flutter (it renders nothing). Like the engine's view, it
 * animates keyboard insets through a window-insets animation callback on API 30+.
 */
package io.flutter.embedding.android

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsetsAnimation

class FlutterView(context: Context) : View(context) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setWindowInsetsAnimationCallback(
                object : WindowInsetsAnimation.Callback(DISPATCH_MODE_STOP) {
                    override fun onProgress(
                        insets: android.view.WindowInsets,
                        running: MutableList<WindowInsetsAnimation>,
                    ) = insets
                },
            )
        }
    }
}
