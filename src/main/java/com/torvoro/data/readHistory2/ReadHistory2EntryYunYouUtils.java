/*
 * Pulls recorded ECG, accelerometer (XYZ) and battery history off a BLE device and turns it into
 * per-minute upload files plus an InfoConfig record for each ECG minute. A status frame handled in
 * resultCommand supplies the sample totals and the recording start. setLength then picks a resume
 * point, either from the ReadHistory2Entry JSON saved in shared preferences or from the SDK's
 * offlineEndTime, and the setLastRecord* methods queue channel-open commands that carry that
 * offset. Incoming frames are put on synchronized lists and drained by one single-thread runnable
 * per stream. Each runnable checks one-byte sequence numbers, closes and reopens its channel when
 * it finds a gap, and closes the channel when it sees the end marker 255 or reaches the total.
 * Commands go one at a time through executeOrder, and each waits until resultCommand or a newly
 * arrived data frame sets the flag its isSend checks.
 */
package com.torvoro.data.readHistory2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.torvoro.data.GattServicesInfo;
import com.torvoro.data.InfoConfigEntry;
import com.torvoro.data.SDUtils;
import com.torvoro.data.ServeUUID;
import com.torvoro.operation.TorvoroSDKUtils;
import com.torvoro.service.BleConnectionService;
import com.torvoro.utils.BluetoothOrderResendUtils;
import com.torvoro.utils.BluetoothOrderResendUtils.OrderResend;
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
 * 离线数据传输管理类
 */
public class ReadHistory2EntryYunYouUtils extends ReadHistory2EntryUtils {
    /**
     * Key under which the ReadHistory2Entry progress record is kept as JSON in
     * SharePreferenceUtil. setLength reads it; startOfflineSwitch, upDateReadHistory2 and
     * getUploadPath write it.
     */
    public static final String READ_HISTORY2 = "readHistory2";

    /**
     * Gates for the three streams. resultHistoryEcg, resultHistoryXyz and
     * resultHistoryBatteryLevel queue frames only while the matching flag is true.
     * instructOfflineTransmission*(true) sets it, and the drain loops and stopTransfer clear it
     * when they close a channel, so frames that arrive after a close are dropped.
     */
    public boolean lostMiErrorEcg = true;
    public boolean lostMiErrorXYZ = true;
    public boolean lostMiErrorVol = true;
    //当前设备类型
    public int deviceType = 2;
    //ecg 采样率
    private int frequencyEcgSampling =  60 * 125;
    //ecg 记录的总数
    private int recordEcgCount = 0;
    //ecg 上次传输的最后数据 如果不连续则补包
    private int lastLostEcgSeq = -1;
    private int lostFramesEcgSum = 0;
    private int lostFramesEcgOccur = 0;
    //ecg 上次传输的数量
    long lastRecordEcgCount = 0;
    //本地ecg 总数
    private long localTotal;
    //Ecg 对历史记录的总数
    private long frequencyEcgCount;
    //执行ecg 离线传输的线程池
    ThreadPoolExecutor offLineExecutorEcgService;
    //所有的ecg bytes 在runnable 中处理
    List<byte[]> byteEcgs = Collections.synchronizedList(new ArrayList<>());

    //XYZ 已读取的数量
    private long frequencyXYZCount = 0;
    //XYZ 浮点采样率
    private float frequencyXYZSampling = 25 * 60;
    //XYZ 记录的总数
    private long localXYZTotal;
    //xyz 记录的帧数
    private int recordXYZCount = 0;
    //xyz 上次补包的最后数据 如果不连续则补包
    private int lastLostXYZSeq = -1;
    private int lostFramesXYZSum = 0;
    private int lostFramesXYZOccur = 0;
    //xyz 上次传输的数量
    long lastRecordXYZCount = 0;
    //执行xyz 离线传输的线程池
    ThreadPoolExecutor offLineExecutorXYZService;

    //执行Vol 离线传输的线程池
    ThreadPoolExecutor offLineExecutorVolService;

    //所有的xyz bytes 在runnable 中处理
    List<byte[]> byteXYZs = Collections.synchronizedList(new ArrayList<>());

    //Vol 对历史记录的总数
    private int frequencyVolCount;

    //Vol 浮点采样率
    private float frequencyVolSampling ;

    //Vol 记录的总数

    private int localVolTotal;

    //Vol 记录的帧数

    private int recordVolCount = 0;
    //vol 上次补包的最后数据 如果不连续则补包
    private int lastLostVolSeq = -1;
    //顺序执行蓝牙命令的线程池
    ExecutorService executeOrderService;
    //所有的Vol bytes 在runnable 中处理
    List<byte[]> byteVol = Collections.synchronizedList(new ArrayList<>());
    /**
     * Battery readings keyed by the battery frame index as a decimal string, with the value being
     * data[0] of that frame as a signed decimal string. The ECG flushes look readings up by the
     * ECG minute index, and setLength starts the battery index at that same minute, so the keys
     * line up.
     */
    Map<String,String> mapVol = new HashMap<>();


    /**
     * Progress record for the current recording, holding the minutes already written per stream
     * and their Lod* copies. setLength assigns it, or startOfflineSwitch creates it, and every
     * minute flush advances and persists it.
     */
    ReadHistory2Entry readHistory2Entry;

    /**
     * deviceType selects the status-frame layouts in resultCommand and the block size in
     * setLastRecordEcgCount.
     */
    public ReadHistory2EntryYunYouUtils(BleConnectionService bleConnectionService, int deviceType) {
        this.bleConnectionService = bleConnectionService;
        this.deviceType = deviceType;
    }

    /**
     * instructOfflineTransmissionEcg is set by resultCommand on a 0x45 acknowledgement with status
     * 01, and ECG close commands wait on it. instructOfflineTransmissionStartEcg is set by
     * resultHistoryEcg when a frame is queued, so an ECG open command counts as done once data
     * flows again.
     */
    boolean instructOfflineTransmissionEcg = false;
    boolean instructOfflineTransmissionStartEcg = false;

    /**
     * Non-null while a drain runnable exists. startTransferEcg builds a new one only when this is
     * null, and the loop sets it back to null on each of its exits, so a new runnable is created
     * only after the previous loop has ended.
     */
    volatile Runnable offLineEcgRunnable;
    /**
     * Starts or resumes the ECG drain. The executor has one thread, a SynchronousQueue and
     * AbortPolicy, so execute throws RejectedExecutionException while its thread is busy. That
     * exception is swallowed on purpose: the running loop re-reads byteEcgs.size() on each pass
     * and picks up the frame that was just added.
     */
    public void startTransferEcg() {
        if (offLineEcgRunnable == null) {
            offLineEcgRunnable = new Runnable() {
                @Override
                public void run() {
                    // The head frame is only peeked at. It is removed after it has been accepted,
                    // so a frame that reveals a gap stays queued until the close command's finish
                    // clears the whole list.
                    while (byteEcgs.size() != 0) {
                        if(FibretManager.isDebug)
                        System.out.println("22222222222ecg byteEcgs:size:" + byteEcgs.size());
                        byte[] data = byteEcgs.get(0);
                        // A null entry is removed and ends this pass. Frames queued behind it wait
                        // for the next startTransferEcg call.
                        if (data == null) {
                            byteEcgs.remove(0);
                            break;
                        }
                        if(FibretManager.isDebug)
                        System.out.println("22222222222ecg byteEcgs:data.length:" + data.length );
                        // The byte before the last one holds the sequence number, read as unsigned
                        // 0..255. The code treats 255 as the end of the stream and accepts 0
                        // directly after 254 as the wrap.
                        final int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
                        // End marker. The count is pinned to localTotal and the gate is closed, so
                        // no more frames are queued. A close command is then queued; its wait ends
                        // on the 0x45 acknowledgement or when bleState is no longer 2.
                        if (currentSeq == 0xff) {
                            recordEcgCount++;

                            // Pinning the count makes upDateTransfer below report
                            // frequencyEcgCount equal to localTotal, whatever number of samples
                            // was actually counted.
                            frequencyEcgCount = localTotal;

                            lostMiErrorEcg = false;
                            // Cleared before queuing so that only an acknowledgement arriving
                            // after this point can end the close command's wait.
                            instructOfflineTransmissionEcg = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    if(FibretManager.isDebug)
                                    Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: "+ lostMiErrorEcg);
                                    instructOfflineTransmissionEcg(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionEcg||bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    if(FibretManager.isDebug)
                                    Log.d("执行Ecg run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start(){

                                }
                            });

                            // Reports frequencyEcgCount against localTotal to the service; both
                            // values are now equal.
                            upDateTransfer();
                            // Only with clearOff set are the end frame's own samples stored, the
                            // queue emptied and the last partial minute written.
                            // createLastECGFileEcg then restarts the recorder. Without clearOff
                            // the end frame is not decoded and the queue is left as it is.
                            if(TorvoroSDKUtils.getInstance().clearOff) {
                                int[] rEcg = Program.getECGValuesMILocal(data);
                                addDataToECGListLostEcg(rEcg);

                                if(FibretManager.isDebug) {
                                    Log.d("222222222222ecg", "结束传Ecg " + frequencyEcgCount);
                                    Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                }
                                byteEcgs.clear();
                                createLastECGFileEcg();
                            }
                            // Cleared before returning so that the next startTransferEcg builds a
                            // fresh runnable.
                            offLineEcgRunnable = null;
                            return;
                        } else if (frequencyEcgCount >= localTotal
                                || lastLostEcgSeq == -1
                                || (currentSeq - lastLostEcgSeq) == 1
                                || (currentSeq == 0 && (currentSeq - lastLostEcgSeq) == -254)
                                || currentSeq == 255) {
                            // The frame was accepted for one of these reasons: the count had
                            // already reached localTotal; no earlier sequence is known (-1 after a
                            // reset); it follows the last one by exactly 1; or it is 0 right after
                            // 254, since 0 - 254 = -254. Example: after 41, a 42 is accepted,
                            // while a 43 falls to the gap branch below.
                            lastLostEcgSeq = currentSeq;
                            // Program.getECGValuesMILocal decodes the frame into samples, and the
                            // count grows by as many as it returns. A later reopen sends this
                            // count to the device.
                            int[] rEcg = Program.getECGValuesMILocal(data);
                            frequencyEcgCount += rEcg.length;
                            if(FibretManager.isDebug)
                            Log.d("2222222222222222222ecg", "localTotal: " + localTotal + "frequencyEcgCount: " + frequencyEcgCount + "recordEcgCount: " + recordEcgCount + "currentSeq:" + currentSeq);
                            // This frame completes the total, so the stream is closed exactly as
                            // for the end marker, reusing the samples already decoded instead of
                            // decoding the frame again.
                            if (frequencyEcgCount >= localTotal) {


                                lostMiErrorEcg = false;

                                recordEcgCount++;

                                // Clamped because the last frame can overshoot. For example, with
                                // localTotal 75000 and 74990 counted, a 20-sample frame gives
                                // 75010, which is reset to 75000.
                                frequencyEcgCount = localTotal;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != 2) {
                                            return;
                                        }
                                        if(FibretManager.isDebug)
                                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令 Ecg: " + lostMiErrorEcg);
                                        instructOfflineTransmissionEcg(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionEcg||bleConnectionService.bleState != 2;
                                    }

                                    @Override
                                    public void finish(boolean isFinish) {
                                        if(FibretManager.isDebug)
                                        Log.d("执行 Ecgrun", "完毕: " + isFinish);
                                    }

                                    @Override
                                    public void start(){

                                    }
                                });

                                upDateTransfer();
                                if(TorvoroSDKUtils.getInstance().clearOff) {
                                    addDataToECGListLostEcg(rEcg);
                                    if(FibretManager.isDebug) {
                                        Log.d("222222222222ecg", "结束传 Ecg" + frequencyEcgCount);
                                        Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                    }
                                    byteEcgs.clear();
                                    createLastECGFileEcg();
                                }
                                offLineEcgRunnable = null;
                                return;
                            }
                            // Progress is reported on the first frame and then on every
                            // bleConnectionService.frequency-th frame. With frequency 10, that is
                            // frames 1, 10, 20 and so on.
                            recordEcgCount++;

                            if (recordEcgCount == 1) {
                                //重新记录开始传输
                                upDateTransfer();
                            } else if (recordEcgCount % bleConnectionService.frequency == 0) {
                                upDateTransfer();
                            }
                            // The samples go into the per-minute buffer before the frame leaves
                            // the queue.
                            addDataToECGListLostEcg(rEcg);
                            // The size check covers a list that was emptied meanwhile, for example
                            // by stop() or by a close command's finish.
                            if (byteEcgs.size() > 0)
                                byteEcgs.remove(0);
                        } else {
                            // Sequence gap. The frame stays queued, the gate is closed, and two
                            // commands are queued in order: a close, then an open that sends the
                            // current frequencyEcgCount, which is the number of samples accepted
                            // so far.
                            lostMiErrorEcg = false;
                            instructOfflineTransmissionEcg = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    if(FibretManager.isDebug)
                                    Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                                    instructOfflineTransmissionEcg(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionEcg||bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    if(FibretManager.isDebug)
                                    Log.d("执行Ecg run", "完毕: " + isFinish);
                                    // When the close finishes, the queue is emptied and the last
                                    // sequence is forgotten, so after the reopen the first frame
                                    // is accepted whatever its number. Clearing the start flag
                                    // makes the following open wait for fresh data.
                                    instructOfflineTransmissionStartEcg = false;
                                    byteEcgs.clear();
                                    lastLostEcgSeq = -1;
                                }

                                @Override
                                public void start(){

                                }
                            });
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    // instructOfflineTransmissionEcg(true) sets lostMiErrorEcg
                                    // back to true before writing, so resultHistoryEcg queues
                                    // frames again.
                                    instructOfflineTransmissionEcg(true);
                                    if(FibretManager.isDebug)
                                    Log.d("2222222222222222222ecg", "发送开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg);
                                }

