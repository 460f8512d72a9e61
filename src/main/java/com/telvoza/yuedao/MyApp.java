/*
 * Sets up the application by storing the application context in a static field and initializing
 * Flutter's loader synchronously. It then creates one FlutterEngine and caches it under
 * FLUTTER_ENGINE_ID so later Flutter screens can fetch it by that id.
 */
package com.telvoza.yuedao;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterMain;

public class MyApp extends MultiDexApplication {

	// 全局唯一的Flutter引擎ID
	private static final String FLUTTER_ENGINE_ID = "com.telvoza.yuedao.main_engine";

	public static Context mContext;
	private FlutterEngine flutterEngine;
	MethodChannel channel;


	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// 初始化Flutter环境
		FlutterMain.startInitialization(this);
		// Blocks until Flutter's startup work is finished, which has to happen before a
		// FlutterEngine is constructed below.
		FlutterMain.ensureInitializationComplete(this, null);

		try {
			// 创建并缓存Flutter引擎，但不启动Dart代码执行
			flutterEngine = new FlutterEngine(this);

			// 将引擎缓存到FlutterEngineCache中，供FlutterActivity使用
			FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine);

			Log.d("MyApp", "Flutter引擎已缓存，等待Activity初始化");
		} catch (Exception e) {
			// If engine creation fails, the error is only logged and nothing is cached under the
			// id.
			Log.e("MyApp", "Flutter引擎初始化失败: " + e.getMessage(), e);
		}
	}
}
