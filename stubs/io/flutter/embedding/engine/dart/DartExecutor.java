// Stand-in for Flutter's Android embedding: no registry serves it. Whoever plays the Dart side
// calls a channel's method with call() and receives what Android invokes through setDartReceiver().
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> receivers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        Consumer<MethodCall> receiver = receivers.get(channel);
        if (receiver != null) {
            receiver.accept(call);
        }
    }

    /** Dart side: calls method on the channel; a channel with no handler is not implemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart side: receives the methods that Android invokes on the channel. */
    public void setDartReceiver(String channel, Consumer<MethodCall> receiver) {
        receivers.put(channel, receiver);
    }
}
