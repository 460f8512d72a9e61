// Stand-in for Flutter's binary messenger: method calls pass as objects, since no Dart side decodes them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
