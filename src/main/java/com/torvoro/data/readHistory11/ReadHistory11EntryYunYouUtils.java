/*
 * Pulls recorded ECG, accelerometer (XYZ) and voltage history off a BLE recorder, cuts it into
 * one-minute files for the upload worker, and switches the recorder off and on again when reading
 * ends. resultCommand parses the device's status frame into sample totals and a record start time,
 * and setLength merges these with the progress stored as JSON under READ_HISTORY11 to pick the
 * first unfinished channel. The close order that ends XYZ starts voltage, and the one that ends
 * voltage starts ECG. Frames from resultHistoryXyz, resultHistoryBatteryLevel and resultHistoryEcg
 * are queued and drained by one single-thread worker per channel, which checks the sequence byte,
 * closes and reopens the channel from its current offset on a gap, and ends on sequence 0xFF or at
 * the device total. Every device command goes through executeOrder, a FIFO run on one thread, so
 * close-then-open pairs keep their order, and each order ends on flags that resultCommand or the
 * first new frame sets.
 */
package com.torvoro.data.readHistory11;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.torvoro.data.GattServicesInfo;
import com.torvoro.data.InfoConfigEntry;
import com.torvoro.data.SDUtils;
import com.torvoro.data.ServeUUID;
import com.torvoro.operation.TorvoroSDKUtils;
import com.torvoro.service.BleConnectionService;
import com.torvoro.utils.BluetoothOrderResendUtils;
import com.torvoro.utils.DateUtil;
import com.torvoro.utils.DateUtilSDF;
import com.torvoro.utils.Ifinish;
import com.torvoro.utils.Program;
import com.torvoro.utils.SharePreferenceUtil;
import com.torvoro.utils.ToolJson;
import com.dalmemex.broadcastReceiver.FibretManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps per-channel progress counters, frame queues, minute buffers and order flags, all shared
 * between the BLE callback methods, the three channel workers, the order thread and the XYZ
 * watchdog thread.
 */
public class ReadHistory11EntryYunYouUtils extends ReadHistory11EntryUtils {
    /**
     * Gates for incoming frames: resultHistoryEcg, resultHistoryXyz and resultHistoryBatteryLevel
     * queue frames only while the matching flag is true. instructOfflineTransmission*(true) sets
     * it again, and every close path clears it first, so frames that still arrive after a close is
     * decided are dropped instead of being mixed into the resent stream.
     */
    public boolean lostMiErrorEcg = true;
    public boolean lostMiErrorXYZ = true;
    public boolean lostMiErrorVol = true;
    /**
     * Only the values 2 and 11 change how setLastRecordEcgCount rounds the ECG resume offset; the
     * value is also passed to Program.recordOnCommand when the recorder is opened.
     */
    public int deviceType = 2;
    public static final String READ_HISTORY11 = "readHistory11";
    /**
     * Created lazily by executeOrder; its maxInda is set to 4 before each order it runs.
     */
    BluetoothOrderResendUtils bluetoothOrderResendUtils;
    /**
     * Each channel gets a pool with one thread, a SynchronousQueue and AbortPolicy, so a second
     * execute while the worker runs is rejected instead of starting a parallel consumer of the
     * same queue.
     */
    ThreadPoolExecutor offLineExecutorEcgService;
    /**
     * Non-null while an ECG worker is pending or running; the worker clears it when it exits,
     * which lets the next startTransferEcg build a fresh one.
     */
    volatile Runnable offLineEcgRunnable;
    ThreadPoolExecutor offLineExecutorXYZService;
    volatile Runnable offLineXYZRunnable;
    ThreadPoolExecutor offLineExecutorVolService;
    volatile Runnable offLineVolRunnable;


    BleConnectionService bleConnectionService;
    //更新心电
    private long frequencyEcgCount;//当前写的心电数据进度
    /**
     * One ECG minute file holds exactly this many samples (60 × 125 = 7500); minute counters in
     * ReadHistory11Entry are multiplied by it to get sample offsets.
     */
    private int frequencyEcgSampling = 60 * 125;//心电默认采样率
    /**
     * Counts accepted ECG frames and paces upDateTransfer: it fires on the first frame and then
     * every bleConnectionService.frequency frames.
     */
    private int recordEcgCount = 0;//记录心电丢包的包数
    /**
     * Sequence byte of the last accepted ECG frame; -1 lets the next frame through whatever its
     * number, which is how a reopened channel restarts the check.
     */
    private int lastLostEcgSeq = -1;//心电每次丢包的包序
    private int lostFramesEcgSum = 0;//心电丢包总数
    private int lostFramesEcgOccur = 0;//心电丢包次数
    /**
     * ECG sample offset chosen by setLength; the close order that ends voltage passes it to
     * setLastRecordEcgCount.
     */
    long lastRecordEcgCount = 0;//读取心电进度
    /**
     * Raw frames waiting for the ECG worker. resultHistoryEcg appends on the BLE callback thread
     * while the worker reads and removes index 0 on its own thread, hence the synchronized list.
     */
    List<byte[]> byteEcgs = Collections.synchronizedList(new ArrayList<>());
    /**
     * ECG samples held by the device, read from the status frame; reaching it ends the ECG
     * transfer.
     */
    private long localTotal;//本地心电点数
    //更新XYZ
    private String lostFileTime;//记录器开始时间
    /**
     * Base time for both file clocks: setLastRecordEcgCount and setLastRecordXYZCount add whole
     * minutes to it, so resultCommand must have parsed it before either runs.
     */
    private Date lostFileTimeDAll;//记录器开始时间 Date
    /**
     * Start of the ECG minute file being filled; it moves on by 60 000 ms each time a file is
     * written.
     */
    private Date lostFileTimeDEcg;//相应心电缺的分钟 Date
    private Date lostFileTimeDXYZ;//相应XYZ缺的分钟 Date
    private long frequencyXYZCount = 0;//当前写的XYZ数据进度
    /**
     * One accelerometer minute file holds 1500 samples, which is 60 frames of 25 samples.
     */
    private int frequencyXYZSampling = 25 * 60;//XYZ默认采样率
    private int recordXYZCount = 0;//记录XYZ丢包的包数
    private int lastLostXYZSeq = -1;//XYZ每次丢包的包序
    private int lostFramesXYZSum = 0;//XYZ丢包总数
    private int lostFramesXYZOccur = 0;//XYZ丢包次数
    long lastRecordXYZCount = 0;//读取XYZ进度
    List<byte[]> byteXYZs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only from the 39-byte status frame; the 28-byte frame leaves it as it was.
     */
    private long localXYZTotal;//本地XYZ点数
    //更新电量
    private int frequencyVolCount;//当前写的电量数据进度
    private float frequencyVolSampling = 1;//电量默认采样率,一分钟采样一次，一次一个字节
    private int recordVolCount = 0;//记录电量丢包的包数
    private int lastLostVolSeq = -1;//电量每次丢包的包序
    List<byte[]> byteVol = Collections.synchronizedList(new ArrayList<>());
    /**
     * Minute index (as a string) to voltage reading. addDataToECGListLostEcg looks up the current
     * ECG minute here, so a reading only reaches an InfoConfig file if voltage was read before
     * that ECG minute.
     */
    Map<String, String> mapVol = new HashMap<>();
    /**
     * Voltage readings held by the device, from the 39-byte status frame; reaching it ends the
     * voltage transfer.
     */
    private int localVolTotal;//本地电量点数
    //开关连续重传
    boolean instructOfflineTransmissionEcg = false;
    boolean instructOfflineTransmissionStartEcg = false;
    boolean instructOfflineTransmissionXYZ = false;
    boolean instructOfflineTransmissionStartXYZ = false;
    boolean instructOfflineTransmissionVol = false;
    boolean instructOfflineTransmissionStartVol = false;
    ////////////////////离线数据////////////////////////////
    private Object lockPersistEcgLost = new Object();
    /**
     * Samples still to drop before buffering resumes, so the first ECG file after a resume begins
     * exactly on a minute boundary; set by setLastRecordEcgCount.
     */
    private int calibrationEcg = 0;
    /**
     * True once any sample of the current minute is below 40000; it picks the ECGData name variant
     * and whether InfoConfig gets setEcg(1), and is reset after each file.
     */
    private boolean lodEcgListLostFallOff = false;
    boolean isStartTransferEcg = true;
    List<Integer> ecgListLost = new ArrayList<>();
    private Object lockPersistXYZLost = new Object();
    private int calibrationXYZ = 0;
    private boolean lodXYZListLostFallOff = false;
    /**
     * Each element is an int[3] holding x, y and z of one sample.
     */
    List<Object> xyzListLost = new ArrayList<>();
    /**
     * Besides the listed values, restartOffLine sets 9, stopTransfer sets 10, which makes
     * setLength and every setLastRecord*Count return at once, and stop() resets it to -1.
     */
    int transferType = -1;//0=xyz，1=电量，2=心电

    /**
     * Both are set by one 6-byte acknowledgement with data[3] == 0x41. The close and open orders
     * each clear their own flag in start(), so one acknowledgement ends only the order that is
     * running at that moment.
     */
    boolean isRestartOff = false;
    boolean isRestartOn = false;
    boolean isRestartOpenOn = false;
    /**
     * Whole-minute progress per channel for the current record plus lod* copies for the previous
     * start; written as JSON under READ_HISTORY11 by upDateReadHistory2 and startOfflineSwitch,
     * and replaced by setLength.
     */
    ReadHistory11Entry readHistory11Entry;
    /**
     * -1 until startOfflineSwitch opens the recorder and sets 0; getUploadPath increments it and
     * skips the minute increment on its first call.
     */
    private int openTheRecord = -1;
    /**
     * Time of the last accepted lostMiDataTransFinish call, used for its three-second debounce.
     */
    private long lastFinishTime = 0;
    /**
     * Orders waiting for the order thread, handled head first so that the order of executeOrder
     * calls is the order of writes to the device.
     */
    List<BluetoothOrderResendUtils.OrderResend> orderResends = new ArrayList<>();
    ExecutorService executeOrderService;
    Runnable executeOrderRunnable;
    /**
     * Seconds the XYZ watchdog has counted since it was last reset; values of 10 or more disarm
     * it.
     */
    int verifyXyzTime = 0;
    /**
     * Nothing is sent to the device here; channels start only after resultCommand receives a
     * status frame.
     */
    public ReadHistory11EntryYunYouUtils(BleConnectionService bleConnectionService,
                                         int deviceType) {
        this.bleConnectionService = bleConnectionService;
        this.deviceType = deviceType;
    }

