/*
 * Registers a HeartViewFactory, built with the engine's binary messenger, on a Flutter engine's
 * platform view registry under the id android.heartViewID, the name Flutter code must use to
 * create the view.
 */
package com.telvoza.yuedao;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class HeartViewPlugin{
    // 这是自定义原生View组件的依赖注册,定义好组件需要在这里注册,不然flutter中调用不到
    public static void registerWith(FlutterEngine flutterEngine) {
        // 注册组件用到的Flutter依赖
        PlatformViewRegistry registry = flutterEngine.getPlatformViewsController().getRegistry();
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        // 设置组件原生工厂类
        registry.registerViewFactory("android.heartViewID", new HeartViewFactory(messenger));
    }
}
