// Stand-in for Flutter's loader: there is no native engine to load, so initialisation only records that it began.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    private static boolean started;

    public static void startInitialization(Context applicationContext) {
        started = true;
    }

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }
}
