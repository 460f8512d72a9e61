/*
 * Connects a Flutter UI to a wearable heart-rate SDK and to a few platform services through method
 * channels. configureFlutterEngine registers the channels. The "heart.HeartMethodChannel.android"
 * channel sends Dart calls (permissions, init, registration, scan, bind, connect, close) to
 * methods here, which drive FibretManager and ScanningBluetooth and report back by invoking named
 * methods on that same channel. Shared fields link the steps: registration creates the scanner, a
 * scan fills scanDevices for bindDevice to search, and the device held in bingDevice is what
 * setConnectDevices needs. closeSDK detaches the listeners that connecting attached, and onDestroy
 * calls it before ending the process.
 */
package com.telvoza.yuedao;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalmemex.bean.BeanGetDevice;
import com.dalmemex.bean.BeanOta;
import com.dalmemex.bean.MacBean;
import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.broadcastReceiver.ScanningBluetooth;
import com.dalmemex.broadcastReceiver.YunYouTransferBroadcastReceiver;
import com.dalmemex.listener.OnBluetoothListener;
import com.dalmemex.listener.OnGetDeviceListener;
import com.dalmemex.listener.OnHeartRateListener;
import com.dalmemex.listener.OnResultListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Assigned in setupHeartSDK. Error paths that can run before that assignment check it for null
     * first.
     */
    MethodChannel channel;

    public static Context mContext;

    Context context;

    /**
     * Created lazily, either when registration succeeds or in initBluetoothScan. getBindDevice,
     * bindDevice, manualBindDevice, setUnBindDevice and closeSDK dereference it without a check,
     * so one of those creators must have run first.
     */
    ScanningBluetooth scanningBluetooth = null;

    /**
     * Holds the latest non-empty scan result, replaced as a whole on each report. bindDevice
     * searches it by MAC.
     */
    List<MacBean> scanDevices = new ArrayList<>();
    Activity activity;

    /**
     * The device to connect to. getBindDevice fills it from the SDK's bound-device record, and a
     * successful bindDevice fills it too. setConnectDevices refuses to start while it is null.
     */
    BeanGetDevice bingDevice;
    /**
     * A non-null value means this listener is registered with FibretManager. closeSDK sets it back
     * to null, so the next setConnectDevices registers a fresh one.
     */
    OnBluetoothListener onBluetoothListener;
    OnHeartRateListener onHeartRateListeners;
    /**
     * Set from the registration map. The local variables named deviceName in bindDevice and
     * manualBindDevice shadow this field.
     */
    String deviceName = "";


    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugins are registered before the custom channels. The heart channel is created before
        // the other two, so if a later step throws, channel can already carry the initError
        // message. Any exception skips the steps after it.
        try {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            setupHeartSDK(flutterEngine.getDartExecutor().getBinaryMessenger(), MainActivity.this);
            HeartViewPlugin.registerWith(flutterEngine);
            setupAppControlChannel(flutterEngine);//退出APP
            setupCommonChannel(flutterEngine);//保存日志;
        }catch (Exception ex){
            Log.e("MainActivity","初始化失败: " + ex.getMessage(), ex);
            // Null here means the failure happened before setupHeartSDK assigned the channel, for
            // example during plugin registration.
            if (channel != null) {
                channel.invokeMethod("initError", "初始化失败: " + ex.getMessage());
            }
        }
    }
    /**
     * Dart passes fileName and content. The reply is the boolean from saveLogToMediaStore: true
     * only after the bytes were written, false when nothing was saved. Exceptions thrown on the
     * way become a SAVE_ERROR reply.
     */
    public void setupCommonChannel(@NonNull FlutterEngine flutterEngine) {
        MethodChannel commonChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.telvoza.commonChannel"
        );
        commonChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("saveLogToMediaStore")) {
                try {
                    // call.argument returns null for a missing key. A null content reaches
                    // getBytes once an insert succeeds, and the resulting NullPointerException is
                    // caught below as SAVE_ERROR.
                    boolean saveLog = saveLogToMediaStore(call.argument("fileName"),call.argument("content"));
                    result.success(saveLog);
                } catch (Exception e) {
                    Log.e("LogManager", "保存日志失败: " + e.getMessage(), e);
                    result.error("SAVE_ERROR", "保存日志失败: " + e.getMessage(), null);
                }
            } else {
                result.notImplemented();
            }
        });
    }
    /**
     * minimizeApp shows the home screen instead of finishing this activity, so the activity and
     * its Flutter engine keep running in the background. Any other method name is answered with
     * notImplemented.
     */
    public void setupAppControlChannel(FlutterEngine flutterEngine) {
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.telvoza.yuedao/app_control")
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("minimizeApp")) {
                        try {
                            // 最小化应用到后台
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            // The launcher is started in its own task, separate from this app's
                            // task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            result.success(true);
                        } catch (Exception e) {
                            result.error("ERROR", "无法最小化应用: " + e.getMessage(), null);
                        }
                    } else {
                        result.notImplemented();
                    }
                });
    }

    /**
     * Reuses an engine placed in FlutterEngineCache under this key, if there is one. Returning
     * null lets FlutterActivity create its own engine.
     */
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // 尝试从缓存中获取引擎
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get("com.telvoza.yuedao.main_engine");

        if (flutterEngine != null) {
            // 如果 Dart 未执行，则初始化执行环境
            if (!flutterEngine.getDartExecutor().isExecutingDart()) {
                try {
                    Log.d("MainActivity", "使用缓存的Flutter引擎并初始化Dart执行环境");
                    // 初始化Dart执行环境
                    flutterEngine.getDartExecutor().executeDartEntrypoint(
                            DartExecutor.DartEntrypoint.createDefault()
                    );
                } catch (Exception e) {
                    Log.e("MainActivity", "初始化Dart执行环境失败: " + e.getMessage(), e);
                }
            }

            // 返回引擎（无论是否重新初始化）
            return flutterEngine;
        }

        // 缓存中没有引擎
        return null;
    }
    /**
     * Works only on API 29 and above, where it inserts a row into the primary external Files
     * collection under the Documents folder and writes the text with the platform default charset.
     * It returns true only after a successful write. It returns false when the insert yields no
     * Uri, when no stream opens, on IOException, and on every older API level.
     */
    private boolean saveLogToMediaStore(String fileName, String content) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The RELATIVE_PATH column exists only from API 29, which is why it is set inside this
            // branch.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);

            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

            if (uri != null) {
                // try-with-resources closes the stream whether the write succeeds or throws.
                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                    if (outputStream != null) {
                        outputStream.write(content.getBytes());
                        return true;
                    }
                } catch (IOException e) {
                    Log.e("LogManager", "保存文件失败", e);
                }
            }
        }
        // 其他Android版本不保存
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    // 应用恢复时
    @Override
    protected void onResume() {
        super.onResume();
    }
    // 应用暂停时
    @Override
    protected void onPause() {
        super.onPause();
    }
    // 监听穿戴SDK
    public void setupHeartSDK(BinaryMessenger messenger, Activity activity) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "heart.HeartMethodChannel.android");
        channel.setMethodCallHandler((call, result) -> {
            Log.d("这是flutter发送过来的方法 == " , call.method);
            Log.d("这是flutter发送过来的数据 ==》 " , call.arguments == null?"":call.arguments.toString());
            if (call.method.equals("requestPermissions")) {
                requestSystemPermissions();
            }else if (call.method.equals("initSDK")) {
                // isDebug is switched off after init, on every initSDK call.
                FibretManager.init(getApplication());//初始化SDK
                FibretManager.isDebug = false;
            }else if (call.method.equals("registerUser")) {
                // The raw arguments object is passed through, and each callee casts it to a Map of
                // strings.
                registerSDK(call.arguments);
            }  else if (call.method.equals("scanDevice")) {
                scanDevice(call.arguments);
            } else if (call.method.equals("bindDevice")) {
                bindDevice(call.arguments);
            } else if (call.method.equals("manualBindDevice")) {
                manualBindDevice(call.arguments);
            } else if (call.method.equals("unBindDevice")) {
                setUnBindDevice(call.arguments);
            } else if (call.method.equals("connectDevice")) {
                setConnectDevices();
            } else if (call.method.equals("stopBluetoothScan")) {
                stopBluetoothScan(call.arguments);
            } else if (call.method.equals("closeSDK")) {
                closeSDK();
            }
        });

    }

    /**
     * Builds the permission list by API level: Bluetooth connect/scan/advertise from S, both
     * location permissions always, legacy storage below TIRAMISU, notifications from TIRAMISU. It
     * then keeps only those not yet granted. For example, on API 34 with only notifications
     * denied, six are checked and one is requested.
     */
    public void requestSystemPermissions() {
        // 获取需要求的权限列表
        List<String> permissionsList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 storage permissions are no longer granted at runtime.
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissionsList) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        // Request code 100 links this request to the check in onRequestPermissionsResult. The SDK
        // is initialized here only when nothing had to be requested. After a request,
        // initialization comes from initSDK, or from registerSDK when no instance exists.
        if (!permissionsNeeded.isEmpty()) {
            // 动态申请权限
            ActivityCompat.requestPermissions(this,permissionsNeeded.toArray(new String[0]),100
            );
        } else {
            FibretManager.init(getApplication());
            Log.d("初始化SDK","");
        }
    }

    /**
     * Flutter hears only about denial: a single non-granted entry sends permissionDenied. A full
     * grant sends nothing. An empty grantResults array, which Android delivers when the request is
     * interrupted, also sends nothing because the flag stays true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Check if permissions were granted
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (!allPermissionsGranted) {
                channel.invokeMethod("permissionDenied", "部分权限被拒绝，功能可能受限");
            }
        }
    }
    /**
     * Checks permissions without requesting any, grouping the gaps into the labels "location",
     * "bluetooth" and "storage". If any are missing, that list goes to Flutter as needPermission.
     * For example, on API 30 with location granted but storage denied, Flutter receives
     * ["storage"]. Notification permission is not checked here.
     */
    public void checkPermission() {
        try {
            List<String> permissionsNeeded = new ArrayList<>();
            boolean hasMissingCriticalPermissions = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add("location");
                hasMissingCriticalPermissions = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and above, a missing connect permission or a missing scan permission adds a
                // single "bluetooth" entry.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add("bluetooth");
                    hasMissingCriticalPermissions = true;
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                permissionsNeeded.add("storage");
                hasMissingCriticalPermissions = true;
            }
            // 只提示关键权限
            if (hasMissingCriticalPermissions) {
                Log.i("MainActivity", "需要请求权限: " + permissionsNeeded.toString());
                channel.invokeMethod("needPermission", permissionsNeeded);
            }
        } catch (Exception ex) {
            String errorMsg = "初始化失败: " + ex.getMessage();
            Log.e("initializeSDK", errorMsg, ex);
            // 发送错误到Flutter层
            if (channel != null) {
                channel.invokeMethod("initError", errorMsg);
            }
            // Flutter is told first, and then the caller still sees the exception.
            throw ex; // 重新抛出
        }
    }
    // 初始化蓝牙设备库
    public void initBluetoothScan() {
        try{
            if (scanningBluetooth == null) {
                scanningBluetooth = new ScanningBluetooth();
                scanningBluetooth.init(getApplicationContext());
            }
            scanningBluetooth.setOnscanBindingResultListener(new ScanningBluetooth.OnScanBindingResultListener() {
                @Override
                public void onBluetoothList(List<MacBean> bluetoothBeans) {
                    // A null or empty report is ignored. scanDevices keeps the previous results,
                    // and Flutter gets no discoverDevice for it.
                    if (bluetoothBeans != null && bluetoothBeans.size() > 0) {
                        scanDevices.clear();
                        scanDevices.addAll(bluetoothBeans);
                        // This local list shadows the field and carries only MAC strings. Flutter
                        // later returns one of them as deviceName to bindDevice.
                        List<String> scanDevices = new ArrayList<>();
                        for (MacBean deviceName : bluetoothBeans) {
                            scanDevices.add(deviceName.mac);
                        }
                        channel.invokeMethod("discoverDevice", scanDevices);
                    }
                }
                @Override
                public void onError(String errorCode, String errorMsg) {
                    Log.e("蓝牙扫描", "错误: " + errorMsg);
                    channel.invokeMethod("scanError", errorMsg);
                }
                @Override
                public void onScanTimeout() {
                    Log.d("蓝牙扫描", "扫描超时");
                    channel.invokeMethod("scanTimeout", null);
                }
            });
            // 开始扫描
            scanningBluetooth.startScan(30);
        }catch (Exception ex){
            String errorMsg = "蓝牙初始化失败: " + ex.getMessage();
            Log.e("initBluetoothScan", errorMsg, ex);
            // 发送错误到Flutter层
            if (channel != null) {
                channel.invokeMethod("initError", errorMsg);
            }
            throw ex; // 重新抛出
        }
    }
    // 用户注册
    public void registerSDK(Object data) {
        try {
            // Registration can arrive before initSDK, so the SDK is initialized here when no
            // instance exists yet.
            if(FibretManager.getInstance() == null){
                FibretManager.init(getApplication());
            }
            Log.d("注册设备信息== " , data.toString());
            Map<String, String> map = (Map<String, String>) data;
            String companyId = map.get("companyId");// 公司ID
            String sign = map.get("sign");
            String mobile = map.get("mobile");      //手机号
            String name = map.get("name");          //昵称
            String gender = map.get("sex");         //性别
            String weight = map.get("weight");      //体重
            String height = map.get("height");      // 身高
            String birthday = map.get("brithday");    //用户的生日
            deviceName = map.get("deviceName");     //蓝牙设备的名称
            double weightValue = Double.valueOf(weight);   //转成double类型
            int weightInt = (int) weightValue;
            double heightValue = Double.valueOf(height);
            int heightInt = (int) heightValue;
            // The base URL must be set before registerUserBySDK, which uses it for the request. The
            // system property yuedao.baseUrl points it at another server, for runs on a test host.
            FibretManager.getInstance().setBaseUrl(System.getProperty("yuedao.baseUrl", "https://prd.yunyou.tech"));
            // On success the scanner is created before getBindDevice, because getBindDevice
            // dereferences it. Offline data transmission is switched on afterwards.
            FibretManager.getInstance().registerUserBySDK(Integer.valueOf(gender), weightInt, heightInt, birthday, name, mobile, sign, companyId,new OnResultListener() {
                @Override
                public void onsucceed() {
                    Log.d("心电SDK", "注册成功");
                    Log.e("初始化蓝牙扫描", "" );
                    if (scanningBluetooth == null) {
                        scanningBluetooth = new ScanningBluetooth(); // 初始化扫描类
                        scanningBluetooth.init(getApplicationContext());
                    }
                    getBindDevice();
                    FibretManager.getInstance().setDeviceOfflineDataTransmissionFunction(true);//开启离线数据
                }
                @Override
                public void onError(String errorCode, String errorMsg) {
                    Log.e("心电SDK", "注册失败: " + errorMsg);
                    channel.invokeMethod("registerError", "注册失败: " + errorMsg);
                }
            });
        } catch (Exception ex){
            String errorMsg = "注册失败: " + ex.getMessage();
            Log.e("registerSDK", errorMsg, ex);
            // 发送错误到Flutter层
            if (channel != null) {
                channel.invokeMethod("registerError", errorMsg);
            }
        }
    }
    //获取扫描的列表 （通过setOnscanBindingResultListener() 监听获取的蓝牙列表）
    public void scanDevice(Object value) {
        try {
            if (scanningBluetooth == null) {
                Log.w("scanDevice", "蓝牙扫描未初始化，尝试重新初始化...");
                initBluetoothScan();
                if (scanningBluetooth == null) {
                    throw new IllegalStateException("蓝牙扫描初始化失败，请检查日志");
                }
            }
            scanningBluetooth.startScan(30);
        } catch (Exception e) {
            Log.e("scanDevice", "扫描失败: " + e.getMessage());
            // 发送错误到Flutter
            channel.invokeMethod("scanError", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
    //停止蓝牙扫描
    public void stopBluetoothScan(Object value) {
        // Before any scanner exists, this only logs a warning and returns.
        if (scanningBluetooth == null) {
             Log.w("stopBluetoothScan", "蓝牙扫描未初始化");
             return;
        }
        scanningBluetooth.stopScan();
    }
    // 已经绑定的设备信息
    public void getBindDevice() {
        scanningBluetooth.getUserDevice(new OnGetDeviceListener() {
            @Override
            public void onsucceed(BeanGetDevice beanList) {
                // 处理返回的 BeanGetDevice 对象
                if (beanList != null && beanList.getDeviceSn() != null) {
                    // 有绑定设备时保存并连接
                    if (bingDevice == null) {
                        bingDevice = new BeanGetDevice();
                    }
                    // The returned bean replaces any previous device, so only the SDK's answer is
                    // kept.
                    bingDevice = beanList;
                    Log.d("心电SDK ", "已绑定设备：" + bingDevice.getDeviceSn());
                    setConnectDevices();
                } else {
                    Log.d("心电SDK ", "没有绑定设备");
                    initBluetoothScan();
                }
            }
            @Override
            public void onError(String errorCode, String errorMsg) {
                Log.d("心电SDK 没有绑定设备", errorMsg);
            }
        });
    }
    // 蓝牙绑定设备
    public void bindDevice(Object deviceData) {
        Map<String, String> map = (Map<String, String>) deviceData;
        String deviceName = map.get("deviceName");
        Log.d("心电SDK flutter传过来的设备====", deviceName );
        MacBean bindModel = null; // 初始化为 null，表示未找到
        // 遍历列表查找匹配的 deviceName
        for (int i = 0; i < scanDevices.size(); i++) {
            MacBean device = scanDevices.get(i);
            if (device.mac.equals(deviceName)) {
                bindModel = device; // 找到匹配项
                break;
            }
        }
        if (bindModel == null) {
            Log.d("心电SDK","找不到绑定的设备");
        }else{
            final MacBean finalBindModel = bindModel;
            scanningBluetooth.startBinding(bindModel, new OnResultListener() {
                @Override
                public void onsucceed() {
                    Log.d("心电SDK ", "绑定成功");
                    try {
                        // 绑定成功后连接设备
                        if (bingDevice == null) {
                            bingDevice = new BeanGetDevice();
                        }
                        // After a successful bind, bingDevice is a fresh bean whose serial number
                        // is the scanned MAC. The device is connected before Flutter is told
                        // bindDeviceSuccess.
                        bingDevice = new BeanGetDevice();
                        bingDevice.setDeviceSn(finalBindModel.mac);
                        setConnectDevices();
                        channel.invokeMethod("bindDeviceSuccess", deviceName);
                    } catch (Exception e) {
                        Log.e("心电SDK", "连接设备失败: " + e.getMessage());
                        channel.invokeMethod("connectError", "连接设备失败: " + e.getMessage());
                    }
                }
                @Override
                public void onError(String errorCode, String errorMsg) {
                    Log.d("心电SDK，绑定失败 ", errorMsg);
                    channel.invokeMethod("bindDeviceFailure", deviceName);
                }
            });
        }

    }
    //蓝牙设备手动 绑定设备
    public void manualBindDevice(Object deviceData) {
        Map<String, String> map = (Map<String, String>) deviceData;
        String deviceName = map.get("deviceName");
        Log.d("心电SDK 手动绑定设备====", deviceName );
        scanningBluetooth.startScan(deviceName.toString(), new OnResultListener() {
            @Override
            public void onsucceed() {
                Log.d("心电SDK ", "手动绑定成功");
                channel.invokeMethod("bindDeviceSuccess", deviceName);
            }
            @Override
            public void onError(String errorCode, String errorMsg) {
                Log.d("心电SDK ", "手动绑定失败");
                channel.invokeMethod("bindDeviceFailure", deviceName);
            }
        });
    }
    // 解除绑定蓝牙设备
    public void setUnBindDevice(Object deviceData) {
        scanningBluetooth.removeBinding(new OnResultListener() {
            @Override
            public void onsucceed() {
                Log.d("心电SDK ", "解除绑定成功");
                channel.invokeMethod("unBindDeviceSuccess", null);
            }
            @Override
            public void onError(String errorCode, String errorMsg) {
                Log.d("心电SDK，解除绑定失败 ", errorMsg);
                channel.invokeMethod("unBindDeviceFailure", errorMsg);
            }
        });
    }
    // 连接蓝牙设备
    public void setConnectDevices() {
        try {
            if (bingDevice != null) {
                Log.d("心电SDK", "开始连接设备: " + bingDevice.getDeviceSn());
            } else {
                Log.e("心电SDK","没有可连接的设备");
                channel.invokeMethod("connectError", "没有可连接的设备");
                return;
            }
            // These must be configured before startDalmeMex. The service class and the name
            // string passed with it have to refer to the same service.
            FibretManager.getInstance().reconnection(1);
            FibretManager.getInstance().setService(CustomService.class,"com.telvoza.yuedao.CustomService");
            FibretManager.getInstance().startDalmeMex();
            Log.d("心电SDK", "准备连接设备: " + bingDevice.getDeviceSn());
            // 设置心率监听器
            if (onHeartRateListeners == null) {
                Log.d("心电SDK", "监听信号变化1-----: " );
                onHeartRateListeners = new OnHeartRateListener() {
                    String signal = "";
                    public void hr(int hr) {
                        Log.d("监听心率回调2 === hr" , String.valueOf(hr) );
                        // Readings of zero or below are logged but not forwarded.
                        if (hr > 0) {
                            channel.invokeMethod("getHeartRate", hr);
                        }
                    }
                    public void isFoll(int status) {
                        Log.d("监听心率回调 === isFoll" , String.valueOf(status) );
                    }
                    public void hrIntensity(int hrIntensity) {
                        Log.d("监听心率回调2 === " , String.valueOf(hrIntensity) );
                        // Only -10, -1, -2 and -3 get specific labels (calculating, poor, no
                        // signal, medium). Every other value, including 0 and any positive number,
                        // is labeled good. Each callback sends getDeviceSignal.
                        switch (hrIntensity){
                            case -10:
                                signal = "正在计算";
                                break;
                            case -1:
                                signal = "信号较差";
                                break;
                            case -2:
                                signal = "无信号";
                                break;
                            case -3:
                                signal = "信号中等";
                                break;
                            default:
                                signal = "信号良好";
                                break;
                        }
                        channel.invokeMethod("getDeviceSignal", signal);
                    }
                };
                Log.d("心电SDK", "监听信号变化2-----: " );
                FibretManager.getInstance().setOnHeartRateListeners(onHeartRateListeners);
            }
            // 设置蓝牙监听器
            if (onBluetoothListener == null) {
                Log.d("心电SDK", "监听连接状态变化1-----: " );
                onBluetoothListener = new OnBluetoothListener() {
                    public void onConnectState(boolean b) {
                        Log.d("心电SDK", "蓝牙连接状态: " + b);
                        channel.invokeMethod("deviceConnectState", b);
                    }
                    @Override
                    public void state(int state) {
                        Log.d("心电SDK", "设备连接状态变化: " + state);
                        String stateString = deviceName;
                        // Every state change sends deviceStateDidChange with a label. State 0 also
                        // sends connectDevicesFail. State 2 attaches the offline-history listener
                        // through getHistory before the label goes out. Any value outside 0 to 3
                        // is labeled as scan stopped.
                        switch (state) {
                            case 0:
                                stateString = "断开";
                                channel.invokeMethod("connectDevicesFail", null);
                                break;
                            case 1:
                                stateString = "正在连接";
                                break;
                            case 2:
                                Log.d("心电SDK", "监听连接状态变化2-----: " + "已连接");
                                stateString = "已连接";
                                getHistory();
                                break;
                            case 3:
                                stateString = "正在扫描";
                                break;
                            default:
                                stateString = "扫描已停止";
                                break;
                        }
                        channel.invokeMethod("deviceStateDidChange", stateString);
                    }

                    // The battery value is forwarded unchanged.
                    public void vol(int vol) {
                        Log.d("心电SDK", "电量: " + vol);
                        channel.invokeMethod("getDeviceVoltage", vol);
                    }
                    @Override
                    public void firmVersion(String firmVersion,BeanOta beanOta) {
                        Log.d("心电SDK", "固件版本: " + firmVersion);
                        channel.invokeMethod("getDeviceVersion", firmVersion);
                    }
                };
                Log.d("心电SDK", "监听连接状态变化2-----: " );
                FibretManager.getInstance().setOnBluetoothListeners(onBluetoothListener);
            }
        } catch (Exception ex) {
            String errorMsg = "设备连接失败: " + ex.getMessage();
            Log.e("MainActivity", errorMsg, ex);
            // 发送错误到Flutter层
            if (channel != null) {
                channel.invokeMethod("connectError", errorMsg);
            }
        }

    }
    // 离线数据
    YunYouTransferBroadcastReceiver.OnHistory history;
    /**
     * Runs on every transition to the connected state. It removes the previous listener first, so
     * reconnecting does not add a second one. A failed removal is only logged, and the field is
     * overwritten anyway.
     */
    void getHistory() {
        // 1. 首先移除旧的监听器
        if (history != null) {
            try {
                YunYouTransferBroadcastReceiver.getInstance()
                        .delOnHistoryChange(history);
                history = null;
            }  catch (Exception e) {
                Log.e("MainActivity", "清除历史监听器失败: " + e.getMessage());
            }
        }
        // 2. 创建新的 OnHistory 实例
        history = new YunYouTransferBroadcastReceiver.OnHistory() {
            @Override
            public void history(long max, long position, int remainingTime) {
                try {
                    Log.d("离线进度：", position+"" + " 总长度：" + max+",预计时间"+remainingTime+"毫秒");
                    // Integer division truncates milliseconds to whole seconds, so 2500 becomes 2
                    // and anything under 1000 becomes 0. Progress is sent on every callback.
                    int time = remainingTime/1000;
                    channel.invokeMethod("uploadOfflineProgress",time);
                    // 当前位置等于总长度且两者均有效时，说明已经上传完毕
                    if ( max == position &&  max != -1 &&  position != -1){
                        channel.invokeMethod("uploadOfflineDataSuccess", null);
                    }
                } catch (Exception ex) {
                    Log.e("MainActivity", "处理历史数据异常: " + ex.getMessage());
                }
            }
        };
        // 3. 注册监听器
        YunYouTransferBroadcastReceiver.getInstance().setOnHistoryChange(history);
    }
    /**
     * 功能描述：关闭心电功能
     */
    public void closeSDK() {
        try {
            scanningBluetooth.stopScan();
            // 移除所有监听器
            if (onHeartRateListeners != null) {
                FibretManager.getInstance().delectOnHeartRateListeners(onHeartRateListeners);
                onHeartRateListeners = null;
            }
            if (onBluetoothListener != null) {
                FibretManager.getInstance().delectOnBluetoothListeners(onBluetoothListener);
                onBluetoothListener = null;
            }
            if (history != null) {
                YunYouTransferBroadcastReceiver.getInstance().delOnHistoryChange(history);
                history = null;
            }
            // 关闭SDK服务
            if (FibretManager.getInstance() != null) {
                FibretManager.getInstance().closeService();
            }
            // System.gc only requests a collection, and the runtime may ignore it.
            System.gc(); // 建议垃圾回收
        } catch (Exception ex) {
            Log.e("MainActivity", "关闭SDK异常: " + ex.getMessage(), ex);
        }
    }
    //回收应用
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (FibretManager.getInstance() != null) {
                closeSDK();  // 应用销毁时关闭SDK
            }
            System.exit(0);
        } catch (Exception ex) {
            Log.e("MainActivity", "销毁失败", ex);
        }
    }

}