    /**
     * @Title: startTransferEcg
     * @Description: TODO(传输心电数据)
     * @return: void
     */
    public void startTransferEcg() {
        // At most one worker per channel: a new one is built when none is pending; otherwise the
        // pending one is resubmitted only if the pool thread is idle, because frames added while
        // it runs are taken by its own loop.
        if (offLineEcgRunnable == null) {
            offLineEcgRunnable = new Runnable() {
                @Override
                public void run() {
                    // Frames are peeked, not removed, until handled; a frame left at the head when
                    // the loop breaks on a gap is dropped later by the close order's finish, which
                    // clears the queue.
                    while (byteEcgs.size() != 0) {
                        if (FibretManager.isDebug) {
                            System.out.println("22222222222ecg byteEcgs:" + "size:" + byteEcgs.size());
                        }
                        // A null entry is removed and ends this pass; any frames behind it wait
                        // for the next startTransferEcg call.
                        byte[] data = byteEcgs.get(0);
                        if (data == null) {
                            byteEcgs.remove(0);
                            break;
                        }
                        if (FibretManager.isDebug) {
                            System.out.println("22222222222ecg byteEcgs:" + "data.length:" + data.length);
                        }
                        // The sequence number is the second-to-last byte read unsigned (0..255);
                        // 0xFF marks the device's last frame.
                        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
                        if (currentSeq == 0xFF) {

                            //包序到255，传输结束
                            recordEcgCount++;
                            //心电进度改为本地存储的进度
                            frequencyEcgCount = localTotal;
                            // XYZ and voltage come before ECG in the chain started by setLength,
                            // so their progress is also pinned to the totals and upDateTransfer
                            // reports the whole transfer as done.
                            frequencyXYZCount = localXYZTotal;
                            frequencyVolCount = localVolTotal;

                            // Clearing the gate drops further ECG frames, and clearing the
                            // acknowledgement flag makes the close order wait for a fresh answer
                            // from the device.
                            lostMiErrorEcg = false;
                            instructOfflineTransmissionEcg = false;
                            // Close order: send() writes the disable frame only while connected,
                            // and isSend() turns true once resultCommand has seen the ECG
                            // acknowledgement or the link is down.
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                @Override
                                public void start() {

                                }

                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                        return;
                                    }
                                    if (FibretManager.isDebug) {
                                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令" + "Ecg: " + lostMiErrorEcg);
                                    }
                                    instructOfflineTransmissionEcg(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionEcg || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                }

                                @Override
                                public void finish(boolean b) {
                                    if (FibretManager.isDebug) {
                                        Log.d("执行Ecg run", "完毕: " + b);
                                    }
                                }
                            });
                            // Reports progress with all three counters at their totals.
                            upDateTransfer();
                            // Only with clearOff set is the end frame's data buffered and the
                            // partial last minute written; createLastECGFileEcg then restarts the
                            // recorder through restartOffLine.
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                int[] ArrayValues = Program.getECGValuesMILocal(data);
                                addDataToECGListLostEcg(ArrayValues);
                                if (FibretManager.isDebug) {
                                    Log.d("222222222222ecg", "结束传Ecg " + frequencyEcgCount);
                                    Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                }
                                byteEcgs.clear();
                                createLastECGFileEcg();
                            }
                            // Clearing the runnable before returning lets the next
                            // startTransferEcg build a fresh worker.
                            offLineEcgRunnable = null;
                            return;
                        } else {//包序连续，写入数据
                            // A frame is accepted when the total is already reached, when nothing
                            // was accepted since the last reset, when the sequence rises by one,
                            // or when it wraps from 254 to 0 (0 - 254 = -254); 255 never gets here
                            // because it ends the transfer above. Example: after 41, frame 42 is
                            // accepted, while 44 counts as a gap.
                            if (frequencyEcgCount >= localTotal || lastLostEcgSeq == -1 || (currentSeq - lastLostEcgSeq) == 1 || (currentSeq == 0 && (currentSeq - lastLostEcgSeq) == -254) || currentSeq == 0xFF) {
                                lastLostEcgSeq = currentSeq;
                                int[] ArrayValues = Program.getECGValuesMILocal(data);
                                // Progress counts decoded samples, not frames, so it stays
                                // comparable with localTotal and with the offset sent by
                                // instructOfflineTransmissionEcg(true).
                                frequencyEcgCount += ArrayValues.length;
                                if (FibretManager.isDebug) {
                                    Log.d("2222222222222222222ecg", "localTotal: " + localTotal + "frequencyEcgCount: " + frequencyEcgCount + "recordEcgCount: " + recordEcgCount + "currentSeq:" + currentSeq);
                                }
                                // Reaching the device total ends the transfer exactly as the end
                                // frame does, without waiting for sequence 0xFF.
                                if (frequencyEcgCount >= localTotal) {
                                    lostMiErrorEcg = false;
                                    recordEcgCount++;
                                    frequencyEcgCount = localTotal;
                                    frequencyEcgCount = localTotal;
                                    frequencyXYZCount = localXYZTotal;
                                    frequencyVolCount = localVolTotal;
                                    executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                        @Override
                                        public void start() {

                                        }

                                        @Override
                                        public void send() {
                                            if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                                return;
                                            }
                                            if (FibretManager.isDebug) {
                                                Log.d("2222222222222222222ecg", "发送关闭离线通道命令 Ecg: " + lostMiErrorEcg);
                                            }
                                            instructOfflineTransmissionEcg(false);
                                        }

                                        @Override
                                        public boolean isSend() {
                                            return instructOfflineTransmissionEcg || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                        }

                                        @Override
                                        public void finish(boolean b) {
                                            if (FibretManager.isDebug) {
                                                Log.d("执行 Ecgrun", "完毕: " + b);
                                            }
                                        }
                                    });
                                    upDateTransfer();
                                    if (TorvoroSDKUtils.getInstance().clearOff) {
                                        addDataToECGListLostEcg(ArrayValues);
                                        Log.d("222222222222ecg", "结束传 Ecg" + frequencyEcgCount);
                                        Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                        byteEcgs.clear();
                                        createLastECGFileEcg();
                                    }
                                    offLineEcgRunnable = null;
                                    return;
                                }
                                // With bleConnectionService.frequency 10, progress is reported
                                // after frames 1, 10, 20 and so on.
                                recordEcgCount++;
                                if (recordEcgCount == 1) {
                                    upDateTransfer();
                                } else if (recordEcgCount % bleConnectionService.frequency == 0) {
                                    upDateTransfer();
                                }
                                // Samples are buffered before the frame is removed; a full minute
                                // is uploaded from inside addDataToECGListLostEcg.
                                addDataToECGListLostEcg(ArrayValues);
                                if (byteEcgs.size() > 0) {
                                    byteEcgs.remove(0);
                                }
                            } else {//包序不连续，关闭后重新开启离线通道
                                // On a gap the channel is closed and reopened from
                                // frequencyEcgCount, the samples already taken, so the device
                                // resends from the first missing sample; the current frame stays
                                // queued until the close order's finish clears the queue.
                                lostMiErrorEcg = false;
                                instructOfflineTransmissionEcg = false;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                            return;
                                        }
                                        if (FibretManager.isDebug) {
                                            Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                                        }
                                        instructOfflineTransmissionEcg(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionEcg || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                    }

                                    @Override
                                    public void finish(boolean b) {
                                        if (FibretManager.isDebug) {
                                            Log.d("执行Ecg run", "完毕: " + b);
                                        }
                                        // Clearing the start flag makes the reopen below wait for
                                        // a frame that arrives after it, and lastLostEcgSeq = -1
                                        // lets that first frame pass the sequence check whatever
                                        // its number.
                                        instructOfflineTransmissionStartEcg = false;
                                        byteEcgs.clear();
                                        lastLostEcgSeq = -1;
                                    }
                                });
                                // Reopen order: instructOfflineTransmissionEcg(true) sets
                                // lostMiErrorEcg again, so resultHistoryEcg queues frames once
                                // more, and the first queued frame sets
                                // instructOfflineTransmissionStartEcg, which ends this order.
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                            return;
                                        }
                                        instructOfflineTransmissionEcg(true);
                                        if (FibretManager.isDebug) {
                                            Log.d("2222222222222222222ecg", "发送开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg);
                                        }
                                    }

                                    @Override
                                    public boolean isSend() {
                                        boolean isSend = instructOfflineTransmissionStartEcg || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                        if (FibretManager.isDebug) {
                                            Log.d("2222222222222222222ecg", isSend + "判断是否开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg + " " + (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED));
                                        }
                                        return isSend;
                                    }

                                    @Override
                                    public void finish(boolean b) {
                                        if (FibretManager.isDebug) {
                                            Log.d("执行Ecg run", "完毕: " + b);
                                        }
                                    }
                                });
                                if (FibretManager.isDebug) {
                                    Log.d("222222222222ecg", "补传 Ecg" + frequencyEcgCount);
                                }
                                // The worker stops here; the first frame after the reopen starts a
                                // new pass through resultHistoryEcg and startTransferEcg.
                                break;
                            }
                        }
                    }
                    offLineEcgRunnable = null;
                }
            };
            // Created once and reused for every later ECG pass.
            if (offLineExecutorEcgService == null) {
                offLineExecutorEcgService = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new SynchronousQueue(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            // Under AbortPolicy execute throws RejectedExecutionException when the single thread
            // is busy; it is ignored because the running loop takes the new frame anyway.
            try {
                offLineExecutorEcgService.execute(offLineEcgRunnable);
            } catch (Exception e) {

            }
        } else {
            // A pending runnable with an idle pool was never started or ended without clearing
            // itself, so it is submitted again.
            if (offLineExecutorEcgService.getActiveCount() == 0) {
                try {
                    offLineExecutorEcgService.execute(offLineEcgRunnable);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Appends decoded ECG samples to the minute buffer and, each time it holds 7500, uploads one
     * ECG file and one InfoConfig file stamped with lostFileTimeDEcg, then advances the clock and
     * the stored minute count. Null input is ignored.
     */
    private void addDataToECGListLostEcg(int[] ArrayValues) {
        if (ArrayValues == null) {
            return;
        }
        synchronized (lockPersistEcgLost) {
            for (int i = 0; i < ArrayValues.length; i++) {
                // Calibration samples are neither buffered nor checked against the 40000
                // threshold.
                if (calibrationEcg > 0) {
                    calibrationEcg--;
                } else {
                    int dataTemp = ArrayValues[i];
                    // One sample below 40000 marks the whole minute; the flag is only cleared when
                    // the file is written.
                    if (dataTemp < 40000) {
                        lodEcgListLostFallOff = true;
                    }
                    ecgListLost.add(dataTemp);
                }
                // The size check runs after every sample, so a file is cut exactly at 7500 samples
                // and the rest of the same array starts the next minute.
                if (ecgListLost.size() >= frequencyEcgSampling) {
                    String time = DateUtilSDF.format(lostFileTimeDEcg, "yyyyMMddHHmm");//该文件开始的时间
                    InfoConfigEntry infoConfigEntry = new InfoConfigEntry();
                    if (mapVol != null) {
                        // Voltage is looked up by the ECG minute index, which matches the keys the
                        // voltage worker writes; a missing or empty entry leaves voltage unset in
                        // InfoConfig.
                        String voltage = mapVol.get(String.valueOf(readHistory11Entry.getEcgTime()));
                        if (voltage != null) {
                            if (!voltage.equals("")) {
                                infoConfigEntry.setVoltage(Integer.valueOf(voltage));
                            }
                        }
                    }
                    // offlineUploadedMin counts minutes written including this one: ecgTime 4
                    // gives 5.
                    TorvoroSDKUtils.getInstance().offlineUploadedMin = readHistory11Entry.getEcgTime() + 1;
                    infoConfigEntry.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
                    infoConfigEntry.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
                    infoConfigEntry.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
                    // With no low sample the file gets the name built with argument 3 and
                    // InfoConfig gets setEcg(1); with any low sample it gets argument 0 and setEcg
                    // is not called.
                    if (!lodEcgListLostFallOff) {
                        infoConfigEntry.setEcg(1);//只要有落零，全部不要，除非都不落零才要
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 3, 2), time, ecgListLost);
                    } else {
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 0, 2), time, ecgListLost);
                    }
                    bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2), time, infoConfigEntry);
                    // startTransmit is called after both files for this minute are submitted, with
                    // the minute's time as its key.
                    bleConnectionService.mUploadWorker.startTransmit(time);
                    lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime() + 1000 * 60);
                    ecgListLost.clear();
                    lodEcgListLostFallOff = false;
                    readHistory11Entry.setEcgTime(readHistory11Entry.getEcgTime() + 1);
                    Log.d("2222222222222222222222", "写文件分钟数" + ": " + readHistory11Entry.getEcgTime() + "时间" + ": " + time);
                    // Stored after each file, so a later setLength resumes after the last minute
                    // written.
                    upDateReadHistory2();
                }
            }
        }
    }

    /**
     * Writes the last, partial ECG minute padded with 40000 up to 7500 samples, then restarts the
     * recorder. The pad value is not below 40000, so padding alone never marks the minute.
     * Example: 5200 buffered samples get 2300 pads; an empty buffer becomes a whole minute of
     * 40000s.
     */
    private void createLastECGFileEcg() {
        if (ecgListLost.size() < frequencyEcgSampling) {
            int size = frequencyEcgSampling - ecgListLost.size();
            for (int i = 0; i < size; i++) {
                ecgListLost.add(40000);
            }
            String time = DateUtilSDF.format(lostFileTimeDEcg, "yyyyMMddHHmm");
            InfoConfigEntry infoConfigEntry = new InfoConfigEntry();
            String voltage = mapVol.get(String.valueOf(readHistory11Entry.getEcgTime()));
            if (voltage != null) {
                if (!voltage.equals("")) {
                    infoConfigEntry.setVoltage(Integer.valueOf(voltage));
                }
            }
            TorvoroSDKUtils.getInstance().offlineUploadedMin = readHistory11Entry.getEcgTime() + 1;
            infoConfigEntry.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
            infoConfigEntry.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
            infoConfigEntry.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
            if (!lodEcgListLostFallOff) {
                infoConfigEntry.setEcg(1);//只要有落零，全部不要，除非都不落零才要
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 3, 2), time, ecgListLost);
            } else {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 0, 2), time, ecgListLost);
            }
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2), time, infoConfigEntry);
            bleConnectionService.mUploadWorker.startTransmit(time);
            lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime() + 1000 * 60);
            ecgListLost.clear();
            lodEcgListLostFallOff = false;
            readHistory11Entry.setEcgTime(readHistory11Entry.getEcgTime() + 1);
            Log.d("2222222222222222222222", "写文件分钟数" + ": " + readHistory11Entry.getEcgTime() + "电量: " + voltage + "时间" + ": " + time);
            upDateReadHistory2();
        }
        // The restart runs whether or not a partial minute was written.
        restartOffLine();
    }

    /**
     * @Title: startTransferXYZ
     * @Description: TODO(传输xyz数据)
     * @return: void
     */
    public void startTransferXYZ() {
        // Same worker pattern as startTransferEcg, for accelerometer frames of 25 samples each.
        if (offLineXYZRunnable == null) {
            offLineXYZRunnable = new Runnable() {
                @Override
                public void run() {
                    // As for ECG, the frame is removed only after it is handled, and a gap leaves
                    // it for the close order's finish to clear.
                    while (byteXYZs.size() != 0) {
                        byte[] data = byteXYZs.get(0);
                        if (data == null) {
                            byteXYZs.remove(0);
                            break;
                        }
                        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
                        if (currentSeq == 0xFF) {
                            //包序到255，传输结束
                            recordXYZCount++;
                            // Only XYZ progress is pinned here, because voltage and ECG still
                            // follow.
                            frequencyXYZCount = localXYZTotal;
                            lostMiErrorXYZ = false;
                            instructOfflineTransmissionXYZ = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                @Override
                                public void start() {

                                }

                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                        return;
                                    }
                                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令 XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                }

                                @Override
                                public void finish(boolean b) {
                                    // Once the close is answered, voltage starts from the ECG
                                    // minute count, because mapVol keys share the ECG minute
                                    // index.
                                    setLastRecordVolCount(readHistory11Entry.getEcgTime());
                                    Log.d("执行 XYZ run", "完毕: " + b);
                                }

                            });
                            upDateTransfer();
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                // Each frame carries 25 samples of 6 bytes: x, y and z from the
                                // byte pairs at offsets 6i, 6i+2 and 6i+4, the higher offset
                                // passed first to Program.bytesToInt, so a frame needs at least
                                // 150 bytes before its last two.
                                int[][] xyz = new int[25][3];
                                for (int i = 0; i < 25; i++) {
                                    xyz[i][0] = (Program.bytesToInt(data[6 * i + 1], data[6 * i]));
                                    xyz[i][1] = (Program.bytesToInt(data[6 * i + 3], data[6 * i + 2]));
                                    xyz[i][2] = (Program.bytesToInt(data[6 * i + 5], data[6 * i + 4]));
                                }
                                addDataToECGListLostXYZ(xyz);
                                Log.d("222222222222xyz", "结束传 XYZ" + frequencyXYZCount);
                                Log.d("222222222222xyz", " 丢帧发生次数XYZ：" + lostFramesXYZOccur + " 丢帧总数：" + lostFramesXYZSum + " 总帧数：" + recordXYZCount);
                                byteXYZs.clear();
                                // 10 disarms the watchdog so it does not reopen a channel whose
                                // transfer has just ended.
                                verifyXyzTime = 10;
                                createLastECGFileXYZ();
                            }
                            offLineXYZRunnable = null;
                            return;
                        } else {//包序连续，写入数据
                            // Same acceptance rule as for ECG: first frame after a reset, a step
                            // of one, or the wrap from 254 to 0.
                            if (frequencyXYZCount >= localXYZTotal || lastLostXYZSeq == -1 || (currentSeq - lastLostXYZSeq) == 1 || (currentSeq == 0 && (currentSeq - lastLostXYZSeq) == -254) || currentSeq == 0xFF) {
                                lastLostXYZSeq = currentSeq;
                                int[][] xyz = new int[25][3];
                                for (int i = 0; i < 25; i++) {
                                    xyz[i][0] = (Program.bytesToInt(data[6 * i + 1], data[6 * i]));
                                    xyz[i][1] = (Program.bytesToInt(data[6 * i + 3], data[6 * i + 2]));
                                    xyz[i][2] = (Program.bytesToInt(data[6 * i + 5], data[6 * i + 4]));
                                }
                                // xyz.length is 25, so progress moves 25 samples per frame and 60
                                // frames fill one 1500-sample minute.
                                frequencyXYZCount += xyz.length;
                                Log.d("2222222222222222222xyz", "localXYZTotalXYZ: " + localXYZTotal + "frequencyXYZCount: " + frequencyXYZCount + " currentSeq:" + currentSeq);
                                // Reaching localXYZTotal ends XYZ without waiting for the end
                                // frame; the close order's finish then starts voltage.
                                if (frequencyXYZCount >= localXYZTotal) {
                                    lostMiErrorXYZ = false;
                                    recordXYZCount++;
                                    frequencyXYZCount = localXYZTotal;
                                    executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                        @Override
                                        public void start() {

                                        }

                                        @Override
                                        public void send() {
                                            if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                                return;
                                            }
                                            Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                            instructOfflineTransmissionXYZ(false);
                                        }

                                        @Override
                                        public boolean isSend() {
                                            return instructOfflineTransmissionXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                        }

                                        @Override
                                        public void finish(boolean b) {
                                            Log.d("执行XYZrun", "完毕: " + b);
                                            setLastRecordVolCount(readHistory11Entry.getEcgTime());
                                        }
                                    });
                                    upDateTransfer();
                                    if (TorvoroSDKUtils.getInstance().clearOff) {
                                        addDataToECGListLostXYZ(xyz);
                                        Log.d("222222222222xyz", "结束传XYZ " + frequencyXYZCount);
                                        Log.d("222222222222xyz", " 丢帧发生次数XYZ：" + lostFramesXYZOccur + " 丢帧总数：" + lostFramesXYZSum + " 总帧数：" + recordXYZCount);
                                        byteXYZs.clear();
                                        verifyXyzTime = 10;
                                        // the last partial minute is written, as when the end frame arrives
                                        createLastECGFileXYZ();
                                    }
                                    offLineXYZRunnable = null;
                                    return;
                                }
                                // Pacing of progress reports follows the same rule as for ECG.
                                recordXYZCount++;

                                if (recordXYZCount == 1) {
                                    upDateTransfer();
                                } else if (recordXYZCount % bleConnectionService.frequency == 0) {
                                    upDateTransfer();
                                }
                                addDataToECGListLostXYZ(xyz);
                                if (byteXYZs.size() > 0) {
                                    byteXYZs.remove(0);
                                }
                            } else {//包序不连续，关闭后重新开启离线通道

                                // On a gap the XYZ channel is closed and reopened from
                                // frequencyXYZCount; the two orders are queued in that order and
                                // run one after the other.
                                lostMiErrorXYZ = false;
                                instructOfflineTransmissionXYZ = false;
                                BluetoothOrderResendUtils.OrderResend orderResend = new BluetoothOrderResendUtils.OrderResend() {

                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                            return;
                                        }
                                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                        instructOfflineTransmissionXYZ(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                    }

                                    @Override
                                    public void finish(boolean b) {
                                        // Clearing the start flag makes the reopen wait for a
                                        // frame sent after it, and -1 lets that frame pass the
                                        // sequence check.
                                        instructOfflineTransmissionStartXYZ = false;
                                        byteXYZs.clear();
                                        lastLostXYZSeq = -1;
                                        // The watchdog stays disarmed after this reopen until
                                        // setLastRecordXYZCount's reopen resets the counter.
                                        verifyXyzTime = 10;
                                        Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                                    }
                                };
                                executeOrder(orderResend);
                                BluetoothOrderResendUtils.OrderResend orderResend1 = new BluetoothOrderResendUtils.OrderResend() {

                                    @Override
                                    public void start() {
                                    }

                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                            return;
                                        }
                                        instructOfflineTransmissionXYZ(true);
                                        Log.d("2222222222222222222xyz", "发送开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        boolean isSend = instructOfflineTransmissionStartXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                        Log.d("2222222222222222222xyz", isSend + "判断是否开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ + " " + (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED));//开启了
                                        return isSend;
                                    }

                                    @Override
                                    public void finish(boolean b) {
                                        Log.d("执行XYZrun", "完毕: " + b);
                                    }
                                };
                                executeOrder(orderResend1);
                                break;
                            }

                        }
                    }
                    offLineXYZRunnable = null;
                }
            };
            // Created once and reused for every later XYZ pass.
            if (offLineExecutorXYZService == null) {
                offLineExecutorXYZService = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new SynchronousQueue(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            try {
                offLineExecutorXYZService.execute(offLineXYZRunnable);
            } catch (Exception e) {

            }
        } else {
            if (offLineExecutorXYZService.getActiveCount() == 0) {
                try {
                    offLineExecutorXYZService.execute(offLineXYZRunnable);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Appends accelerometer samples to the minute buffer and uploads one accelerometer file each
     * time it holds 1500, choosing the file name from the device version. accelOfflineStartTime is
     * written to the shared singleton, and setLength reads it later to tell how far XYZ got. Null
     * input is ignored after logging.
     */
    private void addDataToECGListLostXYZ(int[][] value) {
        Log.d("222222222222222", "xyzListLost: " + xyzListLost.size());
        if (value == null) {
            return;
        }
        synchronized (lockPersistXYZLost) {
            // The size check runs after every sample, so one 25-sample frame can finish one minute
            // and start the next.
            for (int i = 0; i < value.length; i++) {
                if (calibrationXYZ > 0) {
                    calibrationXYZ--;
                } else {

                    xyzListLost.add(value[i]);
                }
                if (xyzListLost.size() >= frequencyXYZSampling) {
                    TorvoroSDKUtils.getInstance().accelOfflineStartTime = DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm");//该文件开始的时间
                    try {
                        // Dots and spaces are stripped before parsing: digits reading 1007 take
                        // Accel_Vector_21 and 1008 takes Accel_Vector_22. Any exception here, such
                        // as a version with letters or a null version, falls back to
                        // Accel_Vector_21.
                        if (Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.", "").replaceAll(" ", "")) < 1008) {
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
                        } else {
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_22", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
                        }
                    } catch (Exception e) {

                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
                    }
                    bleConnectionService.mUploadWorker.startTransmit(TorvoroSDKUtils.getInstance().accelOfflineStartTime);
                    // 60 000 ms moves the clock to the next minute file.
                    lostFileTimeDXYZ = new Date(lostFileTimeDXYZ.getTime() + 1000 * 60);
                    xyzListLost.clear();
                    lodXYZListLostFallOff = false;
                    readHistory11Entry.setXyzTime(readHistory11Entry.getXyzTime() + 1);
                    //保存当前读取xyz的分钟数
                    upDateReadHistory2();
                    Log.d("222222222222222", "readHistory11Entry.getXyzTime(): " + readHistory11Entry.getXyzTime());
                }
            }
        }
    }

    /**
     * Uploads whatever is still buffered as the last accelerometer file without padding, so it may
     * hold fewer than 1500 samples, then counts it as a minute and stores progress. The same
     * version rule and fallback as in addDataToECGListLostXYZ apply.
     */
    private void createLastECGFileXYZ() {
        try {
            TorvoroSDKUtils.getInstance().accelOfflineStartTime = DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm");//该文件开始的时间
            if (Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.", "").replaceAll(" ", "")) < 1008) {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
            } else {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_22", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
            }
        } catch (Exception e) {

            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
        }

        // The buffer is cleared without the lock that addDataToECGListLostXYZ takes; both run on
        // the XYZ worker thread in the shown calls.
        xyzListLost.clear();
        readHistory11Entry.setXyzTime(readHistory11Entry.getXyzTime() + 1);
        upDateReadHistory2();

    }

    /**
     * @Title: startTransferVol
     * @Description: TODO(传输电量数据)
     * @return: void
     */

    public void startTransferVol() {
        // Same worker pattern as startTransferEcg for voltage frames, which carry one reading each
        // and advance the minute index by one.
        if (offLineVolRunnable == null) {
            offLineVolRunnable = new Runnable() {
                @Override
                public void run() {
                    while (byteVol.size() != 0) {
                        byte[] data = byteVol.get(0);
                        if (data == null) {
                            byteVol.remove(0);
                            break;
                        }
                        // The sequence byte and its checks are the same as for ECG and XYZ.
                        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
                        if (currentSeq == 0xFF) {
                            //包序到255，传输结束
                            recordVolCount++;
                            // Only voltage progress is pinned here; ECG still follows.
                            frequencyVolCount = localVolTotal;
                            lostMiErrorVol = false;
                            instructOfflineTransmissionVol = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                @Override
                                public void start() {

                                }

                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                        return;
                                    }
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                }

                                @Override
                                public void finish(boolean b) {
                                    Log.d("执行vol run", "完毕: " + b);
                                    // Once the close is answered, ECG starts from the offset
                                    // setLength stored in lastRecordEcgCount.
                                    setLastRecordEcgCount(lastRecordEcgCount);
                                }
                            });
                            upDateTransfer();
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                // The reading is data[0] widened from a signed byte, so raw values
                                // of 0x80 and above become negative.
                                int vol = data[0];
                                mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(vol));
                                Log.d("222222222222vol", "Vol结束传 " + frequencyVolCount);
                                byteVol.clear();
                            }
                            offLineVolRunnable = null;
                            return;
                        } else {//包序连续，写入数据
                            // Same acceptance rule as the other channels.
                            if (frequencyVolCount >= localVolTotal || lastLostVolSeq == -1 || (currentSeq - lastLostVolSeq) == 1 || (currentSeq == 0 && (currentSeq - lastLostVolSeq) == -254) || currentSeq == 0xFF) {
                                lastLostVolSeq = currentSeq;
                                int vol = data[0];
                                // Stored under the current minute index, then the index moves on
                                // by one.
                                mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(vol));
                                frequencyVolCount += 1;
                                Log.d("2222222222222222222vol", "localVolTotal vol: " + localVolTotal + "frequencyVolCount: " + frequencyVolCount + " vol: " + vol + " currentSeq:" + currentSeq);
                                // Reaching localVolTotal ends voltage; the close order's finish
                                // then starts ECG.
                                if (frequencyVolCount >= localVolTotal) {
                                    lostMiErrorVol = false;

                                    recordVolCount++;

                                    frequencyVolCount = localVolTotal;

                                    executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                                        @Override
                                        public void start() {

                                        }

                                        @Override
                                        public void send() {
                                            if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                                return;
                                            }
                                            Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                            instructOfflineTransmissionVol(false);
                                        }

                                        @Override
                                        public boolean isSend() {
                                            return instructOfflineTransmissionVol || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                        }

                                        @Override
                                        public void finish(boolean b) {
                                            Log.d("执行vol run", "完毕: " + b);
                                            setLastRecordEcgCount(lastRecordEcgCount);
                                        }
                                    });
                                    upDateTransfer();
                                    if (TorvoroSDKUtils.getInstance().clearOff) {
                                        // After the index is clamped to the total, the last
                                        // reading is also stored under that total.
                                        mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(vol));
                                        Log.d("222222222222vol", "结束传vol " + frequencyVolCount);
                                        byteVol.clear();
                                    }
                                    offLineVolRunnable = null;
                                    return;
                                }
                                recordVolCount++;
                                if (recordVolCount == 1) {
                                    upDateTransfer();
                                } else if (recordVolCount % bleConnectionService.frequency == 0) {
                                    upDateTransfer();
                                }
                                // The reading is stored again under the new index; the next frame
                                // overwrites it, and if none follows, the minute after the last
                                // reading still has a value.
                                mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(vol));
                                if (byteVol.size() > 0) {
                                    byteVol.remove(0);
                                }
                            } else {//包序不连续，关闭后重新开启离线通道
                                // On a gap the voltage channel is closed and reopened from the
                                // minute index frequencyVolCount.
                                lostMiErrorVol = false;
                                instructOfflineTransmissionVol = false;
                                BluetoothOrderResendUtils.OrderResend ifinish = new BluetoothOrderResendUtils.OrderResend() {

                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                            return;
                                        }
                                        Log.d("2222222222222222222vol", "发送关闭离线通道命令 vol: " + lostMiErrorVol);
                                        instructOfflineTransmissionVol(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionVol || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                    }

                                    @Override
                                    public void finish(boolean b) {
                                        // Clearing the start flag makes the reopen wait for a
                                        // fresh frame, and -1 lets that frame pass the sequence
                                        // check.
                                        instructOfflineTransmissionStartVol = false;
                                        byteVol.clear();
                                        lastLostVolSeq = -1;
                                        Log.d("222222222222vol", "补传 vol" + frequencyVolCount);
                                    }
                                };
                                executeOrder(ifinish);
                                BluetoothOrderResendUtils.OrderResend ifinish1 = new BluetoothOrderResendUtils.OrderResend() {

                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                            return;
                                        }
                                        instructOfflineTransmissionVol(true);
                                        Log.d("2222222222222222222vol", "发送开启离线通道命令vol: " + instructOfflineTransmissionStartVol);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        boolean isSend = instructOfflineTransmissionStartVol || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                        Log.d("2222222222222222222vol", isSend + "判断是否开启离线通道命令vol: " + instructOfflineTransmissionStartVol + " " + (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED));
                                        return isSend;
                                    }

                                    @Override
                                    public void finish(boolean b) {
                                        Log.d("执行volrun", "完毕: " + b);
                                    }
                                };
                                executeOrder(ifinish1);
                                break;
                            }

                        }
                    }
                    offLineVolRunnable = null;
                }
            };
            // Created once and reused for every later voltage pass.
            if (offLineExecutorVolService == null) {
                offLineExecutorVolService = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new SynchronousQueue(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            try {
                offLineExecutorVolService.execute(offLineVolRunnable);
            } catch (Exception e) {

            }
        } else {
            if (offLineExecutorVolService.getActiveCount() == 0) {
                try {
                    offLineExecutorVolService.execute(offLineVolRunnable);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Switches the recorder off and then on with the current time as the new record start;
     * executeOrder runs the two orders in that order.
     */
    public void restartOffLine() {
        // transferType 9 is not 10, so a later status frame can still start a channel through
        // setLength.
        bleConnectionService.setOffState(2);
        transferType = 9;
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {

            @Override
            public void start() {
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }

            @Override
            public void send() {
                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                Log.d("执行run1", "关闭记录器SDK2: ");
                String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                startOfflineSwitch(false, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
            }

            @Override
            public void finish(boolean b) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });

        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            // formatTime is taken when the order is built and again in start(), so the open
            // carries the time at which this order actually begins.
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");

            @Override
            public void start() {
                Log.d("执行run1", "开始打开记录器SDK2: ");
                formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                isRestartOn = false;
            }

            @Override
            public void send() {
                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                Log.d("执行run1", "打开记录器SDK2: ");
                Log.d("执行run", "run: " + formatTime);
                startOfflineSwitch(true, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOn || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
            }

            @Override
            public void finish(boolean b) {
                Log.d("执行run1", "结束打开记录器SDK2: ");
            }
        });
    }

    /**
     * @Title: stopTransfer
     * @Description: TODO(补传中断，关闭全部)
     * @return: void
     */

    public void stopTransfer() {
        // Closes only the channel named by transferType and sets it to 10, which blocks setLength
        // and setLastRecord*Count; for -1, 9 or 10 nothing is queued. The close orders here do not
        // start the next channel.
        switch (transferType) {
            case 0:
                transferType = 10;
                //xyz
                lostMiErrorXYZ = false;
                instructOfflineTransmissionXYZ = false;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                    @Override
                    public void start() {

                    }

                    @Override
                    public void send() {
                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                            return;
                        }
                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                        instructOfflineTransmissionXYZ(false);
                    }

                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                    }


                    @Override
                    public void finish(boolean b) {
                        instructOfflineTransmissionStartXYZ = false;
                        byteXYZs.clear();
                        lastLostXYZSeq = -1;
                        Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                    }
                });
                break;
            // Voltage progress is set to its total before the close is queued.
            case 1:
                transferType = 10;
                //vol
                lostMiErrorVol = false;
                recordVolCount++;

                frequencyVolCount = localVolTotal;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                    @Override
                    public void start() {

                    }

                    @Override
                    public void send() {
                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                            return;
                        }
                        Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                        instructOfflineTransmissionVol(false);
                    }

                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionVol || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                    }


                    @Override
                    public void finish(boolean b) {
                        Log.d("执行vol run", "完毕: " + b);
                    }
                });
                break;
            case 2:
                transferType = 10;
                //ecg
                lostMiErrorEcg = false;
                instructOfflineTransmissionEcg = false;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                    @Override
                    public void start() {

                    }

                    @Override
                    public void send() {
                        if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                            return;
                        }
                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                        instructOfflineTransmissionEcg(false);
                    }

                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionEcg || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                    }

                    @Override
                    public void finish(boolean b) {
                        Log.d("执行Ecg run", "完毕: " + b);
                    }
                });
                break;
        }
    }

    /**
     * @Title: closeAll
     * @Description: TODO(关闭记录器功能)
     * @return: void
     */

    @Override
    public void closeAll(Ifinish ifinish) {
        // Stops the active channel, then switches the recorder off and on; ifinish.finish gets
        // whether the open was acknowledged and the start time sent with it. setLength uses this
        // when eraseFlash is set.
        bleConnectionService.setOffState(2);
        // stopTransfer sets transferType to 10 before the recorder orders are queued, so any
        // channel finish that runs later cannot start another channel.
        stopTransfer();
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {

            @Override
            public void start() {
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }

            @Override
            public void send() {
                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                Log.d("执行run1", "关闭记录器SDK2: ");
                String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                startOfflineSwitch(false, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
            }

            @Override
            public void finish(boolean b) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });

        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");

            @Override
            public void start() {
                Log.d("执行run1", "开始打开记录器SDK2: ");
                formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                isRestartOn = false;
            }

            @Override
            public void send() {
                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                Log.d("执行run1", "打开记录器SDK2: ");
                Log.d("执行run", "run: " + formatTime);
                startOfflineSwitch(true, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOn || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
            }

            @Override
            public void finish(boolean b) {
                Log.d("执行run1", "结束打开记录器SDK2: ");
                // isRestartOn is false here when the order ended without the device's
                // acknowledgement.
                ifinish.finish(isRestartOn, formatTime);
            }
        });
    }

    /**
     * Switches the recorder off only, with no reopen; isRestartOff is cleared in start() so only a
     * new acknowledgement ends the order.
     */
    @Override
    public void closeRecord() {
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {

            @Override
            public void start() {
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }

            @Override
            public void send() {
                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                Log.d("执行run1", "关闭记录器SDK2: ");
                String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                startOfflineSwitch(false, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
            }

            @Override
            public void finish(boolean b) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });
    }

    /**
     * @Title: startOfflineSwitch
     * @Description: TODO(控制离线记录开关)
     * @return: void
     */
    private void startOfflineSwitch(boolean enable, String time) {
        // Builds and writes the recorder switch frame; with enable true it also begins a new
        // record in readHistory11Entry and stores it. Without GATT services it returns before any
        // state changes.
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        Log.d("执行run", "run1: " + time);
        // A fresh entry keeps whatever defaults ReadHistory11Entry gives before its fields are
        // filled below.
        if (readHistory11Entry == null) {
            readHistory11Entry = new ReadHistory11Entry();
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristicsList = gsi
                .getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic commandUUID = bleConnectionService.getCharacteristicByUUID(
                hierarchicalGattCharacteristicsList, ServeUUID.commandUUID);
        // Program.recordOnCommand turns the time string into the four bytes placed at indexes 6 to
        // 9 of the open frame.
        byte[] lostFileTime = Program.recordOnCommand(time, deviceType);
        if (FibretManager.isDebug) {
            System.out.println("SharePreferenceUtil 企图改变1008 getEcgTime: " + readHistory11Entry.getEcgTime());
        }
        if (enable) {
            // Pinning progress to the totals makes upDateTransfer report the old record as fully
            // read before the new one starts.
            frequencyXYZCount = localXYZTotal;
            frequencyVolCount = localVolTotal;
            frequencyEcgCount = localTotal;
            upDateTransfer();
            // The callback and the stored entry both take the new start time before the frame is
            // written, and keep it even when the command characteristic is not found.
            bleConnectionService.callback.openTheRecord(time);
            readHistory11Entry.setLostFileTime(time);
            readHistory11Entry.setVolTime(0);
            readHistory11Entry.setEcgTime(0);
            readHistory11Entry.setXyzTime(0);
            Log.d("执行run", "run3: " + time);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                // time carries seconds; the minute pattern reads only its first 12 digits
                Date dateB = sdf.parse(time.substring(0, 12));
                // The minutes between the previous start (lodLostFileTime) and the new one, less
                // one when at least one, become all three lod* counters: a previous start 90
                // minutes earlier gives 89. setLength restores from them when the device still
                // reports the previous start time.
                Date dateA = sdf.parse(readHistory11Entry.getLodLostFileTime());
                if (FibretManager.isDebug) {
                    System.out.println("SharePreferenceUtil 企图改变1008 LodLostFileTime: " + readHistory11Entry.getLodLostFileTime());
                }
                int second = ((int) ((dateB.getTime() - dateA.getTime()) / (1000 * 60)));
                if (second >= 1) {
                    second = second - 1;
                }
                if (FibretManager.isDebug) {
                    System.out.println("SharePreferenceUtil 企图改变1008 second: " + second);
                }
                readHistory11Entry.setLodVolTime(second);
                readHistory11Entry.setLodEcgTime(second);
                readHistory11Entry.setLodXyzTime(second);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (FibretManager.isDebug) {
                System.out.println("SharePreferenceUtil 企图改变1008: " + ToolJson.toJson(readHistory11Entry));
            }
            // Stored before the frame is written, so the new start survives even if the write does
            // not happen.
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY11, ToolJson.toJson(readHistory11Entry));
            // 0 arms getUploadPath, whose first call after this does not add a minute.
            openTheRecord = 0;
        }
        Log.d("执行run", "run4: " + time);
        // 11-byte frame: 0xFF 0x41 0x07, then 01 03 FF and the four time bytes to open, or 00 03
        // and zeros to close, then a checksum from Program.getCheckSum over the frame.
        byte[] command = new byte[11];
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x41;
        command[2] = 0x07;
        if (enable) {
            command[3] = 0x01;
            command[4] = 0x03;
            command[5] = (byte) 0xFF;
            command[6] = lostFileTime[0];
            command[7] = lostFileTime[1];
            command[8] = lostFileTime[2];
            command[9] = lostFileTime[3];
            command[10] = Program.getCheckSum(command);
            Log.d("55555555555", "打开记录器SDK2: " + time + " characteristicToWrite:" + commandUUID);
        } else {
            command[3] = 0x00;
            command[4] = 0x03;
            command[5] = (byte) 0x00;
            command[6] = (byte) 0x00;
            command[7] = (byte) 0x00;
            command[8] = (byte) 0x00;
            command[9] = (byte) 0x00;
            command[10] = Program.getCheckSum(command);
            Log.d("55555555555", "关闭记录器SDK: " + time);
        }

        // With no command characteristic nothing is written, and the order's isSend stays false
        // until its flag or a disconnect ends it.
        if (commandUUID != null) {
            bleConnectionService.writeFrame(commandUUID, command);
        }

    }



    /**
     * Writes a 14-byte frame of 0xFF 0x40 0x0A, ten zero bytes and a checksum, only when GATT
     * services and the command characteristic are found.
     */
    private void startOpen() {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        if (readHistory11Entry == null) {
            readHistory11Entry = new ReadHistory11Entry();
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristicsList = gsi
                .getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic commandUUID = bleConnectionService.getCharacteristicByUUID(
                hierarchicalGattCharacteristicsList, ServeUUID.commandUUID);
        byte[] command = new byte[14];
        //打开记录器
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x40;
        command[2] = 0xA;
        command[3] = 0x0;
        command[4] = 0x0;
        command[5] = 0x0;
        command[6] = 0x0;
        command[7] = 0x0;
        command[8] = 0x0;
        command[9] = 0x0;
        command[10] = 0x0;
        command[11] = 0x0;
        command[12] = 0x0;
        command[13] = Program.getCheckSum(command);
        if (commandUUID != null) {
            bleConnectionService.writeFrame(commandUUID, command);
        }
    }

    /**
     * @Title: instructOfflineTransmissionEcg
     * @Description: TODO(控制连续离线开关，开关, 并连续重传)
     * @param enable
     * @return: void
     */

    public void instructOfflineTransmissionEcg(boolean enable) {
        // Writes the ECG channel switch. Opening sends frequencyEcgCount as the resume offset and
        // sets lostMiErrorEcg so frames are queued again; closing sends offset 0 and leaves the
        // gate as the caller set it. Without GATT services it returns before changing the gate.
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristicsList = gsi
                .getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic commandUUID = bleConnectionService.getCharacteristicByUUID(
                hierarchicalGattCharacteristicsList, ServeUUID.commandUUID);
        // 10-byte frame: 0xFF 0x45 6, the on or off byte, 0x01, four offset bytes from
        // Program.int2bytes, and a checksum.
        byte[] command = new byte[10];
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x45;
        command[2] = 6;
        if (enable) {
            lostMiErrorEcg = true;
            command[3] = 0x01;
            command[4] = 0x01;
            if (FibretManager.isDebug) {
                System.out.println("================upgradePath ecg==============: " + frequencyEcgCount);
            }
            byte[] lengthBytes = Program.int2bytes(frequencyEcgCount);
            command[5] = lengthBytes[0];
            command[6] = lengthBytes[1];
            command[7] = lengthBytes[2];
            command[8] = lengthBytes[3];
        } else {
            command[3] = 0x00;
            command[4] = 0x01;
            if (FibretManager.isDebug) {
                System.out.println("================upgradePath ecg==============: " + frequencyEcgCount);
            }
            byte[] lengthBytes = Program.int2bytes(0L);
            command[5] = lengthBytes[0];
            command[6] = lengthBytes[1];
            command[7] = lengthBytes[2];
            command[8] = lengthBytes[3];
        }
        command[9] = Program.getCheckSum(command);
        bleConnectionService.writeFrame(commandUUID, command);
    }

    /**
     * Writes the voltage channel switch. Opening sends the minute index frequencyVolCount and sets
     * lostMiErrorVol; closing sends zero. Without GATT services it returns before changing the
     * gate.
     */
    public void instructOfflineTransmissionVol(boolean enable) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristicsList = gsi
                .getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic commandUUID = bleConnectionService.getCharacteristicByUUID(
                hierarchicalGattCharacteristicsList, ServeUUID.commandUUID);
        // The voltage channel frame is 7 bytes: FF 49 08, enable, then only lengthBytes[0] and
        // [1] of the offset, then the checksum.
        byte[] command = new byte[7];
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x49;
        command[2] = 8;
        if (enable) {
            lostMiErrorVol = true;
            command[3] = 0x01;
            if (FibretManager.isDebug) {
                System.out.println("================upgradePath vol ==============: " + frequencyVolCount);
            }
            byte[] lengthBytes = Program.int2bytes(frequencyVolCount);
            command[4] = lengthBytes[0];
            command[5] = lengthBytes[1];
        } else {
            command[3] = 0x00;
            if (FibretManager.isDebug) {
                System.out.println("================upgradePath vol==============: " + frequencyVolCount);
            }
            byte[] lengthBytes = Program.int2bytes(0L);
            command[4] = lengthBytes[0];
            command[5] = lengthBytes[1];
        }
        command[6] = Program.getCheckSum(command);
        bleConnectionService.writeFrame(commandUUID, command);
    }

    /**
     * Writes the XYZ channel switch. Opening sends the sample offset frequencyXYZCount and sets
     * lostMiErrorXYZ; closing sends zero. Without GATT services it returns before changing the
     * gate.
     */
    public void instructOfflineTransmissionXYZ(boolean enable) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristicsList = gsi
                .getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic commandUUID = bleConnectionService.getCharacteristicByUUID(
                hierarchicalGattCharacteristicsList, ServeUUID.commandUUID);
        // 9-byte frame: 0xFF 0x48 7, the on or off byte, four offset bytes from Program.int2bytes,
        // and a checksum; writeFrame's result is only logged.
        byte[] command = new byte[9];
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x48;
        command[2] = 7;
        if (enable) {
            lostMiErrorXYZ = true;
            command[3] = 0x01;
            if (FibretManager.isDebug) {
                System.out.println("================upgradePath XYZ==============: " + frequencyXYZCount);
            }
            byte[] lengthBytes = Program.int2bytes(frequencyXYZCount);
            command[4] = lengthBytes[0];
            command[5] = lengthBytes[1];
            command[6] = lengthBytes[2];
            command[7] = lengthBytes[3];
        } else {
            command[3] = 0x00;
            System.out.println("================upgradePath XYZ==============: " + frequencyXYZCount);
            byte[] lengthBytes = Program.int2bytes(0L);
            command[4] = lengthBytes[0];
            command[5] = lengthBytes[1];
            command[6] = lengthBytes[2];
            command[7] = lengthBytes[3];
        }
        command[8] = Program.getCheckSum(command);
        boolean writeFrame = bleConnectionService.writeFrame(commandUUID, command);
        Log.d("2222222222222222222xyz", "发送" + enable + "离线通道命令XYZ: " + lostMiErrorXYZ + " isWriteFrame:" + writeFrame);
    }

    /**
     * @Title: resultCommand
     * @Description: TODO(解析设备返回的命令结果，判断是否有补传内容)
     * @param data
     * @return: void
     */

    @Override
    public void resultCommand(byte[] data) {
        // Dispatches device answers by length: a 28-byte status frame with the ECG total only, a
        // 39-byte one that adds XYZ and voltage totals, and 6-byte acknowledgements. Status frames
        // whose last byte does not match Program.getCheckSum are ignored, and any other frame does
        // nothing.
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X ", b));
        System.out.println("TorvoRoSdk结果2：" + sb.toString() + "长度:" + data.length + " deviceType:" + deviceType);
        if (data.length == 28 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50) {
            byte sum = Program.getCheckSum(data);
            //如果等于总和
            if (data[data.length - 1] == sum) {
                // The totals are replaced even while a transfer is running, which moves the end
                // point every worker compares against.
                localTotal = Program.getCacheLength(data);
                bleConnectionService.setOffState(1);
                if (TorvoroSDKUtils.getInstance().offState == 2) {
                    System.out.println("length : " + localTotal + " 开关打开");
                } else {
                    System.out.println("length : " + localTotal + " 开关关闭");
                }
                lostFileTime = Program.getRecordTime(data);
                int time = Program.getRecordTimeI(data);
                try {
                    // A start time that does not parse leaves lostFileTimeDAll at its previous
                    // value.
                    lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                System.out.println("time : " + lostFileTime);
                System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + sb.toString() + "长度:" + localTotal
                        + "长度2:" + localXYZTotal
                        + "长度3:" + localVolTotal);
                // The callback receives the raw values and the hex dump of the frame.
                bleConnectionService.callback.test(localTotal, lostFileTime, time, sb.toString());
                // Less than one minute of ECG (below 7500 samples) or a start time that reads as
                // zero or negative leaves nothing to read, so the recorder is restarted at once;
                // otherwise setLength decides where to resume.
                if (localTotal < frequencyEcgSampling || Long.parseLong(lostFileTime) <= 0) {
                    restartOffLine();
                } else {
                    setLength();
                }
            }
        } else if (data.length == 39 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50) {
            byte sum = Program.getCheckSum(data);
            //如果等于总和
            if (data[data.length - 1] == sum) {
                localTotal = Program.getCache11Length(data);
                bleConnectionService.setOffState(1);
                if (TorvoroSDKUtils.getInstance().offState == 2) {
                    System.out.println("length : " + localTotal + " 开关打开");
                } else {
                    System.out.println("length : " + localTotal + " 开关关闭");
                }
                lostFileTime = Program.getRecordTime11(data);
                int time = Program.getRecordTime11I(data);

                try {
                    lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                System.out.println("time : " + lostFileTime);
                // Only this frame size carries the XYZ and voltage totals.
                localXYZTotal = Program.getCacheXYZ11Length(data);
                localVolTotal = Program.getCacheVol11Length(data);
                System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + sb.toString() + "长度:" + localTotal
                        + "长度2:" + localXYZTotal
                        + "长度3:" + localVolTotal);
                bleConnectionService.callback.test(localTotal, lostFileTime, time, sb.toString());
                if (localTotal < frequencyEcgSampling || Long.parseLong(lostFileTime) <= 0) {
                    Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
                    restartOffLine();
                } else {
                    setLength();
                }
            }
        } else if (data.length == 6 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50 && data[2] == (byte) 0x02) {//开关
            // data[3] holds the same byte the command frames carry at index 1: 0x41 for the
            // recorder switch, 0x45 for ECG, 0x48 for XYZ and 0x49 for voltage. The recorder
            // switch counts whatever data[4] is; the channels only on data[4] == 0x01.
            switch (data[3]) {
                case 0x41:
                    isRestartOff = true;
                    isRestartOn = true;
                    break;
                case 0x45:
                    if (data[4] == (byte) 0x01) {
                        instructOfflineTransmissionEcg = true;
                    }
                    break;
                case 0x48:
                    if (data[4] == (byte) 0x01) {
                        instructOfflineTransmissionXYZ = true;
                    }
                    break;
                case 0x49:
                    if (data[4] == (byte) 0x01) {
                        instructOfflineTransmissionVol = true;
                    }
                    break;
            }
        }

    }

    /**
     * Picks the resume point of each channel and starts the first unfinished one, or restarts the
     * recorder when all ECG is already read. Returns at once after stopTransfer. Two sources
     * compete: progress stored under READ_HISTORY11 and progress implied by offlineEndTime and
     * accelOfflineStartTime.
     */
    private void setLength() {
        if (transferType == 10) {
            return;
        }
        // With eraseFlash set nothing is read: the recorder is switched off and on, and the finish
        // clears the flag and reports progress 1 of 1.
        if (TorvoroSDKUtils.getInstance().eraseFlash) {
            closeAll(new Ifinish() {

                @Override
                public void finish(boolean b, String formatTime) {
                    TorvoroSDKUtils.getInstance().eraseFlash = false;
                    bleConnectionService.upDateTransfer(1, 1);
                }
            });
        } else {
            // "" when nothing was stored yet.
            String readHistory2 = SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY11, "");
            Log.d("5555555555", "readHistory2: " + readHistory2);
            SDUtils.logToSDCard("readHistory2:+" + readHistory2 + "\n" + " accelOfflineStartTime:" + TorvoroSDKUtils.getInstance().accelOfflineStartTime + "\n" + TorvoroSDKUtils.getInstance().offlineEndTime + "\n", SDUtils.TimeLogTest, true);
            // Reset so the comparison below sets it fresh for this record.
            lastRecordEcgCount = 0;
            long count = 0;
            ReadHistory11Entry readHistory = null;
            if (TorvoroSDKUtils.getInstance().offlineEndTime != null && !TorvoroSDKUtils.getInstance().offlineEndTime.equals("")) {
                readHistory = new ReadHistory11Entry();
                Date dateA = DateUtil.getDateByFormat(lostFileTime, "yyyyMMddHHmm");
                Date dateB = DateUtil.getDateByFormat(TorvoroSDKUtils.getInstance().offlineEndTime, "yyyyMMddHHmm");
                // Minutes from record start to offlineEndTime, clamped at 0. Example: localTotal
                // 75000 holds 10 whole minutes; an end time 4 minutes after the start gives count
                // 30000, while 15 minutes is beyond the device data and gives the full 75000.
                int second = ((int) ((dateB.getTime() - dateA.getTime()) / (1000 * 60)));
                if (second < 0) {
                    second = 0;
                }
                if (second > localTotal / frequencyEcgSampling) {
                    readHistory.setLostFileTime(lostFileTime);
                    readHistory.setLodLostFileTime(lostFileTime);
                    readHistory.setEcgTime(second);
                    readHistory.setLodEcgTime(second);
                    count = localTotal;
                } else {
                    readHistory.setLostFileTime(lostFileTime);
                    readHistory.setLodLostFileTime(lostFileTime);
                    readHistory.setEcgTime(second);
                    readHistory.setLodEcgTime(second);
                    count = second * frequencyEcgSampling;
                }
            }
            long xyzCount = 0;
            // Same computation for XYZ from accelOfflineStartTime, with 1500 samples per minute;
            // beyond the device's whole minutes xyzCount takes localTotal, and the cap against
            // localXYZTotal further down bounds it before use.
            if (TorvoroSDKUtils.getInstance().accelOfflineStartTime != null && !TorvoroSDKUtils.getInstance().accelOfflineStartTime.equals("")) {
                if (readHistory == null) {
                    readHistory = new ReadHistory11Entry();
                    readHistory.setLostFileTime(lostFileTime);
                    readHistory.setLodLostFileTime(lostFileTime);
                }
                Date dateA = DateUtil.getDateByFormat(lostFileTime, "yyyyMMddHHmm");
                Date dateB = DateUtil.getDateByFormat(TorvoroSDKUtils.getInstance().accelOfflineStartTime, "yyyyMMddHHmm");
                int second = (int) ((dateB.getTime() - dateA.getTime()) / (1000 * 60));
                if (second < 0) {
                    second = 0;
                }
                if (second > localXYZTotal / frequencyXYZSampling) {
                    readHistory.setXyzTime(second);
                    readHistory.setLodXyzTime(second);
                    xyzCount = localTotal;
                } else {
                    readHistory.setXyzTime(second);
                    readHistory.setLodXyzTime(second);
                    xyzCount = second * frequencyXYZSampling;
                }
            }
            ReadHistory11Entry readHistory2Entry = null;
            // If the stored entry is for this start time, its counters are copied into lod*; if
            // only its lod start matches, startOfflineSwitch moved it to a newer start while the
            // device still reports the earlier one, so counters are restored from lod*; otherwise
            // progress starts from zero.
            if (!readHistory2.equals("")) {
                readHistory2Entry = ToolJson.toBean(readHistory2, ReadHistory11Entry.class);
                if (!readHistory2Entry.getLostFileTime().equals(lostFileTime)) {
                    if (readHistory2Entry.getLodLostFileTime().equals(lostFileTime)) {
                        readHistory2Entry.setLostFileTime(lostFileTime);
                        readHistory2Entry.setXyzTime(readHistory2Entry.getLodXyzTime());
                        System.out.println("22222222222xyz 企图改变1266: " + readHistory2Entry.getLodEcgTime());
                        readHistory2Entry.setEcgTime(readHistory2Entry.getLodEcgTime());
                        readHistory2Entry.setVolTime(readHistory2Entry.getLodVolTime());
                    } else {
                        readHistory2Entry = new ReadHistory11Entry();
                        readHistory2Entry.setLostFileTime(lostFileTime);
                        readHistory2Entry.setLodLostFileTime(lostFileTime);
                        readHistory2Entry.setEcgTime(0);
                        readHistory2Entry.setVolTime(0);
                        System.out.println("22222222222xyz 企图改变1274: " + ToolJson.toJson(readHistory11Entry));
                    }
                } else {
                    readHistory2Entry.setLodLostFileTime(lostFileTime);
                    readHistory2Entry.setLodXyzTime(readHistory2Entry.getXyzTime());
                    readHistory2Entry.setLodEcgTime(readHistory2Entry.getEcgTime());
                    readHistory2Entry.setLodVolTime(readHistory2Entry.getVolTime());
                }
            } else {
                readHistory2Entry = new ReadHistory11Entry();
                readHistory2Entry.setLostFileTime(lostFileTime);
                readHistory2Entry.setLodLostFileTime(lostFileTime);
                readHistory2Entry.setXyzTime(0);
                readHistory2Entry.setEcgTime(0);
                readHistory2Entry.setVolTime(0);
                System.out.println("SharePreferenceUtil 企图改变1287: " + ToolJson.toJson(readHistory2Entry));
            }
            // Stored minutes converted to samples: 4 ECG minutes give 30000, 4 XYZ minutes give
            // 6000.
            long cacheTotal = readHistory2Entry.getEcgTime() * frequencyEcgSampling;
            long count2 = readHistory2Entry.getXyzTime() * frequencyXYZSampling;
            // The source that is further ahead wins, a tie going to the stored entry; readHistory
            // is chosen only when count is positive, which happens only after it was created
            // above.
            if (cacheTotal >= count) {
                readHistory11Entry = readHistory2Entry;
                lastRecordEcgCount = cacheTotal;
            } else {
                readHistory11Entry = readHistory;
                lastRecordEcgCount = count;
            }
            TorvoroSDKUtils.getInstance().offlineTotalMin = (int) (lastRecordEcgCount / frequencyEcgSampling);
            Log.d("InfoConfig", "setLength: " + lastRecordEcgCount + " localTotal:" + localTotal);
            System.out.println("22222222222xyz 企图改变1274: " + ToolJson.toJson(readHistory11Entry));
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY11, ToolJson.toJson(readHistory11Entry));
            TorvoroSDKUtils.getInstance().offlineStartTime = lostFileTime;
            // Replaces the offlineTotalMin set above with total minutes rounded up: 76000 samples
            // give 10 + 1 = 11.
            TorvoroSDKUtils.getInstance().offlineTotalMin = (int) (localTotal / frequencyEcgSampling + (localTotal % frequencyEcgSampling == 0 ? 0 : 1));
            System.out.println("22222222222xyz lastRecordEcgCount: " + readHistory11Entry.getEcgTime() + " localTotal:" + localTotal);
            // All ECG already read, or at most one minute on the device: report done and restart
            // the recorder instead of starting any channel.
            if (lastRecordEcgCount >= localTotal || localTotal <= frequencyEcgSampling) {
                lastRecordEcgCount = localTotal;
                bleConnectionService.upDateTransfer(1, 1);
                Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
                restartOffLine();
            } else {
                // The XYZ offset that is further ahead wins; a computed offset above zero exists
                // only when accelOfflineStartTime was set, and then readHistory was created above.
                if (count2 >= xyzCount) {
                    readHistory11Entry.setXyzTime(readHistory2Entry.getXyzTime());
                    xyzCount = count2;
                } else {
                    readHistory11Entry.setXyzTime(readHistory.getXyzTime());
                }
                System.out.println("22222222222xyz lastRecordXYZCount: " + xyzCount + " localXYZTotal:" + localXYZTotal);
                if (xyzCount > localXYZTotal) {
                    xyzCount = localXYZTotal;
                }
                // XYZ still has data: start there, and its end chains on to voltage and ECG. With
                // XYZ done, voltage starts from the ECG minute count, or ECG directly when
                // localXYZTotal is 0, as after a 28-byte status frame on a fresh or stopped
                // instance.
                if (xyzCount < localXYZTotal) {
                    SDUtils.logToSDCard("read xyz:" + xyzCount + "\n", SDUtils.TimeLogTest, true);
                    setLastRecordXYZCount(xyzCount);
                } else {
                    if (localXYZTotal != 0) {
                        setLastRecordVolCount(readHistory11Entry.getEcgTime());
                    } else {
                        setLastRecordEcgCount(lastRecordEcgCount);
                    }
                }
            }
        }
    }


    /**
     * Writes the readHistory11Entry field as JSON under READ_HISTORY11; callers run it after each
     * minute file so progress survives a lost connection.
     */
    public void upDateReadHistory2() {
        System.out.println("SharePreferenceUtil 企图改变1319: " + ToolJson.toJson(readHistory11Entry));
        SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY11, ToolJson.toJson(readHistory11Entry));
    }

    /**
     * @Title: resultHistoryEcg
     * @Description: TODO(接收心电补传数据)
     * @return: void
     */

    @Override
    public void resultHistoryEcg(byte[] data) {
        // Frames arriving while the gate is closed are dropped; the sequence is read here only for
        // logging. The first accepted frame after an open sets
        // instructOfflineTransmissionStartEcg, which ends the open order.
        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
        System.out.println("22222222222ecg 帧序号Ecg: " + currentSeq + lostMiErrorEcg);
        if (lostMiErrorEcg) {
            instructOfflineTransmissionStartEcg = true;
            byteEcgs.add(data);
            startTransferEcg();
        }
    }

    /**
     * Sets the ECG resume offset, calibration and file clock from a sample count and, with
     * needGetDeviceCache, queues the channel open. It also marks ECG as the active channel for
     * stopTransfer.
     */
    public void setLastRecordEcgCount(long count) {
        if (transferType == 10) {
            return;
        }
        transferType = 2;
        // Offsets are rounded down to whole blocks of 96 samples for deviceType 2 and 144 for
        // deviceType 11; other types leave frequencyEcgCount as it was. Example: 7600 becomes 7584
        // for deviceType 2.
        if (deviceType == 2) {
            frequencyEcgCount = ((count / 96) * 96);
        } else if (deviceType == 11) {
            frequencyEcgCount = ((count / (12 * 12)) * (12 * 12));
        }
        // Minutes rounded up; samples up to that minute are skipped, so the first file starts at its label.
        long minuteSum = frequencyEcgCount / frequencyEcgSampling + (frequencyEcgCount % frequencyEcgSampling == 0 ? 0 : 1);
        // Continuing the example: 7584 rounds up to 2 minutes, so 2 × 7500 - 7584 = 7416 samples
        // are dropped and the first file starts 2 minutes after lostFileTimeDAll.
        calibrationEcg = (int) (minuteSum * frequencyEcgSampling - frequencyEcgCount);
        // Reading resumes at the start of the unsaved minute, so what was buffered of it goes.
        synchronized (lockPersistEcgLost) {
            ecgListLost.clear();
        }
        lostFileTimeDEcg = new Date(lostFileTimeDAll.getTime() + minuteSum * 1000 * 60);
        String time = DateUtilSDF.format(lostFileTimeDEcg, "yyyyMMddHHmm");//该文件开始的时间
        Log.d("5555555555", "frequencyEcgCount: " + frequencyEcgCount + " lostFileTimeDEcg: " + time);
        // Without needGetDeviceCache the offsets are set but no open is sent, so no ECG frames are
        // queued.
        if (TorvoroSDKUtils.getInstance().needGetDeviceCache) {//如果需要获取缓存,异步启动
            instructOfflineTransmissionStartEcg = false;
            // The open order ends when the first accepted ECG frame sets the start flag or the
            // link drops.
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                @Override
                public void start() {

                }

                @Override
                public void send() {
                    instructOfflineTransmissionEcg(true);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartEcg || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                }


                @Override
                public void finish(boolean b) {

                }
            });
        }
    }


    //更新电量
    public void setLastRecordVolCount(int count) {
        // count is a minute index taken as is, with no rounding, because mapVol keys and the
        // voltage offset both count minutes.
        if (transferType == 10) {
            return;
        }
        transferType = 1;
        frequencyVolCount = count;
        if (TorvoroSDKUtils.getInstance().needGetDeviceCache) {//如果需要获取缓存,异步启动
            instructOfflineTransmissionStartVol = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                @Override
                public void start() {

                }

                @Override
                public void send() {
                    instructOfflineTransmissionVol(true);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartVol || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                }


                @Override
                public void finish(boolean b) {

                }
            });
        }
    }

    /**
     * Sets the XYZ resume offset, calibration and file clock, then closes and reopens the XYZ
     * channel and arms the watchdog when needGetDeviceCache is set. Returns at once after
     * stopTransfer.
     */
    public void setLastRecordXYZCount(long count) {
        if (transferType == 10) {
            return;
        }
        transferType = 0;
        // Rounded down to blocks of 300 samples, then to minutes. Example: 1800 stays 1800, rounds
        // up to 2 minutes, so 3000 - 1800 = 1200 samples are dropped and the first file starts 2
        // minutes after lostFileTimeDAll.
        frequencyXYZCount = (count / (25 * 12)) * (25 * 12);
        long minuteSum = frequencyXYZCount / frequencyXYZSampling + (frequencyXYZCount % frequencyXYZSampling == 0 ? 0 : 1);
        calibrationXYZ = (int) (minuteSum * frequencyXYZSampling - frequencyXYZCount);
        synchronized (lockPersistXYZLost) {
            xyzListLost.clear();
        }
        lostFileTimeDXYZ = new Date(lostFileTimeDAll.getTime() + minuteSum * 1000 * 60);
        String time = DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm");//该文件开始的时间
        Log.d("5555555555", "frequencyXYZCount: " + frequencyXYZCount + " lostFileTimeDXYZ: " + time);
        // Unlike ECG and voltage, XYZ is closed before it is reopened, and the gate is shut first
        // so stray frames are not queued in between.
        if (TorvoroSDKUtils.getInstance().needGetDeviceCache) {//如果需要获取缓存,异步启动

            lostMiErrorXYZ = false;
            instructOfflineTransmissionXYZ = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                @Override
                public void start() {

                }

                @Override
                public void send() {
                    if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                        return;
                    }
                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                    instructOfflineTransmissionXYZ(false);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                }


                @Override
                public void finish(boolean b) {
                    instructOfflineTransmissionStartXYZ = false;
                    byteXYZs.clear();
                    lastLostXYZSeq = -1;
                    Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                }
            });
            instructOfflineTransmissionStartXYZ = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {

                @Override
                public void start() {

                }

                @Override
                public void send() {
                    instructOfflineTransmissionXYZ(true);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                }


                @Override
                public void finish(boolean b) {
                    // The watchdog is armed only once the reopen has been answered by a frame or
                    // the link is down.
                    verifyXyzTime = 0;
                    startVerifyXyz();
                }
            });

        }
    }

    /**
     * Queues accelerometer frames while the gate is open; every frame, accepted or not, goes on to
     * reset the watchdog unless it is disarmed.
     */
    @Override
    public void resultHistoryXyz(byte[] data) {
        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
        System.out.println("22222222222xyz 帧序号XYZ: " + currentSeq + lostMiErrorXYZ + data.length);
        if (lostMiErrorXYZ) {
            instructOfflineTransmissionStartXYZ = true;
            byteXYZs.add(data);
            startTransferXYZ();
        }
        startVerifyXyz();
    }

    //更新电量
    @Override
    public void resultHistoryBatteryLevel(byte[] data) {
        // Frames are dropped while the voltage channel is closed. The first accepted frame ends
        // the open order's retries.
        if (lostMiErrorVol) {
            instructOfflineTransmissionStartVol = true;
            byteVol.add(data);
            int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
            System.out.println("22222222222vol 帧序号Vol: " + currentSeq);
            startTransferVol();
        }
    }

    /**
     * Works on a freshly parsed copy of the stored entry; the readHistory11Entry field is not
     * changed. The first path after the recorder opens only rewrites the entry, and each later one
     * adds a minute to all six counters.
     */
    @Override
    public void getUploadPath(String path) {
        //收到了路径，就说明数据已经上传一段，更新本地记录
        if (openTheRecord != -1) {//如果处于实时记录
            String readHistory2 = SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY11, "");
            ReadHistory11Entry readHistory11Entry = ToolJson.toBean(readHistory2, ReadHistory11Entry.class);
            if (openTheRecord != 0) {
                readHistory11Entry.setEcgTime(readHistory11Entry.getEcgTime() + 1);
                readHistory11Entry.setXyzTime(readHistory11Entry.getXyzTime() + 1);
                readHistory11Entry.setVolTime(readHistory11Entry.getVolTime() + 1);
                readHistory11Entry.setLodEcgTime(readHistory11Entry.getLodEcgTime() + 1);
                readHistory11Entry.setLodXyzTime(readHistory11Entry.getLodXyzTime() + 1);
                readHistory11Entry.setLodVolTime(readHistory11Entry.getLodVolTime() + 1);
                Log.d("55555555555", "实时记录: " + readHistory11Entry.getEcgTime());
            }
            System.out.println("SharePreferenceUtil 企图改变1492: " + ToolJson.toJson(readHistory11Entry));
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY11, ToolJson.toJson(readHistory11Entry));
            openTheRecord++;
        }
    }

    @Override
    public int getOpenTheRecord() {
        return openTheRecord;
    }

    /**
     * 补传数据过了就取消补传，从新传
     */
    private void lostMiDataTransFinish(boolean isLostMi, int command, int lod) {
        // Reopens or closes the ECG channel directly, without executeOrder, and drops queued ECG
        // frames; calls within three seconds of the last accepted one are ignored. The command and
        // lod arguments only reach the log line.
        System.out.println("load mi data finish " + command);
        long currentTime = System.currentTimeMillis();
        //如果距上次结束的时间小于三秒就return，不发送
        if ((currentTime - lastFinishTime) < 1000 * 3) {
            return;
        }
        // The timestamp moves before the GATT check, so a call that finds no services still starts
        // a new three-second window.
        lastFinishTime = currentTime;
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        instructOfflineTransmissionEcg(isLostMi);
        byteEcgs.clear();
        lastLostEcgSeq = -1;
    }

    /**
     * Progress as a weighted sum of all three channels. Example: localXYZTotal 15000,
     * localVolTotal 10 and localTotal 75000 give a total of 150000 + 520 + 75000 = 225520.
     */
    public void upDateTransfer() {
        long count = frequencyXYZCount * 10 + frequencyVolCount * 52 + frequencyEcgCount;
        long countTotal = localXYZTotal * 10 + localVolTotal * 52 + localTotal;
        bleConnectionService.upDateTransfer(count, countTotal);
    }

    /**
     * Resets counters and totals for a new session; only the ECG frame queue is emptied, while the
     * XYZ and voltage queues and the minute buffers keep their contents.
     */
    @Override
    public void stop() {
        byteEcgs.clear();
        transferType = -1;
        openTheRecord = -1;

        localTotal = 0;
        frequencyEcgCount = 0;
        recordEcgCount = 0;
        lastLostEcgSeq = -1;

        localXYZTotal = 0;
        frequencyXYZCount = 0;
        frequencyXYZSampling = 25 * 60;
        lastLostXYZSeq = -1;

        localVolTotal = 0;
        frequencyVolCount = 0;
        frequencyVolSampling = 0;
        lastLostVolSeq = -1;
    }


    /**
     * Appends an order and, when no runner is active, starts one on a single-thread pool that
     * takes orders from the head. Each order is removed only after orderResend returns for it, so
     * close-then-open pairs run strictly in the order they were queued.
     */
    private void executeOrder(BluetoothOrderResendUtils.OrderResend orderResend) {
        Log.d("66666666666666", "run orderResends set: " + orderResend);
        orderResends.add(orderResend);
        if (executeOrderService == null) {
            executeOrderService = Executors.newFixedThreadPool(1);
        }
        if (bluetoothOrderResendUtils == null) {
            bluetoothOrderResendUtils = new BluetoothOrderResendUtils();
        }
        if (executeOrderRunnable == null) {
            executeOrderRunnable = new Runnable() {
                @Override
                public void run() {
                    // Orders added while this loop runs are taken by it, because the loop reads
                    // the list size again on every turn.
                    while (orderResends.size() != 0) {
                        Log.d("66666666666666", "run orderResends: " + orderResends.size());
                        BluetoothOrderResendUtils.OrderResend data = orderResends.get(0);
                        // A null entry is removed and ends this run; orders behind it wait for the
                        // next executeOrder call.
                        if (data == null) {
                            orderResends.remove(0);
                            break;
                        }
                        bluetoothOrderResendUtils.maxInda = 4;
                        bluetoothOrderResendUtils.orderResend(data);
                        orderResends.remove(0);
                        Log.d("66666666666666", "run orderResends remove: " + orderResends.size());
                    }
                    // Cleared so the next executeOrder starts a new runner.
                    executeOrderRunnable = null;
                }
            };
            // Rejections from the pool are ignored; the order stays in the list for the next
            // runner.
            try {
                executeOrderService.execute(executeOrderRunnable);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Non-null while the watchdog thread is alive; at most one runs at a time.
     */
    Thread threadXyzVerify;

    /**
     * Watchdog for a silent XYZ channel: it reopens the channel after about four seconds without
     * frames. Values below 10 are reset to 0 on each call, so every XYZ frame restarts the
     * countdown, while 10 or more disarms it.
     */
    private void startVerifyXyz() {
        if (verifyXyzTime < 10) {
            verifyXyzTime = 0;
        }
        if (threadXyzVerify == null) {
            threadXyzVerify = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The counter rises once per second; starting from 0 with no reset, it reaches
                    // 4 after four sleeps and the loop ends.
                    while (verifyXyzTime <= 3) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        verifyXyzTime++;
                    }
                    // Exactly 4 means the wait ran out untouched; a value of 10 or more means it
                    // was disarmed meanwhile, and nothing is sent.
                    if (verifyXyzTime == 4) {
                        // Closes and reopens the channel from frequencyXYZCount, the same pair the
                        // XYZ worker queues on a gap.
                        lostMiErrorXYZ = false;
                        instructOfflineTransmissionXYZ = false;
                        BluetoothOrderResendUtils.OrderResend orderResend = new BluetoothOrderResendUtils.OrderResend() {

                            @Override
                            public void start() {

                            }

                            @Override
                            public void send() {
                                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                    return;
                                }
                                Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                instructOfflineTransmissionXYZ(false);
                            }

                            @Override
                            public boolean isSend() {
                                return instructOfflineTransmissionXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                            }

                            @Override
                            public void finish(boolean b) {
                                instructOfflineTransmissionStartXYZ = false;
                                byteXYZs.clear();
                                lastLostXYZSeq = -1;
                                Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                            }
                        };
                        executeOrder(orderResend);
                        BluetoothOrderResendUtils.OrderResend orderResend1 = new BluetoothOrderResendUtils.OrderResend() {

                            @Override
                            public void start() {
                            }

                            @Override
                            public void send() {
                                if (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED) {
                                    return;
                                }
                                instructOfflineTransmissionXYZ(true);
                                Log.d("2222222222222222222xyz", "发送开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ);
                            }

                            @Override
                            public boolean isSend() {
                                boolean isSend = instructOfflineTransmissionStartXYZ || bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED;
                                Log.d("2222222222222222222xyz", isSend + "判断是否开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ + " " + (bleConnectionService.bleState != BluetoothProfile.STATE_CONNECTED));//开启了
                                return isSend;
                            }

                            @Override
                            public void finish(boolean b) {
                                Log.d("执行XYZrun", "完毕: " + b);
                            }
                        };
                        executeOrder(orderResend1);
                    }
                    // Cleared so the next startVerifyXyz can start a new watchdog thread.
                    threadXyzVerify = null;
                }
            });
            threadXyzVerify.start();
        }
    }

    @Override
    public boolean getLostMiErrorEcg() {
        return lostMiErrorEcg;
    }
}
