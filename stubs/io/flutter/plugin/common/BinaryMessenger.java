// Stand-in for Flutter's Android embedding: no registry serves it. Messages pass as objects in
// this process, so nothing is encoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Android side: the handler that answers calls made on the channel, or null to remove it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Android side: a method invoked on the Dart side of the channel. */
    void send(String channel, MethodCall call);
}
