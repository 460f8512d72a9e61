// Stand-in for Flutter's standard codec: the driver already sends Java maps, lists and values, so they pass as
// they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public Object decodeMessage(Object message) {
        return message;
    }
}
