// Stand-in for Flutter's platform views controller: keeps the registered factories and lets a driver create a
// view by its type id, as the Flutter UI does when it shows one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return (viewTypeId, factory) -> factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public boolean hasFactory(String viewTypeId) {
        return factories.containsKey(viewTypeId);
    }

    public PlatformView createView(String viewTypeId, int viewId, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("no factory for view type " + viewTypeId);
        }
        Object args = factory.getCreateArgsCodec() == null ? null : factory.getCreateArgsCodec().decodeMessage(creationParams);
        return factory.create(context, viewId, args);
    }
}
