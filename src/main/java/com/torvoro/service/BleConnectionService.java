/*
 * Runs a bound Android service that finds one ECG wearable by BLE scan, connects to its GATT
 * server and turns the frames it sends into callbacks and one-minute upload files. Control starts
 * with setMac and startScan. It then passes through scanCallback and goToConnect to mGattCallback,
 * which sets deviceType from the advertised name, discovers services, reads the firmware version
 * and enables notifications one characteristic at a time. Live ECG frames go through realTimeEcg,
 * which fills lost frames, feeds the overlapping chart and heart-rate windows, and appends to
 * ecgList until checkUpload persists 7500 samples as one minute through UploadWorker. History
 * download, firmware upgrade and step counting share the same connection and the bleState field,
 * so the callback and user info must be set before scanning starts.
 */
package com.torvoro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.torvoro.data.GattServicesInfo;
import com.torvoro.data.InfoConfigEntry;
import com.torvoro.data.TorvoroUserInfo;
import com.torvoro.data.ReadHistory3Entry;
import com.torvoro.data.ReadHistory3EntryUtils;
import com.torvoro.data.SDUtils;
import com.torvoro.data.SampleGattAttributes;
import com.torvoro.data.ServeUUID;
import com.torvoro.data.readHistory11.ReadHistory11EntrySleepUtils;
import com.torvoro.data.readHistory11.ReadHistory11EntryUtils;
import com.torvoro.data.readHistory11.ReadHistory11EntryYunYouUtils;
import com.torvoro.data.readHistory2.ReadHistory2EntrySleepUtils;
import com.torvoro.data.readHistory2.ReadHistory2EntryUtils;
import com.torvoro.data.readHistory2.ReadHistory2EntryYunYouUtils;
import com.torvoro.langlangfilter.TorvoroFilter;
import com.torvoro.operation.TorvoroCallback;
import com.torvoro.operation.TorvoroSDKUtils;
import com.torvoro.utils.BluetoothOrderResendUtils;
import com.torvoro.utils.DateUtil;
import com.torvoro.utils.DateUtilSDF;
import com.torvoro.utils.HeartRateFilter;
import com.dalmemex.utils.HttpUtils;
import com.torvoro.utils.Ifinish;
import com.torvoro.utils.Program;
import com.torvoro.utils.StepCountManager;
import com.torvoro.utils.UIUtil;
import com.dalmemex.upload.ZipFileUtil;
import com.dalmemex.broadcastReceiver.FibretManager;
import com.dalmemex.constant.CompareConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.CRC32;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Clients reach the instance through BleBinder. Many fields are written both by the binder client
 * and by GATT callback, handler, timer and worker threads. Only the ECG sample lists are guarded,
 * by lockPersist and lockDrawECG.
 */
public class BleConnectionService extends Service {
    private BleBinder binder = new BleBinder();
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Connection state used by every path: 0 idle or disconnected (relieve), 1 connect in progress
     * (goToConnect), 2 connected (onConnectionStateChange), 3 scanning (startScan). startScan does
     * nothing in 2 or 3, and goToConnect does nothing in 1.
     */
    public int bleState = 0;
    /**
     * Held while mBluetoothGatt is closed and replaced in goToConnect, connectTimeout and the
     * disconnect callback.
     */
    private Object gattLock = new Object();
    private Timer uploadLocalFileTimer;
    /**
     * Last battery value passed to getVoltage. It stays -1 until the first reading and is copied
     * into every InfoConfig record that saveFrame60 writes.
     */
    private int vol = -1;
    /**
     * True until the first ECG frame after a connection. That frame has no predecessor, so
     * lost-frame counting is skipped for it. Set again on each STATE_CONNECTED.
     */
    public boolean isFirstPoint = true;
    public TorvoroCallback callback;
    private StepCountManager mStepCountManager;
    /**
     * Minute stamp of the last persisted ECG file. checkUpload uses it so file minutes advance and
     * never go backwards.
     */
    private Date lastUploadFileTime;
    public UploadWorker mUploadWorker;
    public TorvoroUserInfo info;
    private String path;
    /**
     * Counts non-type-3 ECG frames between battery reads. It is set to 700 on connect, so the
     * first battery read comes after 50 frames instead of 750.
     */
    private int mDataCount;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Sequence byte of the previous ECG frame, compared with each new frame to count lost frames.
     * The initial -1 reads as 255 once converted to unsigned.
     */
    private byte bPreFrame60SequenceNO = -1;
    private int pushTimes = 0;
    /**
     * Characteristics still waiting for notification to be enabled. displayGattServices fills it,
     * and onDescriptorWrite removes each confirmed entry and enables the next. Android handles one
     * GATT operation at a time, so the descriptor writes are chained instead of sent together.
     */
    private ArrayList<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();
    ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharList;
    public Contains contains;
    private HeartRateFilter filter = null;
    int mLastStep = 0;
    private int step, hr;
    private int calories, caloriesG;
    int posture = 0;
    int step_state = 0;
    private ArrayList<Integer> hrRangeList = new ArrayList<>();//保存最近设备的心率区间范围
    /**
     * maxRange and minRange both at -1 mean no heart-rate band yet. The first valid rate in
     * checkECGCalculateDone sets both.
     */
    private int maxRange = -1;
    private int minRange = -1;
    /**
     * Holds up to five recent battery readings. After five are collected their mean is reported
     * and the oldest is dropped, which gives a sliding average.
     */
    private ArrayList<Float> voltageList = new ArrayList<Float>();
    private GattServicesInfo gattServicesInfo;
    private String mac;
    /**
     * Samples waiting to be persisted. checkUpload writes 7500 of them per minute file,
     * saveFrame60 replaces the list with the remainder, and setMeasure clears it.
     */
    List<Integer> ecgList = new ArrayList<Integer>(20000);
    /**
     * Accelerometer triples (int[3]) received since the last persisted minute. persistData writes
     * them as the Accel_Vector record and then clears the list.
     */
    List<Object> accelList = new ArrayList<Object>(1000);
    private Object lockPersist = new Object();

    /**
     * Time of the previous ECG frame. The gap to the next frame is passed to the lost-count
     * calculation to resolve sequence wrap-around.
     */
    private Date preFixLostEcgDate;
    float pnn50 = 0f;
    String stress;

    private Object lockDrawECG = new Object();
    /**
     * Sliding window of doubled samples for the chart and the baseline filter. Once 756 values are
     * present they are processed and the first 252 dropped, so consecutive windows overlap by 504
     * values.
     */
    private List<Double> drawEcgList = new ArrayList<>();
    /**
     * Start-up staging buffer. While drawEcgList holds fewer than 504 values, new values collect
     * here. At 504 they are copied into drawEcgList with the first 252 repeated, which forms a
     * full 756-value first window at once.
     */
    private ArrayList<Double> drawEcgList252 = new ArrayList<>();
    private boolean isFirstCheckStep = true;
    private boolean isTodayFirstConnect = false;

    //保存上次通知并且记录的步数
    private int mLastRecordedStep = 0;
    private Date mLastRecordedStepDate = DateUtil.getLastMinute();

    int lastCurrentStepCount = 0;

    /**
     * Last raw device step counter seen by checkStepAndCalories. It is -1 before the first value,
     * so the lying-posture correction begins with the second change.
     */
    private int copyOfCurrentStepCount = -1;
    /**
     * The last 10 distinct raw step counts. Their integer average is used to reject sudden jumps
     * in the counter.
     */
    private Queue<Integer> historyStepCounts = new LinkedList<Integer>();
    /**
     * Set by setMeasure. While true, ECG computation runs whatever the SDK behavior is, and the
     * next persisted minute is named valid or invalid from the number of heart rates collected.
     */
    private boolean measureFlag = false;
    private int validMeasureFlag = 3;
    private int invalidMeasureFlag = 4;
    /**
     * Makes initService run only once, on the first setMac call.
     */
    private boolean isCreate = true;
    /**
     * Counts startScan calls with no scan result in between, because every onLeScan result resets
     * it. On the third such call, if a device was stored earlier, startScan connects to it
     * directly instead of scanning again.
     */
    private int foundDeviceTimes = 0;
    double[] filteredSimilarity;
    double[] rs;
    private File otaFile;
    private double lastEcg = 0;
    public int deviceType = 1;
    private Object lock = new Object();
    private ArrayList<byte[]> list = new ArrayList<byte[]>();
    CRC32 crc = new CRC32();
    public int frequency = 50;

    private boolean getDeviceCache = false;
    /**
     * Number of automatic rescans relieve may still start after a disconnect. A finished type 3
     * upgrade sets it to 1 so the device is found again after it restarts. An upgrade failure sets
     * it to 0.
     */
    private int reconnectionNumber = 0;

    Runnable realTimeRunnable;

    public int packageNameType = 0;

    List<Integer> ecghr = new ArrayList<>();

    BluetoothDevice device;
    public String deviceVersion;

    Ota30 ota30;
    /**
     * Time stamp for type 3 upgrades. It is set when the device is told to enter upgrade mode and
     * refreshed by every OTA status frame, so repeated status frames within 2 s are ignored.
     */
    long lodTime = 0;
    /**
     * Set when a type 3 upgrade is requested. Service discovery within 6 s of that request starts
     * Ota30 instead of the normal setup.
     */
    private boolean isOta = false;

    ReadHistory11EntryUtils readHistory11EntryUtils;
    ReadHistory2EntryUtils readHistory2EntryUtils;
    ReadHistory3EntryUtils readHistory3EntryUtils;

    ExecutorService realTimeExecutorService;
    Thread threadAnimation;

    /**
     * Frame queue read by the thread built in startRealTime. A one-byte array makes that thread
     * exit.
     */
    BlockingQueue<byte[]> realTimebytes = new LinkedBlockingDeque<>();
    int sum = 0;
    int sumLose = 0;
    /**
     * Counts sequence wrap-arounds of type 3 frames. It is only used to print an absolute frame
     * number as index × 256 + sequence.
     */
    int index = 0;
    int countLostFrame = 0;
    private int batteryCount = 750;
    /**
     * Samples per type 3 frame (128). It also converts frame counts into sample counts in
     * getLostCount.
     */
    int deviceTypeSize = 128;
    long restartTime = 0;
    private boolean isFirst = true;
    /**
     * Number of history-list blocks requested in the current listing. readHistoryList stops at 9,
     * and resultHistoryList parses the listing once the ninth block arrives.
     */
    public int readHistoryNumber = 0;
    /**
     * The history-list blocks joined together, each without its first 8 bytes (see addBytes). It
     * is reset to empty when a new listing starts.
     */
    private byte[] historyListData = new byte[0];

    /**
     * One-shot flags so the first notification on each characteristic is logged once per
     * connection. relieve sets them all back to true.
     */
    private boolean ecgUUID = true;
    private boolean commandUUID = true;
    private boolean historyEcgUUID = true;
    private boolean historyXYZUUID = true;
    private boolean historyBatteryLevelUUID = true;

    int counter = 0;
    /**
     * Becomes true when the last queued notification descriptor is confirmed. The resend loop in
     * displayGattServices checks it through isSend.
     */
    private boolean isCharacteristicNotification = false;
    private double lastEcg2 = 0;

    /**
     * Optional override samples set through test(). When it holds a full window, that window is
     * taken from here instead of from the live drawEcgList.
     */
    List<Integer> test = new ArrayList<>();
    String channelId = "module";

