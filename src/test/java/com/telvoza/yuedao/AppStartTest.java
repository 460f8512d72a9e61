/*
 * Checks that the application class is MyApp and that MainActivity runs on the engine cached under
 * the main-engine key. That engine must already be running Dart with the heart, app-control and
 * common channels and the heart platform view factory registered.
 */
package com.telvoza.yuedao;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityStartsOnTheCachedEngineWithItsChannelsAndView() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        // The engine is read before any activity exists, so it must be created and cached when the
        // application starts.
        FlutterEngine cached = FlutterEngineCache.getInstance().get("com.telvoza.yuedao.main_engine");

        // setup() drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(cached, activity.getFlutterEngine());
        assertTrue(cached.getDartExecutor().isExecutingDart());
        assertTrue(cached.getDartExecutor().hasHandler("heart.HeartMethodChannel.android"));
        assertTrue(cached.getDartExecutor().hasHandler("com.telvoza.yuedao/app_control"));
        assertTrue(cached.getDartExecutor().hasHandler("com.telvoza.commonChannel"));
        assertTrue(cached.getPlatformViewsController().hasFactory("android.heartViewID"));
    }
}
