// Stand-in for the Flutter engine's DartExecutor (see BinaryMessenger). The app's side registers
// handlers and sends; whoever plays the Dart side calls methods, listens to event channels and hears
// what the app sends through the listener it sets.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dart = (channel, message) -> { };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * Keeps the handler object itself; Flutter's setMessageHandler takes a BinaryMessageHandler
     * that receives encoded bytes.
     */
    @Override
    public void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Passes the MethodCall straight to the Dart listener on the calling thread, where Flutter
     * encodes it and posts it to the Dart isolate.
     */
    @Override
    public void send(String channel, MethodCall message) {
        dart.accept(channel, message);
    }

    /** The Dart side hears each message the app sends, with its channel. */
    public void setDartListener(BiConsumer<String, MethodCall> listener) {
        dart = listener;
    }

    /**
     * The Dart side calls a method. The reply comes back as "success", "error" (code, message,
     * details) or "notImplemented"; null when the handler has not replied.
     */
    public MethodCall call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get(channel);
        if (handler == null) {
            return new MethodCall("notImplemented", null);
        }
        MethodCall[] reply = {null};
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = new MethodCall("success", result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = new MethodCall("error", Arrays.asList(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply[0] = new MethodCall("notImplemented", null);
            }
        });
        // Only a reply made before onMethodCall returns is seen; Flutter lets a handler reply
        // later.
        return reply[0];
    }

    /** The Dart side listens to an event channel: its events reach the listener as "success", "error" or "endOfStream". */
    public void listen(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, new MethodCall("success", event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(channel, new MethodCall("error", Arrays.asList(errorCode, errorMessage, errorDetails)));
            }

            @Override
            public void endOfStream() {
                send(channel, new MethodCall("endOfStream", null));
            }
        });
    }
}
