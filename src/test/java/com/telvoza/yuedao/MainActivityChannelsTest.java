/*
 * Tests for MainActivity's method-channel handlers, called through the test DartExecutor's
 * callFromDart, whose Answer exposes value, kind and errorCode; calls the app makes to Dart gather
 * in toDart. They cover minimising to the home screen, saving a log through MediaStore, the
 * runtime-permission request, SDK initialisation, and stop and close calls made before anything
 * has started.
 */
package com.telvoza.yuedao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.broadcastReceiver.YunYouTransferBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.MediaProvider;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    private static final String HEART = "heart.HeartMethodChannel.android";

    @Test
    public void minimizeAppBringsTheHomeScreenToTheFront() throws Exception {
        MainActivity activity = Sdk.startApp();
        DartExecutor dart = Sdk.dart(activity);

        DartExecutor.Answer answer = dart.callFromDart("com.telvoza.yuedao/app_control", "minimizeApp", null);

        // The handler replies true and then launches the home screen.
        assertEquals(true, answer.value);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        // A method this channel does not handle is answered as notImplemented.
        assertEquals("notImplemented", dart.callFromDart("com.telvoza.yuedao/app_control", "quit", null).kind);
    }

    @Test
    public void saveLogToMediaStoreWritesTheTextToDocuments() throws Exception {
        // MediaProvider is registered for the media authority so that the handler's MediaStore
        // insert reaches a provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        DartExecutor dart = Sdk.dart(Sdk.startApp());
        Map<String, Object> args = new HashMap<>();
        args.put("fileName", "run.log");
        args.put("content", "line one");

        assertEquals(true, dart.callFromDart("com.telvoza.commonChannel", "saveLogToMediaStore", args).value);
        // The log ends up under Documents in external storage, named by fileName.
        File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/run.log");
        assertEquals("line one", new String(Files.readAllBytes(saved.toPath())));

        args.remove("content");
        // Without content the save fails with the SAVE_ERROR code rather than writing an empty
        // file.
        assertEquals("SAVE_ERROR", dart.callFromDart("com.telvoza.commonChannel", "saveLogToMediaStore", args).errorCode);
        assertEquals("notImplemented", dart.callFromDart("com.telvoza.commonChannel", "readLog", args).kind);
    }

    @Test
    public void requestPermissionsAsksForWhatIsMissingAndReportsADenial() throws Exception {
        MainActivity activity = Sdk.startApp();
        DartExecutor dart = Sdk.dart(activity);

        dart.callFromDart(HEART, "requestPermissions", null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 100 and lists BLUETOOTH_SCAN among the missing permissions.
        assertEquals(100, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        // Nothing is granted yet, so the manager has not been created.
        assertNull(FibretManager.getInstance());
        // A single denial among the results is enough to send permissionDenied to Dart.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(Sdk.sent(dart, "permissionDenied"));
    }

    @Test
    public void requestPermissionsWithAllGrantedInitialisesTheSdk() throws Exception {
        MainActivity activity = Sdk.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // Grants all nine permissions, so the handler has nothing left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        Sdk.dart(activity).callFromDart(HEART, "requestPermissions", null);

        // With nothing missing there is no request, and the SDK is initialised straight away.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(FibretManager.getInstance());
    }

    @Test
    public void initSdkInitialisesFibretManagerWithTheApplication() throws Exception {
        DartExecutor dart = Sdk.dart(Sdk.startApp());

        dart.callFromDart(HEART, "initSDK", null);

        assertNotNull(FibretManager.getInstance());
        // initSDK also registers the transfer receiver singleton for the firmware-upgrade action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver == YunYouTransferBroadcastReceiver.getInstance()
                        && r.intentFilter.hasAction("com.bodyCode.service.upgrade")));
    }

    @Test
    public void stopScanAndCloseBeforeAnythingStartedSendNothing() throws Exception {
        DartExecutor dart = Sdk.dart(Sdk.startApp());

        dart.callFromDart(HEART, "stopBluetoothScan", null);
        dart.callFromDart(HEART, "closeSDK", null);

        // Waits 200 ms so any delayed send would already be in toDart.
        Sdk.await(() -> false, 200);
        assertTrue(dart.toDart.isEmpty());
    }
}