                                @Override
                                public boolean isSend() {
                                    // The open counts as done only when resultHistoryEcg queues a
                                    // new frame, not when a command acknowledgement arrives.
                                    boolean isS = instructOfflineTransmissionStartEcg||bleConnectionService.bleState != 2;
                                    if(FibretManager.isDebug)
                                    Log.d("2222222222222222222ecg", isS+"判断是否开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg+" "+(bleConnectionService.bleState != 2));
                                    return isS;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    if(FibretManager.isDebug)
                                    Log.d("执行Ecg run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start(){

                                }
                            });
                            if(FibretManager.isDebug)
                            Log.d("222222222222ecg", "补传 Ecg" + frequencyEcgCount);
                            // Leaves the loop with the offending frame still at the head. The
                            // runnable reference is then cleared, and the next incoming frame
                            // starts a new loop.
                            break;
                        }
                    }
                    offLineEcgRunnable = null;
                }
            };
            // Built once and then reused by every later transfer.
            if (offLineExecutorEcgService == null) {
                offLineExecutorEcgService = new ThreadPoolExecutor(1, 1,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }
            try {
                offLineExecutorEcgService.execute(offLineEcgRunnable);
            } catch (Exception e) {

            }
        } else {
            // A runnable is still referenced. It is resubmitted only when no worker thread is
            // active. This covers a runnable whose earlier submission was rejected, which would
            // otherwise never run and never clear the field.
            if (offLineExecutorEcgService.getActiveCount() == 0) {

                try {
                    offLineExecutorEcgService.execute(offLineEcgRunnable);
                } catch (Exception e) {

                }
            }
        }
    }


    /**
     * Time in milliseconds of the last call to lostMiDataTransFinish that passed the 3000 ms
     * throttle.
     */
    private long lastFinishTime = 0;

    /**
     * Guards ecgListLost, which both the drain thread and the clear in setLastRecordEcgCount use.
     */
    private Object lockPersistEcgLost = new Object();
    /**
     * Number of leading samples still to discard so that the first written minute starts on a
     * minute boundary. setLastRecordEcgCount sets it.
     */
    private int calibrationEcg = 0;
    /**
     * Set when any buffered sample of the current minute is below 40000. It selects the ECG
     * file-name variant and whether InfoConfigEntry gets setEcg(1).
     */
    private boolean lodEcgListLostFallOff = false;
    boolean isStartTransferEcg = true;
    /**
     * Samples of the minute being assembled. The buffer is flushed at frequencyEcgSampling
     * entries, which is 60 * 125 = 7500.
     */
    List<Integer> ecgListLost = new ArrayList<>();

    /**
     * Appends samples to the current minute after first skipping calibrationEcg of them. Each time
     * the buffer reaches 7500 it is submitted to mUploadWorker as one file labelled with
     * lostFileTimeDEcg, together with an InfoConfig record. The label then moves on one minute and
     * the stored ECG minute advances. The size check runs for every sample, so one call can finish
     * a minute partway through the array and carry the rest into the next minute.
     */
    private void addDataToECGListLostEcg(int[] data) {
        if (data == null) return;
        synchronized (lockPersistEcgLost) {
            //处理数据
            for (int j = 0; j < data.length; j++) {

                // Example: with calibrationEcg at 48, a 100-sample array drops its first 48
                // samples and buffers the remaining 52.
                if (calibrationEcg > 0) {
                    calibrationEcg--;
                } else {
                    int value = data[j];
                    // 40000 is also the value createLastECGFileEcg pads with, so padding never
                    // sets this flag.
                    if (value < 40000)
                        lodEcgListLostFallOff = true;
                    ecgListLost.add(value);
                }

                if (ecgListLost.size() >= frequencyEcgSampling) {
                    String time = DateUtilSDF.format(lostFileTimeDEcg,"yyyyMMddHHmm");
                    InfoConfigEntry ice = new InfoConfigEntry();
                    // The battery reading for this minute is looked up by the ECG minute index. A
                    // missing or empty entry leaves the voltage unset.
                    String po = mapVol.get(String.valueOf(readHistory2Entry.getEcgTime()));
                    if(po!=null&&!po.equals("")){
                        ice.setVoltage(Integer.valueOf(po));
                    }
                    // The uploaded-minute count is one past the minute being written; for example,
                    // ecgTime 4 gives 5.
                    TorvoroSDKUtils.getInstance().offlineUploadedMin = readHistory2Entry.getEcgTime()+1;
                    ice.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
                    ice.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
                    ice.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
                    // When no sample fell below 40000, Program.getEcgName gets 3 and the record
                    // gets setEcg(1). Otherwise it gets 0 and setEcg is not called.
                    if (!lodEcgListLostFallOff) {
                        ice.setEcg(1);
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 3, 2),
                                time, ecgListLost);
                    }else{
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 0, 2),
                                time, ecgListLost);
                    }
                    bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2),
                            time, ice);
                    // The label for the next file is one minute (60000 ms) later.
                    lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime()+60000);
                    bleConnectionService.mUploadWorker.startTransmit(time);
                    ecgListLost.clear();
                    lodEcgListLostFallOff = false;
                    // Persisting after each minute lets a later setLength resume at ecgTime * 7500
                    // samples.
                    readHistory2Entry.setEcgTime(readHistory2Entry.getEcgTime() + 1);
                    Log.d("2222222222222222222222","写文件分钟数: "+readHistory2Entry.getEcgTime()+"电量: "+ po + "时间: " + time);
                    upDateReadHistory2();
                }
            }
        }
    }

    /**
     * Writes the final partial ECG minute padded to 7500 entries with 40000, then calls
     * restartOffLine whether or not anything was written. Example: 3000 buffered samples get 4500
     * fill values. An empty buffer also produces a full minute made only of fill values.
     */
    private void createLastECGFileEcg() {
        if (ecgListLost.size() < frequencyEcgSampling) {
            int sum = frequencyEcgSampling - ecgListLost.size();
            for (int i = 0; i < sum; i++) {
                ecgListLost.add(40000);
            }
            String time = DateUtilSDF.format(lostFileTimeDEcg,"yyyyMMddHHmm");
            InfoConfigEntry ice = new InfoConfigEntry();
            String po = mapVol.get(String.valueOf(readHistory2Entry.getEcgTime()));
            if(po!=null&&!po.equals("")){
                ice.setVoltage(Integer.valueOf(po));
            }
            TorvoroSDKUtils.getInstance().offlineUploadedMin = readHistory2Entry.getEcgTime()+1;
            ice.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
            ice.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
            ice.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
            if (!lodEcgListLostFallOff) {
                ice.setEcg(1);
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 3, 2),
                        time, ecgListLost);
            }else{
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 0, 2),
                        time, ecgListLost);
            }
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2),
                    time, ice);
            bleConnectionService.mUploadWorker.startTransmit(time);
            lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime()+60000);
            ecgListLost.clear();
            lodEcgListLostFallOff = false;
            readHistory2Entry.setEcgTime(readHistory2Entry.getEcgTime() + 1);
            Log.d("2222222222222222222222","写文件分钟数: "+readHistory2Entry.getEcgTime()+"电量: "+ po + "时间: " + time);
            upDateReadHistory2();
        }
        // Queues a close and then an open of the recorder once the last ECG file has been handed
        // to the upload worker.
        restartOffLine();
    }

    /**
     * Same roles as the ECG pair: the first is set by a 0x48 acknowledgement with status 01, the
     * second by resultHistoryXyz when it queues a frame.
     */
    boolean instructOfflineTransmissionXYZ = false;
    boolean instructOfflineTransmissionStartXYZ = false;

    /**
     * Same role as offLineEcgRunnable, for the XYZ drain.
     */
    volatile Runnable offLineXYZRunnable;
    /**
     * Mirrors startTransferEcg for accelerometer frames, with these differences: each frame
     * decodes to 25 rows of three values and adds 25 to frequencyXYZCount, no progress is
     * reported, and the final file does not trigger a recorder restart.
     */
    public void startTransferXYZ() {
        if (offLineXYZRunnable == null) {
            offLineXYZRunnable = new Runnable() {
                @Override
                public void run() {
                    while (byteXYZs.size() != 0) {
                        byte[] data = byteXYZs.get(0);
                        if (data == null) {
                            byteXYZs.remove(0);
                            break;
                        }
                        // Same sequence byte as in the ECG frames, with 255 as the end marker.
                        final int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
                        if (currentSeq == 0xff) {
                            recordXYZCount++;
                            frequencyXYZCount = localXYZTotal;

                            lostMiErrorXYZ = false;
                            instructOfflineTransmissionXYZ = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令 XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ||bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行 XYZ run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start(){

                                }
                            });
                            if(TorvoroSDKUtils.getInstance().clearOff) {
                                // Each of the 25 samples takes 6 bytes. Each of its three axes is
                                // built by Program.bytesToInt from a byte pair, with the odd-index
                                // byte passed first; sample j = 2, for example, reads bytes 12 to
                                // 17.
                                int[][] rXYZ = new int[25][3];
                                for (int j = 0; j < 25; j++) {
                                    rXYZ[j][0] = Program.bytesToInt(data[j * 6 + 1], data[j * 6]);
                                    rXYZ[j][1] = Program.bytesToInt(data[j * 6 + 3], data[j * 6 + 2]);
                                    rXYZ[j][2] = Program.bytesToInt(data[j * 6 + 5], data[j * 6 + 4]);
                                }
                                addDataToECGListLostXYZ(rXYZ);
                                Log.d("222222222222xyz", "结束传 XYZ" + frequencyXYZCount);
                                Log.d("222222222222xyz", " 丢帧发生次数XYZ：" + lostFramesXYZOccur + " 丢帧总数：" + lostFramesXYZSum + " 总帧数：" + recordXYZCount);
                                byteXYZs.clear();
                                createLastECGFileXYZ();
                            }
                            offLineXYZRunnable = null;
                            return;
                        } else if (frequencyXYZCount >= localXYZTotal
                                || lastLostXYZSeq == -1
                                || (currentSeq - lastLostXYZSeq) == 1
                                || (currentSeq == 0 && (currentSeq - lastLostXYZSeq) == -254)
                                || currentSeq == 255) {
                            // Same acceptance rule as for ECG frames; for example, a 0 directly
                            // after 254 is accepted.
                            lastLostXYZSeq = currentSeq;
                            int[][] rXYZ = new int[25][3];
                            for (int j = 0; j < 25; j++) {
                                rXYZ[j][0] = Program.bytesToInt(data[j * 6 + 1], data[j * 6]);
                                rXYZ[j][1] = Program.bytesToInt(data[j * 6 + 3], data[j * 6 + 2]);
                                rXYZ[j][2] = Program.bytesToInt(data[j * 6 + 5], data[j * 6 + 4]);
                            }
                            // rXYZ.length is 25, so each accepted frame adds 25 to the count.
                            frequencyXYZCount += rXYZ.length;
                            Log.d("2222222222222222222xyz", "localXYZTotalXYZ: " + localXYZTotal + "frequencyXYZCount: " + frequencyXYZCount + " currentSeq:" + currentSeq);
                            // Reaching localXYZTotal closes the XYZ channel just as the end marker
                            // does.
                            if (frequencyXYZCount >= localXYZTotal) {

                                lostMiErrorXYZ = false;

                                recordXYZCount++;

                                // Clamped so that a frame which overshoots the total is not
                                // counted past it.
                                frequencyXYZCount = localXYZTotal;

                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != 2) {
                                            return;
                                        }
                                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                        instructOfflineTransmissionXYZ(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionXYZ||bleConnectionService.bleState != 2;
                                    }

                                    @Override
                                    public void finish(boolean isFinish) {
                                        Log.d("执行XYZrun", "完毕: " + isFinish);
                                    }

                                    @Override
                                    public void start(){

                                    }

                                });
                                if(TorvoroSDKUtils.getInstance().clearOff) {
                                    addDataToECGListLostXYZ(rXYZ);
                                    Log.d("222222222222xyz", "结束传XYZ " + frequencyXYZCount);
                                    Log.d("222222222222xyz", " 丢帧发生次数XYZ：" + lostFramesXYZOccur + " 丢帧总数：" + lostFramesXYZSum + " 总帧数：" + recordXYZCount);
                                    byteXYZs.clear();
                                    // the last partial minute is written, as when the end frame arrives
                                    createLastECGFileXYZ();
                                }
                                offLineXYZRunnable = null;
                                return;
                            }
                            // The frame is counted and buffered before it is removed from the
                            // queue.
                            recordXYZCount++;
                            addDataToECGListLostXYZ(rXYZ);
                            if (byteXYZs.size() > 0)
                                byteXYZs.remove(0);
                        } else {
                            // Sequence gap. As with ECG, the frame stays queued and a close is
                            // queued, followed by an open that sends the current
                            // frequencyXYZCount.
                            lostMiErrorXYZ = false;
                            instructOfflineTransmissionXYZ = false;
                            OrderResend orderResend = new OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ||bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    // When the close finishes, the queue is emptied and the
                                    // sequence forgotten, so the first frame after the reopen is
                                    // accepted whatever its number.
                                    instructOfflineTransmissionStartXYZ = false;
                                    byteXYZs.clear();
                                    lastLostXYZSeq = -1;
                                    Log.d("222222222222xyz","补传XYZ "+frequencyXYZCount);
                                }

                                @Override
                                public void start(){

                                }

                            };
                            executeOrder(orderResend);
                            OrderResend orderResendOn = new OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    instructOfflineTransmissionXYZ(true);
                                    Log.d("2222222222222222222xyz", "发送开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ);
                                }

                                @Override
                                public boolean isSend() {
                                    // The open ends its wait when resultHistoryXyz queues a new
                                    // frame.
                                    boolean isS = instructOfflineTransmissionStartXYZ||bleConnectionService.bleState != 2;
                                    Log.d("2222222222222222222xyz", isS+"判断是否开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ+" "+(bleConnectionService.bleState != 2));
                                    return isS;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行XYZrun", "完毕: " + isFinish);
                                }

                                @Override
                                public void start(){

                                }

                            };
                            executeOrder(orderResendOn);

                            break;
                        }
                    }
                    offLineXYZRunnable = null;
                }
            };
            // Built once with the same single-thread, rejecting setup as the ECG executor.
            if (offLineExecutorXYZService == null) {
                offLineExecutorXYZService = new ThreadPoolExecutor(1, 1,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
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
     * Guards xyzListLost, which both the drain thread and the clear in setLastRecordXYZCount use.
     */
    private Object lockPersistXYZLost = new Object();
    /**
     * Number of leading rows to discard so that the first XYZ file starts on a minute boundary.
     * setLastRecordXYZCount sets it.
     */
    private int calibrationXYZ = 0;
    private boolean lodXYZListLostFallOff = false;
    /**
     * Holds one int[3] row per sample. A minute is flushed when the list size reaches
     * frequencyXYZSampling, a float rate such as 1500.
     */
    List<Object> xyzListLost = new ArrayList<>();

    /**
     * Appends rows after skipping calibrationXYZ of them, and flushes a minute file whenever the
     * size reaches frequencyXYZSampling. At a rate of 0, which stop() leaves behind, the size test
     * is true after every row, including rows being skipped.
     */
    private void addDataToECGListLostXYZ(int[][] data) {
        Log.d("222222222222222", "xyzListLost: " + xyzListLost.size());
        if (data == null) return;
        synchronized (lockPersistXYZLost) {
            //处理数据
            for (int j = 0; j < data.length; j++) {

                // Skipped rows still reach the size check below.
                if (calibrationXYZ > 0) {
                    calibrationXYZ--;
                } else {
                    xyzListLost.add(data[j]);
                }

                if (xyzListLost.size() >= frequencyXYZSampling) {
                    String time = DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm");
                    try {
                        int version = Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.", "").replaceAll(" ", ""));
                        if (version < 1008) {
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21",
                                    time, xyzListLost);
                        } else {
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_22",
                                    time, xyzListLost);
                        }
                    } catch (Exception e) {
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21",
                                time, xyzListLost);
                    }
                    bleConnectionService.mUploadWorker.startTransmit(time);
                    // The next label is one minute later, and xyzTime advances and is persisted so
                    // that setLength can resume from it.
                    lostFileTimeDXYZ = new Date(lostFileTimeDXYZ.getTime()+60000);
                    xyzListLost.clear();
                    lodXYZListLostFallOff = false;
                    readHistory2Entry.setXyzTime(readHistory2Entry.getXyzTime() + 1);
                    upDateReadHistory2();
                    Log.d("222222222222222", "readHistory2Entry.getXyzTime(): " + readHistory2Entry.getXyzTime());
                }
            }
        }
    }

    /**
     * Submits whatever rows remain as the last XYZ file under the current label, choosing the name
     * by the same version rule as the per-minute flush. Unlike the ECG version it adds no padding,
     * does not advance lostFileTimeDXYZ or xyzTime, and does not restart the recorder. An empty
     * list is submitted as it is.
     */
    private void createLastECGFileXYZ() {
        try {
            int version = Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.", "").replaceAll(" ", ""));
            if (version < 1008) {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21",
                        DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm"), xyzListLost);
            } else {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_22",
                        DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm"), xyzListLost);
            }
        } catch (Exception e) {
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21",
                    DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm"), xyzListLost);
        }
        xyzListLost.clear();
    }

    /**
     * Same roles as the ECG pair: the first is set by a 0x49 acknowledgement with status 01, the
     * second by resultHistoryBatteryLevel when it queues a frame.
     */
    boolean instructOfflineTransmissionVol = false;
    boolean instructOfflineTransmissionStartVol = false;

    /**
     * Same role as offLineEcgRunnable, for the battery drain.
     */
    volatile Runnable offLineVolRunnable;
    /**
     * Drains battery frames. Each accepted frame stores its data[0] in mapVol under the current
     * frame index, which then advances by one. No files are written here; the readings are read
     * later by the ECG minute flushes.
     */
    public void startTransferVol() {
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
                        // Same sequence byte as in the other streams.
                        final int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
                        // End marker. The index is pinned to localVolTotal, so with clearOff set
                        // the reading is stored under that key.
                        if (currentSeq == 0xff) {
                            recordVolCount++;
                            frequencyVolCount = localVolTotal;

                            lostMiErrorVol = false;
                            instructOfflineTransmissionVol = false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol||bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行vol run", "完毕: " + isFinish);
                                }

                                @Override
                                public void start(){

                                }
                            });
                            if(TorvoroSDKUtils.getInstance().clearOff) {
                                mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(data[0]));
                                Log.d("222222222222vol", "Vol结束传 " + frequencyVolCount);
                                byteVol.clear();
                            }
                            offLineVolRunnable = null;
                            return;
                        } else if (frequencyVolCount >= localVolTotal
                                || lastLostVolSeq == -1
                                || (currentSeq - lastLostVolSeq) == 1
                                || (currentSeq == 0 && (currentSeq - lastLostVolSeq) == -254)
                                || currentSeq == 255) {
                            // Same acceptance rule as for the ECG and XYZ frames.
                            lastLostVolSeq = currentSeq;
                            // The reading is stored under the index before it advances: at index 4
                            // it goes to key "4" and the count becomes 5. data[0] is a signed
                            // byte, so raw values from 0x80 upward appear as -128 to -1.
                            mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(data[0]));
                            frequencyVolCount += 1;

                            Log.d("2222222222222222222vol", "localVolTotal vol: " + localVolTotal + "frequencyVolCount: " + frequencyVolCount + " currentSeq:" + currentSeq);
                            // Reaching the total closes the battery channel, as the end marker
                            // does.
                            if (frequencyVolCount >= localVolTotal) {
                                lostMiErrorVol = false;

                                recordVolCount++;

                                // Clamped so the key used just below is localVolTotal itself.
                                frequencyVolCount = localVolTotal;

                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void send() {
                                        if (bleConnectionService.bleState != 2) {
                                            return;
                                        }
                                        Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                        instructOfflineTransmissionVol(false);
                                    }

                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionVol||bleConnectionService.bleState != 2;
                                    }

                                    @Override
                                    public void finish(boolean isFinish) {
                                        Log.d("执行vol run", "完毕: " + isFinish);
                                    }

                                    @Override
                                    public void start(){

                                    }
                                });
                                if(TorvoroSDKUtils.getInstance().clearOff) {
                                    mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(data[0]));
                                    Log.d("222222222222vol", "结束传vol " + frequencyVolCount);
                                    byteVol.clear();
                                }
                                offLineVolRunnable = null;
                                return;
                            }
                            recordVolCount++;
                            mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(data[0]));
                            if (byteVol.size() > 0)
                                byteVol.remove(0);
                        } else {
                            // Sequence gap. The same close-then-open pair as for the other streams
                            // is queued; the open sends frequencyVolCount.
                            lostMiErrorVol = false;
                            instructOfflineTransmissionVol = false;
                            OrderResend orderResend = new OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令 vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }

                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol||bleConnectionService.bleState != 2;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    // When the close finishes, the queue is emptied and the
                                    // sequence forgotten, so the first battery frame after the
                                    // reopen is accepted.
                                    instructOfflineTransmissionStartVol = false;
                                    byteVol.clear();
                                    lastLostVolSeq = -1;
                                    Log.d("222222222222vol","补传 vol"+frequencyVolCount);
                                }
                                @Override
                                public void start(){

                                }

                            };
                            executeOrder(orderResend);
                            OrderResend orderResendOn = new OrderResend() {
                                @Override
                                public void send() {
                                    if (bleConnectionService.bleState != 2) {
                                        return;
                                    }
                                    instructOfflineTransmissionVol(true);
                                    Log.d("2222222222222222222vol", "发送开启离线通道命令vol: " + instructOfflineTransmissionStartVol);
                                }

                                @Override
                                public boolean isSend() {
                                    // The open ends its wait when resultHistoryBatteryLevel queues
                                    // a new frame.
                                    boolean isS = instructOfflineTransmissionStartVol||bleConnectionService.bleState != 2;
                                    Log.d("2222222222222222222vol", isS+"判断是否开启离线通道命令vol: " + instructOfflineTransmissionStartVol+" "+(bleConnectionService.bleState != 2));
                                    return isS;
                                }

                                @Override
                                public void finish(boolean isFinish) {
                                    Log.d("执行volrun", "完毕: " + isFinish);
                                }

                                @Override
                                public void start(){

                                }

                            };
                            executeOrder(orderResendOn);
                            break;
                        }
                    }
                    offLineVolRunnable = null;
                }
            };
            // Built once with the same single-thread, rejecting setup as the other two drain
            // executors.
            if (offLineExecutorVolService == null) {
                offLineExecutorVolService = new ThreadPoolExecutor(1, 1,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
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
     * Label of the next ECG file. setLastRecordEcgCount places it on a minute after
     * lostFileTimeDAll, and each flush advances it by 60000 ms.
     */
    private Date lostFileTimeDEcg;
    /**
     * Label of the next XYZ file, set by setLastRecordXYZCount and advanced by 60000 ms per flush.
     */
    private Date lostFileTimeDXYZ;
    /**
     * Recording start parsed from the status frame. It is the base for both file labels.
     */
    private Date lostFileTimeDAll;
    /**
     * Recording start as a "yyyyMMddHHmm" string read from the status frame. setLength compares it
     * with the stored entry to decide whether that entry belongs to this recording.
     */
    private String lostFileTime;

    /**
     * Values assigned in this class are -1 by stop(), 0 when setLength starts a read, 9 when
     * restartOffLine queues a restart, and 10 from stopTransfer. Only 10 is checked elsewhere, and
     * stopTransfer acts only on 0.
     */
    int transferType = -1;

    /**
     * Acts only while history is being read (transferType 0). Setting 10 makes setLength and the
     * setLastRecord* methods return early. Close commands are queued for XYZ, vol and ECG in that
     * order. Each start() clears its flags when the command actually begins, so only an
     * acknowledgement after that point ends its wait.
     */
    public void stopTransfer() {
        if (transferType == 0) {
            transferType = 10;

            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    if (bleConnectionService.bleState != 2) {
                        return;
                    }
                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                    instructOfflineTransmissionXYZ(false);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionXYZ||bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {

                }

                @Override
                public void start() {
                    lostMiErrorXYZ = false;
                    instructOfflineTransmissionXYZ = false;
                }
            });

            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    if (bleConnectionService.bleState != 2) {
                        return;
                    }
                    Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                    instructOfflineTransmissionVol(false);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionVol||bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {
                    Log.d("执行vol run", "完毕: " + isFinish);
                }

                // Besides clearing its gate, the battery close pins frequencyVolCount to
                // localVolTotal and counts one more frame, as the drain does when it reaches the
                // end.
                @Override
                public void start() {
                    lostMiErrorVol = false;
                    recordVolCount++;
                    frequencyVolCount = localVolTotal;

                }
            });
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    if (bleConnectionService.bleState != 2) {
                        return;
                    }
                    Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                    instructOfflineTransmissionEcg(false);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionEcg||bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {
                    Log.d("执行Ecg run", "完毕: " + isFinish);
                }

                @Override
                public void start() {
                    lostMiErrorEcg = false;
                    instructOfflineTransmissionEcg = false;
                }
            });
        }
    }

    @Override
    public int getOpenTheRecord() {
        return openTheRecord;
    }

    @Override
    public boolean getLostMiErrorEcg() {
        return lostMiErrorEcg;
    }

    /**
     * Resets the counters, totals and sequence state for a new session, and empties only the ECG
     * frame queue. The XYZ and battery queues, the minute buffers, mapVol and the command flags
     * keep their contents.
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

        // Stays 0 until a status frame of the longer layouts computes a rate again.
        frequencyXYZSampling = 0;

        lastLostXYZSeq = -1;

        localVolTotal = 0;

        frequencyVolCount = 0;
        frequencyVolSampling = 0;
        lastLostVolSeq = -1;
    }

    /**
     * -1 until startOfflineSwitch opens the recorder, which sets it to 0. getUploadPath then
     * counts upward from there, and stop() sets it back to -1.
     */
    private int openTheRecord = -1;

    /**
     * Queues a single recorder-close command. Its start() clears isRestartOff, and the wait ends
     * on a 0x41 acknowledgement or when bleState is not 2. Nothing here reopens the recorder.
     */
    @Override
    public void closeRecord() {
        OrderResend orderResend = new OrderResend() {
            @Override
            public void send() {
                if (bleConnectionService.bleState != 2) {
                    return;
                }
                Log.d("执行run1", "关闭记录器SDK2: ");
                String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                startOfflineSwitch(false, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff||bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }

            @Override
            public void start(){
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }

        };

        executeOrder(orderResend);
    }

    /**
     * Sets the off state to 2 and transferType to 9, then queues a close followed by an open. The
     * queue runs one command at a time, so the open is sent only after the close's wait has ended.
     */
    public void restartOffLine() {
        bleConnectionService.setOffState(2);
        transferType = 9;
        // The close's start() clears isRestartOff, so only a 0x41 acknowledgement that arrives
        // after the close begins can end its wait.
        OrderResend orderResend = new OrderResend() {
            @Override
            public void send() {
                if (bleConnectionService.bleState != 2) {
                    return;
                }
                Log.d("执行run1", "关闭记录器SDK2: ");
                String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                startOfflineSwitch(false, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff||bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }

            @Override
            public void start(){
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }

        };

        executeOrder(orderResend);


        // Although one 0x41 acknowledgement sets both restart flags, this open's start() clears
        // isRestartOn again, so the acknowledgement of the close cannot end the open's wait.
        OrderResend orderResendOn = new OrderResend() {
            // The timestamp is taken at construction and replaced in start(), so the open carries
            // the time at which it is actually sent rather than the time it was queued.
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");

            @Override
            public void send() {
                if (bleConnectionService.bleState != 2) {
                    return;
                }
                Log.d("执行run1", "打开记录器SDK2: ");

                Log.d("执行run", "run: " + formatTime);
                startOfflineSwitch(true, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOn||bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束打开记录器SDK2: ");
            }

            @Override
            public void start(){
                // Refreshed here because earlier commands in the queue may have kept this one
                // waiting.
                formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                Log.d("执行run1", "开始打开记录器SDK2: ");
                isRestartOn = false;
            }

        };
        executeOrder(orderResendOn);

    }

    /**
     * Works like restartOffLine, except that stopTransfer runs first, so its three channel closes
     * are queued ahead of the recorder close, and transferType is left at whatever stopTransfer
     * set. When the open finishes, ifinish receives isRestartOn and the time that was sent.
     */
    @Override
    public void closeAll(Ifinish ifinish) {
        bleConnectionService.setOffState(2);
        // Acts only when a read is in progress (transferType 0); otherwise it queues nothing.
        stopTransfer();



        OrderResend orderResend = new OrderResend() {
            @Override
            public void send() {
                if (bleConnectionService.bleState != 2) {
                    return;
                }
                Log.d("执行run1", "关闭记录器SDK2: ");
                String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                startOfflineSwitch(false, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOff||bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }

            @Override
            public void start(){
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }

        };

        executeOrder(orderResend);


        OrderResend orderResendOn = new OrderResend() {
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");

            @Override
            public void send() {
                if (bleConnectionService.bleState != 2) {
                    return;
                }
                Log.d("执行run1", "打开记录器SDK2: ");

                Log.d("执行run", "run: " + formatTime);
                startOfflineSwitch(true, formatTime);
            }

            @Override
            public boolean isSend() {
                return isRestartOn||bleConnectionService.bleState != 2;
            }

            @Override
            public void finish(boolean isFinish) {
                // isRestartOn is true only if a 0x41 acknowledgement arrived after the open's
                // start().
                ifinish.finish(isRestartOn,formatTime);
                Log.d("执行run1", "结束打开记录器SDK2: ");
            }

            @Override
            public void start(){
                formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                Log.d("执行run1", "开始打开记录器SDK2: ");
                isRestartOn = false;
            }

        };
        executeOrder(orderResendOn);

    }

    /**
     * 打开或关闭记录器
     */
    private void startOfflineSwitch(boolean isOpen, String formatTime) {

        // Without GATT information the method returns before changing any state or writing
        // anything.
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }

        Log.d("执行run", "run1: " +formatTime);
        // Created here when none has been loaded, so the open branch below always has an entry to
        // reset.
        if (readHistory2Entry == null)
            readHistory2Entry = new ReadHistory2Entry();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicArrayList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(gattCharacteristicArrayList,
                ServeUUID.commandUUID);

        // Program.recordOnCommand encodes formatTime for the device type. The open frame uses the
        // first four bytes it returns.
        byte[] time = Program.recordOnCommand(formatTime,deviceType);
        if(FibretManager.isDebug)
        System.out.println("SharePreferenceUtil 企图改变1008 getEcgTime: " + readHistory2Entry.getEcgTime());
        if (isOpen) {
            // Opening starts a new recording. The old counters are pinned to their totals, so the
            // reported progress reads complete.
            frequencyXYZCount = localXYZTotal;
            frequencyVolCount = localVolTotal;
            frequencyEcgCount = localTotal;
            upDateTransfer();

            // Tells the callback the start time of the new recording.
            bleConnectionService.callback.openTheRecord(formatTime);


            // The entry restarts at minute 0 for all three streams, with the new start time, which
            // includes seconds.
            readHistory2Entry.setLostFileTime(formatTime);
            readHistory2Entry.setVolTime(0);
            readHistory2Entry.setEcgTime(0);
            readHistory2Entry.setXyzTime(0);

            Log.d("执行run", "run3: " + formatTime);
            // The Lod* fields receive the whole minutes between the stored LodLostFileTime and
            // now, minus one when there is at least one. Example: a 5-minute gap gives 300000 ms,
            // which is 5 minutes, and 4 is stored; a gap under a minute stores 0. On a
            // ParseException the Lod* values keep their previous contents.
            try {
                //解析后的date
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                // formatTime carries seconds; the minute pattern reads only its first 12 digits
                Date nowDate = sdf.parse(formatTime.substring(0, 12));
                Date lastDate = sdf.parse(readHistory2Entry.getLodLostFileTime());
                if(FibretManager.isDebug)
                System.out.println("SharePreferenceUtil 企图改变1008 LodLostFileTime: " + readHistory2Entry.getLodLostFileTime());
                // Integer division truncates, so 299999 ms counts as 4 minutes.
                long diff = nowDate.getTime() - lastDate.getTime();
                long minute = diff / (1000 * 60);
                int second = (int) minute;
                if(second>=1){
                    second--;
                }
                if(FibretManager.isDebug)
                System.out.println("SharePreferenceUtil 企图改变1008 second: " + second);
                readHistory2Entry.setLodVolTime(second);
                readHistory2Entry.setLodEcgTime(second);
                readHistory2Entry.setLodXyzTime(second);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(FibretManager.isDebug)
            System.out.println("SharePreferenceUtil 企图改变1008: " + ToolJson.toJson(readHistory2Entry));
            // Saved before the frame is built, so the new start is kept even when no command
            // characteristic is found.
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));

            // Marks the recorder as opened here; getUploadPath acts only once this is no longer
            // -1.
            openTheRecord = 0;
        }
        Log.d("执行run", "run4: " + formatTime);
        // 11-byte frame whose first three bytes are the same for open and close. Open fills bytes
        // 3 to 9 with 01 01 FF and the four time bytes; close fills them with 00 03 and zeros.
        byte[] outbytes = new byte[11];
        outbytes[0] = (byte) 0xFF;
        outbytes[1] = (byte) 0x41;
        outbytes[2] = (byte) 0x07;
        if (isOpen) {
            outbytes[3] = (byte) 0x01;
            outbytes[4] = (byte) 0x01;
            outbytes[5] = (byte) 0xFF;
            outbytes[6] = time[0];
            outbytes[7] = time[1];
            outbytes[8] = time[2];
            outbytes[9] = time[3];
            // The checksum is computed while byte 10 is still 0 and is then stored in that byte.
            outbytes[10] = Program.getCheckSum(outbytes);
            Log.d("55555555555", "打开记录器SDK2: " + formatTime+" characteristicToWrite:"+characteristicToWrite);
        } else {
            outbytes[3] = (byte) 0x00;
            outbytes[4] = (byte) 0x03;
            outbytes[5] = (byte) 0x00;
            outbytes[6] = (byte) 0x00;
            outbytes[7] = (byte) 0x00;
            outbytes[8] = (byte) 0x00;
            outbytes[9] = (byte) 0x00;
            outbytes[10] = Program.getCheckSum(outbytes);
            Log.d("55555555555", "关闭记录器SDK: " + formatTime);
        }
        // Skipped without a characteristic, although the open branch has already reset and saved
        // the progress entry.
        if (characteristicToWrite != null)
            bleConnectionService.writeFrame(characteristicToWrite, outbytes);
    }

    /**
     * Writes a 14-byte frame: FF 40 0A, ten zero bytes and Program.getCheckSum in the last byte.
     * It returns silently when there is no GATT information and skips the write when there is no
     * command characteristic.
     */
    private void startOpen() {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        if (readHistory2Entry == null)
            readHistory2Entry = new ReadHistory2Entry();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicArrayList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(gattCharacteristicArrayList,
                ServeUUID.commandUUID);
        byte[] time = new byte[14];
        time[0] = (byte) 0xFF;
        time[1] = (byte) 0x40;
        time[2] = (byte) 0x0A;
        time[3] = (byte) 0x00;
        time[4] = (byte) 0x00;
        time[5] = (byte) 0x00;
        time[6] = (byte) 0x00;
        time[7] = (byte) 0x00;
        time[8] = (byte) 0x00;
        time[9] = (byte) 0x00;
        time[10] = (byte) 0x00;
        time[11] = (byte) 0x00;
        time[12] = (byte) 0x00;
        time[13] = Program.getCheckSum(time);
        if (characteristicToWrite != null)
            bleConnectionService.writeFrame(characteristicToWrite, time);
    }

    /**
     * @param bool true 开启离线传输，false 暂停 离线传输
     */
    public void instructOfflineTransmissionEcg(boolean bool) {
        // Returns silently without GATT information, leaving lostMiErrorEcg as it was.
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicArrayList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(gattCharacteristicArrayList,
                ServeUUID.commandUUID);
        // 10-byte frame. Bytes 5 to 8 carry the four bytes of Program.int2bytes: frequencyEcgCount
        // when opening, 0 when closing. Byte 9 is the checksum.
        byte[] outbytes = new byte[10];
        outbytes[0] = (byte) 0xFF;
        outbytes[1] = (byte) 0x45;
        outbytes[2] = (byte) 0x06;
        // Opening sets lostMiErrorEcg before the write, so frames that arrive right away are
        // queued. Closing does not touch the flag; the callers clear it themselves.
        if (bool) {
            lostMiErrorEcg = true;
            outbytes[3] = (byte) 0x01;
            outbytes[4] = (byte) 0x01;
            if(FibretManager.isDebug)
            System.out.println("================upgradePath ecg==============: " + (frequencyEcgCount));
            // This is the count of samples accepted so far, or the resume point set by
            // setLastRecordEcgCount.
            byte[] out = Program.int2bytes(frequencyEcgCount);
            outbytes[5] = out[0];
            outbytes[6] = out[1];
            outbytes[7] = out[2];
            outbytes[8] = out[3];
        } else {
            outbytes[3] = (byte) 0x00;
            outbytes[4] = (byte) 0x01;
            if(FibretManager.isDebug)
            System.out.println("================upgradePath ecg==============: " + (frequencyEcgCount));
            // A close always sends a zero value.
            byte[] out = Program.int2bytes(0L);
            outbytes[5] = out[0];
            outbytes[6] = out[1];
            outbytes[7] = out[2];
            outbytes[8] = out[3];
        }

        // The checksum is computed while byte 9 is still 0.
        outbytes[9] = Program.getCheckSum(outbytes);

        bleConnectionService.writeFrame(characteristicToWrite, outbytes);
    }

    /**
     * Battery channel command in a 7-byte frame. Opening sets lostMiErrorVol first. Only the first
     * two of the four bytes returned by Program.int2bytes fit, in bytes 4 and 5, and byte 6 holds
     * the checksum.
     */
    public void instructOfflineTransmissionVol(boolean bool) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicArrayList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(gattCharacteristicArrayList,
                ServeUUID.commandUUID);

        // Without GATT information the method has already returned, so lostMiErrorVol stays
        // unchanged in that case.
        byte[] outbytes = new byte[7];
        outbytes[0] = (byte) 0xFF;
        outbytes[1] = (byte) 0x49;
        outbytes[2] = (byte) 0x08;
        if (bool) {
            lostMiErrorVol = true;
            outbytes[3] = (byte) 0x01;
            if(FibretManager.isDebug)
            System.out.println("================upgradePath vol ==============: " + (frequencyVolCount));
            // When opening, frequencyVolCount is the battery frame index, which setLength sets to
            // the ECG minute index.
            byte[] out = Program.int2bytes(frequencyVolCount);
            outbytes[4] = out[0];
            outbytes[5] = out[1];
        } else {
            outbytes[3] = (byte) 0x00;
            if(FibretManager.isDebug)
            System.out.println("================upgradePath vol==============: " + (frequencyVolCount));
            byte[] out = Program.int2bytes(0L);
            outbytes[4] = out[0];
            outbytes[5] = out[1];
        }

        outbytes[6] = Program.getCheckSum(outbytes);

        bleConnectionService.writeFrame(characteristicToWrite, outbytes);
    }

    /**
     * @param bool true 开启离线传输，false 暂停 离线传输
     */
    public void instructOfflineTransmissionXYZ(boolean bool) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicArrayList = gsi.getHierarchicalGattCharacteristicsList();
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(gattCharacteristicArrayList,
                ServeUUID.commandUUID);

        // XYZ channel command in a 9-byte frame: bytes 4 to 7 carry the four bytes of
        // frequencyXYZCount when opening and zeros when closing, and byte 8 holds the checksum.
        byte[] outbytes = new byte[9];
        outbytes[0] = (byte) 0xFF;
        outbytes[1] = (byte) 0x48;
        outbytes[2] = (byte) 0x07;
        if (bool) {
            lostMiErrorXYZ = true;
            outbytes[3] = (byte) 0x01;
            if(FibretManager.isDebug)
            System.out.println("================upgradePath XYZ==============: " + (frequencyXYZCount));
            // The count of XYZ samples accepted so far, or the multiple of 300 set by
            // setLastRecordXYZCount.
            byte[] out = Program.int2bytes(frequencyXYZCount);
            outbytes[4] = out[0];
            outbytes[5] = out[1];
            outbytes[6] = out[2];
            outbytes[7] = out[3];
        } else {
            outbytes[3] = (byte) 0x00;
            if(FibretManager.isDebug)
            System.out.println("================upgradePath XYZ==============: " + (frequencyXYZCount));
            byte[] out = Program.int2bytes(0L);
            outbytes[4] = out[0];
            outbytes[5] = out[1];
            outbytes[6] = out[2];
            outbytes[7] = out[3];
        }

        outbytes[8] = Program.getCheckSum(outbytes);

        bleConnectionService.writeFrame(characteristicToWrite, outbytes);
    }

    /**
     * Entry point for XYZ history frames.
     */
    @Override
    public void resultHistoryXyz(byte[] data) {
        //每帧包含 25 组 xyz，每组 6 字节
        if (data == null || data.length < 25 * 6) {
            return;
        }
        // Read only after the length check above, so data.length - 2 is a valid index.
        final int currentSeqA = Program.convertByteToUnsignedInt(data[data.length - 2]);
        System.out.println("22222222222xyz 帧序号XYZ: "+currentSeqA+lostMiErrorXYZ+data.length);
        // Frames are queued only while the XYZ gate is open. Queuing sets the start flag, which
        // ends a pending open command's wait.
        if (lostMiErrorXYZ) {
            instructOfflineTransmissionStartXYZ = true;
            byteXYZs.add(data);
            startTransferXYZ();
        }
    }

    /**
     * Handles frames from the command characteristic. A status frame that begins FF 50 is
     * recognised by its length for each deviceType and must have a last byte equal to its
     * checksum. It sets the totals and the recording start, then calls setLength when at least one
     * full minute (7500 ECG samples) is recorded and the start string parses to a positive number;
     * otherwise it calls restartOffLine. Example: a localTotal of 5000 is under a minute, so the
     * recorder is restarted.
     */
    @Override
    public void resultCommand(byte[] data) {
        // The hex dump is built for every frame; it feeds the debug print and callback.test.
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        if(FibretManager.isDebug)
        System.out.println("TorvoRoSdk结果2：" + stringBuilder.toString() + "长度:" + data.length+" deviceType:"+deviceType);
        // For deviceType 2, a frame that matches neither status layout falls through to the
        // acknowledgement parsing at the end.
        if (deviceType == 2) {
            // The 14-byte layout carries only the ECG total and the start, so the XYZ and battery
            // totals and rates keep their earlier values.
            if (data.length == 14 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50) {
                // A checksum mismatch drops the frame silently, and the return below still
                // applies.
                if (data[data.length - 1] == Program.getCheckSum(data)) {
                    // localTotal counts ECG samples, and every minute check compares it with 7500.
                    localTotal = Program.getCacheLength(data);
                    bleConnectionService.setOffState(1);
                    if(FibretManager.isDebug) {
                        if (TorvoroSDKUtils.getInstance().offState == 2) {
                            System.out.println("length : " + localTotal + " 开关打开");
                        } else {
                            System.out.println("length : " + localTotal + " 开关关闭");
                        }
                    }
                    lostFileTime = Program.getRecordTime2(data);
                    int fileErrorCode = Program.getRecordTimeI(data);
                    try {
                        lostFileTimeDAll = DateUtilSDF.parse(lostFileTime,"yyyyMMddHHmm");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(FibretManager.isDebug) {
                        System.out.println("time : " + lostFileTime);
                        System.out.println("TorvoRoSdk结果2：" + lostFileTime + "长度:" + data.length);
                    }
                    bleConnectionService.callback.test(localTotal, lostFileTime ,fileErrorCode,stringBuilder.toString());

                    // Long.parseLong is applied to the "yyyyMMddHHmm" string itself, so an
                    // all-zero start string is treated as no recording.
                    if (localTotal >= frequencyEcgSampling) {
                        if(Long.parseLong(lostFileTime)>0)
                            setLength();
                        else{
                            restartOffLine();
                        }
                    } else {
                        restartOffLine();
                    }
                }
                return;
            }else if(data.length >= 20&& data[0] == (byte) 0xFF && data[1] == (byte) 0x50){
                if (data[data.length - 1] == Program.getCheckSum(data)) {
                    localTotal = Program.getCacheLength(data);
                    bleConnectionService.setOffState(1);
                    if(FibretManager.isDebug) {
                        if (TorvoroSDKUtils.getInstance().offState == 2) {
                            System.out.println("length : " + localTotal + " 开关打开");
                        } else {
                            System.out.println("length : " + localTotal + " 开关关闭");
                        }
                    }
                    lostFileTime = Program.getRecordTime2(data);
                    int fileErrorCode = Program.getRecordTimeI(data);
                    try {
                        lostFileTimeDAll = DateUtilSDF.parse(lostFileTime,"yyyyMMddHHmm");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(FibretManager.isDebug)
                    System.out.println("time : " + lostFileTime);
                    // The XYZ total is read from the same status frame, alongside the ECG total.
                    localXYZTotal = Program.getCacheXYZLength(data);
                    // Per-minute rate is the total divided by the recorded minutes. Example:
                    // localTotal 75000 is 10 minutes, so localXYZTotal 15000 gives 1500 and
                    // localVolTotal 10 gives 1. With localTotal 0 the divisor is 0.0f, and the
                    // float result then casts to Integer.MAX_VALUE or, when the total is also 0,
                    // to 0; the restart path follows in either case.
                    frequencyXYZSampling = (int) (localXYZTotal / ((float)localTotal / frequencyEcgSampling));

                    // Same division for the battery stream.
                    localVolTotal = Program.getCacheVolLength(data);
                    frequencyVolSampling = (int) (localVolTotal / ((float)localTotal / frequencyEcgSampling));
                    if(FibretManager.isDebug)
                    System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + stringBuilder.toString() + "长度:" + localTotal + "长度2:" + localXYZTotal + "长度3:" + localVolTotal);
                    bleConnectionService.callback.test(localTotal, lostFileTime,fileErrorCode,stringBuilder.toString());
                    if (localTotal >= frequencyEcgSampling) {
                        if(Long.parseLong(lostFileTime)>0)
                            setLength();
                        else{
                            restartOffLine();
                        }
                    } else {
                        restartOffLine();
                    }
                }
                return;
            }

        }else if (deviceType == 11) {
            // deviceType 11 uses a 39-byte layout read with the *11 parsers and, unlike deviceType
            // 2, does not call setOffState.
            if (data.length == 39 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50) {
                if (data[data.length - 1] == Program.getCheckSum(data)) {
                    localTotal = Program.getCache11Length(data);
                    if(FibretManager.isDebug)
                    System.out.println("length : " + localTotal);
                    lostFileTime = Program.getRecordTime11(data);
                    int fileErrorCode = Program.getRecordTime11I(data);
                    try {
                        lostFileTimeDAll = DateUtilSDF.parse(lostFileTime,"yyyyMMddHHmm");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(FibretManager.isDebug)
                    System.out.println("time : " + lostFileTime);
                    localXYZTotal = Program.getCacheXYZ11Length(data);
                    frequencyXYZSampling = (int) (localXYZTotal / ((float)localTotal / frequencyEcgSampling));

                    localVolTotal = Program.getCacheVol11Length(data);
                    frequencyVolSampling = (int) (localVolTotal / ((float)localTotal / frequencyEcgSampling));
                    if(FibretManager.isDebug)
                    System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + stringBuilder.toString() + "长度:" + localTotal + "长度2:" + localXYZTotal + "长度3:" + localVolTotal);
                    bleConnectionService.callback.test(localTotal, lostFileTime,fileErrorCode,stringBuilder.toString());
                    if (localTotal >= frequencyEcgSampling) {
                        if(Long.parseLong(lostFileTime)>0)
                            setLength();
                        else{
                            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                            if(FibretManager.isDebug)
                            Log.d("执行run", "run: " +formatTime);
                            restartOffLine();}
                    } else {
                        String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                        if(FibretManager.isDebug)
                        Log.d("执行run", "run: " +formatTime);
                        restartOffLine();
                    }
                }
            } else if (data.length == 28 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50) {
                // The 28-byte layout reads the ECG total with getCacheLength and the start with
                // getRecordTime11, and leaves the XYZ and battery totals unchanged.
                if (data[data.length - 1] == Program.getCheckSum(data)) {
                    localTotal = Program.getCacheLength(data);
                    if(FibretManager.isDebug)
                    System.out.println("length : " + localTotal);
                    lostFileTime = Program.getRecordTime11(data);
                    int fileErrorCode = Program.getRecordTimeI(data);
                    try {
                        lostFileTimeDAll = DateUtilSDF.parse(lostFileTime,"yyyyMMddHHmm");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(FibretManager.isDebug)
                    System.out.println("time : " + lostFileTime);
                    if(FibretManager.isDebug)
                    System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + stringBuilder.toString() + "长度:" + localTotal + "长度2:" + localXYZTotal + "长度3:" + localVolTotal);
                    bleConnectionService.callback.test(localTotal, lostFileTime,fileErrorCode,stringBuilder.toString());
                    if (localTotal >= frequencyEcgSampling) {
                        if(Long.parseLong(lostFileTime)>0)
                            setLength();
                        else{
                            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                            if(FibretManager.isDebug)
                            Log.d("执行run", "run: " +formatTime);
                            restartOffLine();
                        }
                    } else {
                        String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
                        if(FibretManager.isDebug)
                        Log.d("执行run", "run: " +formatTime);
                        restartOffLine();
                    }
                }
            }
            // For deviceType 11 every frame returns here, so the acknowledgement parsing below is
            // reached only by other device types.
            return;
        }
        // Acknowledgements are FF 50 02 followed by the command code. 0x41 confirms the recorder
        // switch and sets both restart flags, so the close wait and the open wait each end on it.
        // 0x45, 0x48 and 0x49 with status 01 confirm the ECG, XYZ and battery channel commands.
        if (data.length == 6 && data[0] == (byte) 0xFF && data[1] == (byte) 0x50 && data[2] == (byte) 0x02) {
            if (data[3] == 0x41) {
                isRestartOff = true;
                isRestartOn = true;
            }else if (data[3] == 0x45) {
                if(data[4] == (byte) 0x01)
                    instructOfflineTransmissionEcg = true;
            }else if (data[3] == 0x48) {
                if(data[4] == (byte) 0x01)
                    instructOfflineTransmissionXYZ = true;
            }else if (data[3] == 0x49) {
                if(data[4] == (byte) 0x01)
                    instructOfflineTransmissionVol = true;
            }
        }
    }

    /**
     * Each is cleared in the start() of the recorder close or open command respectively, so each
     * command waits for a 0x41 acknowledgement that arrives after it begins. isRestartOn is also
     * passed to closeAll's Ifinish.
     */
    boolean isRestartOff = false;
    boolean isRestartOn = false;
    boolean isRestartOpenOn = false;

    /**
     * Chooses where to resume reading. The result is the larger of two candidates: one from
     * offlineEndTime and one from the saved ReadHistory2Entry. It then persists the chosen entry,
     * sets the offline totals, and either queues the ECG, battery and XYZ open commands at that
     * point or, when nothing is left to read, restarts the recorder.
     */
    private void setLength() {
        if(transferType ==10){
            return;
        }
        // With eraseFlash set, no data is read. The recorder is closed and reopened, and once the
        // open finishes the flag is cleared and progress is reported as 1 of 1.
        if(TorvoroSDKUtils.getInstance().eraseFlash){

            closeAll(new Ifinish() {
                @Override
                public void finish(boolean isRestartOn,String starTime) {
                    TorvoroSDKUtils.getInstance().eraseFlash = false;
                    bleConnectionService.upDateTransfer(1,1);
                }
            });
            return;
        }
        // From here on stopTransfer will act.
        transferType = 0;
        //Loadswitch information
        String jsonStr = SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY2, "");
        ReadHistory2Entry readHistory2EntryLast = null;
        if(FibretManager.isDebug) {
            Log.d("5555555555", "readHistory2: " + jsonStr);
            SDUtils.logToSDCard("readHistory2:+" + jsonStr + " offlineEndTime:" + TorvoroSDKUtils.getInstance().offlineEndTime + "\n", SDUtils.TimeLogTest, true);
            SDUtils.logToSDCard(jsonStr + "\n", SDUtils.TimeLogTest, true);
        }
        // Both candidates count ECG samples; 0 means start from the beginning.
        lastRecordEcgCount = 0;
        long lastRecordEcgCountRead2 = 0;

        //Priority Loadswitch
        if (TorvoroSDKUtils.getInstance().offlineEndTime != null && !TorvoroSDKUtils.getInstance().offlineEndTime.equals("")) {
            // First candidate, from offlineEndTime: the minutes from the recording start to that
            // time, floored at 0. Example: with localTotal 75000 (10 minutes) and an end time 4
            // minutes after the start, it is 4 * 7500 = 30000 with ecgTime 4. An end 12 minutes
            // after the start exceeds 10, so the candidate becomes localTotal, which leads to the
            // restart path if it is chosen.
            readHistory2EntryLast = new ReadHistory2Entry();
            Date dnow = DateUtil.getDateByFormat(lostFileTime, "yyyyMMddHHmm");
            Date fnow = DateUtil.getDateByFormat(TorvoroSDKUtils.getInstance().offlineEndTime, "yyyyMMddHHmm");
            long ms = fnow.getTime() - dnow.getTime();
            int min = (int) (ms / (60000));
            if(min<0)
                min = 0;
            // localTotal / 7500 truncates, so with 75001 samples a 10-minute end time still falls
            // into the else branch.
            if (min > (localTotal / frequencyEcgSampling)) {
                readHistory2EntryLast.setLostFileTime(lostFileTime);
                readHistory2EntryLast.setLodLostFileTime(lostFileTime);

                lastRecordEcgCountRead2 = localTotal;
            } else {
                readHistory2EntryLast.setLostFileTime(lostFileTime);
                readHistory2EntryLast.setLodLostFileTime(lostFileTime);

                readHistory2EntryLast.setEcgTime(min);
                readHistory2EntryLast.setLodEcgTime(min);

                lastRecordEcgCountRead2 = min*(frequencyEcgSampling);
            }

        }
        // Second candidate, from the saved JSON. If its lostFileTime equals this recording's, its
        // progress is kept and copied into the Lod* fields. If instead its Lod start matches, the
        // Lod* minutes are taken back. Anything else starts a new entry at minute 0.
        ReadHistory2Entry readHistory2Entry_1 = null;
        // With nothing saved, a new entry for this recording is built, and the candidate is
        // whatever its default ECG minute gives.
        if (!jsonStr.equals("")) {
            readHistory2Entry_1 = ToolJson.toBean(jsonStr, ReadHistory2Entry.class);
            // A different lostFileTime appears, for example, after startOfflineSwitch saved a new
            // start while the device still reports the older recording.
            if (!readHistory2Entry_1.getLostFileTime().equals(lostFileTime)) {
                // A match on the Lod start restores the progress the Lod* fields held.
                if (readHistory2Entry_1.getLodLostFileTime().equals(lostFileTime)) {
                    readHistory2Entry_1.setLostFileTime(lostFileTime);

                    readHistory2Entry_1.setXyzTime(readHistory2Entry_1.getLodXyzTime());
                    if(FibretManager.isDebug)
                    System.out.println("22222222222xyz 企图改变1266: " + readHistory2Entry_1.getLodEcgTime());
                    readHistory2Entry_1.setEcgTime(readHistory2Entry_1.getLodEcgTime());

                    readHistory2Entry_1.setVolTime(readHistory2Entry_1.getLodVolTime());
                } else {
                    readHistory2Entry_1 = new ReadHistory2Entry();
                    readHistory2Entry_1.setLostFileTime(lostFileTime);
                    readHistory2Entry_1.setLodLostFileTime(lostFileTime);

                    readHistory2Entry_1.setEcgTime(0);

                    readHistory2Entry_1.setVolTime(0);
                    if(FibretManager.isDebug)
                    System.out.println("22222222222xyz 企图改变1274: " + ToolJson.toJson(readHistory2Entry));
                }
            } else {
                // Same recording: the current minutes are also saved as the Lod* fallback.
                readHistory2Entry_1.setLodLostFileTime(lostFileTime);

                readHistory2Entry_1.setLodXyzTime(readHistory2Entry_1.getXyzTime());

                readHistory2Entry_1.setLodEcgTime(readHistory2Entry_1.getEcgTime());

                readHistory2Entry_1.setLodVolTime(readHistory2Entry_1.getVolTime());
            }
        } else {
            // Nothing stored: a new entry is built with both start fields set to this recording.
            readHistory2Entry_1 = new ReadHistory2Entry();
            readHistory2Entry_1.setLostFileTime(lostFileTime);
            readHistory2Entry_1.setLodLostFileTime(lostFileTime);
            if(FibretManager.isDebug)
            System.out.println("SharePreferenceUtil 企图改变1287: " + ToolJson.toJson(readHistory2Entry_1));
        }

        // Stored candidate in samples; for example, ecgTime 3 gives 22500.
        lastRecordEcgCount = readHistory2Entry_1.getEcgTime()*frequencyEcgSampling;

        // The offlineEndTime candidate wins only when it is strictly larger; a tie keeps the
        // stored entry.
        if (lastRecordEcgCount < lastRecordEcgCountRead2) {
            readHistory2Entry = readHistory2EntryLast;
            lastRecordEcgCount = lastRecordEcgCountRead2;
        } else {
            readHistory2Entry = readHistory2Entry_1;
        }
        TorvoroSDKUtils.getInstance().offlineTotalMin = (int) (lastRecordEcgCount / frequencyEcgSampling);
        if(FibretManager.isDebug)
        Log.d("InfoConfig", "setLength: " + lastRecordEcgCount+" localTotal:" + localTotal);
        if(FibretManager.isDebug)
        System.out.println("22222222222xyz 企图改变1274: " + ToolJson.toJson(readHistory2Entry));
        SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));

        TorvoroSDKUtils.getInstance().offlineStartTime = lostFileTime;
        // Total minutes, rounded up: 75001 samples give 10 + 1 = 11, while 75000 give 10. This
        // overwrites the value set a few steps earlier.
        TorvoroSDKUtils.getInstance().offlineTotalMin = (int) ((localTotal / frequencyEcgSampling) + ((localTotal%frequencyEcgSampling==0)?0:1));
        if(FibretManager.isDebug)
        System.out.println("22222222222xyz lastRecordEcgCount: " + readHistory2Entry.getEcgTime()+" localTotal:" + localTotal);
        //If greater than or equal to the total, it will be closed and then opened
        if (lastRecordEcgCount < localTotal) {
            if(FibretManager.isDebug)
                SDUtils.logToSDCard("read ecg:" + lastRecordEcgCount + "\n", SDUtils.TimeLogTest, true);
            // ECG resumes at lastRecordEcgCount, and the battery stream at the same minute index,
            // so mapVol keys match the ECG minutes.
            setLastRecordEcgCount(lastRecordEcgCount);
            setLastRecordVolCount(readHistory2Entry.getEcgTime());
        } else {
            // Nothing is left to read. The count is pinned, the recorder restarted, and XYZ
            // skipped by the return.
            lastRecordEcgCount = localTotal;
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()),"yyyyMMddHHmmss");
            Log.d("执行run", "run: " +formatTime);
            restartOffLine();
            return;
        }
        lastRecordXYZCount = 0;
        // XYZ resumes at its own minute count times the per-minute rate; for example, xyzTime 4 at
        // 1500 gives 6000.
        lastRecordXYZCount = (long) (readHistory2Entry.getXyzTime() * frequencyXYZSampling);
        if(FibretManager.isDebug)
        System.out.println("22222222222xyz lastRecordXYZCount: " + lastRecordXYZCount+" localXYZTotal:" + localXYZTotal);
        // Capped at the total. When the count equals the total, no XYZ open command is queued.
        if(lastRecordXYZCount>localXYZTotal){
            lastRecordXYZCount = localXYZTotal;
        }
        // Only a strictly smaller count requests more XYZ data.
        if (lastRecordXYZCount < localXYZTotal) {
            if(FibretManager.isDebug)
                SDUtils.logToSDCard("read xyz:" + lastRecordXYZCount + "\n", SDUtils.TimeLogTest, true);
            setLastRecordXYZCount(lastRecordXYZCount);
        }
    }

    /**
     * Writes the current entry as JSON under READ_HISTORY2, overwriting what was stored.
     */
    public void upDateReadHistory2(){
        if(FibretManager.isDebug)
        System.out.println("SharePreferenceUtil 企图改变1319: " + ToolJson.toJson(readHistory2Entry));
        SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));
    }

    /**
     * Entry point for ECG history frames.
     */
    @Override
    public void resultHistoryEcg(byte[] data) {
        if (data == null || data.length < 2) {
            return;
        }
        final int currentSeq = Program.convertByteToUnsignedInt(data[data.length - 2]);
        if(FibretManager.isDebug)
        System.out.println("22222222222ecg 帧序号Ecg: " + currentSeq + lostMiErrorEcg);
        // Frames are queued only while the ECG gate is open. Queuing sets the start flag, which
        // ends a pending open command's wait.
        if (lostMiErrorEcg) {
            instructOfflineTransmissionStartEcg = true;
            byteEcgs.add(data);
            startTransferEcg();
        }
    }

    /**
     * Sets the ECG resume point and the label and skip count for the first file, then optionally
     * queues the ECG open command.
     */
    public void setLastRecordEcgCount(long lastRecordDuration) {
        if(transferType ==10){
            return;
        }
        // Example for deviceType 2: 30000 becomes 312 blocks of 96, which is 29952. The next
        // minute boundary is 30000, so calibrationEcg is 48 and lostFileTimeDEcg is the start plus
        // 4 minutes. Other device types keep frequencyEcgCount unchanged.
        if (deviceType == 2) {
            frequencyEcgCount = lastRecordDuration / 96 * 96;
        }else if (deviceType == 11) {
            frequencyEcgCount = lastRecordDuration / 144 * 144;
        }
        // Samples up to the next whole minute are skipped, so the first file starts at its label.
        calibrationEcg = (int) ((frequencyEcgCount / (frequencyEcgSampling) + (frequencyEcgCount % (frequencyEcgSampling) == 0 ? 0 : 1))
                * frequencyEcgSampling - frequencyEcgCount);
        // Reading resumes at the start of the unsaved minute, so what was buffered of it goes.
        synchronized (lockPersistEcgLost) {
            ecgListLost.clear();
        }
        lostFileTimeDEcg = new Date(lostFileTimeDAll.getTime()+(60000*(frequencyEcgCount /(frequencyEcgSampling)
                + (frequencyEcgCount%(frequencyEcgSampling) == 0 ? 0 : 1))));
        String time = DateUtilSDF.format(lostFileTimeDEcg,"yyyyMMddHHmm");
        if(FibretManager.isDebug)
        Log.d("5555555555","frequencyEcgCount: "+ frequencyEcgCount+" lostFileTimeDEcg: " + time);
        // The open command is queued only when needGetDeviceCache is set. Its start flag is
        // cleared first so that only a newly queued ECG frame ends the wait; this send does not
        // check bleState.
        if (TorvoroSDKUtils.getInstance().needGetDeviceCache) {
            instructOfflineTransmissionStartEcg = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    instructOfflineTransmissionEcg(true);
                }

                @Override
                public boolean isSend() {
                    // bleState other than 2 also ends the wait.
                    return instructOfflineTransmissionStartEcg||bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {

                }

                @Override
                public void start(){

                }

            });
        }

    }

    /**
     * Sets the battery resume point and optionally queues the battery open command.
     */
    public void setLastRecordVolCount(int lastRecordDuration) {
        if(transferType ==10){
            return;
        }
        // The value is the ECG minute index from setLength, so battery frame numbering starts at
        // that minute.
        frequencyVolCount = lastRecordDuration;


        if (TorvoroSDKUtils.getInstance().needGetDeviceCache) {
            instructOfflineTransmissionStartVol = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    instructOfflineTransmissionVol(true);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartVol||bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {

                }

                @Override
                public void start(){

                }

            });
        }

    }

    /**
     * Sets the XYZ resume point, the number of rows to skip and the first file label, then
     * optionally queues the XYZ open command.
     */
    public void setLastRecordXYZCount(long lastRecordDuration) {
        if(transferType ==10){
            return;
        }
        // Rounded down to a multiple of 300; for example, 5000 becomes 4800.
        frequencyXYZCount = lastRecordDuration / 300 * 300;
        // Rows up to the next minute are skipped. Example at 1500 per minute: 4800 / 1500
        // truncates to 3 with a remainder, so (3 + 1) * 1500 - 4800 = 1200 rows are dropped.
        calibrationXYZ = (int) (((long) (frequencyXYZCount / (frequencyXYZSampling)) + (frequencyXYZCount % (frequencyXYZSampling) == 0 ? 0
                : 1)) * frequencyXYZSampling - frequencyXYZCount);
        synchronized (lockPersistXYZLost) {
            xyzListLost.clear();
        }
        lostFileTimeDXYZ = new Date((long) (lostFileTimeDAll.getTime()+(60000*(frequencyXYZCount/ (frequencyXYZSampling)+ (frequencyXYZCount % (frequencyXYZSampling) == 0 ? 0: 1)))));
        String time = DateUtilSDF.format(lostFileTimeDXYZ,"yyyyMMddHHmm");
        Log.d("5555555555","frequencyXYZCount: "+ frequencyXYZCount+" lostFileTimeDXYZ: " + time);
        // Same pattern as for ECG: the start flag is cleared, and the first new XYZ frame ends the
        // open command's wait.
        if (TorvoroSDKUtils.getInstance().needGetDeviceCache){
            instructOfflineTransmissionStartXYZ = false;
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void send() {
                    instructOfflineTransmissionXYZ(true);
                }

                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionStartXYZ||bleConnectionService.bleState != 2;
                }

                @Override
                public void finish(boolean isFinish) {

                }

                @Override
                public void start(){

                }

            });
        }

    }


    /**
     * Entry point for battery history frames; frames shorter than 2 bytes have no sequence byte
     * and are dropped.
     */
    @Override
    public void resultHistoryBatteryLevel(byte[] data) {
        if (data == null || data.length < 2) {
            return;
        }
        // Frames are queued only while the battery gate is open, and queuing sets the start flag
        // that ends a pending open command's wait.
        if (lostMiErrorVol) {
            instructOfflineTransmissionStartVol = true;

            byteVol.add(data);
            final int currentSeqA = Program.convertByteToUnsignedInt(data[data.length - 2]);
            System.out.println("22222222222vol 帧序号Vol: "+currentSeqA);
            startTransferVol();
        }
    }

    /**
     * Touches the stored entry only after this class has opened the recorder. The first call after
     * the open writes the entry back unchanged and moves openTheRecord to 1. Each later call adds
     * one to all six minute counters. Example: after an open, three calls leave ecgTime at 2.
     */
    @Override
    public void getUploadPath(String fileName) {
        if (openTheRecord != -1) {
            ReadHistory2Entry readHistory2Entry = ToolJson.toBean(SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY2, ""), ReadHistory2Entry.class);
            // openTheRecord is still 0 on the first call after an open.
            if(openTheRecord!=0){
                readHistory2Entry.setEcgTime(readHistory2Entry.getEcgTime() + 1);
                readHistory2Entry.setXyzTime(readHistory2Entry.getXyzTime() + 1);
                readHistory2Entry.setVolTime(readHistory2Entry.getVolTime() + 1);

                readHistory2Entry.setLodEcgTime(readHistory2Entry.getLodEcgTime() + 1);
                readHistory2Entry.setLodXyzTime(readHistory2Entry.getLodXyzTime() + 1);
                readHistory2Entry.setLodVolTime(readHistory2Entry.getLodVolTime() + 1);
                Log.d("55555555555","实时记录: " + (readHistory2Entry.getEcgTime()));
            }
            System.out.println("SharePreferenceUtil 企图改变1492: " + ToolJson.toJson(readHistory2Entry));
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));
            // Counts calls since the open.
            openTheRecord++;
        }
    }

    /**
     * Sends one ECG channel command and resets the ECG queue and sequence. Calls within 3000 ms of
     * the last accepted one are ignored: calls at 0, 2000 and 3500 ms run only the first and
     * third.
     */
    private void lostMiDataTransFinish(boolean isFinish, int delaytime, int mTypes) {
        System.out.println("load mi data finish " + delaytime);
        long time = System.currentTimeMillis();
        // The timestamp is stored before the GATT check, so a call that finds no GATT information
        // still blocks calls for the next 3000 ms.
        if (time - lastFinishTime < 3000) {
            return;
        }
        lastFinishTime = time;
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            return;
        }
        // isFinish selects open (true) or close (false) of the ECG channel.
        instructOfflineTransmissionEcg(isFinish);
        byteEcgs.clear();
        lastLostEcgSeq = -1;
    }

    /**
     * Pending commands, kept in order. The head is removed only after orderResend has returned for
     * it.
     */
    List<BluetoothOrderResendUtils.OrderResend> orderResends = new ArrayList<>();

    /**
     * Created on first use and shared by every queued command.
     */
    BluetoothOrderResendUtils bluetoothOrderResendUtils;
    Runnable executeOrderRunnable;

    /**
     * Appends a command and makes sure a worker is draining the queue. The pool has a single
     * thread, so commands run one after another in the order added. Commands added while the loop
     * runs are taken up by the same loop.
     */
    private void executeOrder(BluetoothOrderResendUtils.OrderResend orderResend) {
        Log.d("66666666666666", "run orderResends set: " + orderResend);
        // Adding before the runnable check lets an already running loop see the new command.
        orderResends.add(orderResend);
        if (executeOrderService == null) {
            executeOrderService = Executors.newFixedThreadPool(1);
        }
        if (bluetoothOrderResendUtils == null) {
            bluetoothOrderResendUtils = new BluetoothOrderResendUtils();
        }
        // A new runnable is created only after the previous loop has cleared this field.
        if (executeOrderRunnable == null) {
            executeOrderRunnable = new Runnable() {
                @Override
                public void run() {
                    // The size is re-read on each pass, so the loop ends only when the queue is
                    // empty.
                    while (orderResends.size() != 0) {
                        Log.d("66666666666666", "run orderResends: " + orderResends.size());
                        OrderResend orderResend = orderResends.get(0);
                        // A null entry is removed and ends this pass; commands behind it wait for
                        // the next executeOrder call.
                        if (orderResend == null) {
                            orderResends.remove(0);
                            break;
                        }
                        // Set to 4 before each command, so every command starts with the same
                        // value.
                        bluetoothOrderResendUtils.maxInda = 4;
                        bluetoothOrderResendUtils.orderResend(orderResend);
                        orderResends.remove(0);
                        Log.d("66666666666666", "run orderResends remove: " + orderResends.size());
                    }
                    // Cleared on exit so the next executeOrder starts a new runnable.
                    executeOrderRunnable = null;
                }
            };
            try {
                executeOrderService.execute(executeOrderRunnable);
            } catch (Exception e) {

            }
        }
    }

    BleConnectionService bleConnectionService;

    /**
     * Progress is reported from the ECG counters only: samples counted against the ECG total.
     */
    public void upDateTransfer() {
        bleConnectionService.upDateTransfer(frequencyEcgCount, localTotal);
    }

}
