/*
 * Runs as a started background service that keeps a Bluetooth wearable connected through the
 * TorvoroSDKUtils singleton, relays its readings to the app as broadcasts, and periodically
 * uploads recorded data files and a device-status report to a server. The user identity (user
 * info, phone number, token) and the target device (MacBean) arrive in start intents or control
 * broadcasts. They are saved with SharePreferenceUtil so that a restart with a null intent can
 * restore them. SDK callbacks update shared fields such as state, vol, hr, isFoll and firmVersion,
 * and sendApplicationReceiver packs those fields into outgoing intents. One worker thread runs
 * upData every 60 seconds, and another retries scanning every 30 seconds while disconnected.
 */
package com.dalmemex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.torvoro.data.TorvoroUserInfo;
import com.torvoro.data.SDUtils;
import com.torvoro.operation.TorvoroCallback;
import com.torvoro.operation.TorvoroInitCallback;
import com.torvoro.operation.TorvoroSDKUtils;
import com.torvoro.service.BleConnectionService;
import com.torvoro.utils.Program;
import com.torvoro.utils.ToolJson;
import com.dalmemex.bean.BeanPersonalInformation;
import com.dalmemex.bean.MacBean;
import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.constant.CompareConstant;
import com.dalmemex.upload.IRequest;
import com.dalmemex.upload.Upload;
import com.dalmemex.upload.ZipFileUtil;
import com.torvoro.utils.DateUtil;
import com.dalmemex.utils.EquipmentUtil;
import com.dalmemex.utils.HttpUtils;
import com.dalmemex.utils.IsServiceExistedUtils;
import com.dalmemex.utils.LocaleUtils;
import com.torvoro.utils.SharePreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.json.JSONObject;

/**
 * The service is driven by broadcasts rather than binding. The "com.electro.clothes.control"
 * action selects an operation through its controlType extra, and the
 * "com.electro.clothes.requestReceiver" action asks for a full status snapshot.
 */
