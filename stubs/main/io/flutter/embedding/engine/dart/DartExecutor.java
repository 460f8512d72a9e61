// Stand-in for Flutter's Dart executor (no Dart code runs): it is the app's binary messenger and lets a driver
// play Dart's part: callFromDart hands a method call to the handler registered on a channel and returns what
// the handler answered; toDart holds every call the app made back to Dart, in order.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private boolean executingDart;
    public final List<ToDart> toDart = Collections.synchronizedList(new ArrayList<>());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        toDart.add(new ToDart(channel, call));
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Dart's side of a call: what the app's handler answered, or null while it has not answered. */
    public Answer callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        Answer answer = new Answer();
        handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    /** A call that the app made back to Dart. */
    public static class ToDart {
        public final String channel;
        public final MethodCall call;

        ToDart(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call.method + " " + call.arguments;
        }
    }

    /** The answer a handler gave to a call from Dart. */
    public static class Answer implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            value = errorDetails;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (kind == null) return "no answer";
            return "error".equals(kind) ? "error " + errorCode + " " + errorMessage : kind + (value == null ? "" : " " + value);
        }
    }
}
