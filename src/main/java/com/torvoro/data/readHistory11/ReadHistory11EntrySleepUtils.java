/*
 * Pulls offline recordings of ECG samples, three-axis motion (XYZ) and battery voltage from a
 * connected recorder over BLE, cuts them into one-minute files and hands those files to the
 * service's upload worker. A status reply reaching resultCommand sets the totals and calls
 * setLength. setLength works out from saved progress where each stream resumes, then starts the
 * XYZ, voltage and ECG channels one after another. Incoming frames are queued by resultHistoryEcg,
 * resultHistoryXyz and resultHistoryBatteryLevel and drained on one-thread executors, which check
 * the frame sequence, reopen a channel at its current offset after a gap and close it at the end.
 * Every device command goes through executeOrder, a single FIFO of OrderResend objects run one at
 * a time; acknowledgements in resultCommand and arriving data frames set the flags those orders
 * poll. Progress per stream is saved as JSON in shared preferences under READ_HISTORY11.
 */
package com.torvoro.data.readHistory11;

import android.bluetooth.BluetoothGattCharacteristic;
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
 * The per-stream counters are plain fields shared by the BLE callback thread, the three drain
 * executors, the order thread and the XYZ watchdog thread. The ECG and XYZ minute buffers are
 * touched inside lockPersistEcgLost and lockPersistXYZLost on the append and reset paths.
 */
public class ReadHistory11EntrySleepUtils extends ReadHistory11EntryUtils {

    /**
     * Shared-preferences key for the JSON of ReadHistory11Entry, written by startOfflineSwitch,
     * setLength, upDateReadHistory2 and getUploadPath and read back by setLength and
     * getUploadPath.
     */
    public static final String READ_HISTORY11 = "readHistory11";

    /**
     * ECG sample total from the latest status reply; the ECG drain pins frequencyEcgCount to it
     * when the stream ends, and setLength compares the resume point against it.
     */
    private long localTotal;
    //Ecg变量
    private long frequencyEcgCount;
    /**
     * Values per ECG minute file: addDataToECGListLostEcg writes a file each time this many are
     * buffered, and setLength turns minutes into sample counts with it, e.g. 30 minutes × 7500 =
     * 225000.
     */
    private int frequencyEcgSampling = 7500;
    private int recordEcgCount = 0;
    /**
     * Sequence byte of the last accepted ECG frame; -1 means none yet, which makes the next frame
     * acceptable whatever its number.
     */
    private int lastLostEcgSeq = -1;
    /**
     * Declared loss counters; the drain loops print them in their end-of-stream logs.
     */
    private int lostFramesEcgSum = 0;//实测丢失ECG总包数
    private int lostFramesEcgOccur = 0;//实测丢失ECG包（帧）发生次数
    /**
     * ECG sample offset chosen by setLength; the voltage stream's completion passes it to
     * setLastRecordEcgCount.
     */
    long lastRecordEcgCount = 0;
    /**
     * Frames queued by resultHistoryEcg on the BLE thread and taken from the head by the ECG drain
     * runnable; the synchronized wrapper covers each single add, get, remove or clear call.
     */
    List<byte[]> byteEcgs = Collections.synchronizedList(new ArrayList<>());
    /**
     * While true, incoming ECG frames are queued. instructOfflineTransmissionEcg(true) sets it and
     * the close paths clear it, so frames arriving after a close are dropped.
     */
    public boolean lostMiErrorEcg = true;
    public boolean lostMiErrorXYZ = true;
    public boolean lostMiErrorVol = true;
    //当前数据的设备类型
    public int deviceType = 2;

    //XYZ变量
    private long localXYZTotal;
    /**
     * XYZ samples accounted for so far; each accepted frame adds 25, and this value is sent as the
     * resume offset when the XYZ channel is reopened.
     */
    private long frequencyXYZCount = 0;
    /**
     * Motion samples per minute file, the XYZ counterpart of frequencyEcgSampling; stop sets it
     * back to 1500.
     */
    private int frequencyXYZSampling = 1500;
    private int recordXYZCount = 0;
    private int lastLostXYZSeq = -1;
    private int lostFramesXYZSum = 0;//实测丢失XYZ总包数
    private int lostFramesXYZOccur = 0;//实测丢失XYZ包（帧）发生次数
    long lastRecordXYZCount = 0;
    List<byte[]> byteXYZs = Collections.synchronizedList(new ArrayList<>());
    //电量变量
    private int localVolTotal;
    /**
     * Index of the next voltage record: the key under which the next reading goes into mapVol, and
     * the offset sent when the voltage channel is reopened.
     */
    private int frequencyVolCount;
    private float frequencyVolSampling = 1;
    private int recordVolCount = 0;
    private int lastLostVolSeq = -1;
    /**
     * Voltage frames queued by resultHistoryBatteryLevel for the voltage drain runnable.
     */
    List<byte[]> byteVol = Collections.synchronizedList(new ArrayList<>());
    /**
     * Voltage readings keyed by the decimal string of their record index. The ECG file writers
     * look up the key equal to the current ECG minute, so record n is attached to ECG minute file
     * n; voltage runs before ECG in the chain, so the map is filled first.
     */
    Map<String,String> mapVol = new HashMap<>();

    /**
     * Each pair is polled by queued orders. The plain flag turns true when resultCommand sees that
     * stream's close acknowledgement with value[4] of 1. The Start flag turns true when a data
     * frame of that stream arrives, which is how an open order learns the device has begun
     * sending.
     */
    boolean instructOfflineTransmissionEcg = false;
    boolean instructOfflineTransmissionStartEcg = false;
    boolean instructOfflineTransmissionXYZ = false;
    boolean instructOfflineTransmissionStartXYZ = false;
    boolean instructOfflineTransmissionVol = false;
    boolean instructOfflineTransmissionStartVol = false;

    /**
     * Held while ecgListLost is appended to and while setLastRecordEcgCount clears it.
     */
    private Object lockPersistEcgLost = new Object();
    /**
     * Start minute of the ECG file being filled; set by setLastRecordEcgCount and moved on by
     * 60000 ms after each file written.
     */
    private Date lostFileTimeDEcg;
    /**
     * Incoming ECG values still to discard before buffering starts; setLastRecordEcgCount sets it
     * so the first buffered value falls on a minute boundary.
     */
    private int calibrationEcg = 0;
    /**
     * Set when any value buffered in the current minute is below 40000. It picks which getEcgName
     * variant the file goes under and whether InfoConfig gets setEcg(1); the 40000 padding in
     * createLastECGFileEcg never sets it, because the test is strictly below.
     */
    private boolean lodEcgListLostFallOff = false;
    boolean isStartTransferEcg = true;
    List<Integer> ecgListLost = new ArrayList<Integer>();
    private Object lockPersistXYZLost = new Object();
    private Date lostFileTimeDXYZ;
    private int calibrationXYZ = 0;
    private boolean lodXYZListLostFallOff = false;
    /**
     * Motion samples of the current minute, each an int[3] of x, y and z.
     */
    List<Object> xyzListLost = new ArrayList<>();
    private String lostFileTime;
    /**
     * Recording start parsed from the status reply; ECG and XYZ file start minutes are counted
     * from it.
     */
    private Date lostFileTimeDAll;

    /**
     * Active stream: 0 XYZ, 1 voltage and 2 ECG, set by the setLastRecord methods; 9 after
     * restartOffLine; 10 after stopTransfer; -1 after stop. While it is 10, setLength and the
     * three setLastRecord methods return at once.
     */
    int transferType = -1;
    boolean isRestartOff = false;
    boolean isRestartOn = false;
    /**
     * Set by the 0x41 acknowledgement in resultCommand and polled by the record-off and record-on
     * orders.
     */
    boolean isRestartOpenOn = false;
    /**
     * -1 keeps getUploadPath from touching the stored history. restartOffLine and opening a record
     * set it to 0, and each getUploadPath call then adds one.
     */
    private int openTheRecord = -1;
    /**
     * Time of the last accepted lostMiDataTransFinish call; calls within 3000 ms of it are
     * ignored.
     */
    private long lastFinishTime = 0;
    /**
     * Progress record in use. The file writers advance its minute counters, and upDateReadHistory2
     * saves it after each file.
     */
    ReadHistory11Entry readHistory11Entry;
    BluetoothOrderResendUtils bluetoothOrderResendUtils;
    /**
     * Pending orders, drained in insertion order by executeOrderRunnable on executeOrderService.
     */
    List<BluetoothOrderResendUtils.OrderResend> orderResends = new ArrayList<>();
    ExecutorService executeOrderService;
    Runnable executeOrderRunnable;
    /**
     * Seconds since the last XYZ frame as counted by the watchdog in startVerifyXyz. Values of 10
     * or more mark the XYZ stream as finished, so the watchdog neither resets nor reopens.
     */
    int verifyXyzTime = 0;
    Thread threadXyzVerify;
    BleConnectionService bleConnectionService;

    /**
     * deviceType 2 or 11 selects the ECG resume rounding in setLastRecordEcgCount and is passed to
     * recordOnCommand.
     */
    public ReadHistory11EntrySleepUtils(BleConnectionService mContext, int deviceType) {
        // The service supplies GATT access, writeFrame, the upload worker, callbacks and bleState,
        // which every order checks.
        this.bleConnectionService = mContext;
        this.deviceType = deviceType;
    }

