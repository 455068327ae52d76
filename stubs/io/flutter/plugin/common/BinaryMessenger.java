// Stand-in for the Flutter engine's messenger (no registry serves the engine): it joins each channel
// name to the app's handler for it and carries what the app sends to whoever plays the Dart side.
// No codec and no threads of its own.
package io.flutter.plugin.common;

/**
 * Messages are MethodCall objects here, where Flutter's messenger sends encoded ByteBuffers.
 */
public interface BinaryMessenger {
    /** A MethodChannel.MethodCallHandler or EventChannel.StreamHandler for the channel; null removes it. */
    void setHandler(String channel, Object handler);

    /** From the app to Dart: an invokeMethod call, or an event sink's success, error or endOfStream. */
    void send(String channel, MethodCall message);
}