    PowerManager.WakeLock wakeLock;

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the service,
     * which is the main thread. Message 15641 writes the padded account code to the device.
     * onCharacteristicChanged posts it after a checksummed 10-byte frame starting 0xFF 0x50.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 15641) {
                sendFrameToRkDevice(3);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public class BleBinder extends Binder {
        public BleConnectionService getService() {
            return BleConnectionService.this;
        }
    }

    /**
     * Starting a measurement clears the pending ECG, accelerometer and per-measurement heart-rate
     * lists, so the next persisted minute holds only data from after the start. The two flag
     * values are passed to Program.getEcgName when that minute is named.
     */
    public void setMeasure(boolean measureFlag, int validMeasureFlag, int invalidMeasureFlag) {
        this.measureFlag = measureFlag;
        this.validMeasureFlag = validMeasureFlag;
        this.invalidMeasureFlag = invalidMeasureFlag;
        if (measureFlag) {
            ecgList.clear();
            accelList.clear();
            ecghr.clear();
        }
    }

    /**
     * Queues an asynchronous read of the firmware characteristic. The value arrives in
     * onCharacteristicRead, which sets deviceVersion. The cached service info is reused, and it is
     * built from the current services when nothing is cached yet.
     */
    private void getFirmVersionHandler(int deviceTypeI) {
        if (mBluetoothGatt == null) {
            return;
        }
        GattServicesInfo gsi = getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        BluetoothGattCharacteristic cha = getCharacteristicByUUID(gsi.getHierarchicalGattCharacteristicsList(), ServeUUID.FirmVersionUUID);
        if (cha != null) {
            mBluetoothGatt.readCharacteristic(cha);
            Log.d("getFirmVersion", "TorvoRoSdk获取firmVersion: " + ServeUUID.FirmVersionUUID);
        }
    }


    public void setTransFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setCallback(TorvoroCallback callback) {
        this.callback = callback;
    }


    /**
     * Stores the target address and, on the first call only, sets up the adapter and the upload
     * worker. It then drops any current connection. A scan does not start here; startScan must be
     * called separately.
     */
    public void setMac(String mac) {
        this.mac = mac;
        if (isCreate) {
            initService();
        }
        closeDevice();
    }

    /**
     * Passes age, sex, height and weight to the shared TorvoroFilter and creates a new step
     * manager for this uid. Sex 1 becomes filter gender 1, sex 0 becomes 2, and any other value
     * becomes 0. DateUtil.set_floor_upper also sets the pNN50 bounds used for the score in
     * checkECGCalculateDone.
     */
    public void setUserInfo(TorvoroUserInfo info) {
        this.info = info;
        int age = info.getAge();
        int sex = this.info.getSex();
        DateUtil.set_floor_upper(age, sex);
        if (sex == 1) {
            TorvoroFilter.getInstance().setGender((char) 1);
        } else if (sex == 0) {
            TorvoroFilter.getInstance().setGender((char) 2);
        } else {
            TorvoroFilter.getInstance().setGender((char) 0);
        }
        TorvoroFilter.getInstance().setAge((short) this.info.getAge());
        TorvoroFilter.getInstance().setHeight((short) this.info.getHeight());
        TorvoroFilter.getInstance().setWeight((short) this.info.getWeight());
        TorvoroFilter.getInstance().setInitXYZ(-7.0F, 1030.0F, -55.0F);
        Log.d("setUserInfo", "setUserInfo: " + info.getOpenId());
        mStepCountManager = new StepCountManager(this, this.info.getUid());
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so this gives that thread the most favourable nice
        // value, -20.
        android.os.Process.setThreadPriority(-20);
        reastOncreat();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // The ACL actions are registered as well, but the receiver reads only the adapter state
        // extras, and for those intents both extras fall back to STATE_OFF.
        CompareConstant.registerReceiver(this, mBluetoothStateBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        super.onCreate();
    }

    /**
     * Gets the adapter that startScan and goToConnect need, creates the heart-rate filter, and
     * starts the UploadWorker thread that persistData submits files to.
     */
    private void initService() {
        isCreate = false;
        manager = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
        adapter = manager.getAdapter();
        filter = new HeartRateFilter();
        mUploadWorker = new UploadWorker();
        mUploadWorker.start();
        startConnectionCheckTimer();
    }

    /**
     * 定时打包并上传本地数据文件
     */
    private void startUploadLocalFileTimer() {
        if (this.uploadLocalFileTimer != null) {
            this.uploadLocalFileTimer.cancel();
            this.uploadLocalFileTimer = null;
        }
        uploadLocalFileTimer = new Timer();
        uploadLocalFileTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (HttpUtils.isNetworkConnected(BleConnectionService.this)) {
                    BleConnectionService.this.path = Program
                            .getDataPathByUid("" + info.getOpenId());
                    ZipFileUtil.zipFile(path, true, null);
                    File srcFile = ZipFileUtil.getNeedUploadFile(path);
                    if (srcFile == null) {// 当没有文件时，
                        return;
                    }
                    boolean uploadState = mUploadWorker.checkAndUpload(
                            srcFile, "" + info.getOpenId());
                    if (uploadState) {
                        ZipFileUtil.deleteFile(srcFile.getAbsolutePath(), null);
                    }
                }

            }
        }, 30000, 30000);
    }

    /**
     * While a connect is in progress (state 1), only the state is reset. The pending connectGatt
     * keeps running, and onConnectionStateChange closes it when it arrives because it then finds
     * state 0. Otherwise an open GATT is torn down with relieve, reported as state 0, closed and
     * dropped.
     */
    public void closeDevice() {
        if (ota30 != null) {
            ota30.setBleState(0);
        }
        if (bleState == 1) {
            Log.d("00000000000", "延迟解绑: " + bleState);
            bleState = 0;
            reastOncreat();
        } else if (mBluetoothGatt != null) {
            relieve();
            callback.getBleState(0);
            reastOncreat();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void setContains(Contains contains) {
        this.contains = contains;
    }

    /**
     * Ignored while connected or already scanning. Each call without a scan result in between
     * increments foundDeviceTimes. On the third such call with a stored device it connects
     * directly, for example after two connect timeouts. Otherwise it starts an LE scan and reports
     * state 3.
     */
    public void startScan() {
        if (!(bleState == 2 || bleState == 3)) {
            foundDeviceTimes++;
            if (foundDeviceTimes >= 3 && device != null) {
                handler.removeCallbacks(stopScanRunnable);
                goToConnect(device);
                stopScan();
                foundDeviceTimes = 0;
            } else {
                adapter.startLeScan(scanCallback);
                bleState = 3;
                callback.getBleState(bleState);
                reastOncreat();
            }
        }
    }

    /**
     * Stops the LE scan. If the state is still 3 (no device matched), relieve resets it to 0 and
     * reports it after 3 s. After a match goToConnect has already set state 1, so nothing is
     * posted. Exceptions from the adapter are ignored.
     */
    public void stopScan() {
        try {
            adapter.stopLeScan(scanCallback);
            if (bleState == 3) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        relieve();
                        callback.getBleState(bleState);
                        reastOncreat();
                    }
                }, 3000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The state-1 guard makes sure repeated scan results start only one connection. It closes any
     * earlier GATT, rebuilds the device from the address in the device field (not the parameter)
     * and connects with autoConnect false. A 10 s timeout is armed, which onConnectionStateChange
     * removes on any state change.
     */
    private void goToConnect(BluetoothDevice device) {
        if (bleState != 1) {
            bleState = 1;
            callback.getBleState(bleState);
            reastOncreat();
            synchronized (gattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                adapter.stopLeScan(scanCallback);
                this.device = adapter.getRemoteDevice(this.device.getAddress());
                mBluetoothGatt = this.device.connectGatt(this, false, mGattCallback);
                handler.postDelayed(connectTimeoutRunnable, 10 * 1000);
            }
        }
    }

    /**
     * Closes the stalled GATT under the lock and hands over to startScan. bleState is still 1
     * here, so startScan's state check passes.
     */
    private void connectTimeout() {
        synchronized (gattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            startScan();
        }
    }

    /**
     * Every result resets foundDeviceTimes. The first result that the Contains matcher accepts for
     * mac is stored in device and connected, and the scan is then stopped. With no matcher set, no
     * result is ever accepted.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            if (FibretManager.isDebug)
                System.out.println("TorvoRoSdk:" + "device : " + device.getAddress() + "   " + mac);
            foundDeviceTimes = 0;
            if (contains != null && contains.contains(device, mac)) {
                handler.removeCallbacks(stopScanRunnable);
                BleConnectionService.this.device = device;
                goToConnect(device);
                stopScan();
            }
        }
    };

    Runnable stopScanRunnable = new Runnable() {

        @Override
        public void run() {
            stopScan();
        }
    };

    Runnable connectTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            connectTimeout();
        }
    };

    /**
     * Starts at most one consumer thread at maximum priority. It takes frames from realTimebytes
     * and decodes them like realTimeEcg, using addDataToListOnlyECG3 for type 3. It clears
     * threadAnimation and exits on a one-byte frame. A second call while the thread exists only
     * logs.
     */
    public void startRealTime() {
        if (threadAnimation == null) {

            if (FibretManager.isDebug)
                System.out.println("88888888888:" + "    线程优先级 重启线程:" + realTimebytes.size());
            threadAnimation = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (; ; ) {
                        byte[] data = new byte[0];
                        try {
                            if (FibretManager.isDebug)
                                System.out.println("88888888888:" + "    任务等待:" + realTimebytes.size());
                            // take blocks until a frame is queued. An interrupt is caught below,
                            // logged, and the loop waits again.
                            data = realTimebytes.take();//出列

                            // 单字节数据表示结束，关闭线程
                            if (data.length == 1) {
                                System.out.println("88888888888:" + "    任务关闭:" + realTimebytes.size());
                                threadAnimation = null;
                                return;
                            }

                            if (deviceType == 3) {
                                Date ecgDate = DateUtil.getLastMinute();
                                long current = ecgDate.getTime();
                                countLostFrame = 0;
                                checkUpload(ecgDate);
                                boolean isStandar = !Program.isValidEcgLapatch(data);
                                callback.getImpedance(isStandar, 0);
                                byte seq = getSeqNoLp(data);
                                if (isFirstPoint) {
                                    isFirstPoint = false;
                                } else {
                                    int frame = Program.convertByteToUnsignedInt(seq);
                                    int bPreFrameSequenceNO = Program.convertByteToUnsignedInt(bPreFrame60SequenceNO);// 上上帧的序号
                                    long sub = current - preFixLostEcgDate.getTime();
                                    // Here TorvoroFilter counts the lost points, and for type 3
                                    // the result is divided by 4 before filler samples are made.
                                    // realTimeEcg uses the local getLostCount without that
                                    // division.
                                    int lostCount = TorvoroFilter.getInstance().getLostCount(frame, bPreFrameSequenceNO, sub, deviceType);
                                    if (FibretManager.isDebug)
                                        System.out.println("lost count 结果: " + lostCount + "   pre:" + bPreFrameSequenceNO + "  curr:" + frame + "   time:" + sub + "  type:" + deviceType);
                                    sumLose = sumLose + lostCount / 4;

                                    if (lostCount > 0) {
                                        if (deviceType == 3) {
                                            lostCount = lostCount / 4;
                                        }
                                        int[] ecgLost = new int[lostCount];
                                        for (int i = 0; i < lostCount; i++) {
                                            // 40000 marks a missing sample. The chart buffers
                                            // repeat the last real value for any sample of 40000
                                            // or more, and saveFrame60 uses the same threshold to
                                            // decide whether a minute holds real data.
                                            ecgLost[i] = 40000;
                                        }
                                        disposeEcgDate(ecgLost, lostCount, ecgDate);
                                    }
                                }

                                int[] points = new int[deviceTypeSize];
                                // Frames starting with these bytes produce 128 samples of 50000
                                // instead of decoded values. On the chart they are held at the
                                // last real value, like lost samples.
                                if (data[0] == (byte) 0x83 || data[0] == (byte) 0x93 || data[0] == (byte) 0xa3) {
                                    for (int i = 0; i < deviceTypeSize; i++) {
                                        points[i] = 50000;
                                    }
                                } else {
                                    // 计算数据
                                    List<Integer> listFrames = new ArrayList<>();
                                    // Same decoding as in realTimeEcg: two 12-bit samples per
                                    // 3-byte group from byte 2, at most 64 groups. Samples not
                                    // covered by a short frame stay 0.
                                    for (int i = 0; i < deviceTypeSize / 2 && i * 3 + 2 + 2 < data.length; i++) {
                                        int points3 = (data[i * 3 + 2] & 0xff) << 16 | (data[i * 3 + 2 + 1] & 0xff) << 8 | (data[i * 3 + 2 + 2] & 0xff);
                                        listFrames.add(points3);
                                    }
                                    for (int i = 0; i < listFrames.size(); i++) {
                                        int temp = listFrames.get(i);
                                        points[2 * i] = (Program.toSigned16((temp >> 8) & 0xfff0)) << 2;
                                        points[2 * i + 1] = (Program.toSigned16((temp << 4) & 0xfff0)) << 2;
                                    }
                                }
                                addDataToListOnlyECG3(points, ecgDate);
                                if (getIsCompute2()) {
                                    callback.getOrigEcgResult(points);
                                }
                                addDataToList(ecgList, points);
                                preFixLostEcgDate = ecgDate;
                                bPreFrame60SequenceNO = seq;
                            } else {
                                Date ecgDate = DateUtil.getLastMinute();
                                long current = ecgDate.getTime();
                                countLostFrame = 0;
                                checkUpload(ecgDate);
                                if (getIsCompute2()) {
                                    if (deviceType == 1 || deviceType == 2 || deviceType == 11) {
                                        callback.getImpedance(!Program.isValidEcgMI(data), 0);
                                    }
                                }
                                int[] points = Program.getECGValuesMI(data);
                                countLostFrame = 0;
                                byte seq = getSeqNoMI(data);

                                if (isFirstPoint) {
                                    isFirstPoint = false;
                                } else {
                                    int frame = Program.convertByteToUnsignedInt(seq);
                                    int bPreFrameSequenceNO = Program.convertByteToUnsignedInt(bPreFrame60SequenceNO);// 上上帧的序号
                                    long sub = current - preFixLostEcgDate.getTime();
                                    int lostCount = TorvoroFilter.getInstance().getLostCount(frame, bPreFrameSequenceNO, sub, deviceType);
                                    if (FibretManager.isDebug)
                                        System.out.println("lost count : " + lostCount + "   pre:" + bPreFrameSequenceNO + "  curr:" + frame + "   time:" + sub + "  type:" + deviceType);
                                    sumLose = sumLose + lostCount / 4;
                                    if (lostCount > 0) {
                                        if (deviceType == 3) {
                                            lostCount = lostCount / 4;
                                        }
                                        int[] ecgLost = new int[lostCount];
                                        for (int i = 0; i < lostCount; i++) {
                                            ecgLost[i] = 40000;
                                        }
                                        if (FibretManager.isDebug) {
                                            System.out.println("================ length==============: sq:" + frame + " bPreFrame60SequenceNO:" + bPreFrameSequenceNO + "length" + lostCount);
                                        }
                                        disposeEcgDate(ecgLost, lostCount, ecgDate);
                                    }
                                }

                                if (FibretManager.isDebug) {
                                    System.out.println("================ length2==============: " + points.length);
                                }
                                if (getIsCompute2()) {
                                    callback.getOrigEcgResult(points);
                                }
                                addDataToList(ecgList, points);
                                preFixLostEcgDate = ecgDate;
                                bPreFrame60SequenceNO = seq;
                                // Counts frames toward the next battery read. In this path the
                                // counter always goes back to 0, whether or not the read could be
                                // queued.
                                mDataCount++;
                                if (mDataCount >= batteryCount) {
                                    batteryCount = 750;
                                    if (batteryCharacteristic != null && deviceType != 3) {
                                        boolean is = mBluetoothGatt.readCharacteristic(batteryCharacteristic);
                                        System.out.println("88888888888:" + "    获取电量:" + is);
                                    }
                                    mDataCount = 0;
                                }
                            }
                        } catch (InterruptedException e) {
                            StringBuilder builder2 = new StringBuilder();
                            for (byte data2 : data) {
                                builder2.append(String.format("%02X", data2) + " ");
                            }
                            String str = builder2.toString();
                            System.out.println("88888888888：" + str);
                            System.out.println("88888888888:" + "    拿到任务1:" + e.toString());
                            e.printStackTrace();
                        }
                        System.out.println("88888888888:" + "    任务执行完毕:" + realTimebytes.size());
                    }
                }
            });
            threadAnimation.setPriority(Thread.MAX_PRIORITY);
            threadAnimation.start();
        } else {
            System.out.println("88888888888:" + "    线程优先级 重启线程:" + realTimebytes.size() + " :" + threadAnimation.isAlive());
        }

    }

    /**
     * Decodes one live frame on the GATT callback thread. It counts frames lost since the previous
     * sequence number and sends filler samples for them. It then converts the frame to samples and
     * feeds both the chart/analysis buffer and ecgList. checkUpload runs first, so a full minute
     * is persisted before this frame's samples are added.
     */
    private void realTimeEcg(byte[] data) {
        System.currentTimeMillis();
        // One-byte arrays are the stop marker for the queue consumer and carry no samples.
        if (data.length == 1) {
            return;
        }
        if (deviceType == 3) {
            Date ecgDate = DateUtil.getLastMinute();
            long current = ecgDate.getTime();
            countLostFrame = 0;
            checkUpload(ecgDate);
            boolean isStandar = !Program.isValidEcgLapatch(data);
            callback.getImpedance(isStandar, 0);
            byte seq = getSeqNoLp(data);
            if (isFirstPoint) {
                isFirstPoint = false;
            } else {
                int frame = Program.convertByteToUnsignedInt(seq);
                int bPreFrameSequenceNO = Program.convertByteToUnsignedInt(bPreFrame60SequenceNO);// 上上帧的序号
                long sub = current - preFixLostEcgDate.getTime();
                // Uses the local getLostCount, which already returns a sample count (frames ×
                // 128), so it is not divided by 4 here.
                int lostCount = getLostCount(frame, bPreFrameSequenceNO, sub, deviceType);
                System.out.println("lost count 结果: " + lostCount + "   pre:" + bPreFrameSequenceNO + "  curr:" + frame + "   time:" + sub + "  type:" + deviceType);
                sumLose = sumLose + lostCount / 4;

                if (lostCount > 0) {
                    int[] ecgLost = new int[lostCount];
                    for (int i = 0; i < lostCount; i++) {
                        ecgLost[i] = 40000;
                    }
                    disposeEcgDate(ecgLost, lostCount, ecgDate);
                } else if (lostCount < 0) {
                    return;
                }
                // 序号回绕时累加轮次
                if (bPreFrameSequenceNO > frame) {
                    index++;
                }
            }
            int size = deviceTypeSize;
            int[] points = new int[size];


            if (data[0] == (byte) 0x83 || data[0] == (byte) 0x93 || data[0] == (byte) 0xa3) {
                for (int i = 0; i < size; i++) {
                    points[i] = 50000;
                }

            } else {
                // 计算数据
                List<Integer> listFrames = new ArrayList<>();
                // Each 3-byte group from byte 2 holds two 12-bit samples. Each sample is placed in
                // the top of 16 bits (mask 0xFFF0), passed through Program.toSigned16 and shifted
                // left by 2. Example: bytes 12 34 56 give temp 0x123456. The first sample is
                // (0x1234 & 0xFFF0) = 0x1230 = 4656, which becomes 18624. The second is 0x1234560
                // & 0xFFF0 = 0x4560.
                for (int i = 0; i < deviceTypeSize / 2 && i * 3 + 2 + 2 < data.length; i++) {
                    int points3 = (data[i * 3 + 2] & 0xff) << 16 | (data[i * 3 + 2 + 1] & 0xff) << 8 | (data[i * 3 + 2 + 2] & 0xff);
                    listFrames.add(points3);
                }
                for (int i = 0; i < listFrames.size(); i++) {
                    int temp = listFrames.get(i);
                    points[2 * i] = (Program.toSigned16((temp >> 8) & 0xfff0)) << 2;
                    points[2 * i + 1] = (Program.toSigned16((temp << 4) & 0xfff0)) << 2;
                }
            }
            addDataToListOnlyECG(points, ecgDate);
            if (getIsCompute2()) {
                callback.getOrigEcgResult(points);
            }
            addDataToList(ecgList, points);
            preFixLostEcgDate = ecgDate;
            bPreFrame60SequenceNO = seq;
        } else {
            Date ecgDate = DateUtil.getLastMinute();
            long current = ecgDate.getTime();
            countLostFrame = 0;
            checkUpload(ecgDate);
            if (getIsCompute2()) {
                if (deviceType == 1 || deviceType == 2 || deviceType == 11) {
                    callback.getImpedance(!Program.isValidEcgMI(data), 0);
                }
            }
            // Types 1, 2 and 11 are decoded entirely by Program.getECGValuesMI. The sequence byte
            // position is chosen in getSeqNoMI.
            int[] points = Program.getECGValuesMI(data);
            countLostFrame = 0;
            byte seq = getSeqNoMI(data);

            if (isFirstPoint) {
                isFirstPoint = false;
            } else {
                int frame = Program.convertByteToUnsignedInt(seq);
                int bPreFrameSequenceNO = Program.convertByteToUnsignedInt(bPreFrame60SequenceNO);// 上上帧的序号
                long sub = current - preFixLostEcgDate.getTime();
                int lostCount = TorvoroFilter.getInstance().getLostCount(frame, bPreFrameSequenceNO, sub, deviceType);
                System.out.println("lost count : " + lostCount + "   pre:" + bPreFrameSequenceNO + "  curr:" + frame + "   time:" + sub + "  type:" + deviceType);
                sumLose = sumLose + lostCount / 4;
                if (lostCount > 0) {
                    if (deviceType == 3) {
                        lostCount = lostCount / 4;
                    }
                    int[] ecgLost = new int[lostCount];
                    for (int i = 0; i < lostCount; i++) {
                        ecgLost[i] = 40000;
                    }
                    System.out.println("================ length==============: sq:" + frame + " bPreFrame60SequenceNO:" + bPreFrameSequenceNO + "length" + lostCount);
                    disposeEcgDate(ecgLost, lostCount, ecgDate);
                }
            }

            System.out.println("================ length2==============: " + points.length);
            addDataToList(ecgList, points);
            if (getIsCompute2()) {
                callback.getOrigEcgResult(points);
            }
            addDataToListOnlyECG(points, ecgDate);
            preFixLostEcgDate = ecgDate;
            bPreFrame60SequenceNO = seq;
            mDataCount++;
            // Reads the battery every 750 frames, and 50 frames after connecting because
            // mDataCount starts at 700. If the read cannot be queued, the counter goes back to 700
            // so the read is tried again 50 frames later.
            if (mDataCount >= batteryCount) {
                batteryCount = 750;
                if (batteryCharacteristic != null && deviceType != 3) {
                    boolean is = mBluetoothGatt.readCharacteristic(batteryCharacteristic);
                    System.out.println("88888888888:" + "    获取电量:" + is);
                    if (is) {
                        mDataCount = 0;
                    } else {
                        mDataCount = 700;
                    }
                }
            }
        }
    }

    // 根据帧序号差计算丢失的点数，类型3的设备结合时间间隔修正序号回绕
    private int getLostCount(int frame, int bPreFrameSequenceNO, long sub, int deviceType) {
        // sub/288 gives an expected frame gap from the elapsed time, and the raw gap is moved by
        // 256 until it is within 128 of that. Example: previous 250, current 4, 1440 ms. lostCount
        // = 4 − 250 − 1 = −247 and cha = 5. |−252| > 128 and −503 is not above 5, so 256 is added
        // to get 9. |9 − 5| ≤ 128, so 9 × 128 = 1152 filler samples.
        int lostCount = frame - bPreFrameSequenceNO - 1;
        if (deviceType == 3) {
            int cha = (int) (sub / 288);
            while (Math.abs(lostCount - cha) > 128) {
                if (lostCount - 256 > cha) {
                    lostCount -= 256;
                    break;
                } else {
                    lostCount += 256;
                }
            }
        }
        lostCount *= deviceTypeSize;
        return lostCount;
    }


    /**
     * Types 1, 2 and 11 carry the sequence byte at index 7, and other non-type-3 devices at index
     * 4. Type 3 frames use getSeqNoLp.
     */
    private byte getSeqNoMI(byte[] byteData) {
        if (deviceType == 1 || deviceType == 2 || deviceType == 11) {
            return byteData[7];
        }
        return byteData[4];
    }

    /**
     * All type 3 commands go through this method: time setting, history listing, file reads,
     * replenish requests and the upgrade triggers. It writes the bytes to the HistoryUUID
     * characteristic. It returns true once a write was attempted and false when the service list
     * or the characteristic is missing.
     */
    private boolean displayGattServices39(ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharList, byte[] data) {
        StringBuilder builder2 = new StringBuilder();
        for (byte data2 : data) {
            builder2.append(String.format("%02X", data2) + " ");
        }
        String str = builder2.toString();
        System.out.println("777777777777777displayGattServices39：" + str);
        if (hierarchicalGattCharList != null) {
            BluetoothGattCharacteristic cha = getCharacteristicByUUID(hierarchicalGattCharList, ServeUUID.HistoryUUID);
            if (cha != null) {
                writeFrame(cha, data);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a 20-byte command. A 3-byte header is followed by up to 11 name characters from index
     * 3, then the start and end offsets as 24-bit big-endian values at 14–16 and 17–19. Example:
     * open 70000 = 0x011170 gives bytes 01 11 70. Names longer than 11 characters would run into
     * the offset bytes.
     */
    private void readHistoryFile(String fileName, int open, int end) {
        byte[] data = new byte[20];
        data[0] = 0x07;
        data[1] = 0x07;
        data[2] = 0x01;
        char[] as = fileName.toCharArray();
        for (int i = 0; i < as.length; i++) {
            data[3 + i] = (byte) as[i];
        }
        data[14] = (byte) ((open >> 16) & 0xff);
        data[15] = (byte) ((open >> 8) & 0xff);
        data[16] = (byte) (open & 0xff);
        data[17] = (byte) ((end >> 16) & 0xff);
        data[18] = (byte) ((end >> 8) & 0xff);
        data[19] = (byte) (end & 0xff);
        StringBuilder builder2 = new StringBuilder();
        for (byte data2 : data) {
            builder2.append(String.format("%02X", data2) + " ");
        }
        String str = builder2.toString();
        System.out.println("777777777777777续传命令：" + str);
        displayGattServices39(hierarchicalGattCharList, data);
    }

    /**
     * Same layout as readHistoryFile; only the third header byte differs.
     */
    private void openHistoryFileChannel(String fileName, int open, int end) {
        byte[] data = new byte[20];
        data[0] = 0x07;
        data[1] = 0x07;
        data[2] = 0x02;
        char[] as = fileName.toCharArray();
        for (int i = 0; i < as.length; i++) {
            data[3 + i] = (byte) as[i];
        }
        data[14] = (byte) ((open >> 16) & 0xff);
        data[15] = (byte) ((open >> 8) & 0xff);
        data[16] = (byte) (open & 0xff);
        data[17] = (byte) ((end >> 16) & 0xff);
        data[18] = (byte) ((end >> 8) & 0xff);
        data[19] = (byte) (end & 0xff);
        StringBuilder builder2 = new StringBuilder();
        for (byte data2 : data) {
            builder2.append(String.format("%02X", data2) + " ");
        }
        String str = builder2.toString();
        System.out.println("777777777777777补传命令：" + str);
        displayGattServices39(hierarchicalGattCharList, data);
    }

    /**
     * Asks again for specific positions in a single 238-byte write, which fits the 241-byte MTU
     * requested for type 3 after the 3-byte ATT header. Up to 78 values are written as 24-bit
     * big-endian numbers from index 2, and any further values are left out of this request.
     * Example: 3 values fill bytes 2–10, bytes 11–235 become 0xFF, and byte 236 holds 3.
     */
    private void replenishHistoryFile(List<Integer> fp) {
        if (fp.size() == 0) {
            return;
        }
        byte[] data = new byte[238];
        data[0] = (byte) 0x89;
        data[1] = (byte) 0x89;
        data[2] = (byte) 0x01;
        int length = fp.size();
        List<Integer> fpLi = new ArrayList<>();
        if (length > 78) {
            for (int i = 0; i < 78; i++) {
                fpLi.add(fp.get(i));
            }
            fp = fpLi;
            length = 78;
        }
        for (int i = 0; i < fp.size(); i++) {
            int s = fp.get(i);
            data[2 + 3 * i] = (byte) ((s >> 16) & 0xff);
            data[2 + 3 * i + 1] = (byte) ((s >> 8) & 0xff);
            data[2 + 3 * i + 2] = (byte) (s & 0xff);
        }
        for (int i = 0; i < 78 * 3 - fp.size() * 3; i++) {
            data[2 + fp.size() * 3 + i] = (byte) 0xff;
        }
        data[238 - 2] = (byte) length;
        data[238 - 1] = (byte) 0x89;
        StringBuilder builder2 = new StringBuilder();
        for (byte data2 : data) {
            builder2.append(String.format("%02X", data2) + " ");
        }
        String str = builder2.toString();
        System.out.println("777777777777777补传命令：" + str);
        displayGattServices39(hierarchicalGattCharList, data);
    }

    /**
     * Sends the close command made of ten 0x07 0x08 pairs, sets the link back to low-power
     * priority, and stops and drops the type 3 history reader so the next listing creates a new
     * one.
     */
    private void closeHistoryFile() {
        byte[] data = new byte[20];
        for (int i = 0; i < 10; i++) {
            data[i * 2] = 0x07;
            data[i * 2 + 1] = 0x08;
        }
        StringBuilder builder2 = new StringBuilder();
        for (byte data2 : data) {
            builder2.append(String.format("%02X", data2) + " ");
        }
        String str = builder2.toString();
        System.out.println("777777777777777关闭离线通道：" + str);
        displayGattServices39(hierarchicalGattCharList, data);
        boolean gat = mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        System.out.println("777777777777777:" + "协商CONNECTION_PRIORITY_LOW_POWER： 结果" + gat);
        if (readHistory3EntryUtils != null) {
            readHistory3EntryUtils.stop();
            readHistory3EntryUtils = null;
        }
    }

    /**
     * Filler samples go only to the raw callback and the chart buffer, not to ecgList. Persisted
     * minutes therefore hold only received samples.
     */
    private void disposeEcgDate(int[] ecgLost, int lostCount, Date ecgDate) {
        if (getIsCompute2()) {
            callback.getOrigEcgResult(ecgLost);
        }
        addDataToListOnlyECG(ecgLost, ecgDate);
    }

    /**
     * Pushes each sample with the frame time into TorvoroFilter. Once 250 pushes have built up, it
     * checks for a finished analysis after every sample. checkECGCalculateDone resets the counter
     * only when a result is ready.
     */
    private void calculateHr(int[] ecg, Date ecgDate) {
        if (getIsCompute()) {
            for (int i = 0; i < ecg.length; i++) {
                try {
                    TorvoroFilter.getInstance().pushECGData(ecgDate.getTime(), ecg[i]);
                    if (pushTimes >= 250) {
                        checkECGCalculateDone(info.getUid(), true);
                    }
                    pushTimes++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void restart() {
        closeDevice();
    }

    /**
     * Handles one block of the type 3 history listing. The number built from bytes 6–7 by
     * Program.resistanceByte must equal readHistoryNumber − 1, or the whole listing restarts
     * through readHistory. After the ninth block, the joined data is parsed into 61 file entries.
     * These are merged with the reader's saved state and passed to ReadHistory3EntryUtils, along
     * with callbacks that send the file commands.
     */
    private void resultHistoryList(byte[] data) {
        historyListData = addBytes(historyListData, data);
        //尾帧
        short sf = Program.resistanceByte(data[6], data[7]);
        if (sf != readHistoryNumber - 1) {
            readHistory();
        } else if (readHistoryNumber == 9) {

            ReadHistory3Entry readHistory = new ReadHistory3Entry();
            readHistory.setDeviceMac(device.getAddress());
            List<ReadHistory3Entry.HistoryFile> historyFiles = new ArrayList<>();
            if (readHistory3EntryUtils == null) {
                readHistory3EntryUtils = new ReadHistory3EntryUtils(this, info, mUploadWorker, deviceType);
            }
            // Each entry is 32 bytes starting at offset 96, so the joined data needs at least 2048
            // bytes. The name is in bytes 0–10, the time in bytes 22–23, the date in 24–25 and the
            // length in 28–31. Each multi-byte field is passed to Program with the highest index
            // first.
            for (int i = 0; i < 61; i++) {
                String fileName = String.format("%c", historyListData[96 + i * 32])
                        + String.format("%c", historyListData[96 + i * 32 + 1])
                        + String.format("%c", historyListData[96 + i * 32 + 2])
                        + String.format("%c", historyListData[96 + i * 32 + 3])
                        + String.format("%c", historyListData[96 + i * 32 + 4])
                        + String.format("%c", historyListData[96 + i * 32 + 5])
                        + String.format("%c", historyListData[96 + i * 32 + 6])
                        + String.format("%c", historyListData[96 + i * 32 + 7])
                        + String.format("%c", historyListData[96 + i * 32 + 8])
                        + String.format("%c", historyListData[96 + i * 32 + 9])
                        + String.format("%c", historyListData[96 + i * 32 + 10]);
                int dosDate = Program.resistanceUnsignedByte(historyListData[96 + i * 32 + 25], historyListData[96 + i * 32 + 24]);
                int dosTime = Program.resistanceUnsignedByte(historyListData[96 + i * 32 + 23], historyListData[96 + i * 32 + 22]);
                int dataLength = Program.resistanceUnsignedByte(historyListData[96 + i * 32 + 31], historyListData[96 + i * 32 + 30], historyListData[96 + i * 32 + 29], historyListData[96 + i * 32 + 28]);
                System.out.println("77777777：" + fileName + " dosTime:" + dosTime + " dataLength:" + dataLength + " getFileMaxlens:" + readHistory3EntryUtils.getFileMaxlens(dataLength));

                //低5位代表日期，中间4位代表月份，高7位代表年（自1980年起）
                int year = dosDate / 512;// 2的9次方=512
                dosDate -= year * 512;
                int month = dosDate / 32;//2的5次方=32
                int day = dosDate - month * 32;
                //高5位代表时，中间6位代表分，低5位代表秒/2
                int hour = dosTime / 2048;//2的11次方=2048
                // Example: dosTime 21455 gives hour 21455 / 2048 = 10 with 975 left, minute 975 /
                // 32 = 30, and seconds (975 − 960) × 2 = 30.
                dosTime -= hour * 2048;
                int minute = dosTime / 32;//2的5次方=32
                int ss = (dosTime - minute * 32) * 2;
                ReadHistory3Entry.HistoryFile historyFile = new ReadHistory3Entry.HistoryFile();
                historyFile.setFileName(fileName);
                historyFile.setFileMaxlens(readHistory3EntryUtils.getFileMaxlens(dataLength));

                Calendar fileTime = Calendar.getInstance();
                // Calendar months start at zero, hence month − 1. The resulting time is then
                // converted with Program.timeZonecoverToGTM8 before it is stored.
                fileTime.set(year + 1980, month - 1, day, hour, minute, ss);
                historyFile.setFileTime(Program.timeZonecoverToGTM8(fileTime.getTime()));

                historyFiles.add(historyFile);
                System.out.println("TorvoRoSdk最终结果：年：" + (year + 1980) + " 月：" + month + " 日：" + day + " 时：" + hour + " 分：" + minute + " 秒：" + ss);
            }
            readHistory.setHistoryFiles(historyFiles);
            // The new listing is merged with the previously saved download state by getReadList.
            // It then replaces that state and starts the reading.
            ReadHistory3Entry downLoadReadHistory = readHistory3EntryUtils.getReadHistory();
            readHistory.setHistoryFiles(readHistory3EntryUtils.getReadList(downLoadReadHistory, readHistory));
            readHistory3EntryUtils.setReadHistory(readHistory);
            readHistory3EntryUtils.startReadHistory(readHistory, new ReadHistory3EntryUtils.ReadHistory() {
                @Override
                public void readHistoryFile(String fileName, int open, int end) {
                    BleConnectionService.this.readHistoryFile(fileName, open, end);
                }

                @Override
                public void openHistoryFileChannel(String fileName, int open, int end) {
                    BleConnectionService.this.openHistoryFileChannel(fileName, open, end);
                }

                @Override
                public void replenishHistoryFile(List<Integer> fp) {
                    BleConnectionService.this.replenishHistoryFile(fp);
                }

                @Override
                public void closeHistoryFile() {
                    Log.d("777777777777777", "关闭离线通道: ");
                    BleConnectionService.this.closeHistoryFile();
                }

                @Override
                public void localTransProgress(int number, int length) {
                    BleConnectionService.this.localTransProgress(number, length);
                }

                @Override
                public boolean isCloseFile() {
                    // The reader receives true while the connection is in state 2.
                    return bleState == 2;
                }
            });
        } else {
            // For blocks 1 to 8, a matching block number leads to a request for the next block.
            readHistoryList();
        }
    }

    /**
     * Returns a new array made of data1 followed by data2 without its first 8 bytes; data2 must
     * hold at least 8 bytes. Example: an empty buffer plus a 20-byte block gives 12 bytes.
     */
    public byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length - 8];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        for (int i = 0; i < data2.length - 8; i++) {
            data3[data1.length + i] = data2[i + 8];
        }
        return data3;
    }

    /**
     * One second after service discovery, if still connected, it sets up the characteristics. If
     * that fails it posts itself again each second until it succeeds or the connection drops. For
     * type 3 it then sends the time-setting command through the resend helper. When the helper
     * finishes and the SDK wants the device cache, it starts the history listing.
     */
    public void GattServices() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleState == 2) {
                    if (displayGattServices()) {
                        if (deviceType == 3) {
                            new BluetoothOrderResendUtils().orderResend(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {

                                }

                                @Override
                                public void send() {
                                    // Subtracting the raw zone offset and formatting in the
                                    // default zone gives UTC clock fields when no daylight offset
                                    // applies. Those fields become bytes 4–9, and the epoch
                                    // seconds fill bytes 10–17 big-endian.
                                    Date now = new Date(new Date().getTime() - (TimeZone.getDefault().getRawOffset()));
                                    long s = System.currentTimeMillis() / 1000;
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                                    String timeNow = simpleDateFormat.format(now);
                                    String[] s1 = timeNow.split(":");
                                    byte[] setTime = new byte[20];
                                    setTime[0] = 0x7f;
                                    setTime[1] = 0x7f;
                                    setTime[2] = 0x7f;
                                    setTime[3] = 0x7f;
                                    // substring(2) keeps only the last two year digits, so every
                                    // field fits in a byte.
                                    setTime[4] = Byte.parseByte(s1[0].substring(2, s1[0].length()));
                                    setTime[5] = Byte.parseByte(s1[1]);
                                    setTime[6] = Byte.parseByte(s1[2]);
                                    setTime[7] = Byte.parseByte(s1[3]);
                                    setTime[8] = Byte.parseByte(s1[4]);
                                    setTime[9] = Byte.parseByte(s1[5]);
                                    setTime[10] = (byte) ((s >> 56) & 0xff);
                                    setTime[11] = (byte) ((s >> 48) & 0xff);
                                    setTime[12] = (byte) ((s >> 40) & 0xff);
                                    setTime[13] = (byte) ((s >> 32) & 0xff);
                                    setTime[14] = (byte) ((s >> 24) & 0xff);
                                    setTime[15] = (byte) ((s >> 16) & 0xff);
                                    setTime[16] = (byte) ((s >> 8) & 0xff);
                                    setTime[17] = (byte) (s & 0xff);
                                    setTime[18] = 0x07;
                                    setTime[19] = 0x07;
                                    displayGattServices39(hierarchicalGattCharList, setTime);
                                    StringBuilder builder2 = new StringBuilder();
                                    for (byte setTime2 : setTime) {
                                        builder2.append(String.format("%02X", setTime2) + " ");
                                    }
                                    String str = builder2.toString();
                                    System.out.println("TorvoRoSdk对时：" + str);

                                }

                                @Override
                                public boolean isSend() {
                                    return false;
                                }

                                @Override
                                public void finish(boolean is) {
                                    if (TorvoroSDKUtils.getInstance().needGetDeviceCache) {
                                        readHistoryNumber = 0;
                                        readHistory();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.d("TorvoRoSdk", "对时: 失败");
                        GattServices();
                    }
                }
            }
        }, 1000);


    }

    /**
     * Runs on the resend helper's thread. It waits 500 ms, resets the block counter and buffer,
     * sends the twenty-0x07 listing command, waits again and requests the first block. isSend
     * becomes true once a second block has been requested.
     */
    public void readHistory() {
        new BluetoothOrderResendUtils().orderResendThread(new BluetoothOrderResendUtils.OrderResend() {
            @Override
            public void start() {

            }

            @Override
            public void send() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] data = new byte[20];
                for (int i = 0; i < 20; i++) {
                    data[i] = 0x07;
                }
                readHistoryNumber = 0;
                historyListData = new byte[0];
                displayGattServices39(hierarchicalGattCharList, data);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readHistoryList();
            }

            @Override
            public boolean isSend() {
                return readHistoryNumber > 1;
            }

            @Override
            public void finish(boolean is) {
            }
        });
    }

    /**
     * Requests the next listing block by reading the HistoryUUID characteristic. The value comes
     * back through onCharacteristicRead to resultHistoryList. After nine requests it does nothing
     * more.
     */
    public void readHistoryList() {
        if (readHistoryNumber == 9) {
            return;
        }
        readHistoryNumber++;
        BluetoothGattCharacteristic cha = getCharacteristicByUUID(hierarchicalGattCharList, ServeUUID.HistoryUUID);
        if (cha != null && mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(cha);
        }
        System.out.println("TorvoRoSdk 获取历史记录：");
    }

    /**
     * Rebuilds the service info from the discovered services and prepares notifications. Types 1,
     * 2 and 11 queue the ECG, step and command characteristics, plus history characteristics for
     * types 2 and 11. A resend helper then enables the first every 5 s until onDescriptorWrite has
     * emptied the queue. Other types enable only the single UUID characteristic. It returns false
     * when no service info or characteristic is found.
     */
    private boolean displayGattServices() {
        GattServicesInfo gattServicesInfo = getGattServicesInfo(true, null);
        if (gattServicesInfo == null) {
            return false;
        }
        hierarchicalGattCharList = gattServicesInfo
                .getHierarchicalGattCharacteristicsList();
        if (hierarchicalGattCharList != null) {
            if (deviceType == 1 || deviceType == 2 || deviceType == 11) {
                batteryCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.batteryUUID);
                BluetoothGattCharacteristic ecgCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.ecgUUID);
                BluetoothGattCharacteristic stepCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.stepUUID);
                BluetoothGattCharacteristic commandCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.commandUUID);
                BluetoothGattCharacteristic historyEcgUUIDCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.historyEcgUUID);
                BluetoothGattCharacteristic historyXYZUUIDCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.historyXYZUUID);
                BluetoothGattCharacteristic historyBatteryLevelUUIDCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.historyBatteryLevelUUID);
                getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.hardwareErrorUUID);
                // Cleared before refilling so characteristics from an earlier pass are not queued
                // twice.
                characteristicList.clear();
                SDUtils.logToSDCard(ServeUUID.ecgUUID + " register:" + ecgCharacteristic + "\n", SDUtils.TimeLogTest, true);
                if (ecgCharacteristic != null) {
                    characteristicList.add(ecgCharacteristic);
                }
                SDUtils.logToSDCard(ServeUUID.stepUUID + " register:" + stepCharacteristic + "\n", SDUtils.TimeLogTest, true);
                if (stepCharacteristic != null) {
                    characteristicList.add(stepCharacteristic);
                }
                SDUtils.logToSDCard(ServeUUID.commandUUID + " register:" + commandCharacteristic + "\n", SDUtils.TimeLogTest, true);
                if (commandCharacteristic != null) {
                    characteristicList.add(commandCharacteristic);
                }
                if (deviceType == 2) {
                    SDUtils.logToSDCard(ServeUUID.historyEcgUUID + " register:" + historyEcgUUIDCharacteristic + "\n", SDUtils.TimeLogTest, true);
                    if (historyEcgUUIDCharacteristic != null) {
                        characteristicList.add(historyEcgUUIDCharacteristic);
                    }
                    SDUtils.logToSDCard(ServeUUID.historyXYZUUID + " register:" + historyXYZUUIDCharacteristic + "\n", SDUtils.TimeLogTest, true);
                    if (historyXYZUUIDCharacteristic != null) {
                        characteristicList.add(historyXYZUUIDCharacteristic);
                    }
                    SDUtils.logToSDCard(ServeUUID.historyBatteryLevelUUID + " register:" + historyBatteryLevelUUIDCharacteristic + "\n", SDUtils.TimeLogTest, true);
                    if (historyBatteryLevelUUIDCharacteristic != null) {
                        characteristicList.add(historyBatteryLevelUUIDCharacteristic);
                    }
                } else if (deviceType == 11) {
                    // Type 11 has its own XYZ and battery history characteristics but shares the
                    // ECG history one with type 2.
                    BluetoothGattCharacteristic history11BatteryLevelUUID = getCharacteristicByUUID(
                            hierarchicalGattCharList, ServeUUID.history11BatteryLevelUUID);
                    BluetoothGattCharacteristic xyzUUID = getCharacteristicByUUID(
                            hierarchicalGattCharList, ServeUUID.history11XYZUUID);
                    if (historyEcgUUIDCharacteristic != null) {
                        characteristicList.add(historyEcgUUIDCharacteristic);
                    }
                    SDUtils.logToSDCard(ServeUUID.historyXYZUUID + " register:" + historyXYZUUIDCharacteristic + "\n", SDUtils.TimeLogTest, true);
                    if (xyzUUID != null) {
                        characteristicList.add(xyzUUID);
                    }
                    SDUtils.logToSDCard(ServeUUID.historyBatteryLevelUUID + " register:" + historyBatteryLevelUUIDCharacteristic + "\n", SDUtils.TimeLogTest, true);
                    if (history11BatteryLevelUUID != null) {
                        characteristicList.add(history11BatteryLevelUUID);
                    }
                }
                BluetoothOrderResendUtils thread = new BluetoothOrderResendUtils();
                thread.setSleepTime(5000);
                thread.orderResend(new BluetoothOrderResendUtils.OrderResend() {
                    @Override
                    public void start() {
                        isCharacteristicNotification = false;
                    }

                    @Override
                    public void send() {
                        setCharacteristicNotification(characteristicList.get(0), true);
                    }

                    @Override
                    public boolean isSend() {
                        return isCharacteristicNotification;
                    }

                    @Override
                    public void finish(boolean is) {
                        Log.d("执行XYZrun", "完毕: " + is);
                    }
                });
                return true;
            } else {
                BluetoothGattCharacteristic oneCharacteristic = getCharacteristicByUUID(
                        hierarchicalGattCharList, ServeUUID.UUID);
                if (oneCharacteristic != null) {
                    characteristicList.add(oneCharacteristic);
                }
                // Type 3 enables its single characteristic directly. onDescriptorWrite then
                // removes it, finds the queue empty and sends the query command.
                if (!characteristicList.isEmpty() && characteristicList.get(0) != null) {
                    setCharacteristicNotification(characteristicList.get(0), true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caches the parsed service tree. Passing true rebuilds it after discovery and false reuses
     * the cached one. When no GATT exists, the service list given to the constructor is null.
     */
    public GattServicesInfo getGattServicesInfo(boolean newCreate, Resources resources) {
        if (gattServicesInfo == null || newCreate) {
            gattServicesInfo = new GattServicesInfo(getSupportedGattServices(), resources);
        }
        return gattServicesInfo;
    }


    private List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        List<BluetoothGattService> list = null;
        try {
            list = mBluetoothGatt.getServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Linear search over every service's characteristics, comparing UUID strings without regard to
     * case. It returns the first match or null. The outer list must not be null.
     */
    public BluetoothGattCharacteristic getCharacteristicByUUID(
            ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalCharacteristicsList,
            String uuid) {
        BluetoothGattCharacteristic mCharacteristic;
        ArrayList<BluetoothGattCharacteristic> charas;
        for (int j = 0; j < hierarchicalCharacteristicsList.size(); j++) {
            charas = hierarchicalCharacteristicsList.get(j);
            for (int k = 0; k < charas.size(); k++) {
                mCharacteristic = charas.get(k);
                if (mCharacteristic.getUuid().toString().equalsIgnoreCase(
                        uuid)) {
                    return mCharacteristic;
                }
            }
        }
        return null;
    }

    /**
     * Turns on local delivery and then writes the client configuration descriptor with the
     * notification value. The write completes asynchronously in onDescriptorWrite, which moves the
     * queue on. A characteristic without that descriptor gets local enabling only, and no
     * onDescriptorWrite follows for it.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {

        if (adapter == null || mBluetoothGatt == null) {

            return;
        }
        boolean s = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        Log.d("BleConnectionService", "setCharacteristicNotification: " + characteristic.getUuid() + " s:" + s);
        SDUtils.logToSDCard(characteristic.getUuid() + " s:" + s + "\n", SDUtils.TimeLogTest, true);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID
                        .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            boolean f = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Log.d("BleConnectionService", "setCharacteristicNotification: " + characteristic.getUuid() + " f:" + f);
            SDUtils.logToSDCard(characteristic.getUuid() + " f:" + f + "\n", SDUtils.TimeLogTest, true);
            try {
                boolean d = mBluetoothGatt.writeDescriptor(descriptor);
                Log.d("BleConnectionService", "setCharacteristicNotification: " + characteristic.getUuid() + " d:" + d);
                SDUtils.logToSDCard(characteristic.getUuid() + " d:" + d + "\n", SDUtils.TimeLogTest, true);
            } catch (Exception e) {
                Log.d("BleConnectionService", "setCharacteristicNotification: " + characteristic.getUuid() + " e:" + e.toString());
                SDUtils.logToSDCard(characteristic.getUuid() + " e:" + e.toString() + "\n", SDUtils.TimeLogTest, true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Called before each frame is added. When 7500 samples are waiting it persists one minute. The
     * first file uses the current minute; later ones use the previous file's minute plus one,
     * unless that lags the current minute by over 2 minutes. Example: last 10:00, now 10:03 gives
     * 10:01, and now 10:05 gives 10:05. A time earlier than the last file discards the waiting
     * data.
     */
    private void checkUpload(Date time) {
        // 攒够一分钟的数据后持久化
        int ecgDataSize = ecgList.size();
        if (ecgDataSize >= 7500) {
            if (lastUploadFileTime != null) { // 不允许时间重叠造成的数据重复上传
                if (time.getTime() < lastUploadFileTime.getTime()) {
                    clearList();
                    return;
                }
                // 时间叠加
                Date ubv = new Date(lastUploadFileTime.getTime()
                        + 60000);
                if (time.getTime() - ubv.getTime() > 120000) {// 跨度大于2分钟，按最新数据上传
                    persistData(DateUtilSDF.format(time,
                            "yyyyMMddHHmm"));
                    lastUploadFileTime = time;
                } else {
                    persistData(DateUtilSDF.format(ubv,
                            "yyyyMMddHHmm"));
                    lastUploadFileTime = ubv;
                }

            } else {

                persistData(DateUtilSDF.format(time,
                        "yyyyMMddHHmm"));
                lastUploadFileTime = time;
            }
        }
    }

    private void addDataToECGList(int[] ecg) {
        if (ecg == null) {
            return;
        }
        synchronized (lockPersist) {
            for (int i = 0; i < ecg.length; i++) {
                ecgList.add(ecg[i]);
                if (ecgList.size() >= 7500) {
                    checkUpload(DateUtil.getLastMinute());
                }
            }
        }
    }

    /**
     * Runs after each pushed sample once 250 are queued. A new rate resets the push counter and
     * must fall inside a band. The first rate r sets max 1.3r and min 0.7r, or 250 and 30 when
     * those leave 30–250. Example: 80 gives 104/56. A later 110 adds 143 to the band list but is
     * dropped as above 104, and the next accepted rate widens max to 143.
     */
    private void checkECGCalculateDone(String openId, boolean isECG) {
        if (isECG) {
            int hr = 0;
            if (TorvoroFilter.getInstance().analyseECGRTHRDone()) {
                pushTimes = 0;
                hr = TorvoroFilter.getInstance().getHeartRateRealtime();
                if (hr > -1) {
                    // Removes one entry once the list holds more than 120, so only the newest band
                    // values are kept.
                    if (hrRangeList.size() > 2 * 60) {
                        hrRangeList.remove(0);
                    }
                    if (maxRange == -1 && minRange == -1) {
                        int max = (int) (hr * 1.3);
                        if (max <= 250) {

                            int min = (int) (hr * 0.7);
                            if (min >= 30) {
                                hrRangeList.add(max);
                                maxRange = max;
                                hrRangeList.add(min);
                                minRange = min;
                            } else {
                                maxRange = 250;
                                minRange = 30;
                            }
                        } else {
                            maxRange = 250;
                            minRange = 30;
                        }

                    } else {
                        int max = (int) (hr * 1.3);
                        if (max >= maxRange && max <= 250) {
                            hrRangeList.add(max);
                        }
                        int min = (int) (hr * 0.7);
                        if (min <= minRange && min >= 30) {
                            hrRangeList.add(min);
                        }
                        //在min~max外面
                        if (hr > maxRange || hr < minRange) {
                            return;
                        }
                    }
                    for (int i = 0; i < hrRangeList.size(); i++) {
                        if (maxRange < hrRangeList.get(i)) {
                            maxRange = hrRangeList.get(i);
                        }
                        if (minRange > hrRangeList.get(i)) {
                            minRange = hrRangeList.get(i);
                        }
                    }


                    if (hr == 0) {
                        return;
                    } else if (hr > maxRange) {
                        return;
                    } else if (hr < minRange) {
                        return;
                    }
                    if (hr <= maxRange && hr >= minRange) {
                        this.hr = hr;
                    }
                    filtrationHr(this.hr);
                } else {
                    // A negative real-time rate is passed on unchanged and the pNN50 step is
                    // skipped. When no analysis is ready at all, -1 is reported.
                    filtrationHr(hr);
                    return;
                }
            } else {
                filtrationHr(-1);
            }
            //分析pNN50 HRV
            if (TorvoroFilter.getInstance().analyseECGPNN50Done()) {
                pnn50 = TorvoroFilter.getInstance().getPnn50();
            }
            // 心率，pnN50
            if (hr != 0 && pnn50 != 0) {
                String regularDate = DateUtil.check_mental_values(hr, pnn50);
                if (regularDate == null || regularDate.equals("")) {
                    stress = "-";
                } else {
                    stress = regularDate;
                }
                //计算状态分数
                int score = 100;
                // Example with floor 10 and upper 30: pNN50 5 gives (10 − 5) / 10 × 100 = 50, and
                // pNN50 20 gives (20 − 10) / 20 × 100 = 50. Above the upper bound the score stays
                // 100.
                if (pnn50 < DateUtil.pnn50_floor) {
                    score = (int) (((DateUtil.pnn50_floor - pnn50) / DateUtil.pnn50_floor) * 100);
                } else if (pnn50 >= DateUtil.pnn50_floor && pnn50 <= DateUtil.pnn50_upper) {
                    score = (int) (((pnn50 - DateUtil.pnn50_floor) / (DateUtil.pnn50_upper - DateUtil.pnn50_floor)) * 100);
                }
                callback.getPnn50(pnn50, stress, score);
            }
        }
    }

    /**
     * Adds the samples under lockPersist, the lock persistData holds while saveFrame60 splits and
     * replaces ecgList.
     */
    private void addDataToList(List<Integer> list, int[] ecg) {
        if (ecg == null) {
            return;
        }
        synchronized (lockPersist) {
            for (int i = 0; i < ecg.length; i++) {
                list.add(ecg[i]);
            }
        }
    }

    /**
     * Each sample is written twice, and values of 40000 or more are replaced by the last real
     * value. Until 504 values exist they are staged to build the first overlapping window. Every
     * 756 values a new thread baseline-filters the window at the SDK grade. It sends the middle
     * 252 filtered values to getFilterEcg and the raw last 252 to heart-rate analysis. realFlag 0
     * switches to the fake path.
     */
    private void addDataToListOnlyECG(int[] ecg, Date currDate) {
        if (TorvoroSDKUtils.getInstance().realFlag == 0) {
            addDataToListOnlyFakeECG(ecg, currDate);
            return;
        }
        synchronized (lockDrawECG) {
            if (ecg != null) {
                if (drawEcgList.size() < 504) {
                    for (int i = 0; i < ecg.length; i++) {
                        double point = ecg[i];
                        if (ecg[i] < 40000) {
                            //双帧升二阶
                            drawEcgList252.add(point);
                            drawEcgList252.add(point);
                            lastEcg = point;
                        } else {
                            drawEcgList252.add(lastEcg);
                            drawEcgList252.add(lastEcg);
                        }
                        // Checked after every value, so the staged values move as soon as 504
                        // exist: the first 252 and then all 504, giving 756 values.
                        if (drawEcgList252.size() == 504) {
                            for (int j = 0; j < 252; j++) {
                                drawEcgList.add(drawEcgList252.get(j));
                            }
                            for (int j = 0; j < drawEcgList252.size(); j++) {
                                drawEcgList.add(drawEcgList252.get(j));
                            }
                            drawEcgList252.clear();
                        }
                    }
                } else {
                    for (int i = 0; i < ecg.length; i++) {
                        double point = ecg[i];
                        if (ecg[i] < 40000) {
                            drawEcgList.add(point);
                            drawEcgList.add(point);
                            lastEcg = point;
                        } else {
                            drawEcgList.add(lastEcg);
                            drawEcgList.add(lastEcg);
                        }
                    }
                }
            }
            if (getIsCompute()) {
                if (drawEcgList.size() >= 756) {
                    final double[] drawEcg = new double[756];
                    if (test.size() >= 756) {
                        for (int i = 0; i < 756; i++) {
                            drawEcg[i] = test.get(i).doubleValue();
                        }
                    } else {
                        for (int i = 0; i < 756; i++) {
                            drawEcg[i] = drawEcgList.get(i);
                        }
                    }

                    // Filtering runs on a new thread for each window so the caller is not blocked.
                    // getFilterEcg is therefore called from that thread, and calculateHr uses the
                    // time of the frame that completed the window.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long time = System.currentTimeMillis();
                            double[] filterData = TorvoroFilter.getInstance().filterBaseline(drawEcg, TorvoroSDKUtils.getInstance().grade);
                            System.out.println("88888888888:    滤波时间3:" + (System.currentTimeMillis() - time) + " grade:" + TorvoroSDKUtils.getInstance().grade);
                            if (filterData != null && filterData.length >= 756) {
                                int[] data = new int[252];
                                for (int i = 252; i < 504; i++) {
                                    data[i - 252] = (int) filterData[i];
                                }
                                callback.getFilterEcg(data);
                                int data2[] = new int[252];

                                long time2 = System.currentTimeMillis();
                                for (int i = 504; i < 756; i++) {
                                    data2[i - 504] =
                                            (int) drawEcg[i];
                                }
                                calculateHr(data2, currDate);
                                System.out.println("88888888888:    计算心率时间2:" + (System.currentTimeMillis() - time2));
                            }
                        }
                    }).start();
                    // Keeps the last 504 values, so the next window overlaps this one by two
                    // thirds. The override list is shifted in the same way.
                    drawEcgList = new ArrayList<>(drawEcgList.subList(252, drawEcgList.size()));
                    if (test.size() >= 252) {
                        test = new ArrayList<>(test.subList(252, test.size()));
                    }
                }
            } else {
                if (drawEcgList.size() >= 756) {
                    drawEcgList = new ArrayList<>(drawEcgList.subList(252, drawEcgList.size()));
                }
            }
        }
    }

    /**
     * Used when realFlag is 0. There is no staging, and windows are 250 values without overlap.
     * The filtered output comes from TorvoroFilter.getAlgoOutputECG, not from filtering this
     * window, and the 250 window values go to heart-rate analysis. When computation is off, 250
     * values are trimmed once 750 have built up.
     */
    private void addDataToListOnlyFakeECG(int[] ecg, Date currDate) {
        synchronized (lockDrawECG) {
            if (ecg != null) {
                for (int i = 0; i < ecg.length; i++) {
                    double point = ecg[i];
                    if (ecg[i] < 40000) {
                        //双帧升二阶
                        drawEcgList.add(point);
                        drawEcgList.add(point);
                        lastEcg = point;
                    } else {
                        drawEcgList.add(lastEcg);
                        drawEcgList.add(lastEcg);
                    }
                }
            }
            if (getIsCompute()) {
                if (drawEcgList.size() >= 250) {
                    final double[] drawEcg = new double[250];
                    if (test.size() >= 250) {
                        for (int i = 0; i < 250; i++) {
                            drawEcg[i] = (int) test.get(i).doubleValue();
                        }
                    } else {
                        for (int i = 0; i < 250; i++) {
                            drawEcg[i] = drawEcgList.get(i).doubleValue();
                        }
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            System.currentTimeMillis();
                            if (drawEcg != null && drawEcg.length >= 250) {
                                double[] algoOutputECG = TorvoroFilter.getInstance().getAlgoOutputECG();
                                int data[] = new int[250];
                                for (int i = 0; i < algoOutputECG.length; i++) {
                                    data[i] = (int) algoOutputECG[i];
                                }
                                callback.getFilterEcg(data);
                                int data2[] = new int[250];
                                long time2 = System.currentTimeMillis();
                                for (int i = 0; i < 250; i++) {
                                    data2[i] =
                                            (int) drawEcg[i];
                                }
                                calculateHr(data2, currDate);
                                System.out.println("88888888888:    计算心率时间2:" + (System.currentTimeMillis() - time2));
                            }
                        }
                    }).start();
                    for (int i = 0; i < 250; i++) {
                        drawEcgList.remove(0);
                    }
                    if (test.size() >= 250) {
                        for (int i = 0; i < 250; i++) {
                            test.remove(0);
                        }
                    }
                }
            } else {
                if (drawEcgList.size() >= 750) {
                    for (int i = 0; i < 250; i++) {
                        drawEcgList.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Type 3 variant used by the queue consumer. Real samples are scaled by 2.2 before doubling,
     * staging is checked once per frame, and filtering runs on the calling thread. The filtered
     * middle 252 values, not raw ones, go to getFilterEcg and heart-rate analysis. After sliding
     * by 252 it calls itself with null while another full window remains.
     */
    private void addDataToListOnlyECG3(int[] ecg, Date currDate) {
        synchronized (lockDrawECG) {
            if (ecg != null) {
                if (drawEcgList.size() < 504) {
                    for (int i = 0; i < ecg.length; i++) {
                        double point = ecg[i];
                        if (ecg[i] < 40000) {
                            point = ecg[i] * 2.2;
                        }
                        if (ecg[i] < 40000) {
                            //双帧升二阶
                            drawEcgList252.add(point);
                            drawEcgList252.add(point);
                            lastEcg = point;
                        } else {
                            drawEcgList252.add(lastEcg);
                            drawEcgList252.add(lastEcg);
                        }
                    }
                    if (drawEcgList252.size() == 504) {
                        for (int j = 0; j < 252; j++) {
                            drawEcgList.add(drawEcgList252.get(j));
                        }
                        for (int j = 0; j < drawEcgList252.size(); j++) {
                            drawEcgList.add(drawEcgList252.get(j));
                        }
                        drawEcgList252.clear();

                    }
                } else {
                    for (int i = 0; i < ecg.length; i++) {
                        double point = ecg[i];
                        if (ecg[i] < 40000) {
                            point = ecg[i] * 2.2;
                        }
                        if (ecg[i] < 40000) {
                            //双帧升二阶
                            drawEcgList.add(point);
                            drawEcgList.add(point);
                            lastEcg = point;
                        } else {
                            drawEcgList.add(lastEcg);
                            drawEcgList.add(lastEcg);
                        }
                    }
                }
            }
            if (getIsCompute()) {
                if (drawEcgList.size() >= 756) {
                    double[] drawEcg = new double[756];
                    for (int i = 0; i < 756; i++) {
                        drawEcg[i] = (drawEcgList.get(i).doubleValue());
                    }

                    long timeAll = System.currentTimeMillis();
                    double[] filterData = TorvoroFilter.getInstance().filterBaseline(drawEcg, TorvoroSDKUtils.getInstance().grade);
                    if (filterData != null && filterData.length >= 756) {
                        int data2[] = new int[252];
                        for (int i = 252; i < 504; i++) {
                            data2[i - 252] =
                                    (int) filterData[i];
                        }
                        System.out.println("88888888888:    滤波时间:" + (System.currentTimeMillis() - timeAll));
                        System.currentTimeMillis();
                        callback.getFilterEcg(data2);
                        timeAll = System.currentTimeMillis();
                        calculateHr(data2, currDate);

                        System.out.println("88888888888:    计算心率时间:" + (System.currentTimeMillis() - timeAll));
                        System.currentTimeMillis();
                    } else {
                        System.out.println("88888888888:    没計算出来:");
                    }
                    for (int i = 0; i < 252; i++) {
                        drawEcgList.remove(0);
                    }
                    if (drawEcgList.size() >= 756) {
                        addDataToListOnlyECG3(null, currDate);
                    }
                }
            } else {
                if (drawEcgList.size() >= 756) {
                    for (int i = 0; i < 252; i++) {
                        drawEcgList.remove(0);
                    }
                }
            }
        }
    }

    private void setLastRecordedStep(int mLastStep, Date currentStepDate) {
        mLastRecordedStep = mLastStep;
        mLastRecordedStepDate = currentStepDate;
    }

    /**
     * Adds the new value and then removes entries from the head until at most 10 remain.
     */
    private void addToHistoryStepCount(int value) {
        historyStepCounts.offer(value);
        int currentSize = historyStepCounts.size();
        int sizeToRemove = currentSize - 10; //only need to keep 10 history step counts
        for (int i = 0; i < sizeToRemove; i++) {
            historyStepCounts.poll();
        }
    }

    /**
     * Integer mean of the kept counts, or 0 when there are none.
     */
    private int averageHistoryStepCount() {
        if (historyStepCounts.size() == 0) {
            return 0;
        } else {
            int sum = 0;
            for (Integer count : historyStepCounts) {
                sum += count.intValue();
            }

            return sum / historyStepCounts.size();
        }
    }

    /**
     * Turns the device's running step counter into the user's total kept by StepCountManager. With
     * isTodayFirstConnect set, it seeds the manager and resets calories. Otherwise it rejects
     * implausible jumps, discounts changes while lying down, moves the base when the counter
     * restarts, and reports changed totals and calories to the callback.
     */
    private void checkStepAndCalories(byte[] stepData) {
        int step[] = new int[1];
        if (deviceType == 1 || deviceType == 2 || deviceType == 11) {
            step[0] = Program.getStepMI(stepData);
        } else {
            step[0] = Program.getStepLp(stepData);
        }
        mLastStep = step[0];
        if (isTodayFirstConnect) {
            if (step[0] != 0) {
                mStepCountManager.setStepCount(step[0]);
                mStepCountManager.reset();
            } else {
                mStepCountManager.setStepCountBase(-mStepCountManager.getStepCount());
            }
            mStepCountManager.setLastStepDate(DateUtil.getLastMinute());
            this.step = mStepCountManager.getLastStepCount();
            callback.getStep(this.step);
            TorvoroFilter.getInstance().resetCalories();
            caloriesG = TorvoroFilter.getInstance().getCalories();
            calories = caloriesG;
            callback.getCalories(calories);
            isTodayFirstConnect = false;
        } else {
            Date currentStepDate = DateUtil.getLastMinute();
            // the first step notification is not recorded (counted to 0), we use this to get the base step count
            if (mLastRecordedStep == 0) {
                setLastRecordedStep(step[0], currentStepDate);
                return;
            }
            if (step[0] > mLastRecordedStep) { // device running
                // The allowed rise is (elapsed seconds + 1) × 6. Example: after 2 s up to 18 steps
                // are accepted. A jump of 25 (under 40) becomes the new recorded count, while a
                // jump of 50 keeps the old count and only updates the time. Either way nothing is
                // reported this time.
                if (step[0] - mLastRecordedStep > ((currentStepDate.getTime() - mLastRecordedStepDate.getTime()) / 1000 + 1) * 6) {
                    if (step[0] - mLastRecordedStep < 40) {
                        // 1 second interval max: 7 step/s ===> 6 step/s
                        setLastRecordedStep(step[0], currentStepDate);
                    } else {
                        setLastRecordedStep(mLastRecordedStep, currentStepDate);
                    }
                    return;
                } else {
                    setLastRecordedStep(step[0], currentStepDate);
                }
            } else if (step[0] < mLastRecordedStep) { // device reset
                // After the counter restarts, a new value larger than the allowed rise is ignored.
                // A small value is accepted as the restarted count.
                if (step[0] > ((currentStepDate.getTime() - mLastRecordedStepDate.getTime()) / 1000 + 1) * 6) {
                    // 1 second interval max: 7 step/s ===> 6 step/s
                    setLastRecordedStep(mLastRecordedStep, currentStepDate);
                    return;
                } else {
                    setLastRecordedStep(step[0], currentStepDate);
                }
            } else {
                setLastRecordedStep(step[0], currentStepDate);
            }
            if (step[0] != copyOfCurrentStepCount) {
                if (copyOfCurrentStepCount != -1) {
                    // Posture codes 23–27 are the range checkAccelCalculateDone reports as lying.
                    if (posture >= 23 && posture <= 27) {
                        // 躺下状态时计数器的变化不计入步数
                        int delta = step[0] - copyOfCurrentStepCount;
                        mStepCountManager.setStepCountBase(mStepCountManager.getStepCountBase() - delta);
                    }
                }

                copyOfCurrentStepCount = step[0];
            }

            if (step[0] == 0) {
                return;
            }

            if (step[0] != lastCurrentStepCount) {
                addToHistoryStepCount(step[0]);
            }
            lastCurrentStepCount = step[0];

            // jump change in step count 20% more than historical average, but average
            // counts greater than 150
            if (step[0] > averageHistoryStepCount() * 1.2F && step[0] > 150) {
                return;
            }

            Date lastDeviceDate = mStepCountManager
                    .getLastStepDate();
            // With no saved date, the manager starts from this count with base 0, and nothing is
            // reported yet.
            if (lastDeviceDate == null) {
                mStepCountManager.setLastStepDate(DateUtil.getLastMinute());
                mStepCountManager.setStepCountBase(0);
                mStepCountManager.setStepCount(step[0]);
                return;
            }
            if (step[0] == 0) {
                this.step = step[0];
                calories = 0;
                callback.getStep(step[0]);
                callback.getCalories(calories);
                return;
            }
            int lastDeviceStep = mStepCountManager.getLastStepCount();

            Date date = DateUtil.getLastMinute();
            // Same day: if base plus device count would fall below the last reported total, the
            // base is moved to that total. On a new day only the stored date changes.
            if (DateUtil.isInTheSameDay(date, lastDeviceDate)) {
                if (mStepCountManager.getStepCountBase() + step[0] < lastDeviceStep) {
                    mStepCountManager.setStepCountBase(lastDeviceStep);
                }
                mStepCountManager.setStepCount(step[0]);
            } else {
                mStepCountManager.setLastStepDate(date);
            }

            // Reports only when the total changes. Calories are computed once, on the first
            // report, by passing the whole total as a single step delta. Later reports resend that
            // value, and a total of 0 or less resets it.
            if (step_state != mStepCountManager.getLastStepCount()) {
                step_state = mStepCountManager.getLastStepCount();
                if (mStepCountManager.getLastStepCount() < 0) {
                    this.step = 0;
                    calories = 0;

                    callback.getStep(this.step);
                    callback.getCalories(calories);
                } else {
                    if (isFirstCheckStep) {
                        isFirstCheckStep = false;
                        TorvoroFilter.getInstance().pushDeltaSteps(1 * 1000, 1, mStepCountManager.getLastStepCount());
                        caloriesG = TorvoroFilter.getInstance().getCalories();
                    }
                    this.step = mStepCountManager.getLastStepCount();
                    callback.getStep(this.step);
                    calories = caloriesG;
                    callback.getCalories(calories);
                }
                if (mStepCountManager.getLastStepCount() <= 0) {
                    caloriesG = 0;
                }
            }
        }
    }

    /**
     * Types 11 and 2 hand the close to their history reader while connected. In every other case
     * ifinish gets false and null at once.
     */
    public void closeAll(Ifinish ifinish) {
        if (deviceType == 11) {
            if (readHistory11EntryUtils != null && bleState == 2) {
                readHistory11EntryUtils.closeAll(ifinish);
            } else {
                ifinish.finish(false, null);
            }
        } else if (deviceType == 2) {
            if (readHistory2EntryUtils != null && bleState == 2) {
                readHistory2EntryUtils.closeAll(ifinish);
            } else {
                ifinish.finish(false, null);
            }
        } else {
            ifinish.finish(false, null);
        }
    }

    /**
     * Only types 11 and 2 have a recorder to close, and only while connected.
     */
    public void closeRecord() {
        if (deviceType == 11) {
            if (readHistory11EntryUtils != null && bleState == 2) {
                readHistory11EntryUtils.closeRecord();
            }
        } else if (deviceType == 2) {
            if (readHistory2EntryUtils != null && bleState == 2) {
                readHistory2EntryUtils.closeRecord();
            }
        }
    }

    /**
     * Posture codes 23–27 are reported as lying and also make checkStepAndCalories discount step
     * changes.
     */
    private void checkAccelCalculateDone() {
        posture = TorvoroFilter.getInstance().getPosture();
        if (posture >= 23 && posture <= 27) {
            callback.getPos("躺下");
        } else {
            callback.getPos("站立");
        }
    }

    private void clearList() {
        ecgList.clear();
        accelList.clear();
    }

    /**
     * Converts the minute stamp with Program.coverToGTM8, keeping the original when parsing fails.
     * It writes the ECG and InfoConfig records and then the accelerometer record, asks the worker
     * to start sending that minute, and passes the folder on. The synchronized method and
     * lockPersist both keep it apart from frame appends.
     */
    private synchronized void persistData(String nowStr) {
        synchronized (lockPersist) {
            try {
                Log.d("BleConnectionService", "nowStr: " + nowStr);
                Date date = DateUtilSDF.parse(nowStr, "yyyyMMddHHmm");
                date = Program.coverToGTM8(date);
                nowStr = DateUtilSDF.format(
                        date,
                        "yyyyMMddHHmm");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            saveFrame60(nowStr, info.getOpenId() + "");
            saveFrame90(nowStr, info.getOpenId() + "");

            Log.d("BleConnectionService", "nowStr: " + nowStr);
            String folderPath = mUploadWorker.startTransmit(nowStr);
            Log.d("BleConnectionService", "path: " + folderPath);
            getUploadPath(folderPath);
            accelList.clear();
        }
    }

    /**
     * The folder goes to the client callback and, for types 11 and 2, to the active history
     * reader.
     */
    public void getUploadPath(String folderPath) {
        callback.getUploadPath(folderPath);
        if (deviceType == 11) {
            if (readHistory11EntryUtils != null) {
                readHistory11EntryUtils.getUploadPath(folderPath);
            }
        } else if (deviceType == 2) {
            if (readHistory2EntryUtils != null) {
                readHistory2EntryUtils.getUploadPath(folderPath);
            }
        }
    }

    /**
     * Dots and spaces are removed from the firmware version and the rest is read as an integer. A
     * version that does not parse, or a null one, selects Accel_Vector_21. Type 11 also passes the
     * SDK's offline start time when its recorder has no open record. Nothing is written when no
     * accelerometer samples arrived.
     */
    private void saveFrame90(String nowStr, String userId) {
        if (mUploadWorker != null && accelList.size() != 0) {
            // 固件版本低于1008时文件名为 Accel_Vector_21，否则为 Accel_Vector_22
            if (deviceType == 2) {
                try {
                    if (Integer.valueOf(deviceVersion.replaceAll("\\.", "").replaceAll(" ", "")) < 1008) {
                        mUploadWorker.submit(userId,
                                "Accel_Vector_21",
                                nowStr, accelList);
                    } else {
                        mUploadWorker.submit(userId,
                                "Accel_Vector_22",
                                nowStr, accelList);
                    }
                } catch (Exception e) {
                    mUploadWorker.submit(userId,
                            "Accel_Vector_21",
                            nowStr, accelList);
                }
            } else if (deviceType == 11) {
                String recordStartTime = null;
                if (readHistory11EntryUtils != null) {
                    if (readHistory11EntryUtils.getOpenTheRecord() <= 0) {
                        recordStartTime = TorvoroSDKUtils.getInstance().accelOfflineStartTime;
                    }
                }
                try {
                    if (Integer.valueOf(deviceVersion.replaceAll("\\.", "").replaceAll(" ", "")) < 1008) {
                        mUploadWorker.submit(userId,
                                "Accel_Vector_21",
                                nowStr, recordStartTime, accelList);
                    } else {
                        mUploadWorker.submit(userId,
                                "Accel_Vector_22",
                                nowStr, recordStartTime, accelList);
                    }
                } catch (Exception e) {
                    mUploadWorker.submit(userId,
                            "Accel_Vector_21",
                            nowStr, recordStartTime, accelList);
                }
            } else if (deviceType == 3) {
                mUploadWorker.submit(userId,
                        "Accel_Vector_30",
                        nowStr, accelList);
            } else {
                mUploadWorker.submit(userId,
                        "Accel_Vector",
                        nowStr, accelList);
            }
        }
    }

    /**
     * Writes the ECG record and an InfoConfig record for one minute. In measurement mode the whole
     * ecgList goes into one file named valid when at least 30 rates were collected and invalid
     * otherwise, and the measurement then ends. Otherwise exactly the first 7500 samples are
     * written and the rest carried over. With behavior 0 and no real sample, the name uses
     * behavior 3.
     */
    private void saveFrame60(String nowStr, String userId) {
        if (mUploadWorker != null) {
            InfoConfigEntry infoConfigEntry = new InfoConfigEntry();
            // 是否存在有效点（小于40000）
            boolean isLost = false;
            for (int i = 0; i < this.ecgList.size(); i++) {
                if (this.ecgList.get(i) < 40000) {
                    isLost = true;
                    break;
                }
            }
            if (measureFlag) {
                int hrTotal = 0;
                for (int i = 0; i < ecghr.size(); i++) {
                    hrTotal = hrTotal + ecghr.get(i);
                }
                int averageHr = hrTotal;
                if (ecghr.size() > 0) {
                    averageHr /= ecghr.size();
                }
                // Reports the minute, the number of rates collected and their integer mean (0 when
                // none) before the file is named.
                callback.getFileValid(nowStr, ecghr.size(), averageHr);
                if (ecghr.size() >= 30) {
                    mUploadWorker.submit(userId,
                            Program.getEcgName("ECGData", deviceType, TorvoroSDKUtils.getInstance().behavior, validMeasureFlag),
                            nowStr, ecgList);
                } else {
                    mUploadWorker.submit(userId,
                            Program.getEcgName("ECGData", deviceType, TorvoroSDKUtils.getInstance().behavior, invalidMeasureFlag),
                            nowStr, ecgList);
                }
                ecghr.clear();
                // The whole list went into the measured minute; the next minute starts empty.
                ecgList = new ArrayList<Integer>(20000);
                measureFlag = false;
                callback.getTranquillizationResult(nowStr);
            } else {
                // subEcg is a view of the old list, which is no longer appended to once ecgList
                // points at the new list holding the remainder.
                List<Integer> subEcg = ecgList.subList(0, 7500);
                ecgList = new ArrayList<Integer>(ecgList.subList(7500, ecgList.size()));
                if (TorvoroSDKUtils.getInstance().behavior == 0 && !isLost) {
                    mUploadWorker.submit(userId,
                            Program.getEcgName("ECGData", deviceType, 3, 1),
                            nowStr, subEcg);
                } else {
                    mUploadWorker.submit(userId,
                            Program.getEcgName("ECGData", deviceType, TorvoroSDKUtils.getInstance().behavior, 1),
                            nowStr, subEcg);
                }
            }

            if (isLost) {
                infoConfigEntry.setEcg(0);
            } else {
                infoConfigEntry.setEcg(1);
            }

            infoConfigEntry.setVoltage(vol);

            Log.d("TAG", "saveFrame60: " + ecgList.size());
            boolean isOfflineStartTime = false;
            if (deviceType == 11) {
                if (readHistory11EntryUtils != null) {
                    if (readHistory11EntryUtils.getOpenTheRecord() <= 0) {
                        isOfflineStartTime = true;
                    }
                }
            } else if (deviceType == 2) {
                if (readHistory2EntryUtils != null) {
                    if (readHistory2EntryUtils.getOpenTheRecord() <= 0) {
                        isOfflineStartTime = true;
                    }
                }
            }
            // The SDK's offline figures are attached only while the device cache is wanted and the
            // active history reader has no open record. Otherwise the record carries this minute
            // and -1 for both counts.
            if (TorvoroSDKUtils.getInstance().needGetDeviceCache && isOfflineStartTime) {
                infoConfigEntry.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
                infoConfigEntry.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
                infoConfigEntry.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
                mUploadWorker.submit(userId,
                        Program.getInfoConfigName("InfoConfig", 3),
                        nowStr, infoConfigEntry);
            } else {
                infoConfigEntry.setOfflineStartTime(nowStr);
                infoConfigEntry.setOfflineTotalMin(-1);
                infoConfigEntry.setOfflineUploadedMin(-1);
                mUploadWorker.submit(userId,
                        Program.getInfoConfigName("InfoConfig", 1),
                        nowStr, infoConfigEntry);
            }
        }
    }

    /**
     * ECG analysis, step counting and RSSI reports run when the SDK allows calculation, when its
     * behavior is 2, 4 or 5, or while a measurement is active.
     */
    private boolean getIsCompute() {
        return (TorvoroSDKUtils.getInstance().canCal || TorvoroSDKUtils.getInstance().behavior == 2 || TorvoroSDKUtils.getInstance().behavior == 4 || TorvoroSDKUtils.getInstance().behavior == 5) || measureFlag;
    }

    /**
     * Same condition as getIsCompute. It gates the raw ECG and impedance callbacks.
     */
    private boolean getIsCompute2() {
        return (TorvoroSDKUtils.getInstance().canCal || TorvoroSDKUtils.getInstance().behavior == 2 || TorvoroSDKUtils.getInstance().behavior == 4 || TorvoroSDKUtils.getInstance().behavior == 5) || measureFlag;
    }

    /**
     * Stops the upload timer, disconnects and closes the GATT, stops scanning and removes all
     * pending handler work. Exceptions during teardown are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploadLocalFileTimer != null) {
            uploadLocalFileTimer.cancel();
            uploadLocalFileTimer = null;
        }
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            adapter.stopLeScan(scanCallback);
            adapter = null;
        } catch (Exception e) {

        }
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Builds one command for the command characteristic. Type 0 is a fixed query, 1 and 2 switch
     * the recorder on or off with the current time, and 3 writes the account code. Each frame ends
     * with Program.getCheckSum over the whole array, computed while the last byte is still 0.
     * Other types send nothing.
     */
    private void sendFrameToRkDevice(int type) {
        GattServicesInfo gsi = getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> list = gsi
                .getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic cha = getCharacteristicByUUID(list, ServeUUID.commandUUID);
        byte[] data = null;
        if (type == 0) {//查询
            data = new byte[]{-1, 67, 0, 66};
        } else if (type == 1) {//开启离线数据
            // The start time given to openTheRecord is the same string encoded into the frame by
            // Program.recordOnCommand.
            String nowDateStr = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
            byte[] data2 = Program.recordOnCommand(nowDateStr, deviceType);
            callback.openTheRecord(nowDateStr);
            Log.d("55555555555", "打开记录器SDK: " + nowDateStr);
            data = new byte[11];
            data[0] = (byte) 0xff;
            data[1] = (byte) 0x41;
            data[2] = (byte) 0x03;
            data[3] = (byte) 0x01;
            data[4] = (byte) 0x03;
            data[5] = (byte) 0xff;
            data[6] = data2[0];
            data[7] = data2[1];
            data[8] = data2[2];
            data[9] = data2[3];
            data[10] = Program.getCheckSum(data);
        } else if (type == 2) {//关闭离线数据
            String nowDateStr = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
            byte[] data2 = Program.recordOnCommand(nowDateStr, deviceType);
            data = new byte[11];
            data[0] = (byte) 0xff;
            data[1] = (byte) 0x41;
            data[2] = (byte) 0x03;
            data[3] = (byte) 0x00;
            data[4] = (byte) 0x03;
            data[5] = (byte) 0xff;
            data[6] = data2[0];
            data[7] = data2[1];
            data[8] = data2[2];
            data[9] = data2[3];
            data[10] = Program.getCheckSum(data);
            Log.d("55555555555", "关闭记录开关: ");
        } else if (type == 3) {
            // 账户编码左侧补0至10位后写入设备
            String clientId;
            if (info.getAccountCode().length() < 10) {
                String clientId0 = null;
                for (int i = 0; i < 10 - info.getAccountCode().length(); i++) {
                    if (clientId0 == null) {
                        clientId0 = "0";
                    } else {
                        clientId0 += "0";
                    }
                }
                clientId = clientId0 + info.getAccountCode();
            } else {
                clientId = info.getAccountCode();
            }
            // Only the first 10 bytes are sent. Example: account code 12345 becomes 0000012345,
            // and a longer code is cut to its first 10 characters.
            byte[] clientIds = clientId.getBytes();
            data = new byte[14];
            data[0] = (byte) 0xff;
            data[1] = (byte) 0x40;
            data[2] = (byte) 0x0a;
            data[3] = clientIds[0];
            data[4] = clientIds[1];
            data[5] = clientIds[2];
            data[6] = clientIds[3];
            data[7] = clientIds[4];
            data[8] = clientIds[5];
            data[9] = clientIds[6];
            data[10] = clientIds[7];
            data[11] = clientIds[8];
            data[12] = clientIds[9];
            data[13] = Program.getCheckSum(data);
            Log.d("55555555555", "写入用户标记: ");
        }
        if (cha != null && data != null) {
            writeFrame(cha, data);
        }
    }


    /**
     * Sets the value and queues a write. It returns false when the connection or characteristic is
     * missing, or when the stack refuses the write, as Android does while another GATT operation
     * is pending. Completion arrives later in onCharacteristicWrite.
     */
    public boolean writeFrame(BluetoothGattCharacteristic cha,
                              byte[] data) {
        StringBuilder builder2 = new StringBuilder();
        for (byte data2 : data) {
            builder2.append(String.format("%02X", data2) + " ");
        }
        if (mBluetoothGatt == null || cha == null || data == null) {
            System.out.println("================writeFrame============== mBluetoothGatt == null: " + (cha != null ? cha.getUuid() : null) + " builder.toString():" + builder2.toString());
            return false;
        }
        cha.setValue(data);
        boolean s = mBluetoothGatt.writeCharacteristic(cha);
        System.out.println("================writeFrame==============: " + s + " uuid" + cha.getUuid() + " builder.toString():" + builder2.toString());
        return s;
    }

    /**
     * Type 3 frames carry their sequence number at index 1.
     */
    private byte getSeqNoLp(byte[] byteData) {
        return byteData[1];
    }

    private void setConfig(int type, int config) {
        byte[] data = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x00, 0x01, 0x01, 0x01, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        if (type == 1)
            data[4] = (byte) (config);
        if (type == 2)
            data[5] = (byte) (config);
        if (type == 3)
            data[6] = (byte) (config);
        if (type == 4)
            data[7] = (byte) (config);
        if (type == 5)
            data[8] = (byte) (config);
        if (type == 6)
            data[9] = (byte) (config);
        if (type == 7)
            data[10] = (byte) (config);
        if (type == 8)
            data[11] = (byte) (config);
        writeFrame(writeCharacteristic, data);
    }

    private void queryUpdate() {
        byte[] data = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x00, 0x01, 0x03, 0x03, 0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        writeFrame(writeCharacteristic, data);
    }

    /**
     * Reads the update file from external storage in 13-byte chunks. Each chunk is read into a new
     * zero-filled array, so a short last chunk ends in zeros. Every chunk is sent as a numbered
     * frame, followed by the finish command. Read errors are printed and the chunks read so far
     * are still sent.
     */
    private void updateDevice() {
        File file = new File(Environment
                .getExternalStorageDirectory().toString()
                + File.separator + "WecardioLog.txt");
        list.clear();
        try {
            byte[] data = new byte[13];
            FileInputStream fis = new FileInputStream(file);
            while (fis.read(data) != -1) {
                list.add(data);
                data = new byte[13];
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < list.size(); i++) {
            updating(i);
        }
        finishUpdate();
    }

    /**
     * Layout: marker byte, 16-bit big-endian frame index, 13 data bytes, then 4 bytes of CRC32.
     * The CRC is updated with all 20 bytes while bytes 16–19 are still zero, and it keeps
     * accumulating across every frame sent.
     */
    private void updating(int i) {
        byte[] data = new byte[20];
        byte[] data2 = list.get(i);
        data[0] = (byte) 0x6a;
        data[1] = (byte) (i / 256);
        data[2] = (byte) (i % 256);
        data[3] = data2[0];
        data[4] = data2[1];
        data[5] = data2[2];
        data[6] = data2[3];
        data[7] = data2[4];
        data[8] = data2[5];
        data[9] = data2[6];
        data[10] = data2[7];
        data[11] = data2[8];
        data[12] = data2[9];
        data[13] = data2[10];
        data[14] = data2[11];
        data[15] = data2[12];
        crc.update(data);

        // CRC 值按高位到低位拆成4个字节
        long cr = crc.getValue();

        // Example: CRC 0x12345678 gives bytes 12, 34, 56, 78, highest first.
        long residue = 0;
        residue = (cr / 256) / 256 / 256;
        cr = cr - residue * (256) * (256) * (256);
        data[16] = (byte) residue;

        residue = (cr / 256) / 256;
        cr = cr - residue * (256) * (256);
        data[17] = (byte) residue;

        residue = cr / 256;
        cr = cr - residue * (256);
        data[18] = (byte) residue;

        residue = cr;
        data[19] = (byte) residue;
        writeFrame(writeCharacteristic, data);
    }

    private void finishUpdate() {
        byte[] data = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x00, 0x01, 0x05, 0x05, 0x05, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        writeFrame(writeCharacteristic, data);
    }

    /**
     * Types 2 and 11 start the DFU library's service with the zip file and register for its
     * progress events. Type 3 sends the twenty-0x05 upgrade trigger, drops the link and
     * reconnects. onServicesDiscovered then starts Ota30 if discovery follows within 6 s.
     */
    public void upgradeDevice2(File file) {
        if (deviceType == 2 || deviceType == 11) {
            if (mBluetoothGatt == null) {
                return;
            }
            Uri path = Uri.fromFile(file);
            final DfuServiceInitiator starter = new DfuServiceInitiator(mBluetoothGatt.getDevice().getAddress()).setDeviceName(mBluetoothGatt.getDevice().getName())
                    .setKeepBond(false).setForceDfu(false)
                    .setPacketsReceiptNotificationsEnabled(false)
                    .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE).setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            starter.setZip(path, path.getPath());
            starter.start(getApplicationContext(), DfuService.class);
            System.out.println("info : " + path.getPath());
            DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        } else if (deviceType == 3) {
            // 通知设备进入升级模式后重连，连接成功后开始 OTA
            isOta = true;
            lodTime = System.currentTimeMillis();
            otaFile = file;
            byte[] isNordic = new byte[20];
            for (int i = 0; i < 20; i++) {
                isNordic[i] = 0x05;
            }
            displayGattServices39(hierarchicalGattCharList, isNordic);
            bleState = 0;
            callback.getBleState(0);
            reastOncreat();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            goToConnect(device);
        }
    }

    /**
     * Runs the type 3 upgrade over the current connection. Progress is reported as an integer
     * percentage, for example 60 of 240 gives 25. Reaching the total allows one automatic rescan
     * for when the device restarts.
     */
    public void upgradeDevice3(File file) {
        ota30 = new Ota30();
        ota30.start(mBluetoothGatt, hierarchicalGattCharList, device, gattServicesInfo, new Ota30.Progress() {
            @Override
            public void dfuProgress(int p1, int p2) {
                callback.dfuProgress((p1 * 100) / p2);
                if (p1 == p2) {
                    reconnectionNumber = 1;
                }
            }

            @Override
            public void dfuStarting() {
                callback.dfuStarting();
            }

            @Override
            public void dfuError(String error) {
                BleConnectionService.this.dfuError(error);
                ota30 = null;
            }
        }, file);
    }

    /**
     * Clears the pending upgrade flag so a later discovery runs normal setup, then reports the
     * error.
     */
    private void dfuError(String error) {
        isOta = false;
        callback.dfuError(error);
    }

    /**
     * Passes the DFU library's start, progress percentage, completion and error events to the
     * callback. All other events are only logged.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            System.out.println("dfu progress : connecting");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            System.out.println("dfu progress : starting");
            callback.dfuStarting();
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            System.out.println("dfu progress : mode");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            System.out.println("dfu progress : validating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            System.out.println("dfu progress : disconnecting");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            callback.dfuComplete();
            System.out.println("dfu progress : completed");
        }


        @Override
        public void onDfuAborted(String deviceAddress) {
            System.out.println("dfu progress : aborted");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            System.out.println("dfu progress : progress changed " + percent);
            callback.dfuProgress(percent);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            dfuError(message);
            System.out.println("dfu progress : error");
        }
    };


    /**
     * Decides whether a scan result is the device for the stored mac. The client supplies it
     * through setContains.
     */
    public interface Contains {
        boolean contains(BluetoothDevice device, String mac);
    }

    // 过滤异常心率：超出范围或设备报告心电异常时返回 -3
    public void filtrationHr(int hr) {
        // Examples: 25 becomes -3 and 0 stays 0. 130 becomes -3 when the history reader reports an
        // ECG error. During a measurement, positive values are stored for the file's average, at
        // most 60 of them.
        int newHr = hr;
        if (hr >= 200 || hr > 0 && hr <= 30) {
            newHr = -3;
        }
        boolean isLostMiErrorEcg = false;
        if (deviceType == 11) {
            if (readHistory11EntryUtils != null) {
                isLostMiErrorEcg = readHistory11EntryUtils.getLostMiErrorEcg();
            }
        } else if (deviceType == 2) {
            if (readHistory2EntryUtils != null) {
                isLostMiErrorEcg = readHistory2EntryUtils.getLostMiErrorEcg();
            }
        }
        if (isLostMiErrorEcg && hr > 120) {
            newHr = -3;
        }
        if (newHr > 0) {
            if (measureFlag) {
                if (ecghr.size() < 60) {
                    ecghr.add(newHr);
                }
            }
        }
        Log.d("测试hr", "filtrationHr: " + newHr);
        callback.getHr(newHr);
    }

    /**
     * Limits the progress: once timestamp reaches sum, sum is reported for both values. Otherwise
     * sum and timestamp are passed unchanged.
     */
    public void upDateTransfer(long timestamp, long sum) {
        if (timestamp >= sum) {
            SDUtils.logToSDCard("\n", SDUtils.TimeLogTest, true);
            localTransProgress(sum, sum);
        } else {
            localTransProgress(sum, timestamp);
        }
    }

    private void localTransProgress(long sum, long timestamp) {
        callback.localTransProgress(sum, timestamp);
    }

    /**
     * Resets per-connection state after a disconnect or failed connect. It sets state 0, resets
     * the first-notification log flags and offline state, stops and drops the history readers, and
     * clears the firmware version and serial. If a reconnection is still allowed, one is used up
     * and a new scan starts.
     */
    public void relieve() {
        bleState = 0;
        reastOncreat();

        ecgUUID = true;
        commandUUID = true;
        historyEcgUUID = true;
        historyXYZUUID = true;
        historyBatteryLevelUUID = true;
        setOffState(0);
        if (readHistory2EntryUtils != null) {
            // 当连接异常时，停止继续读取设备历史记录 ，防止堵塞消息队列
            readHistory2EntryUtils.stop();
            readHistory2EntryUtils = null;
        }
        if (readHistory11EntryUtils != null) {
            // 当连接异常时，停止继续读取设备历史记录 ，防止堵塞消息队列
            readHistory11EntryUtils.stop();
            readHistory11EntryUtils = null;
        }
        deviceVersion = null;
        TorvoroSDKUtils.getInstance().setDeviceSn("");
        TorvoroSDKUtils.getInstance().setDeviceVersion("");
        if (readHistory3EntryUtils != null) {
            // 当连接异常时，停止继续读取设备历史记录 ，防止堵塞消息队列
            readHistory3EntryUtils.stop();
            readHistory3EntryUtils = null;
        }
        if (reconnectionNumber != 0) {
            reconnectionNumber--;
            startScan();
        }
    }

    /**
     * Stores the value in the SDK singleton and reports it to the client.
     */
    public void setOffState(int offState) {
        TorvoroSDKUtils.getInstance().offState = offState;
        callback.setOffState(TorvoroSDKUtils.getInstance().offState);
    }

    /**
     * Replaces the override samples used by the chart windows.
     */
    public void test(List<Integer> list) {
        test.clear();
        test.addAll(list);
    }

    /**
     * Takes one partial wake lock on the first call. Later calls do nothing while the lock object
     * exists.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    private void startConnectionCheckTimer() {
    }

    public void getFirmVersion(int deviceTypeI) {
        getFirmVersionHandler(deviceTypeI);
    }

    public void reastOncreat() {
    }

    /**
     * Acts on the adapter turning off or being off. The previous-state check lets only the first
     * broadcast of that sequence close a live connection. ACL intents have neither extra, so both
     * default to STATE_OFF and the check ignores them.
     */
    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            if ((state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)) {
                if (bleState == 2 && previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
                    // 修改连接状态为断开
                    bleState = 0;
                    System.out.println("TorvoRoSdk:连接状态：" + bleState);
                    closeDevice();
                }
            }
        }
    };

    /**
     * Called on the Bluetooth stack's binder threads. It drives setup after connecting and routes
     * every read result and notification.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Counts received history frames, wrapping at 100000; it appears only in log output.
        private int number = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            System.out.println("TorvoRoSdk:" + "连接状态：" + newState);
            // Any state change cancels the 10 s connect timeout.
            handler.removeCallbacks(connectTimeoutRunnable);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isFirst = true;
                isFirstPoint = true;
                // Starting at 700 makes the first battery read happen after 50 frames.
                mDataCount = 700;
                characteristicList.clear();
                voltageList.clear();
                Log.d("00000000000", "已连接: " + bleState);
                // A connection that arrives after closeDevice has reset the state is closed at
                // once.
                if (bleState == 0) {
                    closeDevice();
                    return;
                }
                TorvoroSDKUtils.getInstance().offlineStartTime = "";
                TorvoroSDKUtils.getInstance().offlineUploadedMin = -1;
                TorvoroSDKUtils.getInstance().offlineTotalMin = -1;
                TorvoroSDKUtils.getInstance().setDeviceSn(gatt.getDevice().getName());
                bleState = 2;//连接成功
                // The first matching substring of the advertised name picks type 3, 2 or 11, with
                // a history reader whose variant depends on packageNameType. Any other name gives
                // type 1.
                if (gatt.getDevice().getName().contains("FT-ECG")) {
                    deviceType = 3;
                } else if (gatt.getDevice().getName().contains("YY")) {
                    deviceType = 2;
                    if (readHistory2EntryUtils == null) {
                        if (packageNameType == 0) {
                            readHistory2EntryUtils = new ReadHistory2EntryYunYouUtils(BleConnectionService.this, deviceType);
                        } else {
                            readHistory2EntryUtils = new ReadHistory2EntrySleepUtils(BleConnectionService.this, deviceType);
                        }
                    }
                } else if (gatt.getDevice().getName().contains("mi-rhythm")) {
                    deviceType = 11;
                    if (readHistory11EntryUtils == null) {
                        if (packageNameType == 0) {
                            readHistory11EntryUtils = new ReadHistory11EntryYunYouUtils(BleConnectionService.this, deviceType);
                        } else {
                            readHistory11EntryUtils = new ReadHistory11EntrySleepUtils(BleConnectionService.this, deviceType);
                        }
                    }
                } else {
                    deviceType = 1;
                }
                Log.d("getFirmVersion", "TorvoRoSdk获取到deviceType: " + deviceType);
                // Service discovery waits 500 ms after connecting. If the GATT was closed in the
                // meantime, the state is reset and reported instead.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.discoverServices();
                        } else {
                            relieve();
                            callback.getBleState(0);
                            reastOncreat();
                        }
                    }
                }, 500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                relieve();
                synchronized (gattLock) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }
            }
            // The resulting state is reported for every transition, including 0 after a
            // disconnect.
            callback.getBleState(bleState);
            reastOncreat();
        }

        // Type 3 first requests an MTU of 241, so 238-byte history frames fit in one packet. Right
        // after an upgrade trigger it starts Ota30 2 s later; otherwise it lowers the connection
        // priority. The normal paths then read the firmware version through a resend helper with
        // setMaxInda(10) until deviceVersion is set. GattServices runs only if discovery
        // succeeded.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            if (deviceType == 3) {
                boolean gat = gatt.requestMtu(241);
                System.out.println("TorvoRoSdk:" + "协商mtu：241 结果" + gat);
                long newLod = System.currentTimeMillis();
                if (isOta && newLod - lodTime < 6000) {
                    isOta = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                upgradeDevice3(otaFile);
                            }
                        }
                    }, 2000);

                } else {
                    gat = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                    System.out.println("TorvoRoSdk:" + "协商CONNECTION_PRIORITY_LOW_POWER： 结果" + gat);
                    BluetoothOrderResendUtils thread = new BluetoothOrderResendUtils();
                    thread.setMaxInda(10);
                    thread.orderResendThread(new BluetoothOrderResendUtils.OrderResend() {
                        @Override
                        public void start() {

                        }

                        @Override
                        public void send() {
                            getFirmVersionHandler(1);
                        }

                        @Override
                        public boolean isSend() {
                            return deviceVersion != null;
                        }

                        @Override
                        public void finish(boolean is) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                GattServices();
                            }
                        }
                    });
                }
            } else {
                BluetoothOrderResendUtils thread = new BluetoothOrderResendUtils();
                thread.setMaxInda(10);
                thread.orderResendThread(new BluetoothOrderResendUtils.OrderResend() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void send() {
                        getFirmVersionHandler(1);
                    }

                    @Override
                    public boolean isSend() {
                        return deviceVersion != null;
                    }

                    @Override
                    public void finish(boolean is) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            GattServices();
                        }
                    }
                });
            }
        }


        // Values from the 2A39 characteristic are type 3 history data. A 20-byte 0x07 frame
        // restarts the listing, other 0x07 frames are listing blocks, and 0x87 or 0x89 frames of
        // 200 or 238 bytes are file data. A firmware read sets deviceVersion. Any other read
        // counts as a battery value.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            StringBuilder builder2 = new StringBuilder();
            for (byte data2 : data) {
                builder2.append(String.format("%02X", data2) + " ");
            }
            String str = builder2.toString();
            System.out.println("TorvoRoSdk结果：" + str + " status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().toString()
                        .contains("2a39")) {
                    if (data[0] == 0x07 && data.length == 20) {
                        readHistory();
                    } else if (data[0] == 0x07) {
                        resultHistoryList(data);
                    } else if ((data[0] == (byte) 0x87 || data[0] == (byte) 0x89) && (data.length == 238 || data.length == 200) && deviceType == 3) {
                        number++;
                        if (number >= 100000) {
                            number -= 100000;
                        }
                        Log.d("onCharacteristicChanged", "number: " + number);
                        readHistory3EntryUtils.receivedFrame(data);
                    }
                } else {
                    boolean isFirm = false;
                    if (characteristic.getUuid().toString()
                            .equalsIgnoreCase(ServeUUID.FirmVersionUUID)) {
                        deviceVersion = new String(characteristic.getValue());
                        Log.d("getFirmVersion", "TorvoRoSdk获取到firmVersion: " + deviceVersion);
                        isFirm = true;
                        callback.firmVersion(deviceVersion);
                        TorvoroSDKUtils.getInstance().setDeviceVersion(deviceVersion);
                    }
                    if (!isFirm) {
                        byte[] voltage = characteristic.getValue();
                        voltageList.add(Float
                                .valueOf((float) (voltage[0])));
                        // The first reading is reported alone, and readings 2–4 are only stored.
                        // Example: 80, 81, 82, 83, 84 give 410 / 5 = 82. The oldest is then
                        // dropped, so every later reading reports a new five-value mean.
                        if (voltageList.size() == 1) {
                            vol = (int) (voltage[0]);
                            callback.getVoltage(vol);
                        } else if (voltageList.size() == 5) {
                            float vs = 0;
                            for (Float reading : voltageList) {
                                vs += reading;
                            }
                            vol = (int) (vs / 5);
                            callback.getVoltage(vol);
                            voltageList.remove(0);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getValue()[1] == (byte) 0x41 && characteristic.getValue()[3] == (byte) 0x00) {
                } else if (characteristic.getValue()[1] == (byte) 0x45) {
                    byte f = characteristic.getValue()[2];
                }
            }
        }

        // Anything other than types 1, 2 and 11 goes through the frame-pattern checks below and
        // returns. Types 1, 2 and 11 are routed by characteristic UUID.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            if (deviceType != 1 && deviceType != 2 && deviceType != 11) {
                if (data[0] == (byte) 0xa5 && data.length > 20) {
                    // 前20字节全为 0xa5/0x5a 表示升级完成
                    boolean isSuccess = true;
                    for (int i = 0; i < 20; i++) {
                        if (!(data[i] == (byte) 0xa5 || data[i] == (byte) 0x5a)) {
                            isSuccess = false;
                        }
                    }
                    long newLod = System.currentTimeMillis();
                    // A matching frame counts only when more than 2 s have passed since lodTime.
                    // The upgrade trigger and every earlier status frame update lodTime, so
                    // repeats close together are ignored.
                    if (newLod - lodTime > 2000 && isSuccess) {
                        callback.dfuComplete();

                        byte[] isNordic = new byte[20];
                        for (int i = 0; i < 20; i++) {
                            isNordic[i] = 0x08;
                        }
                        displayGattServices39(hierarchicalGattCharList, isNordic);
                        // Sends the twenty-0x08 frame and allows one rescan so the restarted
                        // device is connected again.
                        reconnectionNumber = 1;
                        if (ota30 != null) {
                            ota30.succeed(true);
                            ota30 = null;
                        }
                        return;
                    }
                    lodTime = newLod;
                } else if (data[0] == 0x01 && data.length > 20) {
                    // 前20字节全为 0x01/0x10 表示升级失败
                    boolean isSuccess = true;
                    for (int i = 0; i < 20; i++) {
                        if (!(data[i] == 0x01 || data[i] == (byte) 0x10)) {
                            isSuccess = false;
                        }
                    }
                    long newLod = System.currentTimeMillis();
                    if (newLod - lodTime > 2000 && isSuccess) {
                        reconnectionNumber = 0;
                        dfuError("0");
                        if (ota30 != null) {
                            ota30.succeed(false);
                            ota30 = null;
                        }
                        return;
                    }
                    lodTime = newLod;
                } else if ((data[0] == (byte) 0x87 || data[0] == (byte) 0x89) && (data.length == 238 || data.length == 200) && deviceType == 3) {
                    number++;
                    if (number >= 100000) {
                        number -= 100000;
                    }
                    Log.d("onCharacteristicChanged", "number: " + number);
                    readHistory3EntryUtils.receivedFrame(data);
                }
                // A checksummed 10-byte frame starting 0xFF 0x50 triggers the account-code write
                // through the main-thread handler.
                if (data.length == 10 && data[0] == (byte) 0xff && data[1] == 0x50) {
                    if (data[9] == Program.getCheckSum(data)) {
                        UIUtil.setMessage(handler, 15641);
                    }
                    return;
                }
                if (data.length == 6 && data[0] == (byte) 0xff && data[1] == 0x50 && data[2] == 0x02 && data[3] == 0x41) {
                    if (data[5] == Program.getCheckSum(data)) {
                        UIUtil.setMessage(handler, 15642);
                    }
                    return;
                }
                // Frames of these lengths starting with these bytes are live ECG. They are decoded
                // directly on this callback thread by realTimeEcg, not through realTimebytes.
                if (data.length == 9
                        || data.length == 11
                        || data.length == 20
                        || data.length == 15
                        || data.length > 50) {
                    if (data[0] == (byte) 0x8a
                            || data[0] == (byte) 0x83
                            || data[0] == (byte) 0x9a
                            || data[0] == (byte) 0x93
                            || data[0] == (byte) 0xaa
                            || data[0] == (byte) 0xa3) {
                        if ((data[0] == (byte) 0x9a || data[0] == (byte) 0x93) && readHistory3EntryUtils != null) {
                            // 停止离线新版本（收到结束帧）
                            if (readHistory3EntryUtils.start == false) {
                                readHistory3EntryUtils.readHistory.closeHistoryFile();
                                readHistory3EntryUtils.stop();
                            }
                        }
                        sum++;
                        StringBuilder builder2 = new StringBuilder();
                        for (byte data2 : data) {
                            builder2.append(String.format("%02X", data2) + " ");
                        }
                        String str = builder2.toString();
                        System.out.println("TorvoRoSdk结果：" + str);
                        int sq = Program.convertByteToUnsignedInt(getSeqNoLp(data));
                        System.out.println("lost count 帧序号: " + sq + "绝对帧序号:" + (index * 256 + sq));
                        realTimeEcg(data);
                    } else if (data[0] == (byte) 0x85) {
                        // Needs at least 158 bytes. i steps by 3 and the offset is i × 3, so 17
                        // single-byte triples are read starting at bytes 2, 11, 20 and so on up to
                        // 146. The last triple is reported and byte 152 is the voltage.
                        if (data.length >= 158) {
                            for (int i = 0; i < 50; i += 3) {
                                int[] accels = new int[3];
                                int offset = i * 3;
                                accels[0] = Program.toSigned16(data[offset + 2]);
                                accels[1] = Program.toSigned16(data[offset + 3]);
                                accels[2] = Program.toSigned16(data[offset + 4]);
                                accelList.add(accels);
                            }
                            callback.getAccel((int[]) accelList.get(accelList.size() - 1));
                            vol = data[152];
                            callback.getVoltage(vol);
                            if (data.length > 158) {
                                byte resistanceCount = data[158];
                                if (resistanceCount < 79) {
                                    for (int i = 0; i < resistanceCount / 2 && i * 2 + 160 < data.length; i++) {
                                        Program.resistanceByte(data[i * 2 + 159], data[i * 2 + 160]);
                                    }
                                }
                            }
                        }
                    } else if (Program.checkUpdateReady(data)) {
                        // The Program checks are tried in order: update ready sends the whole
                        // file, and battery frames are skipped. Update finished clears the chunks,
                        // and a lost report resends that one chunk followed by the finish command.
                        updateDevice();
                    } else if (!Program.checkUpdateBattery(data)) {
                        if (Program.checkUpdateFinish(data)) {
                            list.clear();
                        } else if (Program.checkUpdateLost(data)) {
                            int seq = Program.getLostSeq(data);
                            updating(seq);
                            finishUpdate();
                        } else if (data.length > 17 && data[15] == 0x5a && data[16] == (byte) 0xa5) {
                            // 计算步数
                            if (getIsCompute()) {
                                checkStepAndCalories(data);
                            }
                            // Besides the step counter, these frames carry one acceleration
                            // sample, the values from getGronDataLp, and the voltage at byte 17.
                            int[] accels = new int[3];
                            int[] dataX = Program.getAccelerationXDataLp(data);
                            int[] dataY = Program.getAccelerationYDataLp(data);
                            int[] dataZ = Program.getAccelerationZDataLp(data);
                            accels[0] = dataX[0];
                            accels[1] = dataY[0];
                            accels[2] = dataZ[0];
                            accelList.add(accels);
                            int[] gronData = Program.getGronDataLp(data);
                            callback.getGronData(gronData);
                            vol = data[17];
                            callback.getVoltage(vol);
                        }
                    }
                }
                return;
            }

            // For types 1, 2 and 11, routing is by characteristic UUID. ECG notifications go to
            // realTimeEcg like type 3 frames.
            if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.ecgUUID)) {
                if (ecgUUID) {
                    ecgUUID = !ecgUUID;
                    SDUtils.logToSDCard("ecgUUID\n", SDUtils.TimeLogTest, true);
                }
                sum++;
                realTimeEcg(data);
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.stepUUID)) {
                if (getIsCompute()) {
                    checkStepAndCalories(data);
                }
                int[] accels = new int[3];
                // The axes are byte pairs 4–5, 6–7 and 8–9, passed to Program.bytesToInt with the
                // higher index first.
                accels[0] = Program.bytesToInt(data[5], data[4]);
                accels[1] = Program.bytesToInt(data[7], data[6]);
                accels[2] = Program.bytesToInt(data[9], data[8]);
                accelList.add(accels);
                callback.getAccel(accels);
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.batteryUUID)) {
                byte[] voltage = characteristic.getValue();
                voltageList.add(Float
                        .valueOf((float) (voltage[0])));
                if (voltageList.size() == 1) {
                    vol = (int) (voltage[0]);
                    callback.getVoltage(vol);
                } else if (voltageList.size() == 5) {
                    float vs = 0;
                    for (Float reading : voltageList) {
                        vs += reading;
                    }
                    vol = (int) (vs / 5);
                    callback.getVoltage(vol);
                    voltageList.remove(0);
                }
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.commandUUID)) {
                if (commandUUID) {
                    commandUUID = !commandUUID;
                    SDUtils.logToSDCard("commandUUID\n", SDUtils.TimeLogTest, true);
                }
                // Command replies are handled by the history reader for the connected type.
                if (deviceType == 11) {
                    readHistory11EntryUtils.resultCommand(data);
                } else if (deviceType == 2) {
                    readHistory2EntryUtils.resultCommand(data);
                }
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.historyEcgUUID)) {
                StringBuilder builder2 = new StringBuilder();
                for (byte data2 : data) {
                    builder2.append(String.format("%02X", data2) + " ");
                }
                String str = builder2.toString();
                System.out.println("TorvoRoSdk结果2：ecg " + str + "长度:" + data.length);
                if (historyEcgUUID) {
                    historyEcgUUID = !historyEcgUUID;
                    SDUtils.logToSDCard("historyEcgUUID\n", SDUtils.TimeLogTest, true);
                }
                number++;
                if (number >= 100000) {
                    number -= 100000;
                }
                Log.d("onCharacteristicChanged", "number_ecg: " + number);
                if (deviceType == 11) {
                    readHistory11EntryUtils.resultHistoryEcg(data);
                } else if (deviceType == 2) {
                    readHistory2EntryUtils.resultHistoryEcg(data);
                }
            } else if (deviceType == 11) {
                if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.history11XYZUUID)) {
                    StringBuilder builder2 = new StringBuilder();
                    for (byte data2 : data) {
                        builder2.append(String.format("%02X", data2) + " ");
                    }
                    String str = builder2.toString();
                    System.out.println("TorvoRoSdk结果2：xyz " + str + "长度:" + data.length);
                    if (historyXYZUUID) {
                        historyXYZUUID = !historyXYZUUID;
                        SDUtils.logToSDCard("historyXYZUUID\n", SDUtils.TimeLogTest, true);
                    }
                    number++;
                    if (number >= 100000) {
                        number -= 100000;
                    }
                    readHistory11EntryUtils.resultHistoryXyz(data);
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.history11BatteryLevelUUID)) {
                    StringBuilder builder2 = new StringBuilder();
                    for (byte data2 : data) {
                        builder2.append(String.format("%02X", data2) + " ");
                    }
                    String str = builder2.toString();
                    System.out.println("TorvoRoSdk结果2：vol " + str + "长度:" + data.length);
                    readHistory11EntryUtils.resultHistoryBatteryLevel(data);
                }
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.historyXYZUUID)) {
                if (historyXYZUUID) {
                    historyXYZUUID = !historyXYZUUID;
                }
                number++;
                if (number >= 100000) {
                    number -= 100000;
                }
                Log.d("onCharacteristicChanged", "number_xyz: " + number);
                readHistory2EntryUtils.resultHistoryXyz(data);
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.historyBatteryLevelUUID)) {
                if (historyBatteryLevelUUID) {
                    historyBatteryLevelUUID = !historyBatteryLevelUUID;
                }
                Log.d("onCharacteristicChanged", "number_vol: " + number);
                readHistory2EntryUtils.resultHistoryBatteryLevel(data);
            }
        }

        // RSSI is passed on only while computation is enabled.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (getIsCompute()) {
                callback.getRssi(rssi);
            }
        }

        // Drives the notification chain. On success it removes the confirmed characteristic and
        // enables the next. When none remain, it marks notifications done and sends the query
        // command 500 ms later. On failure it looks for a queued characteristic whose UUID equals
        // the descriptor's and enables it again.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("onReadRemoteRssi", "onDescriptorWrite: " + status + " characteristicList restart:" + descriptor.getUuid());
            SDUtils.logToSDCard(descriptor.getCharacteristic().getUuid() + " onDescriptorWrite:" + status + "\n", SDUtils.TimeLogTest, true);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristicList.size() > 0) {
                    //更新为当前开启的特征表
                    if (descriptor.getCharacteristic() != null) {
                        for (int i = 0; i < characteristicList.size(); i++) {
                            if (characteristicList.get(i).getUuid().equals(descriptor.getCharacteristic().getUuid())) {
                                Log.d("onReadRemoteRssi", "onDescriptorWrite: " + characteristicList.get(i).getUuid() + " characteristicList restart:" + descriptor.getCharacteristic().getUuid());
                                characteristicList.remove(i);
                                break;
                            }
                        }
                    }
                    if (characteristicList.size() > 0) {
                        setCharacteristicNotification(characteristicList.get(0), true);
                    } else {
                        isCharacteristicNotification = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendFrameToRkDevice(0);
                            }
                        }, 500);
                    }

                }
            } else {
                if (characteristicList.size() > 0) {
                    Log.d("onReadRemoteRssi", "onDescriptorWrite: " + status + " characteristicList error:" + descriptor.getUuid());
                    for (int i = 0; i < characteristicList.size(); i++) {
                        if (characteristicList.get(i).getUuid().equals(descriptor.getUuid())) {
                            Log.d("onReadRemoteRssi", "onDescriptorWrite: " + status + " characteristicList restart:" + descriptor.getUuid());
                            setCharacteristicNotification(characteristicList.get(i), true);
                            break;
                        }
                    }
                }
            }
        }

    };
}