    /**
     * 提取离线数据
     */
    ThreadPoolExecutor offLineExecutorEcgService;
    /**
     * Non-null while a drain loop exists. The loop sets it back to null when it ends, which lets
     * the next startTransferEcg build a fresh runnable.
     */
    volatile Runnable offLineEcgRunnable;
    ThreadPoolExecutor offLineExecutorXYZService;
    volatile Runnable offLineXYZRunnable;
    ThreadPoolExecutor offLineExecutorVolService;
    volatile Runnable offLineVolRunnable;
    /**
     * The executor has one thread and a SynchronousQueue with AbortPolicy, so a submit while that
     * thread is busy throws and is swallowed; the loop already running picks up the new frame from
     * byteEcgs instead.
     */
    public void startTransferEcg() {
        if (offLineEcgRunnable == null) {
            offLineEcgRunnable = new Runnable() {
                @Override
                public void run() {
                    // A frame is removed only after it is handled. A frame that causes a gap break
                    // stays queued until the close order's finish clears the whole list.
                    while (byteEcgs.size() != 0) {
                        if (FibretManager.isDebug)
                            System.out.println("22222222222ecg byteEcgs:size:"+byteEcgs.size());
                        byte[] data = byteEcgs.get(0);
                        // A null entry is removed and ends this run of the loop.
                        if (data == null) {
                            byteEcgs.remove(0);
                            break;
                        }
                        if (FibretManager.isDebug)
                            System.out.println("22222222222ecg byteEcgs:data.length:"+data.length);
                        // The second-to-last byte is the frame sequence number, and 0xFF marks the
                        // device's end frame.
                        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);              //获取包序号
                        // End frame: all three counters are pinned to their totals so progress
                        // reads complete and the ECG channel is closed. With clearOff, the end
                        // frame's values are buffered and the padded tail file is written, which
                        // then calls restartOffLine.
                        if (currentSeq == 0xFF) {
                            recordEcgCount++;
                            frequencyEcgCount = localTotal;
                            frequencyXYZCount = localXYZTotal;
                            frequencyVolCount = localVolTotal;
                            lostMiErrorEcg = false;
                            instructOfflineTransmissionEcg = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    // Sends only while bleState is 2. isSend also returns true
                                    // whenever bleState is not 2, so with the link in any other
                                    // state the order reports itself done.
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    if (FibretManager.isDebug)
                                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                                    instructOfflineTransmissionEcg(false);
                                }

                                @Override
                                public boolean isSend() {
                                    // instructOfflineTransmissionEcg becomes true when
                                    // resultCommand receives the 0x45 acknowledgement with
                                    // value[4] of 1.
                                    return instructOfflineTransmissionEcg || bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    if (FibretManager.isDebug)
                                        Log.d("执行Ecg run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start() {
                                }
                            });
                            // Progress is reported before the tail file is written, with every
                            // counter at its total.
                            upDateTransfer();
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                               int[] ecgValuesLost = Program.getECGValuesMILocal(data);
                                addDataToECGListLostEcg(ecgValuesLost);
                                if (FibretManager.isDebug) {
                                    Log.d("222222222222ecg", "结束传Ecg " + frequencyEcgCount);
                                    Log.d("222222222222ecg", " 丢帧发生次数Ecg："+lostFramesEcgOccur+" 丢帧总数："+lostFramesEcgSum+" 总帧数："+recordEcgCount);
                                }

                                // The queue is emptied so that frames still waiting after the end
                                // frame are not handled.
                                byteEcgs.clear();
                                createLastECGFileEcg();
                            }
                            // Cleared before the break, so startTransferEcg builds a new runnable
                            // for the next transfer.
                            offLineEcgRunnable = null;
                            break;
                        } else if (frequencyEcgCount >= localTotal || lastLostEcgSeq == -1 ||
                                (currentSeq - lastLostEcgSeq) == 1 ||
                                (currentSeq == 0 && ((currentSeq - lastLostEcgSeq) == -254)) ||
                                (currentSeq == 0xFF)) {
                            // Accepted cases: the first frame of a run; one more than the previous
                            // number; a wrap to 0 after 254 (0 - 254 = -254); or any frame once
                            // the total is already reached. Example: after frame 11, frame 12 is
                            // accepted and frame 13 is a gap.
                            lastLostEcgSeq = currentSeq;
                            int[] ecgValuesLost = Program.getECGValuesMILocal(data);
                            // Each frame adds as many values as getECGValuesMILocal returns.
                            frequencyEcgCount += ecgValuesLost.length;//记录总数
                            Log.d("2222222222222222222ecg", "localTotal: " + localTotal + "frequencyEcgCount: " + frequencyEcgCount+ "recordEcgCount: " + recordEcgCount + "currentSeq:" + currentSeq);
                            // Reaching the device total ends the stream: counters are pinned to
                            // their totals and, with clearOff, the last values and the padded tail
                            // file are written. No close order is queued on this path.
                            if (frequencyEcgCount >= localTotal) {
                                lostMiErrorEcg = false;
                                recordEcgCount++;
                                frequencyEcgCount = localTotal;
                                frequencyEcgCount = localTotal;
                                frequencyXYZCount = localXYZTotal;
                                frequencyVolCount = localVolTotal;
                                upDateTransfer();
                                if (TorvoroSDKUtils.getInstance().clearOff) {
                                    addDataToECGListLostEcg(ecgValuesLost);
                                    Log.d("222222222222ecg", "结束传 Ecg" + frequencyEcgCount);
                                    Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                    byteEcgs.clear();
                                    createLastECGFileEcg();
                                }
                                offLineEcgRunnable = null;
                                break;
                            } else {
                                // Progress is reported on the first frame and then whenever the
                                // frame count is a multiple of bleConnectionService.frequency;
                                // with frequency 20, that is frames 1, 20, 40 and so on.
                                recordEcgCount++;
                                if (recordEcgCount == 1) {
                                    upDateTransfer();
                                } else if (recordEcgCount % bleConnectionService.frequency == 0) {//按频率更新进度
                                    upDateTransfer();
                                }
                                addDataToECGListLostEcg(ecgValuesLost);
                            }
                        } else {
                            // Sequence gap: the channel is closed and then reopened. The close
                            // finish empties the queue and resets lastLostEcgSeq to -1 so the next
                            // frame starts a new run. The reopen sends frequencyEcgCount as the
                            // offset, asking for data from the last accepted value.
                            lostMiErrorEcg = false;
                            instructOfflineTransmissionEcg = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                                    instructOfflineTransmissionEcg(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionEcg || bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行Ecg run", "完毕: " + isFinish);
                                    // Runs once the close has completed. It clears the Start flag
                                    // so the following open order waits for a fresh ECG frame.
                                    instructOfflineTransmissionStartEcg = false;
                                    byteEcgs.clear();
                                    lastLostEcgSeq = -1;
                                }

                                @Override
                                public void start() {
                                }
                            });

                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    instructOfflineTransmissionEcg(true);
                                    Log.d("2222222222222222222ecg", "发送开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg);
                                }

                                @Override
                                public boolean isSend() {
                                    // Opening counts as done once an ECG frame arrives, because
                                    // resultHistoryEcg sets instructOfflineTransmissionStartEcg.
                                    boolean isSend = instructOfflineTransmissionStartEcg|| bleConnectionService.bleState != 2;
                                    Log.d("2222222222222222222ecg", isSend + "判断是否开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg + " " + (bleConnectionService.bleState != 2));
                                    return isSend;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行Ecg run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start() {
                                }
                            });

