// Stand-in for the Flutter engine's event channel (not served by any registry): the handler is kept by
// name on the messenger. Java, as in Flutter, so that handlers may take the sink as nullable or not.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler unregisters the channel. */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) messenger.getStreamHandlers().remove(name);
        else messenger.getStreamHandlers().put(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Only success here; Flutter's sink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }
}
