/*
 * Flutter platform-view factory: each create call builds a new FlutterHeartView and hands it the
 * view id, the creation args and the messenger given to this factory.
 */
package com.telvoza.yuedao;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Creates the ECG platform view that Dart shows under the view type android.heartViewID.
 */
public class HeartViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public HeartViewFactory(BinaryMessenger messenger) {
        // StandardMessageCodec decodes the creation params that Dart sends, so args arrives as
        // standard codec types or null.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new FlutterHeartView(context, messenger, id, args);
    }
}