                            Log.d("222222222222ecg", "补传 Ecg" + frequencyEcgCount);
                            // The gap frame stays at the head until the close finish clears the
                            // queue.
                            break;
                        }

                        // The size check guards the remove against a clear from another thread
                        // during handling.
                        if (byteEcgs.size() > 0)
                            byteEcgs.remove(0);
                    }
                    offLineEcgRunnable = null;
                }
            };
            if (offLineExecutorEcgService == null)
                offLineExecutorEcgService = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            try {
                offLineExecutorEcgService.execute(offLineEcgRunnable);
            } catch (Exception e) {

            }
        } else {
            // A runnable already exists; it is resubmitted only when no pool thread is running it,
            // for example after an earlier rejected submit.
            if (offLineExecutorEcgService.getActiveCount() == 0) {
                try {
                    offLineExecutorEcgService.execute(offLineEcgRunnable);
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Buffers ECG values and writes one file per 7500. For each file it builds an InfoConfigEntry
     * with that minute's voltage and the offline progress, submits the samples and the config
     * under the same minute string, and starts transmission. It then advances the file minute and
     * the ECG minute counter and saves progress.
     */
    private void addDataToECGListLostEcg(int[] ecgValues) {
        if (ecgValues == null) {
            return;
        }

        //先跳过 calibrationEcg 个数据
        synchronized (lockPersistEcgLost) {
            for (int u = 0; u < ecgValues.length; u++) {
                // Skipped values still go through the size check below; with calibrationEcg at
                // 5016, the first 5016 values are dropped and buffering starts at the next minute
                // boundary.
                if (calibrationEcg > 0) {
                    calibrationEcg--;
                } else {
                    if(ecgValues[u]<40000)
                        lodEcgListLostFallOff = true;
                    ecgListLost.add(ecgValues[u]);
                }

                // Checked after every value, so a file is written as soon as the count reaches
                // 7500 and the rest of the same frame goes into the next minute.
                if (ecgListLost.size() >= frequencyEcgSampling) {
                    // Minute string used both as the file time and as the key passed to
                    // startTransmit.
                    String lostFileTimeLodDEcg = DateUtilSDF.format(lostFileTimeDEcg,"yyyyMMddHHmm");
                    InfoConfigEntry infoConfigEntry = new InfoConfigEntry();
                   if(mapVol!=null){
                       // Voltage comes from mapVol under the ECG minute index; a missing or empty
                       // entry leaves the voltage unset.
                       String vol = mapVol.get(String.valueOf(readHistory11Entry.getEcgTime()));
                       if(vol!=null&&!vol.equals(""))
                           infoConfigEntry.setVoltage(Integer.valueOf(vol));
                   }
                    // offlineUploadedMin is the minute index after this file, e.g. 13 while
                    // writing minute 12.
                    TorvoroSDKUtils.getInstance().offlineUploadedMin = readHistory11Entry.getEcgTime()+1;
                    infoConfigEntry.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
                    infoConfigEntry.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
                    infoConfigEntry.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
                    if(!lodEcgListLostFallOff){
                        infoConfigEntry.setEcg(1);
                        // Without a value below 40000 in the minute, the file goes under the
                        // getEcgName variant with 3 and InfoConfig gets setEcg(1); otherwise it
                        // goes under the variant with 0.
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                                Program.getEcgName("ECGData", bleConnectionService.deviceType, 3,2), lostFileTimeLodDEcg, ecgListLost);
                    } else{
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                                Program.getEcgName("ECGData",bleConnectionService.deviceType,0,2), lostFileTimeLodDEcg, ecgListLost);
                    }
                    bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                            Program.getInfoConfigName("InfoConfig",2), lostFileTimeLodDEcg, infoConfigEntry);
                    // Both submissions for this minute are made before transmission of that minute
                    // is started.
                    bleConnectionService.mUploadWorker.startTransmit(lostFileTimeLodDEcg);
                    // The next file starts 60000 ms later.
                    lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime() + (long) 1000 * 60);
                    ecgListLost.clear();
                    lodEcgListLostFallOff = false;
                    readHistory11Entry.setEcgTime(readHistory11Entry.getEcgTime()+1);
                    Log.d("2222222222222222222222", "写文件分钟数: " + readHistory11Entry.getEcgTime()+"时间: "+lostFileTimeLodDEcg);
                    // Progress is saved after each file, so an interrupted transfer resumes from
                    // the last whole minute.
                    upDateReadHistory2();
                }
            }
        }
    }

    /**
     * Writes the final ECG minute and ends the transfer pass. Because addDataToECGListLostEcg
     * writes at 7500, the buffer normally holds fewer values here. It is padded with 40000 up to
     * 7500, so 3000 buffered values get 4500 of padding and an empty buffer becomes a whole minute
     * of 40000.
     */
    private void createLastECGFileEcg() {

        if (ecgListLost.size() < frequencyEcgSampling) {
            int tem = frequencyEcgSampling - ecgListLost.size();
            for (int i = 0; i < tem; i++) {
                ecgListLost.add(40000);
            }
            String lostFileTimeLodDEcg = DateUtilSDF.format(lostFileTimeDEcg,"yyyyMMddHHmm");
            InfoConfigEntry infoConfigEntry = new InfoConfigEntry();
            // Same voltage lookup as addDataToECGListLostEcg, without its mapVol null check.
            String vol = mapVol.get(String.valueOf(readHistory11Entry.getEcgTime()));
            if(vol!=null&&!vol.equals(""))
                infoConfigEntry.setVoltage(Integer.valueOf(vol));
            TorvoroSDKUtils.getInstance().offlineUploadedMin = readHistory11Entry.getEcgTime()+1;
            infoConfigEntry.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
            infoConfigEntry.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
            infoConfigEntry.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
            if(!lodEcgListLostFallOff){
                infoConfigEntry.setEcg(1);
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                        Program.getEcgName("ECGData", bleConnectionService.deviceType, 3,2), lostFileTimeLodDEcg, ecgListLost);
            } else{
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                        Program.getEcgName("ECGData",bleConnectionService.deviceType,0,2), lostFileTimeLodDEcg, ecgListLost);
            }
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                    Program.getInfoConfigName("InfoConfig",2), lostFileTimeLodDEcg, infoConfigEntry);
            bleConnectionService.mUploadWorker.startTransmit(lostFileTimeLodDEcg);
            lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime() + (long) 1000 * 60);
            ecgListLost.clear();
            lodEcgListLostFallOff = false;
            readHistory11Entry.setEcgTime(readHistory11Entry.getEcgTime()+1);
            Log.d("2222222222222222222222", "写文件分钟数: " + readHistory11Entry.getEcgTime()+ "电量: "+vol+"时间: "+lostFileTimeLodDEcg);
            upDateReadHistory2();
        }

        // Runs whether or not a file was written; this is the end of the XYZ, voltage and ECG
        // chain.
        restartOffLine();

    }


    /**
     * Same drain pattern as startTransferEcg, for motion frames of 25 samples each. When the
     * stream completes, the close order's finish starts the voltage stream through
     * setLastRecordVolCount.
     */
    public void startTransferXYZ() {
        if (offLineXYZRunnable == null) {
            offLineXYZRunnable = new Runnable() {
                @Override
                public void run() {
                    while (byteXYZs.size() != 0) {
                        byte[] data = byteXYZs.get(0);
                        // A null entry is removed and ends this run of the loop.
                        if (data == null) {
                            byteXYZs.remove(0);
                            break;
                        }
                        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);              //获取包序号
                        // End frame: only the XYZ counter is pinned to its total before the
                        // channel is closed. Once the close completes, voltage starts at the
                        // current ECG minute.
                        if (currentSeq == 0xFF) {
                            recordXYZCount++;
                            frequencyXYZCount =localXYZTotal;
                            lostMiErrorXYZ = false;
                            instructOfflineTransmissionXYZ = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令 XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ || bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    // Hands over to the voltage stream, starting at the current
                                    // ECG minute index.
                                    setLastRecordVolCount(readHistory11Entry.getEcgTime());
                                    Log.d("执行 XYZ run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start() {
                                }
                            });
                            upDateTransfer();
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                // Each frame holds 25 samples of six bytes, two per axis, in bytes
                                // 0 to 149. bytesToInt receives the odd byte of each pair first.
                                int[][] xyzValuesLost = new int[25][3];
                                for (int i = 0; i < 25; i++) {
                                    xyzValuesLost[i][0] = Program.bytesToInt(data[6 * i + 1], data[6 * i + 0]);
                                    xyzValuesLost[i][1] = Program.bytesToInt(data[6 * i + 3], data[6 * i + 2]);
                                    xyzValuesLost[i][2] = Program.bytesToInt(data[6 * i + 5], data[6 * i + 4]);
                                }
                                addDataToECGListLostXYZ(xyzValuesLost);
                                Log.d("222222222222xyz", "结束传 XYZ" + frequencyXYZCount);
                                Log.d("222222222222xyz", " 丢帧发生次数XYZ："+lostFramesXYZOccur+" 丢帧总数："+lostFramesXYZSum+" 总帧数："+recordXYZCount);
                                byteXYZs.clear();
                                // Set before the tail file so the watchdog exits without reopening
                                // the finished channel.
                                verifyXyzTime = 10;
                                createLastECGFileXYZ();

                            }
                            offLineXYZRunnable = null;
                            break;
                        } else if (frequencyXYZCount >= localXYZTotal || lastLostXYZSeq == -1 ||
                                (currentSeq - lastLostXYZSeq) == 1 ||
                                (currentSeq == 0 && ((currentSeq - lastLostXYZSeq) == -254)) ||
                                (currentSeq == 0xFF)) {
                            // Same acceptance rules as ECG, with lastLostXYZSeq.
                            lastLostXYZSeq = currentSeq;
                            int[][] xyzValuesLost = new int[25][3];
                            for (int i = 0; i < 25; i++) {
                                xyzValuesLost[i][0] = Program.bytesToInt(data[6 * i + 1], data[6 * i + 0]);
                                xyzValuesLost[i][1] = Program.bytesToInt(data[6 * i + 3], data[6 * i + 2]);
                                xyzValuesLost[i][2] = Program.bytesToInt(data[6 * i + 5], data[6 * i + 4]);
                            }
                            // Adds the 25 samples of this frame.
                            frequencyXYZCount += xyzValuesLost.length;//记录总数
                            Log.d("2222222222222222222xyz", "localXYZTotalXYZ: " + localXYZTotal + "frequencyXYZCount: " + frequencyXYZCount+ " currentSeq:" + currentSeq);
                            // Reaching the total also queues a close order whose finish starts the
                            // voltage stream.
                            if (frequencyXYZCount >= localXYZTotal) {
                                lostMiErrorXYZ = false;
                                recordXYZCount++;
                                frequencyXYZCount = localXYZTotal;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != 2)
                                            return;
                                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                        instructOfflineTransmissionXYZ(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionXYZ || bleConnectionService.bleState != 2;
                                    }

                                    @Override
                                    public void finish(boolean isFinish) {
                                        Log.d("执行XYZrun", "完毕: " + isFinish);
                                        setLastRecordVolCount(readHistory11Entry.getEcgTime());
                                    }

                                    @Override
                                    public void start() {
                                    }
                                });
                                upDateTransfer();
                                if (TorvoroSDKUtils.getInstance().clearOff) {
                                    addDataToECGListLostXYZ(xyzValuesLost);
                                    Log.d("222222222222xyz", "结束传XYZ " + frequencyXYZCount);
                                    Log.d("222222222222xyz", " 丢帧发生次数XYZ："+lostFramesXYZOccur+" 丢帧总数："+lostFramesXYZSum+" 总帧数："+recordXYZCount);
                                    byteXYZs.clear();
                                    verifyXyzTime = 10;
                                    // the last partial minute is written, as when the end frame arrives
                                    createLastECGFileXYZ();
                                }
                                offLineXYZRunnable = null;
                                break;
                            } else {
                                // Progress is reported on the first frame and then on each
                                // multiple of bleConnectionService.frequency.
                                recordXYZCount++;
                                if (recordXYZCount == 1) {
                                    upDateTransfer();
                                } else if (recordXYZCount % bleConnectionService.frequency == 0) {//按频率更新进度
                                    upDateTransfer();
                                }
                                addDataToECGListLostXYZ(xyzValuesLost);
                            }
                        } else {
                            // Gap: close, then reopen at frequencyXYZCount. The close finish
                            // empties the queue, resets lastLostXYZSeq to -1 and sets
                            // verifyXyzTime to 10, so the watchdog counter no longer triggers its
                            // own reopen.
                            lostMiErrorXYZ = false;
                            instructOfflineTransmissionXYZ = false;
                            BluetoothOrderResendUtils.OrderResend offLine = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ || bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    instructOfflineTransmissionStartXYZ = false;
                                    byteXYZs.clear();
                                    lastLostXYZSeq = -1;
                                    verifyXyzTime = 10;
                                    Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                                }

                                @Override
                                public void start() {
                                }
                            };
                            executeOrder(offLine);

                            // Opening counts as done once resultHistoryXyz sees a motion frame and
                            // sets instructOfflineTransmissionStartXYZ.
                            BluetoothOrderResendUtils.OrderResend openLine = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    instructOfflineTransmissionXYZ(true);
                                    Log.d("2222222222222222222xyz", "发送开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ);
                                }

                                @Override
                                public boolean isSend() {
                                    boolean isSend = instructOfflineTransmissionStartXYZ || bleConnectionService.bleState != 2;
                                    Log.d("2222222222222222222xyz", isSend + "判断是否开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ + " " + (bleConnectionService.bleState != 2));
                                    return isSend;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行XYZrun", "完毕: " + isFinish);

                                }

                                @Override
                                public void start() {
                                }
                            };
                            executeOrder(openLine);

                            break;
                        }

                        // The size check guards the remove against a clear from another thread
                        // during handling.
                        if (byteXYZs.size() > 0)
                            byteXYZs.remove(0);
                    }
                    offLineXYZRunnable = null;
                }
            };
            if (offLineExecutorXYZService == null)
                offLineExecutorXYZService = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            try {
                offLineExecutorXYZService.execute(offLineXYZRunnable);
            } catch (Exception e) {

            }
        } else {
            // Resubmitted only when no pool thread is running the existing runnable.
            if (offLineExecutorXYZService.getActiveCount() == 0) {
                try {
                    offLineExecutorXYZService.execute(offLineXYZRunnable);
                } catch (Exception e) {

                }
            }
        }
    }

    private void addDataToECGListLostXYZ(int[][] xyzValues) {
        Log.d("222222222222222", "xyzListLost: " + xyzListLost.size());
        if (xyzValues == null) {
            return;
        }

        synchronized (lockPersistXYZLost) {
            for (int i = 0; i < xyzValues.length; i++) {
                // As with ECG, skipped samples still go through the size check, so buffering
                // starts on a minute boundary.
                if (calibrationXYZ > 0) {
                    calibrationXYZ--;
                } else {
                    xyzListLost.add(xyzValues[i]);
                }
                if (xyzListLost.size() >= frequencyXYZSampling) {
                    // accelOfflineStartTime is kept on the shared SDK object; setLength reads it
                    // on a later connection to estimate how many XYZ minutes were already written.
                    TorvoroSDKUtils.getInstance().accelOfflineStartTime = DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm");
                    try{
                        int version = Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.","").replaceAll(" ",""));
                        if(version>=1008){
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                                    "Accel_Vector_22", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
                        }else{
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                                    "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
                        }
                    }catch (Exception e){
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                                "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
                    }

                    bleConnectionService.mUploadWorker.startTransmit(TorvoroSDKUtils.getInstance().accelOfflineStartTime);
                    // Next XYZ file starts 60000 ms later.
                    lostFileTimeDXYZ = new Date(lostFileTimeDXYZ.getTime() + (long) 1000 * 60);
                    xyzListLost.clear();
                    lodXYZListLostFallOff = false;
                    // The XYZ minute counter is saved after each file, like the ECG one.
                    readHistory11Entry.setXyzTime(readHistory11Entry.getXyzTime()+1);
                    upDateReadHistory2();
                    Log.d("222222222222222", "readHistory11Entry.getXyzTime(): " + readHistory11Entry.getXyzTime());
                }
            }


        }
    }



    /**
     * Writes whatever motion samples remain, without padding, under the current minute, then
     * advances the XYZ minute counter and saves. An empty buffer is submitted as it is.
     */
    private void createLastECGFileXYZ() {
        try{
            TorvoroSDKUtils.getInstance().accelOfflineStartTime = DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm");
            // Same firmware-string rule as addDataToECGListLostXYZ; a parse failure submits under
            // Accel_Vector_21.
            int version = Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.","").replaceAll(" ",""));
            if(version>=1008){
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                        "Accel_Vector_22", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
            }else{
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                        "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
            }
        }catch (Exception e){
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(),
                    "Accel_Vector_21", TorvoroSDKUtils.getInstance().accelOfflineStartTime, TorvoroSDKUtils.getInstance().accelOfflineStartTime, xyzListLost);
        }
        xyzListLost.clear();
        readHistory11Entry.setXyzTime(readHistory11Entry.getXyzTime()+1);
        upDateReadHistory2();
    }

    /**
     * vol
     */
    public void startTransferVol() {
        if (offLineVolRunnable==null){
            offLineVolRunnable = new Runnable() {
                @Override
                public void run() {
                    while (byteVol.size() != 0) {
                        byte[] data = byteVol.get(0);
                        // A null entry is removed and ends this run of the loop.
                        if (data == null) {
                            byteVol.remove(0);
                            break;
                        }

                        int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);              //获取包序号
                        // End frame: the voltage counter is pinned to its total and the channel
                        // closed. With clearOff, the end frame's byte is stored under the total
                        // index.
                        if (currentSeq == 0xFF) {
                            recordVolCount++;
                            frequencyVolCount = localVolTotal;
                            lostMiErrorVol = false;
                            instructOfflineTransmissionVol = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol || bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行vol run", "完毕: " + isFinish);
                                    // Hands over to ECG, the last stream in the chain.
                                    setLastRecordEcgCount(lastRecordEcgCount);
                                }

                                @Override
                                public void start() {
                                }
                            });
                            upDateTransfer();
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                byte vol = data[0];
                                mapVol.put(String.valueOf(frequencyVolCount),String.valueOf(vol));
                                Log.d("222222222222vol", "Vol结束传 " + frequencyVolCount);
                                byteVol.clear();
                            }
                            offLineVolRunnable = null;
                            break;
                        } else if (frequencyVolCount >= localVolTotal || lastLostVolSeq == -1 ||
                                (currentSeq - lastLostVolSeq) == 1
                                || (currentSeq == 0 && ((currentSeq - lastLostVolSeq) == -254))
                                || (currentSeq == 0xFF)) {
                            // Same acceptance rules as ECG, with lastLostVolSeq.
                            lastLostVolSeq = currentSeq;
                            int step = 1;
                            byte vol = data[0];
                            // The reading is stored under its record index before the index
                            // advances, e.g. the frame at index 12 goes under key 12.
                            mapVol.put(String.valueOf(frequencyVolCount),String.valueOf(vol));
                            // Adds one per frame, since step is 1.
                            frequencyVolCount += 1 * step;//记录总数
                            Log.d("2222222222222222222vol", "localVolTotal vol: " + localVolTotal + "frequencyVolCount: " + frequencyVolCount + " vol: " + vol + " currentSeq:" + currentSeq);
                            // Reaching the total closes the channel, and the close finish starts
                            // ECG.
                            if (frequencyVolCount >= localVolTotal) {
                                lostMiErrorVol = false;
                                recordVolCount++;
                                frequencyVolCount = localVolTotal;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != 2)
                                            return;
                                        Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                        instructOfflineTransmissionVol(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionVol || bleConnectionService.bleState != 2;
                                    }

                                    @Override
                                    public void finish(boolean isFinish) {
                                        Log.d("执行vol run", "完毕: " + isFinish);
                                        setLastRecordEcgCount(lastRecordEcgCount);
                                    }

                                    @Override
                                    public void start() {
                                    }
                                });
                                upDateTransfer();
                                if (TorvoroSDKUtils.getInstance().clearOff) {
                                    mapVol.put(String.valueOf(frequencyVolCount),String.valueOf(vol));
                                    Log.d("222222222222vol", "结束传vol " + frequencyVolCount);
                                    byteVol.clear();
                                }
                                offLineVolRunnable = null;
                                break;
                            } else {
                                recordVolCount++;
                                if (recordVolCount == 1) {
                                    upDateTransfer();
                                } else if (recordVolCount % bleConnectionService.frequency == 0) {//按频率更新进度
                                    upDateTransfer();
                                }
                                // The same reading is also stored under the new index; the next
                                // frame's put replaces that key with its own reading.
                                mapVol.put(String.valueOf(frequencyVolCount),String.valueOf(vol));
                            }
                        } else {
                            // Gap: close, then reopen at frequencyVolCount. The close finish
                            // clears the queue and resets lastLostVolSeq to -1.
                            lostMiErrorVol = false;
                            instructOfflineTransmissionVol = false;
                            BluetoothOrderResendUtils.OrderResend offLine = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令 vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol || bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    instructOfflineTransmissionStartVol = false;
                                    byteVol.clear();
                                    lastLostVolSeq = -1;
                                    Log.d("222222222222vol", "补传 vol" + frequencyVolCount);
                                }

                                @Override
                                public void start() {
                                }
                            };
                            executeOrder(offLine);

                            BluetoothOrderResendUtils.OrderResend openLine = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2)
                                        return;
                                    instructOfflineTransmissionVol(true);
                                    Log.d("2222222222222222222vol", "发送开启离线通道命令vol: " + instructOfflineTransmissionStartVol);
                                }

                                @Override
                                public boolean isSend() {
                                    // Opening counts as done once resultHistoryBatteryLevel queues
                                    // a voltage frame and sets
                                    // instructOfflineTransmissionStartVol.
                                    boolean isSend = instructOfflineTransmissionStartVol || bleConnectionService.bleState != 2;
                                    Log.d("2222222222222222222vol", isSend + "判断是否开启离线通道命令vol: " + instructOfflineTransmissionStartVol + " " + (bleConnectionService.bleState != 2));
                                    return isSend;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行volrun", "完毕: " + isFinish);
                                }

                                @Override
                                public void start() {
                                }
                            };
                            executeOrder(openLine);

                            break;
                        }

                        // The size check guards the remove against a clear from another thread
                        // during handling.
                        if (byteVol.size() > 0)
                            byteVol.remove(0);
                    }
                    offLineVolRunnable = null;
                }
            };
            if (offLineExecutorVolService == null)
                offLineExecutorVolService = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            try {
                offLineExecutorVolService.execute(offLineVolRunnable);
            } catch (Exception e) {

            }
        }else{
            if (offLineExecutorVolService.getActiveCount() == 0) {
                try {
                    offLineExecutorVolService.execute(offLineVolRunnable);
                } catch (Exception e) {

                }
            }
        }
    }



    /**
     * Ends a transfer pass. openTheRecord set to 0 lets getUploadPath start counting, and
     * transferType 9 is none of the values stopTransfer acts on.
     */
    public void restartOffLine() {
        bleConnectionService.setOffState(2);
        openTheRecord = 0;
        transferType = 9;

    }

    /**
     * Closes the channel that transferType names and sets transferType to 10, which keeps
     * setLength and the setLastRecord methods from starting another stream. For voltage it also
     * pins the counter to its total. Any other transferType does nothing here.
     */
    public void stopTransfer() {
        switch (transferType) {
            case 0:
                transferType = 10;
                // Clearing lostMiErrorXYZ stops queuing of motion frames at once, before the close
                // order is even sent.
                lostMiErrorXYZ = false;
                instructOfflineTransmissionXYZ = false;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                    @Override
                    public void send() {
                        if (bleConnectionService.bleState != 2)
                            return;
                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                        instructOfflineTransmissionXYZ(false);
                    }

                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionXYZ || bleConnectionService.bleState != 2;
                    }

                    @Override
                    public void finish(boolean isFinish) {
                        instructOfflineTransmissionStartXYZ = false;
                        // Frames still queued are dropped and the next run starts with a fresh
                        // sequence.
                        byteXYZs.clear();
                        lastLostXYZSeq = -1;
                        Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                    }

                    @Override
                    public void start() {
                    }
                });
                break;
            case 1:
                transferType = 10;
                lostMiErrorVol = false;
                recordVolCount++;
                frequencyVolCount = localVolTotal;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                    @Override
                    public void send() {
                        if (bleConnectionService.bleState != 2)
                            return;
                        Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                        instructOfflineTransmissionVol(false);
                    }

                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionVol || bleConnectionService.bleState != 2;
                    }

                    @Override
                    public void finish(boolean isFinish) {
                        Log.d("执行vol run", "完毕: " + isFinish);
                    }

                    @Override
                    public void start() {
                    }
                });
                break;
            case 2:
                transferType = 10;
                // Clearing lostMiErrorEcg stops ECG frames from being queued from here on.
                lostMiErrorEcg = false;
                instructOfflineTransmissionEcg = false;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                    @Override
                    public void send() {
                        if (bleConnectionService.bleState != 2)
                            return;
                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                        instructOfflineTransmissionEcg(false);
                    }

                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionEcg || bleConnectionService.bleState != 2;
                    }

                    @Override
                    public void finish(boolean isFinish) {
                        Log.d("执行Ecg run", "完毕: " + isFinish);
                    }

                    @Override
                    public void start() {
                    }
                });
                break;
        }

    }

    @Override
    public void closeAll(Ifinish ifinish) {
        bleConnectionService.setOffState(2);
        stopTransfer();
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            @Override
            public void start() {
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                // Reset in start() so that only an acknowledgement arriving after this order
                // begins counts for it.
                isRestartOff = false;
            }
            @Override
            public void send() {
                if (bleConnectionService.bleState != 2)
                    return;
                Log.d("执行run1", "关闭记录器SDK2: ");
                Date newDate = Program.coverToGTM8(new Date());
                String formatTime = DateUtilSDF.format(newDate, "yyyyMMddHHmmss");
                startOfflineSwitch(false,formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff || bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });

        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            // A field of the anonymous order, so start, send and finish share one value; start
            // refreshes it when the order actually begins.
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
            @Override
            public void start() {
                Log.d("执行run1", "开始打开记录器SDK2: ");
                 formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                isRestartOn = false;
            }
            @Override
            public void send() {
                if (bleConnectionService.bleState != 2)
                    return;
                Log.d("执行run1", "打开记录器SDK2: ");
                Log.d("执行run", "run: " + formatTime);
                startOfflineSwitch(true,formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOn || bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束打开记录器SDK2: ");
                // Reports whether the on acknowledgement arrived, plus the timestamp that was
                // sent.
                ifinish.finish(isRestartOn,formatTime);
            }
        });


    }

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
                if (bleConnectionService.bleState != 2)
                    return;
                Log.d("执行run1", "关闭记录器SDK2: ");
                Date newDate = Program.coverToGTM8(new Date());
                String formatTime = DateUtilSDF.format(newDate, "yyyyMMddHHmmss");
                startOfflineSwitch(false,formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff || bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });
    }

    /**
     * Builds and writes the 11-byte 0x41 frame: 0xFF, 0x41, 0x07, the on or off flag, then for on
     * 0x03, 0xFF and four time bytes from recordOnCommand; the last byte is the checksum. Opening
     * also starts a new history: counters are pinned to their totals, the new start time is stored
     * with all minute counters at 0, and the lod counters become the minutes since the previous
     * start, less one.
     */
    private void startOfflineSwitch(boolean isOpen, String time) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        // Without GATT services nothing is written or saved, and the order keeps polling its
        // acknowledgement flag.
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        Log.d("执行run", "run1: " + time);
        // A history object exists even before setLength has chosen one.
        if (readHistory11Entry == null)
            readHistory11Entry = new ReadHistory11Entry();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsListList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(characteristicsListList, ServeUUID.commandUUID);
        byte[] currentTime = Program.recordOnCommand(time,deviceType);
        if (FibretManager.isDebug)
            System.out.println("SharePreferenceUtil 企图改变1008 getEcgTime: " + readHistory11Entry.getEcgTime());
        if (isOpen) {
            // Pinning the counters reports full progress for the recording being replaced.
            frequencyXYZCount = localXYZTotal;
            frequencyVolCount = localVolTotal;
            frequencyEcgCount = localTotal;
            upDateTransfer();
            bleConnectionService.callback.openTheRecord(time);
            readHistory11Entry.setLostFileTime(time);
            readHistory11Entry.setVolTime(0);
            readHistory11Entry.setEcgTime(0);
            readHistory11Entry.setXyzTime(0);
            Log.d("执行run", "run3: " + time);
            try {
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmm");
                Date dateCurrent = s.parse(time);
                Date lodLostFileTime = s.parse(readHistory11Entry.getLodLostFileTime());
                if (FibretManager.isDebug)
                    System.out.println("SharePreferenceUtil 企图改变1008 LodLostFileTime: " + readHistory11Entry.getLodLostFileTime());
                // Example: a previous start 90 minutes before the new one gives 89; a gap of 0
                // stays 0.
                int second = (int) ((dateCurrent.getTime() - lodLostFileTime.getTime()) / 60000L);
                if (second >= 1)
                    second = second - 1;
                if (FibretManager.isDebug)
                    System.out.println("SharePreferenceUtil 企图改变1008 second: " + second);
                readHistory11Entry.setLodVolTime(second);
                readHistory11Entry.setLodEcgTime(second);
                readHistory11Entry.setLodXyzTime(second);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (FibretManager.isDebug)
                System.out.println("SharePreferenceUtil 企图改变1008: " + ToolJson.toJson(readHistory11Entry));
            // Saved before the frame is written, so the new start is stored even if no
            // acknowledgement follows.
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY11, ToolJson.toJson(readHistory11Entry));
            // Lets getUploadPath begin counting minutes for the new recording.
            openTheRecord = 0;
        }
        Log.d("执行run", "run4: " + time);
        byte[] commands = new byte[11];
        commands[0] = (byte) 0xFF;
        commands[1] = (byte) 0x41;
        commands[2] = 0x07;
        if (isOpen) {
            commands[3] = 0x01;
            commands[4] = 0x03;
            commands[5] = (byte) 0xFF;
            commands[6] = currentTime[0];
            commands[7] = currentTime[1];
            commands[8] = currentTime[2];
            commands[9] = currentTime[3];
            commands[10] = Program.getCheckSum(commands);
            Log.d("55555555555","打开记录器SDK2: " + time + " characteristicToWrite:" + characteristicToWrite);
        } else {
            commands[3] = 0x00;
            commands[4] = 0x03;
            commands[5] = 0x00;
            commands[6] = 0x00;
            commands[7] = 0x00;
            commands[8] = 0x00;
            commands[9] = 0x00;
            commands[10] = Program.getCheckSum(commands);
            Log.d("55555555555", "关闭记录器SDK: " + time);
        }

        if (characteristicToWrite != null) {
            bleConnectionService.writeFrame(characteristicToWrite, commands);
        }

    }

    /**
     * Builds a 14-byte 0x40 frame of zeros with a checksum in the last byte and writes it to the
     * command characteristic.
     */
    private void startOpen() {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        if (readHistory11Entry == null)
            readHistory11Entry = new ReadHistory11Entry();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsListList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(characteristicsListList, ServeUUID.commandUUID);
        byte[] commands = new byte[14];
        commands[0] = (byte) 0xFF;
        commands[1] = (byte) 0x40;
        commands[2] = 0x0A;
        commands[3] = 0x00;
        commands[4] = 0x00;
        commands[5] = 0x00;
        commands[6] = 0x00;
        commands[7] = 0x00;
        commands[8] = 0x00;
        commands[9] = 0x00;
        commands[10] = 0x00;
        commands[11] = 0x00;
        commands[12] = 0x00;
        commands[13] = Program.getCheckSum(commands);
        if (characteristicToWrite != null) {
            bleConnectionService.writeFrame(characteristicToWrite, commands);
        }

    }

    /**
     * Writes the 10-byte 0x45 frame. Opening re-enables frame queuing through lostMiErrorEcg and
     * sends frequencyEcgCount as four bytes from int2bytes; closing sends a zero offset. The last
     * byte is the checksum.
     */
    public void instructOfflineTransmissionEcg(boolean isSend) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsListList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(characteristicsListList, ServeUUID.commandUUID);
        byte[] send = new byte[10];
        send[0] = (byte) 0xFF;
        send[1] = (byte) 0x45;
        send[2] = 0x06;
        if (isSend) {
            // Set before the write so frames the device sends right after opening are queued.
            lostMiErrorEcg = true;
            send[3] = 0x01;
            send[4] = 0x01;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath ecg==============: " + frequencyEcgCount);
            byte[] bs = Program.int2bytes(frequencyEcgCount);
            send[5] = bs[0];
            send[6] = bs[1];
            send[7] = bs[2];
            send[8] = bs[3];
        } else {
            send[3] = 0x00;
            send[4] = 0x01;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath ecg==============: " + frequencyEcgCount);
            byte[] bs = Program.int2bytes(0L);
            send[5] = bs[0];
            send[6] = bs[1];
            send[7] = bs[2];
            send[8] = bs[3];
        }
        send[9] = Program.getCheckSum(send);
        bleConnectionService.writeFrame(characteristicToWrite, send);
    }

    /**
     * Writes the 7-byte 0x49 frame. Only bs[0] and bs[1] of the four int2bytes bytes are placed,
     * so the offset field is two bytes wide.
     */
    public void instructOfflineTransmissionVol(boolean isSend) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsListList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(characteristicsListList, ServeUUID.commandUUID);
        byte[] send = new byte[7];
        send[0] = (byte) 0xFF;
        send[1] = (byte) 0x49;
        send[2] = 0x08;
        if (isSend) {
            // Set before the write so voltage frames that follow are queued.
            lostMiErrorVol = true;
            send[3] = 0x01;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath vol ==============: " + frequencyVolCount);
            byte[] bs = Program.int2bytes(frequencyVolCount);
            send[4] = bs[0];
            send[5] = bs[1];

        } else {
            send[3] = 0x00;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath vol==============: " + frequencyVolCount);
            byte[] bs = Program.int2bytes(0L);
            send[4] = bs[0];
            send[5] = bs[1];
        }
        send[6] = Program.getCheckSum(send);
        bleConnectionService.writeFrame(characteristicToWrite, send);
    }

    /**
     * Writes the 9-byte 0x48 frame with a four-byte offset; the writeFrame result is only logged.
     */
    public void instructOfflineTransmissionXYZ(boolean isSend) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }

        ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsListList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(characteristicsListList, ServeUUID.commandUUID);
        byte[] send = new byte[9];
        send[0] = (byte) 0xFF;
        send[1] = (byte) 0x48;
        send[2] = 0x07;
        if (isSend) {
            // Set before the write so motion frames that follow are queued.
            lostMiErrorXYZ = true;
            send[3] = 0x01;
            System.out.println("================upgradePath XYZ==============: " + frequencyXYZCount);
            byte[] bs = Program.int2bytes(frequencyXYZCount);
            send[4] = bs[0];
            send[5] = bs[1];
            send[6] = bs[2];
            send[7] = bs[3];
        } else {
            send[3] = 0x00;
            System.out.println("================upgradePath XYZ==============: " + frequencyXYZCount);
            byte[] bs = Program.int2bytes(0L);
            send[4] = bs[0];
            send[5] = bs[1];
            send[6] = bs[2];
            send[7] = bs[3];
        }
        send[8] = Program.getCheckSum(send);
        boolean isWriteFrame = bleConnectionService.writeFrame(characteristicToWrite, send);
        Log.d("2222222222222222222xyz", "发送"+isSend+"离线通道命令XYZ: " + lostMiErrorXYZ+" isWriteFrame:"+isWriteFrame);
    }

    @Override
    public void resultCommand(byte[] value){

        StringBuilder sb = new StringBuilder();
        // Hex dump of the reply, used only for logging and the test callback.
        for (byte by : value) {
            sb.append(String.format("%02X", by)).append(" ");
        }

        System.out.println("TorvoRoSdk结果2：" + sb.toString()+"长度:"+value.length+" deviceType:"+deviceType);

        if(value.length == 28&&value[0] == -1&&value[1] == 80){
            if (value[value.length - 1] == Program.getCheckSum(value)) {
                localTotal = Program.getCacheLength(value);
                bleConnectionService.setOffState(1);
                if(TorvoroSDKUtils.getInstance().offState ==2){
                    System.out.println("length : " + (localTotal) + " 开关打开");
                }else{
                    System.out.println("length : " + (localTotal) +  " 开关关闭");
                }

                // Start time in yyyyMMddHHmm form; when it fails to parse, lostFileTimeDAll keeps
                // its earlier value.
                lostFileTime = Program.getRecordTime(value);
                int lostExit = Program.getRecordTimeI(value);
                try {
                    lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                System.out.println("time : " + lostFileTime);
                System.out.println("TorvoRoSdk结果2：" + lostFileTime+" "+sb.toString()+"长度:"+localTotal+"长度2:"+localXYZTotal+"长度3:"+localVolTotal);
                bleConnectionService.callback.test(localTotal, lostFileTime, lostExit, sb.toString());
                // Less than one ECG minute (7500 values) or a non-positive start time leaves
                // nothing to fetch, so the pass ends; otherwise setLength plans the transfer.
                if(localTotal < frequencyEcgSampling || Long.parseLong(lostFileTime)<=0) {
                    restartOffLine();
                }else{
                    setLength();
                }
            }
        }else if(value.length == 39&&value[0] == -1&&value[1] == 80){
            if (value[value.length - 1] == Program.getCheckSum(value)) {
                localTotal = Program.getCache11Length(value);
                bleConnectionService.setOffState(1);
                if(TorvoroSDKUtils.getInstance().offState ==2){
                    System.out.println("length : " + (localTotal) + " 开关打开");
                }else{
                    System.out.println("length : " + (localTotal) +  " 开关关闭");
                }

                lostFileTime = Program.getRecordTime11(value);
                int lostExit = Program.getRecordTime11I(value);
                try {
                    lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                System.out.println("time : " + lostFileTime);
                // Only this reply form sets the XYZ and voltage totals; after the 28-byte form
                // they keep their earlier values.
                localXYZTotal = Program.getCacheXYZ11Length(value);
                localVolTotal = Program.getCacheVol11Length(value);
                System.out.println("TorvoRoSdk结果2：" + lostFileTime+" "+sb.toString()+"长度:"+localTotal+"长度2:"+localXYZTotal+"长度3:"+localVolTotal);
                bleConnectionService.callback.test(localTotal, lostFileTime, lostExit, sb.toString());
                if(localTotal < frequencyEcgSampling || Long.parseLong(lostFileTime)<=0) {
                    Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
                    restartOffLine();
                }else{
                    setLength();
                }
            }
        }else if(value.length == 6&&value[0] == -1&&value[1] == 80&&value[2] == 2){
            // Six-byte acknowledgement, in which value[3] repeats the command id. 0x41 sets both
            // record flags that the off and on orders poll. 0x45, 0x48 and 0x49 with value[4] of 1
            // set the flags that the ECG, XYZ and battery close orders poll.
            byte commands = value[3];
            if(commands == 0x41){//开关记录器
                    isRestartOff = true;
                    isRestartOn = true;
            } else if(commands == 0x45){//导出ECG信息
                if(value[4] == 1){
                    instructOfflineTransmissionEcg = true;
                }
            }else if(commands == 0x48){//导出XYZ信息
                if(value[4] == 1){
                    instructOfflineTransmissionXYZ = true;
                }
            }else if(commands == 0x49){
                if(value[4] == 1){
                    instructOfflineTransmissionVol = true;
                }
            }
        }
    }

    /**
     * Chooses where each stream resumes. One estimate comes from timestamps kept on
     * TorvoroSDKUtils (offlineEndTime for ECG, accelOfflineStartTime for XYZ), counted in minutes
     * from the recording start. The other comes from the stored JSON history. The larger ECG count
     * wins and its entry becomes readHistory11Entry. With eraseFlash set, it runs closeAll instead
     * and reports full progress.
     */
    private void setLength() {
        if(transferType ==10)
            return;
        if(TorvoroSDKUtils.getInstance().eraseFlash){
            closeAll(new Ifinish() {
                @Override
                public void finish(boolean isFinish,String formatTime) {
                    TorvoroSDKUtils.getInstance().eraseFlash = false;
                    bleConnectionService.upDateTransfer(1L,1L);
                }
            });
            return;
        }
        String readHistory11 = SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY11, "");
        Log.d("5555555555", "readHistory2: " + readHistory11);
        SDUtils.logToSDCard( "readHistory2:+"+readHistory11+"\n accelOfflineStartTime:"+TorvoroSDKUtils.getInstance().accelOfflineStartTime+"\n"+TorvoroSDKUtils.getInstance().offlineEndTime+"\n", SDUtils.TimeLogTest,true);

        // Reset here because the field keeps its value from an earlier connection; the local of
        // the same name declared further down shadows it.
        lastRecordEcgCount = 0;
        long lastRecordReadHistoryEcgCount = 0;
        ReadHistory11Entry readHistory2Ecg = null;
        if(TorvoroSDKUtils.getInstance().offlineEndTime!=null&&!TorvoroSDKUtils.getInstance().offlineEndTime.equals("")){
            readHistory2Ecg = new ReadHistory11Entry();
            Date dateCurrent = DateUtil.getDateByFormat(lostFileTime,"yyyyMMddHHmm");
            Date dateDisconnection =  DateUtil.getDateByFormat(TorvoroSDKUtils.getInstance().offlineEndTime, "yyyyMMddHHmm");
            // Minutes from the recording start to offlineEndTime, floored at 0. Example with
            // localTotal 300000 (40 minutes): 30 minutes gives 30 × 7500 = 225000 samples; 50
            // minutes is beyond the 40 held, so localTotal is used.
            int countEcg = (int) ((dateDisconnection.getTime() - dateCurrent.getTime()) / 60000);
            if(countEcg<0)
                countEcg = 0;
            if(countEcg>(localTotal/frequencyEcgSampling)){
                readHistory2Ecg.setLostFileTime(lostFileTime);
                readHistory2Ecg.setLodLostFileTime(lostFileTime);
                readHistory2Ecg.setEcgTime(countEcg);
                readHistory2Ecg.setLodEcgTime(countEcg);
                 lastRecordReadHistoryEcgCount = localTotal;
            }else{
                readHistory2Ecg.setLostFileTime(lostFileTime);
                readHistory2Ecg.setLodLostFileTime(lostFileTime);
                readHistory2Ecg.setEcgTime(countEcg);
                readHistory2Ecg.setLodEcgTime(countEcg);
                lastRecordReadHistoryEcgCount = countEcg*frequencyEcgSampling;
            }
        }


        long lastRecordReadHistoryXyzCount = 0;
        // The XYZ estimate works the same way, with accelOfflineStartTime and 1500 samples per
        // minute; it creates the fallback entry when no ECG estimate exists.
        if(TorvoroSDKUtils.getInstance().accelOfflineStartTime!=null&&!TorvoroSDKUtils.getInstance().accelOfflineStartTime.equals("")){
            if(readHistory2Ecg==null){
                readHistory2Ecg = new ReadHistory11Entry();
                readHistory2Ecg.setLostFileTime(lostFileTime);
                readHistory2Ecg.setLodLostFileTime(lostFileTime);
            }
            Date dateCurrent = DateUtil.getDateByFormat(lostFileTime,"yyyyMMddHHmm");
            Date dateDisconnection =  DateUtil.getDateByFormat(TorvoroSDKUtils.getInstance().accelOfflineStartTime, "yyyyMMddHHmm");
            int countXyz = (int) ((dateDisconnection.getTime() - dateCurrent.getTime()) / 60000);

            if(countXyz<0)
                countXyz = 0;
            if(countXyz>(localXYZTotal/frequencyXYZSampling)){
                readHistory2Ecg.setXyzTime(countXyz);
                readHistory2Ecg.setLodXyzTime(countXyz);
                lastRecordReadHistoryXyzCount = localTotal;
            }else{
                readHistory2Ecg.setXyzTime(countXyz);
                readHistory2Ecg.setLodXyzTime(countXyz);
                lastRecordReadHistoryXyzCount = countXyz*frequencyXYZSampling;
            }
        }
        ReadHistory11Entry readHistory2;
        if (!readHistory11.equals("")){
            readHistory2 = ToolJson.toBean(readHistory11,ReadHistory11Entry.class);
            // Stored entry for another start time: if its lod start matches, its lod counters are
            // restored; otherwise it starts from zero.
            if(!readHistory2.getLostFileTime().equals(lostFileTime)){
                if(readHistory2.getLodLostFileTime().equals(lostFileTime)){
                    readHistory2.setLostFileTime( lostFileTime);
                    readHistory2.setXyzTime( readHistory2.getLodXyzTime());
                    System.out.println("22222222222xyz 企图改变1266: "+ readHistory2.getLodEcgTime());
                    readHistory2.setEcgTime( readHistory2.getLodEcgTime());
                    readHistory2.setVolTime( readHistory2.getLodVolTime());
                }else{
                    readHistory2 = new ReadHistory11Entry();
                    readHistory2.setLostFileTime( lostFileTime);
                    readHistory2.setLodLostFileTime( lostFileTime);
                    readHistory2.setEcgTime(0);
                    readHistory2.setVolTime( 0);
                    System.out.println("22222222222xyz 企图改变1274: "+ ToolJson.toJson(readHistory11Entry));
                }
            }else{
                // Same recording: the current counters are copied into the lod fields, so the lod
                // branch above can later restore them.
                readHistory2.setLodLostFileTime( lostFileTime);
                readHistory2.setLodXyzTime( readHistory2.getXyzTime());
                readHistory2.setLodEcgTime( readHistory2.getEcgTime());
                readHistory2.setLodVolTime( readHistory2.getVolTime());
            }
        }else{
            // Nothing stored: all counters start at zero.
            readHistory2 = new ReadHistory11Entry();
            readHistory2.setLostFileTime( lostFileTime);
            readHistory2.setLodLostFileTime( lostFileTime);
            readHistory2.setXyzTime( 0);
            readHistory2.setEcgTime( 0);
            readHistory2.setVolTime(0);
            System.out.println("SharePreferenceUtil 企图改变1287: "+ ToolJson.toJson(readHistory2));
        }

        // Stored minute counters converted to sample counts, e.g. ECG minute 32 gives 240000 and
        // XYZ minute 32 gives 48000.
        long lastRecordEcgCount = readHistory2.getEcgTime()*frequencyEcgSampling;
        long lastRecordXYZCount = readHistory2.getXyzTime()*frequencyXYZSampling;
        // Ties favour the stored history; with 240000 stored against 225000 from the timestamp,
        // the stored entry is kept.
        if(lastRecordEcgCount>=lastRecordReadHistoryEcgCount){
            readHistory11Entry = readHistory2;
            this.lastRecordEcgCount =  lastRecordEcgCount;
        }else{
            readHistory11Entry = readHistory2Ecg;
            this.lastRecordEcgCount = lastRecordReadHistoryEcgCount;
        }
        TorvoroSDKUtils.getInstance().offlineTotalMin = (int) (this.lastRecordEcgCount/frequencyEcgSampling);
        Log.d("InfoConfig","setLength: "+this.lastRecordEcgCount+" localTotal:"+localTotal);
        System.out.println("22222222222xyz 企图改变1274: "+ ToolJson.toJson(readHistory11Entry));
        SharePreferenceUtil.putString(bleConnectionService,READ_HISTORY11 , ToolJson.toJson(readHistory11Entry));
        TorvoroSDKUtils.getInstance().offlineStartTime = lostFileTime;
        // Total ECG minutes rounded up, e.g. 300001 values give 41; this value replaces the one
        // set above.
        TorvoroSDKUtils.getInstance().offlineTotalMin = (int) (localTotal / frequencyEcgSampling+(localTotal%frequencyEcgSampling==0?0:1));
        System.out.println("22222222222xyz lastRecordEcgCount: "+ readHistory11Entry.getEcgTime()+" localTotal:"+localTotal);
        // Transfer continues only while fewer ECG samples are accounted for than the device holds.
        // The channels then run as a chain. XYZ runs first, and its completion calls
        // setLastRecordVolCount. Voltage runs next, and its completion calls
        // setLastRecordEcgCount. ECG runs last, and its padded tail file ends in restartOffLine.
        // Changing where this starts changes the whole order.
        if(this.lastRecordEcgCount<localTotal){
            // One ECG minute or less (with the resume point still short of the total) ends the
            // pass here.
            if(localTotal>frequencyEcgSampling){
                long lostFileTxyz = lastRecordReadHistoryXyzCount;
                // XYZ resumes from the larger of the stored and the timestamp-based count, capped
                // at localXYZTotal.
                if(lastRecordXYZCount>=lostFileTxyz){
                    readHistory11Entry.setXyzTime(readHistory2.getXyzTime());
                    lostFileTxyz = lastRecordXYZCount;
                }else{
                    readHistory11Entry.setXyzTime(readHistory2Ecg.getXyzTime());
                }
                System.out.println("22222222222xyz lastRecordXYZCount: "+ lostFileTxyz+" localXYZTotal:"+localXYZTotal);

                if(lostFileTxyz>localXYZTotal){
                    lostFileTxyz = localXYZTotal;
                }
                // With XYZ already complete, voltage starts at the current ECG minute; a device
                // reporting no XYZ data at all goes straight to ECG.
                if(lostFileTxyz<localXYZTotal){
                    SDUtils.logToSDCard( "read xyz:"+lostFileTxyz+"\n", SDUtils.TimeLogTest,true);
                    setLastRecordXYZCount(lostFileTxyz);
                }else{
                    if(localXYZTotal!=0){
                        setLastRecordVolCount(readHistory11Entry.getEcgTime());
                    }else{
                        setLastRecordEcgCount(this.lastRecordEcgCount);
                    }
                }
            }else{
                this.lastRecordEcgCount = localTotal;
                bleConnectionService.upDateTransfer(1L,1L);
                Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
                restartOffLine();
            }
        }else{
            // Everything is already fetched, so progress is reported full and the pass ends.
            this.lastRecordEcgCount = localTotal;
            bleConnectionService.upDateTransfer(1L,1L);
            Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
            restartOffLine();
        }

    }

    /**
     * Saves readHistory11Entry as JSON; called after each file written and by the paths that
     * change the stored history.
     */
    public void upDateReadHistory2() {
        System.out.println("SharePreferenceUtil 企图改变1319: "+ ToolJson.toJson(readHistory11Entry));
        SharePreferenceUtil.putString(bleConnectionService,READ_HISTORY11, ToolJson.toJson(readHistory11Entry));
    }

    @Override
    public void resultHistoryEcg(byte[] value) {
        int currentSeq = Program.convertByteToUnsignedInt(value[value.length - 2]);              //获取包序号
        System.out.println("22222222222ecg 帧序号Ecg: " + currentSeq+lostMiErrorEcg);
        if (lostMiErrorEcg) {
            instructOfflineTransmissionStartEcg = true;
            byteEcgs.add(value);
            startTransferEcg();
        }

    }


    /**
     * Starts the ECG stream at a frame-aligned offset: rounded down to a multiple of 96 for
     * deviceType 2 or 144 for deviceType 11, with frequencyEcgCount unchanged for other types.
     * Example, deviceType 2 with 10000: 9984 samples, 2 minutes, 15000 - 9984 = 5016 values
     * skipped, and the first file starts two minutes after the recording start.
     */
    public void setLastRecordEcgCount(long lastRecordEcgCount) {
        if(transferType ==10)
            return;
        // Records ECG as the active stream for stopTransfer.
        transferType = 2;
        if(deviceType==2){
            frequencyEcgCount = (lastRecordEcgCount/96)*96;
        }else if(deviceType==11){
            frequencyEcgCount = (lastRecordEcgCount/144)*144;
        }
        long sumData = frequencyEcgCount;
        // Minutes rounded up; samples up to that minute are skipped, so the first file starts there.
        long ecgPackageCount = sumData / frequencyEcgSampling + (sumData % frequencyEcgSampling == 0 ? 0 : 1);
        calibrationEcg = (int) (ecgPackageCount * frequencyEcgSampling - sumData);
        // Reading resumes at the start of the unsaved minute, so what was buffered of it goes.
        synchronized (lockPersistEcgLost) {
            ecgListLost.clear();
        }

        // 起始时间按已传分钟数（不足一分钟向上取整）推算
        lostFileTimeDEcg = new Date(lostFileTimeDAll.getTime() + (long) 1000 * 60 * ecgPackageCount);
        String tt =  DateUtilSDF.format(lostFileTimeDEcg,"yyyyMMddHHmm");
        Log.d("5555555555", "frequencyEcgCount: "+ frequencyEcgCount+" lostFileTimeDEcg: "+tt);
            // The open order is queued only when needGetDeviceCache is set; otherwise offsets are
            // prepared and no command is sent.
            if(TorvoroSDKUtils.getInstance().needGetDeviceCache){
                instructOfflineTransmissionStartEcg = false;
                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                    @Override
                    public void send() {
                        instructOfflineTransmissionEcg(true);
                    }
                    @Override
                    public boolean isSend() {
                        return instructOfflineTransmissionStartEcg|| bleConnectionService.bleState != 2;
                    }

                    @Override
                    public void finish(boolean isFinish) {

                    }

                    @Override
                    public void start() {
                    }
                });
            }
    }

    /**
     * Starts voltage at the given record index, which the XYZ completion passes as the current ECG
     * minute. Each frame is one record, so no alignment or skipping is needed.
     */
    public void setLastRecordVolCount(int lastRecordVolCount) {
        if(transferType ==10)
            return;

        transferType = 1;

        this.frequencyVolCount = lastRecordVolCount;

        if(TorvoroSDKUtils.getInstance().needGetDeviceCache){
            instructOfflineTransmissionStartVol = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    instructOfflineTransmissionVol(true);
                }
                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartVol|| bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {

                }

                @Override
                public void start() {
                }
            });
        }
    }

    /**
     * Rounds the resume count down to a multiple of 300, then skips to the next 1500-sample
     * minute. Example: 4000 gives 3900, 3 minutes, 600 samples skipped, and the first file three
     * minutes after the start. It then queues a close and a reopen, and the reopen's finish resets
     * verifyXyzTime and starts the watchdog.
     */
    public void setLastRecordXYZCount(long lastRecordXYZCount) {
        if(transferType ==10)
            return;
        transferType = 0;
        frequencyXYZCount = lastRecordXYZCount/300*300;
        //计算XYZ帧数
        long xyzPackageCount = frequencyXYZCount / frequencyXYZSampling + (frequencyXYZCount % frequencyXYZSampling == 0 ? 0 : 1);
        calibrationXYZ = (int) (xyzPackageCount * frequencyXYZSampling - frequencyXYZCount);
        synchronized (lockPersistXYZLost) {
            xyzListLost.clear();
        }

        lostFileTimeDXYZ = new Date(lostFileTimeDAll.getTime() + (long) 1000 * 60 * xyzPackageCount);
        String tt =  DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm");
        Log.d("5555555555", "frequencyXYZCount: "+ frequencyXYZCount+" lostFileTimeDXYZ: "+tt);
        if(TorvoroSDKUtils.getInstance().needGetDeviceCache){
            // Closing first, with queuing off, drops anything the device is still sending before
            // the new offset is requested.
            lostMiErrorXYZ = false;
            instructOfflineTransmissionXYZ = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    if (bleConnectionService.bleState != 2)
                        return;
                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                    instructOfflineTransmissionXYZ(false);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionXYZ || bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {
                    instructOfflineTransmissionStartXYZ = false;
                    byteXYZs.clear();
                    lastLostXYZSeq = -1;
                    Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                }

                @Override
                public void start() {
                }
            });

            instructOfflineTransmissionStartXYZ = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    instructOfflineTransmissionXYZ(true);
                }
                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartXYZ|| bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {
                    // The watchdog starts from zero once the channel is open, so four silent
                    // seconds trigger a reopen.
                    verifyXyzTime = 0;
                    startVerifyXyz();
                }

                @Override
                public void start() {
                }
            });
        }
    }

    @Override
    public void resultHistoryXyz(byte[] value) {
        int currentSeq = Program.convertByteToUnsignedInt(value[value.length - 2]);              //获取包序号
        System.out.println("22222222222xyz 帧序号XYZ: " + currentSeq+lostMiErrorXYZ+value.length);
        if (lostMiErrorXYZ) {
            instructOfflineTransmissionStartXYZ = true;
            byteXYZs.add(value);
            startTransferXYZ();
        }
        startVerifyXyz();
    }

    @Override
    public void resultHistoryBatteryLevel(byte[] value) {
        // Queues a voltage frame only while lostMiErrorVol is true, and confirms any open order
        // waiting for data.
        if (lostMiErrorVol) {
            instructOfflineTransmissionStartVol = true;
            byteVol.add(value);
            int currentSeq = Program.convertByteToUnsignedInt(value[value.length - 2]);              //获取包序号
            System.out.println("22222222222vol 帧序号Vol: " + currentSeq);
            startTransferVol();
        }
    }

    @Override
    public void getUploadPath(String uploadPath) {
        if(openTheRecord !=-1){
            ReadHistory11Entry readHistory = ToolJson.toBean(SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY11, ""),ReadHistory11Entry.class);
            if (openTheRecord!= 0) {
                readHistory.setEcgTime(readHistory.getEcgTime()+1);
                readHistory.setXyzTime( readHistory.getXyzTime()+1);
                readHistory.setVolTime(readHistory.getVolTime()+1);
                readHistory.setLodEcgTime(readHistory.getLodEcgTime()+1);
                readHistory.setLodXyzTime( readHistory.getLodXyzTime()+1);
                readHistory.setLodVolTime(readHistory.getLodVolTime()+1);
                Log.d("55555555555", "实时记录: " +  readHistory.getEcgTime());

            }

            System.out.println("SharePreferenceUtil 企图改变1492: "+ ToolJson.toJson(readHistory));
            SharePreferenceUtil.putString(bleConnectionService,READ_HISTORY11, ToolJson.toJson(readHistory));
            openTheRecord++;
        }
    }



    /**
     * ECG数据处理
     *
     */
    private void lostMiDataTransFinish(boolean isReStart, int what, int ecgCount) {
        System.out.println("load mi data finish " + what);
        long time = System.currentTimeMillis();
        if (time - lastFinishTime < 3000) {
            return;
        }
        lastFinishTime = time;
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        instructOfflineTransmissionEcg(isReStart);
        byteEcgs.clear();
        lastLostEcgSeq = -1;
    }

    /**
     * Progress is a weighted sum: XYZ samples × 10 plus voltage records × 52 plus ECG samples,
     * against the same sum of the totals. Example: 1500 XYZ, 1 voltage and 7500 ECG give 15000 +
     * 52 + 7500 = 22552.
     */
    public void upDateTransfer() {
        long count = frequencyXYZCount * 10 + frequencyVolCount * 52 + frequencyEcgCount;
        long max = localXYZTotal * 10 + localVolTotal * 52 + localTotal;
        bleConnectionService.upDateTransfer(count,max);
    }

    @Override
    public int getOpenTheRecord() {
        return openTheRecord;
    }

    @Override
    public boolean getLostMiErrorEcg() {
        return lostMiErrorEcg;
    }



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
        frequencyXYZSampling = 1500;
        lastLostXYZSeq = -1;
        localVolTotal = 0;
        frequencyVolCount = 0;
        frequencyVolSampling = 0;
        lastLostVolSeq = -1;
    }

    /**
     * Appends to orderResends and, when no drain loop exists, submits one to a single-thread pool,
     * so orders run one at a time in queue order. Each order gets maxInda 4 before orderResend is
     * called and is removed only after that call returns. A null entry ends the loop.
     */
    private void executeOrder(BluetoothOrderResendUtils.OrderResend orderResend){
        Log.d("66666666666666","run orderResends set: " + orderResend);
        orderResends.add(orderResend);
        if(executeOrderService==null){
            executeOrderService = Executors.newFixedThreadPool(1);
        }
        if(bluetoothOrderResendUtils==null)
            bluetoothOrderResendUtils = new BluetoothOrderResendUtils();
        if(executeOrderRunnable==null){
            executeOrderRunnable = new Runnable() {
                @Override
                public void run() {
                    while (orderResends.size()!=0){
                        Log.d("66666666666666","run orderResends: " + orderResends.size());
                        BluetoothOrderResendUtils.OrderResend orderResend1 = orderResends.get(0);
                        if(orderResend1==null){
                            orderResends.remove(0);
                            break;
                        }
                        bluetoothOrderResendUtils.maxInda = 4;
                        bluetoothOrderResendUtils.orderResend(orderResend1);
                        orderResends.remove(0);
                        Log.d("66666666666666","run orderResends remove: "+ orderResends.size());
                    }
                    // Cleared when the queue empties, so the next executeOrder submits a new drain
                    // loop.
                    executeOrderRunnable = null;
                }
            };
            try {
                executeOrderService.execute(executeOrderRunnable);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Watchdog for a stalled XYZ stream. Each call resets the counter unless it is 10 or more. The
     * thread adds one per second while the counter is 3 or less; if it ends at exactly 4, meaning
     * about four seconds without a motion frame, it closes and reopens XYZ at frequencyXYZCount. A
     * counter of 10 makes it exit without reopening.
     */
    private void startVerifyXyz() {
        if(verifyXyzTime<10)
            verifyXyzTime = 0;
        // At most one watchdog thread runs at a time; it clears threadXyzVerify on exit.
        if(threadXyzVerify==null){
           threadXyzVerify = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(verifyXyzTime<=3){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        verifyXyzTime++;
                    }
                    // A counter set to 10 during the last sleep becomes 11 here, which skips the
                    // reopen.
                    if(verifyXyzTime==4){
                        lostMiErrorXYZ = false;
                        instructOfflineTransmissionXYZ = false;
                        BluetoothOrderResendUtils.OrderResend offLine = new BluetoothOrderResendUtils.OrderResend() {
                            @Override
                            public void send() {
                                if (bleConnectionService.bleState != 2)
                                    return;
                                Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                instructOfflineTransmissionXYZ(false);
                            }

                            @Override
                            public boolean isSend() {
                                return instructOfflineTransmissionXYZ || bleConnectionService.bleState != 2;
                            }

                            @Override
                            public void finish(boolean isFinish) {
                                instructOfflineTransmissionStartXYZ = false;
                                byteXYZs.clear();
                                lastLostXYZSeq = -1;
                                Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                            }

                            @Override
                            public void start() {
                            }
                        };
                        executeOrder(offLine);

                        BluetoothOrderResendUtils.OrderResend openLine = new BluetoothOrderResendUtils.OrderResend() {
                            @Override
                            public void send() {
                                if (bleConnectionService.bleState != 2)
                                    return;
                                instructOfflineTransmissionXYZ(true);
                                Log.d("2222222222222222222xyz", "发送开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ);
                            }

                            @Override
                            public boolean isSend() {
                                boolean isSend = instructOfflineTransmissionStartXYZ || bleConnectionService.bleState != 2;
                                Log.d("2222222222222222222xyz", isSend + "判断是否开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ + " " + (bleConnectionService.bleState != 2));
                                return isSend;
                            }

                            @Override
                            public void finish(boolean isFinish) {
                                Log.d("执行XYZrun", "完毕: " + isFinish);

                            }

                            @Override
                            public void start() {
                            }
                        };
                        executeOrder(openLine);
                    }
                    threadXyzVerify = null;
                }
            });
            threadXyzVerify.start();
        }

    }


}
