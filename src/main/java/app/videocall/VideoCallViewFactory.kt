/*
 * Supplies Flutter with a new VideoCallView for each platform view it requests, sharing the one
 * messenger passed in and ignoring the creation arguments.
 */
package app.videocall

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VideoCallViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView = VideoCallView(context, viewId, messenger)

}