public class FtSdkService extends Service {
    public static String TAG = "FtSdkService";
    /**
     * These notification channel ids are only registered when a firmware upgrade is requested
     * (controlType 12), just before the upgrade starts.
     */
    public static final String CONNECTED_DEVICE_CHANNEL = "connected_device_channel";
    public static final String FILE_SAVED_CHANNEL = "file_saved_channel";
    public static final String PROXIMITY_WARNINGS_CHANNEL = "proximity_warnings_channel";
    /**
     * Built lazily on the first upload with network available, then reused. Its callbacks
     * re-invoke upDataBean with the phone number and token captured when it was first built.
     */
    Upload upload;
    /**
     * Reference to the 60-second upload loop thread. Null means no loop is running; the thread
     * resets it to null itself when its loop ends.
     */
    Thread uploadBluetoothThread;
    Thread thread;
    /**
     * Reference to the 30-second reconnect loop thread. Null means none is running, and
     * startBluetooth only creates one when it is null.
     */
    Thread threadBluetooth;
    String channelId="clothes";
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy only if they were
     * created.
     */
    ControlBroadcastReceiver uploadBluetoothBroadcastReceiver;
    RequestBroadcastReceiver requestBroadcastReceiver;
    /**
     * The last status value sent by requestHistoryReport. It is used to send a status of 0 only
     * once in a row.
     */
    int overallBlestatus=0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Null until a user arrives by intent, broadcast or preferences. While null, upData,
     * initTorvoRoSDK and requestHistoryReport all return early.
     */
    private TorvoroUserInfo userBean;
    /**
     * Starts empty. An empty device name means no target device, which blocks SDK init and
     * reconnect scans. Control case 1 replaces it and case 5 resets it.
     */
    private MacBean macBean=new MacBean();
    private String phoneNumber="";
    private String token="";
    /**
     * Counts retry scans and device switches and is sent with every connection-state broadcast. It
     * only increases in this class.
     */
    private int reconnectionNumber=0;
    private boolean isStopService=false;
    /**
     * Loop condition for the reconnect thread. It is cleared when the state becomes 2, when
     * reconnection is set to 1, and in onDestroy.
     */
    boolean drawFlagBluetooth=true;
    private MediaRecorder mediaRecorder=null ;
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1215);
        if(uploadBluetoothBroadcastReceiver!=null)
        {
            unregisterReceiver(uploadBluetoothBroadcastReceiver);
        }
        if(requestBroadcastReceiver!=null)
        {
            unregisterReceiver(requestBroadcastReceiver);
        }
        drawFlag=false;
        drawFlagBluetooth=false;

    }
    @Override
    public void onCreate() {
        // Sets the calling thread, the one running onCreate, to nice value -20, the most favorable
        // Linux priority.
        android.os.Process.setThreadPriority(-20);
        reastOncreat();
        // The upload loop starts before any identity is restored. Its first pass calls upData at
        // once, which returns early while userBean is still null.
        start();
        if(FibretManager.isDebug)
        {
            System.out.println("startTorvoRoSDK启动了InformService");
        }

        isStopService=false;
        requestBroadcastReceiver=new RequestBroadcastReceiver();
        IntentFilter requestFilter=new IntentFilter();
        requestFilter.addAction("com.electro.clothes.requestReceiver");
        // Control and status-request intents only reach the service through these receivers, so
        // the action strings must match what senders use.
        CompareConstant.registerReceiver(FtSdkService.this,requestBroadcastReceiver,requestFilter, Context.RECEIVER_NOT_EXPORTED);

        uploadBluetoothBroadcastReceiver=new ControlBroadcastReceiver();
        IntentFilter uploadBluetoothFilter=new IntentFilter();
        uploadBluetoothFilter.addAction("com.electro.clothes.control");
        CompareConstant.registerReceiver(FtSdkService.this,uploadBluetoothBroadcastReceiver,uploadBluetoothFilter, Context.RECEIVER_NOT_EXPORTED);
        // Schedules a delayed second attempt to restore state, in addition to the restore that
        // onStartCommand may already do.
        startCommand();
        super.onCreate();
    }

    public void reastOncreat(){

    }
    /**
     * Empty means the firmware version is unknown. setState clears it whenever the state leaves 2,
     * so it is fetched again after each reconnect.
     */
    private String firmVersion="";
    /**
     * Last pNN50 value delivered by the SDK's getPnn50 callback.
     */
    public String pnn50;
    public int[] xyz;
    public int hr_time=0;
    int lastRecordCount=0;
    /**
     * After 2 seconds on the main-thread handler, acts only if no device name is known yet. It
     * reloads the user, phone number, token and device from preferences, starts the SDK if its
     * connection service is not running, and rebroadcasts every value that differs from its
     * initial default.
     */
    private void startCommand()
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(macBean==null||"".equals(macBean.getMac_name()))
                {
                    String userBeanStr= SharePreferenceUtil.getString(FtSdkService.this,"InformServiceUserBean","");
                    // The stored user is only parsed when nothing is in memory, so a user set by
                    // an earlier intent is not overwritten here.
                    if(!userBeanStr.equals("") &&userBean==null)
                    {
                        userBean= ToolJson.toBean(userBeanStr,TorvoroUserInfo.class);
                        SharePreferenceUtil.putString(FtSdkService.this,"InformServiceUserBean",ToolJson.toJson(userBean));
                    }
                    phoneNumber=SharePreferenceUtil.getString(FtSdkService.this,"phoneNumber","");
                    token=SharePreferenceUtil.getString(FtSdkService.this,"token","");
                    String macBeanStr= SharePreferenceUtil.getString(FtSdkService.this,"InformServiceMAC","");
                    // Here the stored device always replaces the in-memory one. The null-intent
                    // branch of onStartCommand also requires the current device to be missing or
                    // unnamed.
                    if(!macBeanStr.equals("") )
                    {
                        macBean=ToolJson.toBean(macBeanStr,MacBean.class);
                    }

                    // Checks by class name whether the SDK's BleConnectionService is running.
                    // initTorvoRoSDK is only called when it is not.
                    if(!IsServiceExistedUtils.isServiceExisted(FtSdkService.this,"com.torvoro.service.BleConnectionService"))
                    {
                        initTorvoRoSDK();
                    }
                    // Each check compares a field with its initial default: isFoll starts true,
                    // vol -1, state 0 and hr 0. For example, after a fresh start only the
                    // impedance broadcast (type 2) goes out.
                    if(isFoll)
                    {
                        sendApplicationReceiver(2);
                    }
                    if (vol != -1) {
                        sendApplicationReceiver(0);
                    }
                    if (state != 0) {
                        sendApplicationReceiver(1);
                    }
                    if (hr != 0) {
                        sendApplicationReceiver(3);
                    }
                }
            }
        },2000);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(FibretManager.isDebug){Log.d("1111111111111", "onStartCommand: ");}
        if(intent!=null)
        {
            // The phone number and token are taken from the intent, and persisted, only when a
            // user parses successfully. An intent carrying just a device leaves the credentials
            // untouched.
            TorvoroUserInfo userInfo= ToolJson.toBean(intent.getStringExtra("userBean"),TorvoroUserInfo.class);
            if(userInfo!=null)
            {
                userBean=userInfo;
                SharePreferenceUtil.putString(FtSdkService.this,"InformServiceUserBean", ToolJson.toJson(userBean));
                phoneNumber=intent.getStringExtra("phoneNumber");
                SharePreferenceUtil.putString(FtSdkService.this,"phoneNumber",phoneNumber);
                token=intent.getStringExtra("token");
                SharePreferenceUtil.putString(FtSdkService.this,"token",token);
            }
            // A device that fails to parse leaves the current macBean and its stored copy
            // unchanged.
            MacBean macbean= ToolJson.toBean(intent.getStringExtra("macBean"),MacBean.class);
            if(macbean!=null)
            {
                macBean=macbean;
                SharePreferenceUtil.putString(FtSdkService.this,"InformServiceMAC",ToolJson.toJson(macBean));
            }
        }
        else{
            String userBeanStr= SharePreferenceUtil.getString(FtSdkService.this,"InformServiceUserBean","");
            if(!userBeanStr.equals("") &&userBean==null)
            {
                userBean= ToolJson.toBean(userBeanStr,TorvoroUserInfo.class);
                SharePreferenceUtil.putString(FtSdkService.this,"InformServiceUserBean",ToolJson.toJson(userBean));
            }
            phoneNumber=SharePreferenceUtil.getString(FtSdkService.this,"phoneNumber","");
            token=SharePreferenceUtil.getString(FtSdkService.this,"token","");
            String macBeanStr= SharePreferenceUtil.getString(FtSdkService.this,"InformServiceMAC","");
            // On restart the stored device is only restored when memory has none, or has one with
            // an empty name.
            if(!macBeanStr.equals("") && (macBean==null || "".equals(macBean.getMac_name())))
            {
                macBean=ToolJson.toBean(macBeanStr,MacBean.class);
                SharePreferenceUtil.putString(FtSdkService.this,"InformServiceMAC",ToolJson.toJson(macBean));
            }
        }
        // The breakpointContinuing extra holds BeanPersonalInformation JSON, which is saved when
        // it parses.
        String beanString=intent!=null?intent.getStringExtra("breakpointContinuing"):null;
        if(intent!=null) {
            reconnection=intent.getIntExtra("reconnection",0);
            // sdPath is stored on every non-null intent even when the extra is absent. getSdPath
            // then falls back to "DalmeMex" for a null or empty value.
            SharePreferenceUtil.putString(this,"sdPath",intent.getStringExtra("sdPath"));
        }
        BeanPersonalInformation beanPersonalInformation=ToolJson.toBean(beanString,BeanPersonalInformation.class);
        if(FibretManager.isDebug){
            System.out.println("================ TorvoroSDKUtils============== getStrictFlag:收到"+beanString);
        }
        if(beanPersonalInformation!=null) {
            BeanPersonalInformation.updateBeanPersonalInformation(FtSdkService.this, beanPersonalInformation);
        }
        // This runs the same way as the delayed restore in startCommand, so both paths may try to
        // start the SDK. The running-service check is what limits repeats.
        if(!IsServiceExistedUtils.isServiceExisted(this,"com.torvoro.service.BleConnectionService"))
        {
            initTorvoRoSDK();
        }
        if(isFoll)
        {
            sendApplicationReceiver(2);
        }
        if (vol != -1) {
            sendApplicationReceiver(0);
        }
        if (state != 0) {
            sendApplicationReceiver(1);
        }
        if (hr != 0) {
            sendApplicationReceiver(3);
        }

        return super.onStartCommand(intent, flags, startId);
    }
    boolean drawFlag=true;
    /**
     * Starts the upload loop at most once, guarded by the null thread reference. Each pass calls
     * upData and then sleeps 60 seconds, so the first upload attempt happens right away.
     */
    private void start(){
        drawFlag=true;
        if(uploadBluetoothThread==null)
        {
            uploadBluetoothThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    while (drawFlag)
                    {
                        upData();
                        try {
                            Thread.sleep(60000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    uploadBluetoothThread=null;

                }
            });
            uploadBluetoothThread.start();
        }

    }
    /**
     * Created during service construction, so it posts to the main thread's looper. Only
     * postDelayed is used; handleMessage adds nothing.
     */
    Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Runs only while reconnection is 0. The flag is set to true before the thread check, so a
     * loop told to stop but still sleeping keeps running instead of a second thread starting.
     * Every 30 seconds, state 3 is reset to 0 after stopping the scan and is broadcast. State 0
     * with a known device restarts the scan when the adapter is on.
     */
    private void startBluetooth(){
        drawFlagBluetooth=true;
        if(reconnection==0) {
            if (threadBluetooth == null) {
                threadBluetooth = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (drawFlagBluetooth) {
                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!drawFlagBluetooth) {
                                break;
                            }
                            // A state of 3 that is still present at a check is treated as stale:
                            // the scan is stopped and the state is forced back to 0 without
                            // calling setState.
                            if (state == 3) {
                                TorvoroSDKUtils.getInstance().stopScan();
                                state = 0;
                                sendApplicationReceiver(1);
                            } else if (state == 0 && !macBean.getMac_name().equals("")) {
                                // The scan is stopped and then started again, and the retry is
                                // only counted when the Bluetooth adapter exists and is enabled.
                                TorvoroSDKUtils.getInstance().stopScan();
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter != null && adapter.isEnabled()) {
                                    reconnectionNumber++;
                                    TorvoroSDKUtils.getInstance().startScan();
                                }
                            }
                        }
                        threadBluetooth = null;
                    }

                });
                threadBluetooth.start();
            }
        }
    }
    /**
     * 0 enables the automatic reconnect loop and 1 stops it. Control case 7 ignores other values,
     * and setState only starts the loop for 0.
     */
    int reconnection=0;
    /**
     * Counts consecutive failed upload retries. Trace: the first failure raises it to 1 and
     * retries, failures at 1 and 2 retry again, and a failure at 3 resets it and stops. That gives
     * at most three retries after the first attempt.
     */
    private int retransmission=0;

    public void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
    /**
     * Dispatches on the controlType extra. A missing extra defaults to 0, which means "start the
     * SDK if its service is not running".
     */
    public class ControlBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int controlType=intent.getIntExtra("controlType",0);
            switch (controlType)
            {
                // Persists the new data path first, because setSdPath reads it back from
                // preferences.
                case 20: // update the sd path
                    String sdPath=intent.getStringExtra("sdPath");
                    SharePreferenceUtil.putString(FtSdkService.this,"sdPath",sdPath);
                    setSdPath();
                    break;
                case 0: // init the sdk
                    if(!IsServiceExistedUtils.isServiceExisted(FtSdkService.this,"com.torvoro.service.BleConnectionService")) {
                        initTorvoRoSDK();
                    }
                    break;
                case 1: // new device
                    // A different device name replaces the target device, updates the SDK mac,
                    // installs the matcher, starts a scan and closes the current GATT connection.
                    // The same name only triggers this rescan while the state is 0. Exceptions are
                    // logged and swallowed.
                    MacBean macBean1=ToolJson.toBean(intent.getStringExtra("macBean"),MacBean.class);
                    if(!macBean1.getMac_name().equals("")) {
                      try {
                          if (!macBean1.getMac_name().equals(FtSdkService.this.macBean.getMac_name())) {
                              macBean = macBean1;
                              Log.d(TAG, "macBean.getMacAddress(): " + macBean.getMac_name_address());
                              TorvoroSDKUtils.getInstance().setMac(macBean.getMac());
                              setContains();
                              reconnectionNumber++;
                              TorvoroSDKUtils.getInstance().closeGatt();
                          } else {
                              if (state == 0) {
                                  setContains();
                                  reconnectionNumber++;
                                  TorvoroSDKUtils.getInstance().closeGatt();
                              }
                          }
                      }catch (Exception e){
                          Log.d(TAG, "TorvoroSDKUtils.getInstance().closeGatt(): "+e.toString());
                      }
                    }
                    break;
                case 2: // new user
                    // The new user is handed to the SDK, but unlike onStartCommand it is not
                    // written to the InformServiceUserBean preference. A restart would therefore
                    // restore the previous stored user.
                    userBean = ToolJson.toBean(intent.getStringExtra("userBean"), TorvoroUserInfo.class);
                    phoneNumber=intent.getStringExtra("phoneNumber");
                    SharePreferenceUtil.putString(FtSdkService.this,"phoneNumber",phoneNumber);
                    token=intent.getStringExtra("token");
                    SharePreferenceUtil.putString(FtSdkService.this,"token",token);
                    saveLoginInfo(userBean);
                    break;
                case 3: // report the bluetooth status
                    // A missing blestatus extra gives -1, which makes requestHistoryReport derive
                    // the status from the current fields.
                    int blestatus=intent.getIntExtra("blestatus",-1);
                    requestHistoryReport(blestatus);
                    break;
                case 4: // measure
                    boolean measure=intent.getBooleanExtra("measure",false);
                    TorvoroSDKUtils.getInstance().setMeasure(measure,3,4);
                    break;
                case 5: // stop the sdk
                    // setState(0) runs while the old device is still set, so its state broadcast
                    // carries the old name and address. After that the device, stored credentials
                    // and user are cleared.
                    setState(0);
                    TorvoroSDKUtils.getInstance().closeGatt();
                    TorvoroSDKUtils.getInstance().stopScan();
                    macBean=new MacBean();
                    isStopService=true;
                    clear();
                    break;
                case 13: // breakpoint continuing
                    String s=intent.getStringExtra("breakpointContinuing");

                    // Saves the personal information and pushes its grade times and cache flag
                    // into the SDK. The device cache is requested only when TransmitFlag equals 1.
                    if(!s.equals("")) {
                        BeanPersonalInformation beanPersonalInformation = ToolJson.toBean(s, BeanPersonalInformation.class);
                        BeanPersonalInformation.updateBeanPersonalInformation(FtSdkService.this, beanPersonalInformation);
                        TorvoroSDKUtils.getInstance().setGrade(beanPersonalInformation.getStrictFlag(), beanPersonalInformation.getOfflineEndTime(),beanPersonalInformation.getAccelOfflineStartTime());

                        TorvoroSDKUtils.getInstance().setNeedGetDeviceCache(beanPersonalInformation.getTransmitFlag()==1?true:false);

                    }
                    break;
                case 14: // clear offline data
                    // Defaults to true when the extra is missing. The value is persisted and
                    // passed to the SDK.
                    boolean clearOff= intent.getBooleanExtra("clearOff",true);
                    SharePreferenceUtil.putBoolean(FtSdkService.this,"clearOff",clearOff);
                    TorvoroSDKUtils.getInstance().clearOff(clearOff);
                    break;
                case 6: // close gatt
                    TorvoroSDKUtils.getInstance().closeGatt();
                    break;
                case 7: // reconnection on/off
                    // 0 starts a reconnect loop if none exists. 1 only clears the loop flag, so
                    // the running thread exits at its next 30-second wake-up.
                    reconnection=intent.getIntExtra("reconnection",0);
                    if(reconnection==0){

                        if(threadBluetooth==null)
                        {
                            startBluetooth();
                        }
                    }else{
                        if(reconnection==1) {
                            if (threadBluetooth != null) {
                                drawFlagBluetooth = false;
                            }
                        }
                    }

                    break;
                case 11: // firmware version
                    // A cached version is answered at once. Otherwise getFirmVersion asks the SDK
                    // only while the state is 2, and the firmVersion callback broadcasts the
                    // answer later.
                    if(!firmVersion.equals(""))
                    {
                        sendApplicationReceiver(11);
                    }else {
                        int type=intent.getIntExtra("setFirmVersion", 0);
                        getFirmVersion(type);
                    }
                    break;
                case 15: // start/stop scan
                    int scanType=intent.getIntExtra("scanType",0);
                    if(scanType==0) {
                        TorvoroSDKUtils.getInstance().startScan();
                    }
                    else{
                        TorvoroSDKUtils.getInstance().stopScan();
                        state=0;
                        sendApplicationReceiver(1);
                    }
                    break;
                case 12: // firmware upgrade
                    String binPath=intent.getStringExtra("upgrade_path");
                    // Registers the DFU library's channel and three low-importance channels before
                    // starting the upgrade from the file at upgrade_path. Creating a channel with
                    // an existing id is permitted, so this block can run again for later upgrades.
                    // Progress comes back through the dfu callbacks.
                    DfuServiceInitiator.createDfuNotificationChannel(FtSdkService.this);
                    NotificationChannel connectedDeviceChannel = new NotificationChannel(CONNECTED_DEVICE_CHANNEL,
                            "11111111111", NotificationManager.IMPORTANCE_LOW);
                    connectedDeviceChannel.setDescription("1111111");
                    connectedDeviceChannel.setShowBadge(false);
                    connectedDeviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                    NotificationChannel fileSavedChannel = new NotificationChannel(FILE_SAVED_CHANNEL,
                        "11111111111", NotificationManager.IMPORTANCE_LOW);
                        fileSavedChannel.setDescription("11111111111");
                        fileSavedChannel.setShowBadge(false);
                        fileSavedChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


                     NotificationChannel proximityWarningsChannel = new NotificationChannel(PROXIMITY_WARNINGS_CHANNEL,
                         "11111111111", NotificationManager.IMPORTANCE_LOW);
                    proximityWarningsChannel.setDescription("11111111111");
                    proximityWarningsChannel.setShowBadge(false);
                    proximityWarningsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);



                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(connectedDeviceChannel);
                    notificationManager.createNotificationChannel(fileSavedChannel);
                    notificationManager.createNotificationChannel(proximityWarningsChannel);
                    TorvoroSDKUtils.getInstance().upgradeDevice2(new File(binPath));
                    break;
                default:
                    break;
            }
        }
    }
    private void stopRecord(){
        if(mediaRecorder!=null){
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder=null;
        }
    }
    /**
     * Any broadcast on the request action, whatever its extras, is answered with the full status
     * snapshot (type 10).
     */
    public class RequestBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
             sendApplicationReceiver(10);
        }
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * The last tranquillization result string from the SDK, sent in type 8 broadcasts.
     */
    String getMinuteReportTime="";
    /**
     * The latest filtered ECG samples from the SDK, sent in type 9 broadcasts.
     */
    int ecg[];
    /**
     * Called by the 60-second loop. With a user set, it tries a data upload and then sends a
     * status report whose value is derived from the current fields.
     */
    private void upData() {
        if(userBean==null){
            return;
        }
        upDataBean(phoneNumber, token);
        requestHistoryReport(-1);

    }
    /**
     * True when no upload chain is running. Each path out of upDataBean sets it back to true: no
     * network, no file, success or error. Without that, uploads would stop for good.
     */
    public boolean uploadIdle=true;

    /**
     * Zips the phone number's data folder, picks the next file waiting to be sent, and uploads it.
     * On success the file is deleted and the method runs again, so files drain one after another
     * until none is returned. Calls that arrive while an upload is in flight return at once.
     */
    private void upDataBean(final String phoneNumber,final String token) {
        if(FibretManager.isDebug){ System.out.println("= uploadpath=: uploadIdle" +uploadIdle+" "+ DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyyMMddHHmm"));}

        if (uploadIdle) {
            // Cleared before the network check so that a second caller, such as the SDK's
            // getUploadPath callback, sees the upload as busy.
            uploadIdle=false;
            if(HttpUtils.isNetworkConnected(this)) {
                if (upload == null) {
                    upload = new Upload(new IRequest<String>() {
                        @Override
                        public void onNext(String filepath, String text) {
                            retransmission = 0;
                            FtSdkService.this.onNext(filepath, text);
                            ZipFileUtil.deleteFile(filepath, null);
                            uploadIdle = true;
                            upDataBean(phoneNumber, token);
                        }

                        @Override
                        public void onError(String filepath, String object, String response) {
                            FtSdkService.this.onError(filepath, response);
                            uploadIdle = true;
                            if (retransmission >= 3) {
                                retransmission = 0;
                                return;
                            }
                            retransmission++;
                            upDataBean(phoneNumber, token);
                        }


                    });
                }
                String uploadPath = null;
                uploadPath = ZipFileUtil.getDataPathByUid(getSdPath(), phoneNumber);
                    // Archives the folder, tagged with the current time formatted as yyyyMMddHHmm
                    // after LocaleUtils.coverToGTM8.
                    ZipFileUtil.zipFile(uploadPath, true, DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyyMMddHHmm"));
                    File uploadFile = ZipFileUtil.getNeedUploadFile(uploadPath);
                    if (uploadFile != null) {
                        if(FibretManager.isDebug){ System.out.println("= uploadpath=: " + uploadFile.toString() + "长度+" + uploadFile.length());}
                        SDUtils.logToSDCard("Time: " + DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyy-MM-dd HH:mm:ss") + "调用上传" + phoneNumber + "\n", SDUtils.TimeLogTest, true);
                        upload.work(uploadFile.getPath(), phoneNumber, token);
                    } else {
                        uploadIdle = true;
                    }
            }else {
                uploadIdle=true;
            }
        }
    }
    /**
     * The state parameter shadows the field, so this.state is used when deriving the status. The
     * request is skipped without network or credentials. It posts JSON on a new thread with the
     * device id, address, voltage, firmware version, status and phone model.
     */
    public void requestHistoryReport(int state){
        if(!HttpUtils.isNetworkConnected(this)){
            return ;
        }

        // Suppresses a repeated 0 only when both the request and the last report are 0. This check
        // runs before -1 is resolved, so a -1 that resolves to 0 is still sent.
        if(state==0 && state==overallBlestatus){
            return ;
        }
       int bluetooth_vol=vol;
        int blestatus=state;
        if(blestatus==-1) {
            blestatus = CompareConstant.getInstance().uploadBluetooth(this.state, isFoll, bluetooth_vol);
        }
        if(userBean==null||phoneNumber.equals("")||token.equals(""))
        {
            return;
        }
        int finalBlestatus = blestatus;
        // Recorded before the request is made, so a failed post still counts as the last status.
        overallBlestatus=blestatus;
        new Thread(new Runnable() {
            @Override
            public void run() {
                 try{
                        URL url2 = new URL(CompareConstant.BASE_URL+CompareConstant.uploadBlueStatus);
                        HttpURLConnection con = (HttpURLConnection) url2.openConnection();
                        con.setRequestMethod("POST");
                        con.setConnectTimeout(50000);
                        // Connect timeout is 50 seconds and read timeout 5 seconds.
                        con.setReadTimeout(5000);
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json");
                        con.setRequestProperty("Charset", "utf-8");
                        con.setRequestProperty("phoneNumber", phoneNumber);
                        con.setRequestProperty("token", token);
                        con.setRequestProperty("timeZone", LocaleUtils.getCurrentTimeZone());
                        Map<String,String> mapRequestBody=new HashMap<>();
                        // With no device set, the method returns after the connection is opened
                        // but before anything is written.
                        if(macBean==null)
                        {
                            return;
                        }
                        String version= EquipmentUtil.getSystemVersion();
                        String systemModel=EquipmentUtil.getSystemModel();
                        mapRequestBody.put("deviceSn", macBean.getMac());
                 mapRequestBody.put("deviceAddress", macBean.getMac_name_address());
                        mapRequestBody.put("voltage", String.valueOf(bluetooth_vol));
                        mapRequestBody.put("deviceVersion", firmVersion );
                        mapRequestBody.put("status", String.valueOf(finalBlestatus));
                        mapRequestBody.put("source", "0");
                        mapRequestBody.put("deviceModel", systemModel);
                        mapRequestBody.put("systemVersion", version);
                        JSONObject jsonObject = new JSONObject(mapRequestBody);
                        String jsonString = jsonObject.toString();


                         // 发送JSON数据
                        OutputStream os = con.getOutputStream();
                        os.write(jsonString.getBytes());
                        os.flush();

                        // 处理响应
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = con.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder response = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        }else{
                            SDUtils.logToSDCard(con.getResponseCode()+con.getResponseMessage()+"\n", SDUtils.TimeLogTest, true);
                        }
                    } catch ( Exception e) {
                        SDUtils.logToSDCard(e.toString()+"\n", SDUtils.TimeLogTest, true);
                }
            }
        }).start();


    }
    /**
     * Turns a type code into a broadcast. Types 0, 1, 2, 3, 8, 10 and 13 go to
     * "com.electro.clothes.ApplicationReceiver" with sdk_type equal to the code. Type 9 goes to
     * the HrData action, and type 11 goes to the upgrade action as controlType 0. Any other code
     * sends nothing.
     */
    private void sendApplicationReceiver(int type)
    {
        Intent intent = new Intent();
        switch (type){
            case 0: // voltage
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",0);
                intent.putExtra("sdk_vol",vol);
                sendBroadcast(intent);
                break;
            case 1: // connection state
                if(FibretManager.isDebug){Log.d("连接监听", "发送state1: "+state);}
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",1);
                intent.putExtra("sdk_state",state);
                intent.putExtra("reconnectionNumber",reconnectionNumber);
                // Types 1, 10 and 11 dereference macBean, so it must not be null when they are
                // sent.
                intent.putExtra("sdk_bluetooth_address",macBean.getMac_name_address());
                intent.putExtra("sdk_bluetooth_name",macBean.getMac_name());
                sendBroadcast(intent);
                break;
            case 2: // impedance
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",2);
                intent.putExtra("sdk_impedance",isFoll);
                sendBroadcast(intent);
                break;
            case 10: // full status on request
                if(FibretManager.isDebug){Log.d("连接监听", "发送state10: "+state);}
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",10);
                intent.putExtra("sdk_vol",vol);
                intent.putExtra("sdk_state",state);
                intent.putExtra("reconnectionNumber",reconnectionNumber);                intent.putExtra("sdk_bluetooth_address",macBean.getMac_name_address());
                intent.putExtra("sdk_bluetooth_name",macBean.getMac_name());
                intent.putExtra("sdk_impedance",isFoll);
                intent.putExtra("sdk_hr",hr);
                sendBroadcast(intent);
                break;
            case 11: // firmware version
                intent.setAction("com.bodyCode.service.upgrade");
                intent.putExtra("controlType",0);
                intent.putExtra("getFirmVersion",firmVersion);
                intent.putExtra("MAC_NAME",macBean.getMac());
                sendBroadcast(intent);
                break;
            case 8: // tranquillization result
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",8);
                intent.putExtra("getMinuteReportTime",getMinuteReportTime);
                sendBroadcast(intent);
                break;
            case 3: // heart rate
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",3);
                intent.putExtra("sdk_hr",hr);
                sendBroadcast(intent);
                break;
            case 9: // filtered ecg
                intent.setAction("com.electro.clothes.HrData");
                intent.putExtra("sdk_ecg",ecg);
                sendBroadcast(intent);
                break;
            case 13: // acceleration
                intent = new Intent();
                intent.setAction("com.electro.clothes.ApplicationReceiver");
                intent.putExtra("sdk_type",13);
                intent.putExtra("acceleratedxyz",xyz);
                sendBroadcast(intent);
                break;
            default:
                break;
        }

    }
    /**
     * Asks the SDK only when connected (state 2) and the version is unknown. The answer arrives
     * through the firmVersion callback, which caches it and broadcasts type 11.
     */
    private void getFirmVersion(int type){
        if(state==2)
        {
            if(firmVersion.equals("")) {
                TorvoroSDKUtils.getInstance().getFirmVersion(type);
            }
        }
    }
    /**
     * If the SDK's connection service is running, installs the device matcher, sets the transfer
     * frequency and starts scanning. Otherwise it initializes the SDK, whose initComplete callback
     * calls back here.
     */
    private void setContains(){
        if(IsServiceExistedUtils.isServiceExisted(FtSdkService.this,"com.torvoro.service.BleConnectionService"))
        {
            TorvoroSDKUtils.getInstance().setContains(new BleConnectionService.Contains() {
                @Override
                public boolean contains(BluetoothDevice device, String macTemp) {
                    // Called for scanned devices. When CompareConstant.MacMatching accepts the
                    // name, macBean takes the device's name, address and the number from
                    // CompareConstant.getDeviceNo. So macBean.getMac afterwards comes from the
                    // scanned name.
                    boolean isEnable= CompareConstant.MacMatching(device.getName(),macTemp);
                    if(isEnable&&macBean!=null)
                    {
                        macBean.setMac_name(device.getName());
                        macBean.setMac(CompareConstant.getDeviceNo(device.getName()));
                        macBean.setMac_name_address(device.getAddress());
                    }
                    return isEnable;
                }
            });
            TorvoroSDKUtils.getInstance().setTransFrequency(CompareConstant.transFrequency);
            TorvoroSDKUtils.getInstance().startScan();
            if(FibretManager.isDebug){ System.out.println("================ TorvoroSDKUtils============== startScan:");}
        }
        else {
            initTorvoRoSDK();
        }
    }
    /**
     * Only hands the user to the SDK. Persisting it is up to the callers.
     */
    public void saveLoginInfo(TorvoroUserInfo userInfo) {
        TorvoroSDKUtils.getInstance().setUserInfo(userInfo);

    }
    public void setSdPath(){
        Program.upDateSDTorvoRoDataPath(getSdPath());
    }
    /**
     * The stored path, or "DalmeMex" when it is null or empty. For example, after an intent
     * without an sdPath extra, uploads and SDK data use "DalmeMex".
     */
    public String getSdPath(){
        String path=SharePreferenceUtil.getString(FtSdkService.this,"sdPath","");
        return path==null||path.equals("")?"DalmeMex":path;
    }
    /**
     * Requires both a device name and a user. Setup is asynchronous: after setContext succeeds,
     * the user is set, callbacks are registered, and the device mac, personal-information flags
     * and data path are applied. Scanning starts only later, when the SDK reports initComplete.
     */
    public void initTorvoRoSDK() {
        Log.i("====dev====","into init"+macBean.getMac_name()+" userBean:"+userBean);
        if(macBean.getMac_name().equals(""))
        {
            return;
        }

        if (userBean == null) {
            return;
        }

        TorvoroSDKUtils.getInstance().setContext(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_KEY", new TorvoroInitCallback() {
            @Override
            public void initResult(boolean result, String content) {
                if(result)
                {
                    saveLoginInfo(userBean);
                    TorvoroSDKUtils.getInstance().init(new TorvoroCallback() {
                        @Override
                        public void getUploadPath(String path) {
                            upDataBean(phoneNumber, token);
                        }

                        @Override
                        public void getImpedance(boolean impedance, int ohm) {
                            // Broadcasts impedance only when the value changes.
                            if (isFoll != impedance) {
                                isFoll = impedance;
                                sendApplicationReceiver(2);
                            }
                        }

                        @Override
                        public void getBleState(int state) {
                            // All SDK connection changes go through setState, which drives the
                            // reconnect loop and the firmware fetch.
                            setState(state);
                        }
                        @Override
                        public void getFilterEcg(int[] ecg) {
                            FtSdkService.this.ecg=ecg;
                            sendApplicationReceiver(9);
                        }
                        @Override
                        public void getFileValid(String s, int i, int i1) {

                        }

                        @Override
                        public void getVoltage(float voltage) {
                            // The voltage is floored to an int and broadcast only on change. For
                            // example, 3.7 and then 3.9 both become 3, so only the first sends a
                            // broadcast.
                            if (vol!=(int)Math.floor(voltage)) {
                                setVol((int)Math.floor(voltage));
                            }
                        }

                        @Override
                        public void getAccel(int[] data) {
                        }

                        @Override
                        public void getRssi(int rssi) {

                        }

                        @Override
                        public void getStep(int step) {

                        }

                        @Override
                        public void getHr(int hrCallback ) {

                            // Unlike voltage, the heart rate is broadcast on every callback, even
                            // when unchanged.
                            hr=hrCallback;
                            sendApplicationReceiver(3);
                        }

                        @Override
                        public void getOrigEcgResult(int[] ecg) {

                        }

                        @Override
                        public void getPos(String str) {

                        }

                        @Override
                        public void getCalories(int calories) {

                        }

                        @Override
                        public void getTranquillizationResult(String str) {
                            getMinuteReportTime=str;
                           sendApplicationReceiver(8);
                        }

                        @Override
                        public void setOffState(int state) {

                        }

                        @Override
                        public void getPnn50(float hr, String pnn50,int hrv) {
                            FtSdkService.this.pnn50=pnn50;
                        }

                        @Override
                        public void getGronData(int[] data) {

                        }

                        @Override
                        public void initComplete() {
                            setContains();

                        }

                        @Override
                        public void dfuStarting() {
                            // The DFU and transfer callbacks all broadcast
                            // "com.bodyCode.service.upgrade" with controlType 1 for start, 2 for
                            // progress, 3 for error, 4 for complete and 5 for history transfer
                            // progress.
                            Intent intent = new Intent();
                            intent.setAction("com.bodyCode.service.upgrade");
                            intent.putExtra("controlType",1);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void dfuError(String s) {
                            Intent intent = new Intent();
                            intent.setAction("com.bodyCode.service.upgrade");
                            intent.putExtra("controlType",3);
                            intent.putExtra("error",s);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void dfuProgress(int i) {
                            Intent intent = new Intent();
                            intent.setAction("com.bodyCode.service.upgrade");
                            intent.putExtra("controlType",2);
                            intent.putExtra("progress",i);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void dfuComplete() {
                            Intent intent = new Intent();
                            intent.setAction("com.bodyCode.service.upgrade");
                            intent.putExtra("controlType",4);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void firmVersion(String firmVersion) {
                            // Caches the version so that later case 11 requests are answered
                            // without asking the device.
                            FtSdkService.this.firmVersion=firmVersion;
                            sendApplicationReceiver(11);
                        }

                        @Override
                        public void localTransProgress(long all, long progress) {
                            // historySum is the total and historyAlready the amount transferred so
                            // far, as reported by the SDK.
                            Intent intent = new Intent();
                            intent.setAction("com.bodyCode.service.upgrade");
                            intent.putExtra("controlType",5);
                            intent.putExtra("historySum",all);
                            intent.putExtra("historyAlready",progress);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void openTheRecord(String str) {
                            // Writes the recorder message to the SD-card time log and to logcat.
                            SDUtils.logToSDCard(DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyy-MM-dd HH:mm:ss")+" 打开记录器:"+str+"\n", SDUtils.TimeLogTest, true);
                            Log.v(SDUtils.TimeLogTest , DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyy-MM-dd HH:mm:ss")+" 打开记录器:"+str);
                        }

                        @Override
                        public void test(long s,String s1,int i,String s2) {
                            SDUtils.logToSDCard(DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyy-MM-dd HH:mm:ss")+" 开始传离线：总长度"+s+" lostFileTime:"+s1+" total:"+i+" data:"+s2+"\n", SDUtils.TimeLogTest, true);
                            Log.v(SDUtils.TimeLogTest , DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyy-MM-dd HH:mm:ss")+" 开始传离线：总长度"+s+" lostFileTime:"+s1+" total:"+i+" data:"+s2);

                        }
                    });
                    TorvoroSDKUtils.getInstance().setMac(macBean.getMac());

                    BeanPersonalInformation beanPersonalInformation= BeanPersonalInformation.getBeanPersonalInformation(FtSdkService.this);
                    TorvoroSDKUtils.getInstance().setNeedGetDeviceCache(beanPersonalInformation.getTransmitFlag()==1?true:false);
                    TorvoroSDKUtils.getInstance().setGrade(beanPersonalInformation.getStrictFlag(), beanPersonalInformation.getOfflineEndTime(),beanPersonalInformation.getAccelOfflineStartTime());

                    setSdPath();
                }
            }
        });
    }
    /**
     * The upload callbacks only print here. Deletion and retry are handled in the IRequest set up
     * in upDataBean.
     */
    private void onNext(String filename,String response) {
            System.out.println("================ uploadpath==============: 成功" + filename);
    }
    private void onError(String filename, String response) {
        System.out.println("================ uploadpath==============: 失败" + filename + "data:+"+response);
    }
    /**
     * -1 means unknown. setState resets it whenever the state is not 2, so stale voltage is not
     * reported after a disconnect.
     */
    public int vol = -1;
    /**
     * Always broadcasts type 0. The change check happens in the getVoltage callback.
     */
    public void setVol(int vol) {
        this.vol =  (int)Math.floor(vol);
        sendApplicationReceiver(0);
    }
    /**
     * 2 stops the reconnect loop and allows firmware queries. 0 and 3 are handled by the reconnect
     * loop. The default of 0 means no connection has been reported.
     */
    public int state=0;
    public int hr=0;

    /**
     * Leaving state 2 clears vol and firmVersion and, with reconnection 0, starts the reconnect
     * loop. Entering 2 clears the loop flag. Every call ends with a type 1 broadcast. Trace 0 to
     * 2: vol is kept, the version is requested, the loop stops, and the state is broadcast. A
     * repeated 2 to 2 does not request the version again.
     */
    public void setState(int state) {
        if (state != 2){
            this.vol = -1;
            this.firmVersion="";
        }
        if(this.state!=state&&state==2)
        {
            // The state is assigned before getFirmVersion because that method only queries the SDK
            // when the state is already 2.
            this.state = state;
            getFirmVersion(1);
        }
        this.state = state;
        if(state==2)
        {
            drawFlagBluetooth=false;
        }else {
            if(reconnection==0)
            {
                startBluetooth();
            }
        }
        sendApplicationReceiver(1);

    }
    /**
     * Empties the stored token, device, user and personal information, but writes the current
     * phone number back. In memory, the user and token are cleared while phoneNumber and macBean
     * are left as they are.
     */
    public void clear(){
        SharePreferenceUtil.putString(FtSdkService.this,"token","");
        SharePreferenceUtil.putString(FtSdkService.this,"phoneNumber",phoneNumber);
        SharePreferenceUtil.putString(FtSdkService.this,"InformServiceMAC","");
        SharePreferenceUtil.putString(FtSdkService.this,"InformServiceUserBean","");
        BeanPersonalInformation.updateBeanPersonalInformation(FtSdkService.this,null);
        userBean=null;
        token="";
    }
    /**
     * Starts true, so the startup paths broadcast impedance (type 2) before the SDK has reported
     * any value.
     */
    public boolean isFoll=true;
}
