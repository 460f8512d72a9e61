// Stand-in for Flutter's message codec: turns what Dart sent into the Java object a factory receives.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    T decodeMessage(Object message);
}
