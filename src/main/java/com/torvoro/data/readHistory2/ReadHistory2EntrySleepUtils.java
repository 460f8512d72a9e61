/*
 * Downloads a recorder's offline history over BLE for three channels, ECG samples, XYZ rows and
 * battery readings, and uploads it in one-minute files. A cache query reply reaches resultCommand,
 * which stores the device totals and the record start time and calls setLength. setLength merges
 * the progress saved as JSON in shared preferences and picks a resume offset for each channel. The
 * resultHistory callbacks append incoming frames to per-channel synchronized lists, and one
 * single-thread worker per channel drains each list. Each worker checks sequence continuity, fills
 * minute buffers, and closes and reopens its channel from the current offset when a frame is
 * missing. Every device command is queued through executeOrder and run one at a time.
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
 * All channel state lives in fields shared by the BLE callback thread, the three drain workers and
 * the command worker. setLength decides where each channel resumes, and the drain workers advance
 * the counters from there. Progress is saved after every written minute so that a reconnect can
 * pick up where it stopped.
 */
public class ReadHistory2EntrySleepUtils extends ReadHistory2EntryUtils {
    
    /**
     * Gate for incoming ECG frames: resultHistoryEcg queues a frame only while this is true.
     * Opening the ECG channel sets it, and each close path in the drain loop clears it, so frames
     * still in flight after a close are dropped.
     */
    public boolean lostMiErrorEcg = true;
    /**
     * Gate for XYZ frames, with the same rules as the ECG gate above, using resultHistoryXyz and
     * the XYZ channel command.
     */
    public boolean lostMiErrorXYZ = true;
    /**
     * Gate for battery frames, with the same rules, using resultHistoryBatteryLevel and the
     * battery channel command.
     */
    public boolean lostMiErrorVol = true;
    /**
     * 2 or 11. It selects how resultCommand parses the cache reply and the step that
     * setLastRecordEcgCount rounds the ECG offset down to. It is also passed to
     * Program.recordOnCommand.
     */
    public int deviceType = 2;
    
    /**
     * ECG samples consumed so far from the device cache. It is sent as the four-byte start offset
     * whenever the ECG channel is opened, so it must stay equal to the samples already accepted or
     * the device resumes at the wrong place.
     */
    private long frequencyEcgCount ;
    /**
     * Total ECG samples the device reported in its cache reply. When the consumed count reaches
     * it, the ECG transfer ends.
     */
    private long localTotal;
    /**
     * Samples per one-minute ECG file. It is also the unit that converts sample counts into
     * minutes, and the smallest cache size for which resultCommand starts a download.
     */
    private int frequencyEcgSampling = 7500;
    /**
     * Accepted ECG frames. Progress is reported on the first one and then on every
     * bleConnectionService.frequency-th one.
     */
    private int recordEcgCount = 0;
    /**
     * Sequence byte of the last accepted ECG frame. It is -1 when no frame has been seen since the
     * start or since the last gap, which makes the next frame accepted unconditionally.
     */
    private int lastLostEcgSeq = -1;
    private int lostFramesEcgSum = 0;
    private int lostFramesEcgOccur = 0;
    /**
     * Resume point in ECG samples, chosen by setLength from saved progress or from offlineEndTime
     * and capped at localTotal.
     */
    long lastRecordEcgCount = 0;
    /**
     * Raw ECG frames waiting for the drain worker. The BLE callback thread appends to the tail and
     * the worker removes from the head.
     */
    List<byte[]> byteEcgs = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * XYZ rows consumed so far. Each accepted frame adds 25, and the value is sent as the offset
     * when the XYZ channel is opened.
     */
    private long frequencyXYZCount = 0;
    /**
     * Total XYZ rows from the cache reply. Only the longer replies (at least 20 bytes for type 2,
     * 39 bytes for type 11) set it.
     */
    private long localXYZTotal;
    /**
     * XYZ rows per one-minute file. resultCommand derives it from the ratio of the XYZ total to
     * the ECG total and assigns whole values, even though the field is a float.
     */
    private float frequencyXYZSampling = 1500;
    private int recordXYZCount = 0;
    /**
     * Sequence byte of the last accepted XYZ frame, with -1 meaning none, as for ECG.
     */
    private int lastLostXYZSeq = -1;
    private int lostFramesXYZSum = 0;
    private int lostFramesXYZOccur = 0;
    /**
     * XYZ resume point in rows: saved xyzTime minutes times rows per minute, capped at
     * localXYZTotal.
     */
    long lastRecordXYZCount = 0;
    /**
     * Raw XYZ frames waiting for the XYZ drain worker.
     */
    List<byte[]> byteXYZs = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * Battery readings consumed so far. It doubles as the minute key under which mapVol stores
     * each reading and as the two-byte offset sent on reopen.
     */
    private int frequencyVolCount;
    /**
     * Total battery readings from the cache reply. Like the XYZ total, only the longer replies set
     * it.
     */
    private int localVolTotal;
    private float frequencyVolSampling  ;
    private int recordVolCount = 0;
    /**
     * Sequence byte of the last accepted battery frame, with -1 meaning none.
     */
    private int lastLostVolSeq = -1;
    /**
     * Raw battery frames waiting for the battery drain worker.
     */
    List<byte[]> byteVol = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * Drain loop over the order queue. It is null whenever no loop is scheduled, which tells
     * executeOrder to submit a new one.
     */
    Runnable executeOrderRunnable;
    /**
     * Single-thread pool, created on the first order. Orders therefore run strictly one after
     * another, in the order they were queued.
     */
    ExecutorService executeOrderService;
    
    /**
     * ECG worker: one thread and a SynchronousQueue with AbortPolicy. execute throws
     * RejectedExecutionException while that thread is busy; the start method catches and ignores
     * it.
     */
    ThreadPoolExecutor offLineExecutorEcgService;
    /**
     * Drain loop for byteEcgs. It is non-null while a loop is pending or running. It is volatile
     * so that the callback thread sees the worker reset it to null when the loop ends.
     */
    volatile Runnable offLineEcgRunnable;
    /**
     * Battery worker and loop, arranged the same way as the ECG pair above.
     */
    ThreadPoolExecutor offLineExecutorVolService;
    volatile Runnable offLineVolRunnable;
    /**
     * XYZ worker and loop, arranged the same way as the ECG pair above.
     */
    ThreadPoolExecutor offLineExecutorXYZService;
    volatile Runnable offLineXYZRunnable;
    /**
     * Set by resultCommand when the device acknowledges an ECG channel command (0x45) with status
     * 1. Close paths clear it before queueing a close, so that order's isSend waits for a fresh
     * acknowledgement.
     */
    boolean instructOfflineTransmissionEcg = false;
    /**
     * Set whenever an ECG frame is queued. A reopen order treats that as proof the channel is open
     * again, so it is cleared before each reopen is queued or run.
     */
    boolean instructOfflineTransmissionStartEcg = false;
    /**
     * The XYZ flags (command 0x48) and the battery flags below (command 0x49) follow the same two
     * rules as the ECG pair above.
     */
    boolean instructOfflineTransmissionXYZ = false;
    boolean instructOfflineTransmissionStartXYZ = false;
    boolean instructOfflineTransmissionVol = false;
    boolean instructOfflineTransmissionStartVol = false;
    
    
    /**
     * Guards ecgListLost between the drain worker filling it and setLastRecordEcgCount clearing
     * it.
     */
    private Object lockPersistEcgLost = new Object();
    /**
     * ECG samples still to skip before buffering resumes, so that the first buffered sample falls
     * on a whole-minute boundary. setLastRecordEcgCount sets it.
     */
    private int calibrationEcg = 0;
    /**
     * Becomes true once any sample of the current minute is below 40000. It picks name variant 0
     * instead of 3 for that file and leaves setEcg(1) unset. It is reset after each file.
     */
    private boolean lodEcgListLostFallOff = false;
    boolean isStartTransferEcg = true;
    /**
     * Current minute of ECG samples, flushed when it reaches frequencyEcgSampling entries.
     */
    List<Integer> ecgListLost = new ArrayList<>();
    
    /**
     * Guards xyzListLost, as the ECG lock does for its buffer.
     */
    private Object lockPersistXYZLost = new Object();
    /**
     * XYZ rows still to skip before buffering resumes, set by setLastRecordXYZCount.
     */
    private int calibrationXYZ = 0;
    private boolean lodXYZListLostFallOff = false;
    /**
     * Current minute of XYZ rows. Each entry is an int[3].
     */
    List<Object> xyzListLost = new ArrayList<>();
    
    /**
     * Transfer phase: -1 after stop, 0 once setLength starts a download, 9 after restartOffLine
     * and 10 after stopTransfer. Phase 10 makes setLength and the setLastRecord methods return at
     * once, and stopTransfer acts only in phase 0.
     */
    int transferType = -1;
    /**
     * Recorder switch acknowledgement flags. A 0x41 acknowledgement sets both, and the close and
     * open orders each clear their own flag in start().
     */
    boolean isRestartOff = false;
    boolean isRestartOn = false;
    boolean isRestartOpenOn = false;
    /**
     * Counter for getUploadPath. -1 disables it, 0 means the next call re-saves the stored
     * progress unchanged, and each later call adds a minute to every saved time.
     */
    private int openTheRecord = -1;
    
    /**
     * Record start time from the cache reply, to the minute. Both per-channel file stamps are
     * computed from it.
     */
    private Date lostFileTimeDAll;
    /**
     * Stamp of the next ECG minute file, advanced by one minute per file written.
     */
    private Date lostFileTimeDEcg;
    /**
     * Stamp of the next XYZ minute file, advanced the same way.
     */
    private Date lostFileTimeDXYZ;
    /**
     * Record start as the yyyyMMddHHmm string from the cache reply. setLength compares it with
     * saved progress to tell whether that progress belongs to this record.
     */
    private String lostFileTime;
    
    /**
     * Battery reading per minute. The key is the decimal string of the minute index and the value
     * is the reading's decimal string. The ECG writers look up the minute they are writing.
     */
    Map<String, String> mapVol = new HashMap<>();
    
    /**
     * Shared-preferences key holding the JSON form of the progress entry.
     */
    public static final String READ_HISTORY2 = "readHistory2";
    
    /**
     * Created lazily in executeOrder. Each queued order is passed to it with maxInda set to 4.
     */
    BluetoothOrderResendUtils bluetoothOrderResendUtils;
    
    BleConnectionService bleConnectionService;
    /**
     * Progress entry. ecgTime, xyzTime and volTime count the minutes written, and the Lod fields
     * keep a checkpoint that setLength restores when the same record is read again. setLength
     * picks the entry, and it is saved after each file.
     */
    ReadHistory2Entry readHistory2Entry;
    
    /**
     * Only stores the service and the device type. Nothing is sent until the service delivers a
     * cache reply or history frames.
     */
    public ReadHistory2EntrySleepUtils(BleConnectionService bleConnectionService , int deviceType) {
        this.bleConnectionService = bleConnectionService;
        this.deviceType = deviceType;
    }
    
    
    /**
     * 处理保活残留ecg数据
     */
    public void startTransferEcg() {
        // If the runnable is null, no loop is pending, so a new one is built. Otherwise the
        // existing one is resubmitted, but only when the worker thread is idle. That covers a loop
        // that was built but rejected.
        if (offLineEcgRunnable == null) {
            offLineEcgRunnable = new Runnable() {
                @Override
                public void run() {
                    // A frame is removed from the head only after it is accepted. A frame that
                    // breaks continuity therefore stays queued until the close order's finish
                    // clears the list.
                    while (byteEcgs.size() != 0) {
                        if (FibretManager.isDebug)
                            System.out.println("22222222222ecg byteEcgs:size:" + byteEcgs.size());
                        byte[] longs = byteEcgs.get(0);
                        // A null entry is dropped and ends this pass; the next incoming frame
                        // starts draining again.
                        if (longs == null) {
                            byteEcgs.remove(0);
                            break;
                        }
                        if (FibretManager.isDebug)
                            System.out.println("22222222222ecg byteEcgs:data.length:" + longs.length);
                        // The byte before the last holds the frame's sequence number, read
                        // unsigned as 0 to 255.
                        final int currentSeq = Program.convertByteToUnsignedInt(longs[longs.length - 2]);
                        // Sequence 255 ends the stream. Progress is forced to the total and the
                        // channel is closed. When clearOff is set, the final samples are also
                        // buffered and the partial minute is written.
                        if (currentSeq == 255) {//最后一个包
                            recordEcgCount++;
                            // Forcing the count to the total makes the progress report read
                            // complete, whatever was consumed before.
                            frequencyEcgCount = localTotal;
                            lostMiErrorEcg = false;
                            // Cleared before queueing, so the close order keeps resending until
                            // the device acknowledges it.
                            instructOfflineTransmissionEcg=false;
                            // The close is only queued here. This code runs on the drain worker,
                            // and commands run on the command worker.
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                }
                                
                                @Override
                                public void send() {
                                    // Outside connection state 2 nothing is written. isSend then
                                    // also returns true, so the order ends without a write.
                                    if(bleConnectionService.bleState!=2)return;
                                    if (FibretManager.isDebug)
                                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                                    instructOfflineTransmissionEcg(false);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionEcg||bleConnectionService.bleState!=2;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    if (FibretManager.isDebug)
                                        Log.d("执行Ecg run", "完毕: " + isOverTime);
                                }
                            });
                            // Reports the forced-complete ECG progress to the service.
                            upDateTransfer();
                            // Without clearOff, the final frame's samples are not buffered and no
                            // last file is written; only the close order remains.
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                int[] demo = Program.getECGValuesMILocal(longs);
                                addDataToECGListLostEcg(demo);
                                if (FibretManager.isDebug) {
                                    Log.d("222222222222ecg", "结束传Ecg " + frequencyEcgCount);
                                    Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                }
                                
                                byteEcgs.clear();
                                // Pads and writes the partial minute, then switches to the restart
                                // phase.
                                createLastECGFileEcg();
                            }
                            // Reset before returning so that a later frame can start a new loop.
                            offLineEcgRunnable = null;
                            return;
                        }
                        // A frame is accepted if nothing has been seen yet, the sequence advances
                        // by one, it wraps from 254 to 0, or the count has already reached the
                        // total. Example: after 254, a frame with 0 gives -254 and is accepted;
                        // after 5, a frame with 7 is a gap.
                        if (frequencyEcgCount>=localTotal || lastLostEcgSeq == -1 || currentSeq - lastLostEcgSeq == 1 || (currentSeq == 0x00 && currentSeq - lastLostEcgSeq == -254) || currentSeq == (0xFF)) {
                            lastLostEcgSeq = currentSeq;
                            int[] demo = Program.getECGValuesMILocal(longs);
                            // The count advances by the number of samples decoded from the frame.
                            // This is the offset a reopen would resume from.
                            frequencyEcgCount += demo.length;
                            if (FibretManager.isDebug)
                                Log.d("2222222222222222222ecg", "localTotal: " + localTotal + "frequencyEcgCount: " + frequencyEcgCount + "recordEcgCount: " + recordEcgCount + "currentSeq:" + currentSeq);
                            // Reaching the total ends the transfer as a 255 frame does, except
                            // that this frame's own samples are the last ones buffered.
                            if (frequencyEcgCount>=localTotal) {
                                lostMiErrorEcg = false;
                                recordEcgCount++;
                                frequencyEcgCount = localTotal;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void start() {
                                    }
                                    
                                    @Override
                                    public void send() {
                                        if(bleConnectionService.bleState!=2)return;
                                        if (FibretManager.isDebug)
                                            Log.d("2222222222222222222ecg", "发送关闭离线通道命令 Ecg: " + lostMiErrorEcg);
                                        instructOfflineTransmissionEcg(false);
                                    }
                                    
                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionEcg||bleConnectionService.bleState!=2;
                                    }
                                    
                                    @Override
                                    public void finish(boolean isOverTime) {
                                        if (FibretManager.isDebug)
                                            Log.d("执行 Ecgrun", "完毕: " + isOverTime);
                                    }
                                });
                                upDateTransfer();
                                if (TorvoroSDKUtils.getInstance().clearOff) {
                                    addDataToECGListLostEcg(demo);
                                    if (FibretManager.isDebug) {
                                        Log.d("222222222222ecg", "结束传 Ecg" + frequencyEcgCount);
                                        Log.d("222222222222ecg", " 丢帧发生次数Ecg：" + lostFramesEcgOccur + " 丢帧总数：" + lostFramesEcgSum + " 总帧数：" + recordEcgCount);
                                    }
                                    
                                    byteEcgs.clear();
                                    createLastECGFileEcg();
                                }
                                offLineEcgRunnable = null;
                                return;
                            } else {
                                recordEcgCount++;
                                // Progress is reported on the first frame and then on multiples of
                                // bleConnectionService.frequency. With frequency 10, frames 1, 10,
                                // 20 and so on report.
                                if (recordEcgCount==1) {
                                    upDateTransfer();
                                }else if(recordEcgCount % bleConnectionService.frequency == 0){
                                    upDateTransfer();
                                }
                                // The samples are buffered before the frame is removed, so a
                                // minute that fills up is flushed while this frame is still at the
                                // head.
                                addDataToECGListLostEcg(demo);
                                if (byteEcgs.size() > 0) {
                                    byteEcgs.remove(0);
                                }
                            }
                        } else {
                            // Gap: the channel is closed and then reopened at frequencyEcgCount,
                            // so the device resends from the first sample not yet accepted. The
                            // two orders run in this order on the command worker.
                            lostMiErrorEcg = false;
                            instructOfflineTransmissionEcg=false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    if (FibretManager.isDebug)
                                        Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                                    instructOfflineTransmissionEcg(false);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionEcg||bleConnectionService.bleState!=2;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    if (FibretManager.isDebug)
                                        Log.d("执行Ecg run", "完毕: " + isOverTime);
                                    // Runs after the close completes or times out. The start flag
                                    // is reset so the reopen waits for a new frame, and the queued
                                    // frames and last sequence are discarded so that the resent
                                    // stream is checked from scratch.
                                    instructOfflineTransmissionStartEcg = false;
                                    byteEcgs.clear();
                                    lastLostEcgSeq = -1;
                                }
                            });
                            // The reopen sends the current count as its start offset. It completes
                            // once resultHistoryEcg queues a frame and sets the start flag.
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    instructOfflineTransmissionEcg(true);
                                    if (FibretManager.isDebug)
                                        Log.d("2222222222222222222ecg", "发送开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    boolean isSend = instructOfflineTransmissionStartEcg||bleConnectionService.bleState!=2;
                                    if (FibretManager.isDebug)
                                        Log.d("2222222222222222222ecg", (isSend + "判断是否开启离线通道命令 Ecg: " + instructOfflineTransmissionStartEcg) + " " + (bleConnectionService.bleState!=2));
                                    return isSend;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    if (FibretManager.isDebug)
                                        Log.d("执行Ecg run", "完毕: " + isOverTime);
                                }
                            });
                            if (FibretManager.isDebug) {
                                Log.d("222222222222ecg", "补传 Ecg" + frequencyEcgCount);
                            }
                            // Leaves the loop. Frames already queued stay until the close order's
                            // finish clears them.
                            break;
                        }
                    }
                    
                    // Reached when the queue is empty, or when a gap or a null entry ended the
                    // pass.
                    offLineEcgRunnable = null;
                }
            };
            // The worker is created once and reused. Its idle thread ends after 60 seconds and a
            // new one is created on the next execute.
            if (offLineExecutorEcgService == null) {
                offLineExecutorEcgService = new ThreadPoolExecutor(1, 1,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),
                        Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }
            try {
                // A rejection leaves offLineEcgRunnable set, so the next frame resubmits it
                // through the else branch once the thread is idle.
                offLineExecutorEcgService.execute(offLineEcgRunnable);
            } catch (Exception e) {
                
            }
        } else {
            // getActiveCount is the pool's approximate count of threads running tasks.
            // Resubmission happens only when it reports none.
            if (offLineExecutorEcgService.getActiveCount() == 0) {
                try {
                    offLineExecutorEcgService.execute(offLineEcgRunnable);
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * 每满一分钟的ecg数据提交上传
     * @param ecgs
     */
    private void addDataToECGListLostEcg(int[] ecgs) {
        if (ecgs == null)
            return;
        // Each sample is either skipped by the calibration countdown or appended. The size check
        // runs after every sample, so one frame can complete a minute part way through and its
        // remaining samples start the next minute.
        synchronized (lockPersistEcgLost) {
            for (int i = 0; i < ecgs.length; i++) {
                if (calibrationEcg > 0) {
                    calibrationEcg--;
                } else {
                    int demo = ecgs[i];
                    // Any sample below 40000 marks the whole minute. The padding value 40000 used
                    // for the last file is not below that, so padding never sets the mark.
                    if (demo < 40000) {
                        lodEcgListLostFallOff = true;
                    }
                    ecgListLost.add(demo);
                }
                // A file is flushed at exactly frequencyEcgSampling entries, which is 7500.
                if (ecgListLost.size() >= frequencyEcgSampling) {
                    // The file stamp is the minute this file covers, read before the stamp is
                    // advanced further down.
                    String time = DateUtilSDF.format(lostFileTimeDEcg, "yyyyMMddHHmm");
                    InfoConfigEntry infoBean = new InfoConfigEntry();
                    // The battery reading for this minute is looked up by the minute index
                    // ecgTime. If it is missing or empty, the voltage is left unset.
                    String voltageData = mapVol.get(String.valueOf(readHistory2Entry.getEcgTime()));
                    if (voltageData != null && !voltageData.equals("")) {
                        infoBean.setVoltage(Integer.valueOf(voltageData));
                    }
                    // The uploaded-minute count includes this file, hence ecgTime + 1.
                    TorvoroSDKUtils.getInstance().offlineUploadedMin= readHistory2Entry.getEcgTime() + 1;
                    infoBean.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
                    infoBean.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
                    infoBean.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
                    // Variant 3 with setEcg(1) is used when no sample fell below 40000; otherwise
                    // variant 0 is used.
                    if (!lodEcgListLostFallOff) {
                        infoBean.setEcg(1);
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 3, 2), time, ecgListLost);
                    } else {
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 0, 2), time, ecgListLost);
                    }
                    // The info entry goes under the same stamp as the samples, before
                    // startTransmit is called for that stamp.
                    bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2), time, infoBean);
                    lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime() + 1000 * 60);
                    bleConnectionService.mUploadWorker.startTransmit(time);
                    // The buffer and mark are reset, ecgTime advances and progress is saved, so a
                    // reconnect resumes after this minute.
                    ecgListLost.clear();
                    lodEcgListLostFallOff = false;
                    readHistory2Entry.setEcgTime(readHistory2Entry.getEcgTime() + 1);
                    if (FibretManager.isDebug)
                        Log.d("2222222222222222222222", "写文件分钟数: " + readHistory2Entry.getEcgTime() + "电量: " + voltageData + "时间: " + time);
                    upDateReadHistory2();
                }
            }
        }
    }
    
    /**
     * 写入不足一分钟的剩余ecg数据读取完毕，查看剩余的包数有多少，然后计算内存中的长度不足1分钟的数据处理
     */
    private void createLastECGFileEcg() {
        // After addDataToECGListLostEcg the buffer holds less than a full minute, so this branch
        // is the one taken. An empty buffer yields a whole minute of padding.
        if (ecgListLost.size() < frequencyEcgSampling) {
            // Example: 5000 buffered samples get 2500 entries of 40000 appended, making 7500.
            int count2 = frequencyEcgSampling - ecgListLost.size();
            for (int i = 0; i < count2; i++) {
                ecgListLost.add(40000);
            }
            String time2 = DateUtilSDF.format(lostFileTimeDEcg, "yyyyMMddHHmm");
            InfoConfigEntry infoBean2 = new InfoConfigEntry();
            String voltageData2 = mapVol.get(String.valueOf(readHistory2Entry.getEcgTime()));
            
            if (voltageData2 != null && !voltageData2.equals("")) {
                infoBean2.setVoltage(Integer.valueOf(voltageData2));
            }
            // From here on, the file and progress steps are the same as for a full minute in
            // addDataToECGListLostEcg.
            TorvoroSDKUtils.getInstance().offlineUploadedMin= readHistory2Entry.getEcgTime() + 1;
            infoBean2.setOfflineUploadedMin(TorvoroSDKUtils.getInstance().offlineUploadedMin);
            infoBean2.setOfflineTotalMin(TorvoroSDKUtils.getInstance().offlineTotalMin);
            infoBean2.setOfflineStartTime(TorvoroSDKUtils.getInstance().offlineStartTime);
            if (!lodEcgListLostFallOff) {
                infoBean2.setEcg(1);
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 3, 2), time2, ecgListLost);
            } else {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getEcgName("ECGData", bleConnectionService.deviceType, 0, 2), time2, ecgListLost);
            }
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2), time2, infoBean2);
            bleConnectionService.mUploadWorker.startTransmit(time2);
            lostFileTimeDEcg = new Date(lostFileTimeDEcg.getTime() + 1000 * 60);
            ecgListLost.clear();
            lodEcgListLostFallOff = false;
            readHistory2Entry.setEcgTime(readHistory2Entry.getEcgTime() + 1);
            if (FibretManager.isDebug)
                Log.d("2222222222222222222222", "写文件分钟数: " + readHistory2Entry.getEcgTime() + "电量: " + voltageData2 + "时间: " + time2);
            upDateReadHistory2();
        }
        // Runs whether or not a file was written. It sets the restart phase and re-arms
        // getUploadPath counting.
        restartOffLine();
    }
    
    /**
     * 待执行的命令队列
     */
    List<BluetoothOrderResendUtils.OrderResend> orderResends = new ArrayList<>();
    
    /**
     * 执行传入的命令
     * @param orderResend
     */
    private void executeOrder(BluetoothOrderResendUtils.OrderResend orderResend) {
        Log.d("66666666666666", "run orderResends set: " + orderResend);
        // Orders are appended at the tail and run first-in, first-out by the single command
        // thread.
        orderResends.add(orderResend);
        if (executeOrderService == null)
            executeOrderService = Executors.newFixedThreadPool(1);
        if (bluetoothOrderResendUtils == null) {
            bluetoothOrderResendUtils = new BluetoothOrderResendUtils();
        }
        // A loop is created only when none exists; a loop that is already running picks up this
        // order from the queue.
        if (executeOrderRunnable == null) {
            executeOrderRunnable = new Runnable() {
                @Override
                public void run() {
                    while (orderResends.size() != 0) {
                        Log.d("66666666666666", "run orderResends: " + orderResends.size());
                        BluetoothOrderResendUtils.OrderResend resend = orderResends.get(0);
                        // A null order is removed and ends the loop early. The runnable field is
                        // still reset, so the next order starts a new loop.
                        if (resend == null) {
                            orderResends.remove(0);
                            break;
                        }
                        // maxInda is set to 4 again before every order.
                        bluetoothOrderResendUtils.maxInda = 4;
                        bluetoothOrderResendUtils.orderResend(resend);
                        // The order is removed only after orderResend returns, so it stays at the
                        // head while it runs.
                        orderResends.remove(0);
                        Log.d("66666666666666", "run orderResends remove: " + orderResends.size());
                    }
                    // Reset so that the next executeOrder call submits a fresh loop.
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
     * 处理残留xyz数据
     */
    public void startTransferXYZ() {
        // Same worker scheme as startTransferEcg. Here each frame carries 25 rows of three values,
        // there is no progress reporting, and the last file is not padded.
        if (offLineXYZRunnable == null) {
            offLineXYZRunnable = new Runnable() {
                @Override
                public void run() {
                    while (byteXYZs.size() != 0) {
                        byte[] longs = byteXYZs.get(0);
                        if (longs == null) {
                            byteXYZs.remove(0);
                            break;
                        }
                        // The sequence number sits in the byte before the last, as in ECG frames.
                        final int currentSeq = Program.convertByteToUnsignedInt(longs[longs.length - 2]);
                        // Sequence 255 ends the XYZ stream: the count is forced to the total and
                        // the channel close is queued.
                        if (currentSeq == 255) {//最后一个包
                            recordXYZCount++;
                            frequencyXYZCount = localXYZTotal;
                            lostMiErrorXYZ = false;
                            // Cleared so that the queued close waits for the device's 0x48
                            // acknowledgement.
                            instructOfflineTransmissionXYZ=false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                    
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    if (FibretManager.isDebug)
                                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令 XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ||bleConnectionService.bleState!=2;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    if (FibretManager.isDebug)
                                        Log.d("执行 XYZ run", "完毕: " + isOverTime);
                                }
                            });
                            // Only with clearOff are the final rows buffered and the remainder
                            // written.
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                
                                // Decodes 25 rows from the first 150 bytes. Row i takes its values
                                // from the byte pairs (6i+1, 6i), (6i+3, 6i+2) and (6i+5, 6i+4);
                                // for example, row 1 uses bytes 7 and 6, 9 and 8, and 11 and 10.
                                int[][] ecgs = new int[25][3];
                                for (int i = 0; i < 25; i++) {
                                    ecgs[i][0] = Program.bytesToInt(longs[0 + 6 * i + 1], longs[0 + 6 * i]);
                                    ecgs[i][1] = Program.bytesToInt(longs[0 + 6 * i + 3], longs[0 + 6 * i + 2]);
                                    ecgs[i][2] = Program.bytesToInt(longs[0 + 6 * i + 5], longs[0 + 6 * i + 4]);
                                }
                                addDataToECGListLostXYZ(ecgs);
                                Log.d("222222222222xyz", "结束传 XYZ" + frequencyXYZCount);
                                Log.d("222222222222xyz", " 丢帧发生次数XYZ：" + lostFramesXYZOccur + " 丢帧总数：" + lostFramesXYZSum + " 总帧数：" + recordXYZCount);
                                byteXYZs.clear();
                                createLastECGFileXYZ();
                            }
                            offLineXYZRunnable = null;
                            return;
                        }
                        // Same acceptance rule as ECG: the first frame, a step of one, a wrap from
                        // 254 to 0, or the total already reached.
                        if (frequencyXYZCount>=localXYZTotal || lastLostXYZSeq == -1 || currentSeq - lastLostXYZSeq == 1 || (currentSeq == 0x00 && currentSeq - lastLostXYZSeq == -254) || currentSeq == (0xFF)) {
                            lastLostXYZSeq = currentSeq;
                            int[][] ecgs = new int[25][3];
                            for (int i = 0; i < 25; i++) {
                                ecgs[i][0] = Program.bytesToInt(longs[0 + 6 * i + 1], longs[0 + 6 * i]);
                                ecgs[i][1] = Program.bytesToInt(longs[0 + 6 * i + 3], longs[0 + 6 * i + 2]);
                                ecgs[i][2] = Program.bytesToInt(longs[0 + 6 * i + 5], longs[0 + 6 * i + 4]);
                            }
                            // Adds 25, one for each decoded row.
                            frequencyXYZCount += ecgs.length;
                            Log.d("2222222222222222222xyz", "localXYZTotalXYZ: " + localXYZTotal + "frequencyXYZCount: " + frequencyXYZCount + " currentSeq:" + currentSeq);
                            // Reaching the row total ends the XYZ transfer, with this frame's rows
                            // as the last ones buffered.
                            if (frequencyXYZCount>=localXYZTotal) {
                                lostMiErrorXYZ = false;
                                recordXYZCount++;
                                frequencyXYZCount = localXYZTotal;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void start() {
                                    }
                                    
                                    @Override
                                    public void send() {
                                        if(bleConnectionService.bleState!=2)return;
                                        Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                        instructOfflineTransmissionXYZ(false);
                                    }
                                    
                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionXYZ||bleConnectionService.bleState!=2;
                                    }
                                    
                                    @Override
                                    public void finish(boolean isOverTime) {
                                        Log.d("执行XYZrun", "完毕: " + isOverTime);
                                    }
                                });
                                if (TorvoroSDKUtils.getInstance().clearOff) {
                                    addDataToECGListLostXYZ(ecgs);
                                    Log.d("222222222222xyz", "结束传XYZ " + frequencyXYZCount);
                                    Log.d("222222222222xyz", " 丢帧发生次数XYZ：" + lostFramesXYZOccur + " 丢帧总数：" + lostFramesXYZSum + " 总帧数：" + recordXYZCount);
                                    byteXYZs.clear();
                                    // the last partial minute is written, as when the end frame arrives
                                    createLastECGFileXYZ();
                                }
                                offLineXYZRunnable = null;
                                return;
                            } else {
                                recordXYZCount++;
                                // Rows are buffered before the frame is removed from the head.
                                addDataToECGListLostXYZ(ecgs);
                                if (byteXYZs.size() > 0) {
                                    byteXYZs.remove(0);
                                }
                            }
                        } else {
                            // Gap: close and reopen at frequencyXYZCount, so the device resends
                            // from the first missing row.
                            lostMiErrorXYZ = false;
                            instructOfflineTransmissionXYZ=false;
                            BluetoothOrderResendUtils.OrderResend offOrder = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                    
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                                    instructOfflineTransmissionXYZ(false);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionXYZ||bleConnectionService.bleState!=2;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    // After the close, the reopen waits for a new frame, and
                                    // queued frames and the last sequence are discarded.
                                    instructOfflineTransmissionStartXYZ = false;
                                    byteXYZs.clear();
                                    lastLostXYZSeq = -1;
                                    Log.d("222222222222xyz", "补传XYZ " + frequencyXYZCount);
                                }
                            };
                            executeOrder(offOrder);
                            // The reopen sends the current row count as its offset. It completes
                            // when resultHistoryXyz sets the start flag.
                            BluetoothOrderResendUtils.OrderResend sendOrder = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                    
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    instructOfflineTransmissionXYZ(true);
                                    Log.d("2222222222222222222xyz", "发送开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    boolean isSend = instructOfflineTransmissionStartXYZ||bleConnectionService.bleState!=2;
                                    Log.d("2222222222222222222xyz", (isSend + "判断是否开启离线通道命令XYZ: " + instructOfflineTransmissionStartXYZ) + " " + (bleConnectionService.bleState!=2));
                                    return isSend;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    Log.d("执行XYZrun", "完毕: " + isOverTime);
                                }
                            };
                            executeOrder(sendOrder);
                            // Leaves the loop until the reopened stream arrives.
                            break;
                        }
                    }
                    
                    offLineXYZRunnable = null;
                }
            };
            // The worker is built like the ECG worker: one thread, no queue, and rejection when
            // busy.
            if (offLineExecutorXYZService == null) {
                offLineExecutorXYZService = new ThreadPoolExecutor(1, 1,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),
                        Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }
            // A rejected execute leaves the runnable set for the else branch to resubmit later.
            try {
                offLineExecutorXYZService.execute(offLineXYZRunnable);
            } catch (Exception e) {
                
            }
        } else {
            // Resubmits a pending loop only when no thread is running it.
            if (offLineExecutorXYZService.getActiveCount() == 0) {
                try {
                    offLineExecutorXYZService.execute(offLineXYZRunnable);
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * 每满一分钟的xyz数据提交上传
     * @param ecgs
     */
    private void addDataToECGListLostXYZ(int[][] ecgs) {
        // Logs the buffer size before the null check.
        Log.d("222222222222222", "xyzListLost: " + xyzListLost.size());
        if (ecgs == null) return;
        synchronized (lockPersistXYZLost) {
            // Same calibration skip and per-entry flush check as the ECG buffer, with
            // frequencyXYZSampling as the limit; the int size is widened to float for the
            // comparison.
            for (int i = 0; i < ecgs.length; i++) {
                if (calibrationXYZ > 0) {
                    calibrationXYZ--;
                } else {
                    xyzListLost.add(ecgs[i]);
                }
                if (xyzListLost.size() >= frequencyXYZSampling) {
                    String time = DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm");
                    
                    try {
                        // Dots and spaces are removed, and the remaining digits are read as a
                        // number and compared with 1008; digits joining to 1009, for example,
                        // select Accel_Vector_22. A null or non-numeric version throws inside the
                        // try and falls back to Accel_Vector_21.
                        if (Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.", "").replaceAll(" ", "")) < 1008) {
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", time, xyzListLost);
                        } else {
                            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_22", time, xyzListLost);
                        }
                    } catch (Exception e) {
                        bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", time, xyzListLost);
                    }
                    
                    bleConnectionService.mUploadWorker.startTransmit(time);
                    // Unlike the ECG path, no info entry is submitted, and the stamp advances
                    // after startTransmit is called.
                    lostFileTimeDXYZ = new Date(lostFileTimeDXYZ.getTime() + 1000 * 60);
                    xyzListLost.clear();
                    lodXYZListLostFallOff = false;
                    // The saved XYZ minute count advances, so a reconnect resumes XYZ after this
                    // file.
                    readHistory2Entry.setXyzTime(readHistory2Entry.getXyzTime() + 1);
                    upDateReadHistory2();
                    Log.d("222222222222222", "readHistory2Entry.getXyzTime(): " + readHistory2Entry.getXyzTime());
                }
            }
        }
    }
    
    /**
     * 处理最后不足1分钟的xyz数据
     */
    private void createLastECGFileXYZ() {
        // Submits whatever rows remain, possibly none, without padding and without advancing the
        // stamp or xyzTime, then clears the buffer. It uses the same version rule as full minutes.
        try {
            if (Integer.valueOf(bleConnectionService.deviceVersion.replaceAll("\\.", "").replaceAll(" ", "")) < 1008) {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm"), xyzListLost);
            } else {
                bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_22", DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm"), xyzListLost);
            }
        } catch (Exception e) {
            bleConnectionService.mUploadWorker.submit(bleConnectionService.info.getOpenId(), "Accel_Vector_21", DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm"), xyzListLost);
        }
        xyzListLost.clear();
    }
    
    /***********
     * Vol 开始
     ************/
    public void startTransferVol() {
        // Same worker scheme for battery frames. Each accepted frame contributes one reading, its
        // first byte, stored in mapVol under the current count.
        if (offLineVolRunnable == null) {
            offLineVolRunnable = new Runnable() {
                @Override
                public void run() {
                    while (byteVol.size() != 0) {
                        byte[] longs = byteVol.get(0);
                        if (longs == null) {
                            byteVol.remove(0);
                            break;
                        }
                        // The sequence number is the byte before the last, as for the other
                        // channels.
                        final int currentSeq = Program.convertByteToUnsignedInt(longs[longs.length - 2]);
                        // Sequence 255 ends the battery stream: the count is forced to the total
                        // and the channel close is queued.
                        if (currentSeq == 255) {//最后一个包
                            recordVolCount++;
                            frequencyVolCount = localVolTotal;
                            lostMiErrorVol = false;
                            // Cleared so that the close waits for the device's 0x49
                            // acknowledgement.
                            instructOfflineTransmissionVol=false;
                            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                    
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol||bleConnectionService.bleState!=2;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    Log.d("执行vol run", "完毕: " + isOverTime);
                                }
                            });
                            if (TorvoroSDKUtils.getInstance().clearOff) {
                                
                                // The first byte is widened from a signed Java byte, so raw values
                                // above 127 are stored as negative numbers.
                                int demo = longs[0];
                                mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(demo));
                                Log.d("222222222222vol", "Vol结束传 " + frequencyVolCount);
                                byteVol.clear();
                            }
                            offLineVolRunnable = null;
                            return;
                        }
                        // Same acceptance rule as the other channels.
                        if (frequencyVolCount>=localVolTotal || lastLostVolSeq == -1 || currentSeq - lastLostVolSeq == 1 || (currentSeq == 0x00 && currentSeq - lastLostVolSeq == -254) || currentSeq == (0xFF)) {
                            lastLostVolSeq = currentSeq;
                            // The reading is stored under the current count before the count
                            // advances, so reading n is keyed by n.
                            int demo = longs[0];
                            mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(demo));
                            frequencyVolCount++;
                            Log.d("2222222222222222222vol", "localVolTotal vol: " + localVolTotal + "frequencyVolCount: " + frequencyVolCount + " currentSeq:" + currentSeq);
                            // Reaching the total ends the battery transfer.
                            if (frequencyVolCount>=localVolTotal) {
                                lostMiErrorVol = false;
                                recordVolCount++;
                                frequencyVolCount = localVolTotal;
                                executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                                    @Override
                                    public void start() {
                                        
                                    }
                                    
                                    @Override
                                    public void send() {
                                        if(bleConnectionService.bleState!=2)return;
                                        Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                                        instructOfflineTransmissionVol(false);
                                    }
                                    
                                    @Override
                                    public boolean isSend() {
                                        return instructOfflineTransmissionVol||bleConnectionService.bleState!=2;
                                    }
                                    
                                    @Override
                                    public void finish(boolean isOverTime) {
                                        Log.d("执行vol run", "完毕: " + isOverTime);
                                    }
                                });
                                if (TorvoroSDKUtils.getInstance().clearOff) {
                                    // Stores the same reading again under the count just clamped
                                    // to the total.
                                    mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(demo));
                                    Log.d("222222222222vol", "结束传vol " + frequencyVolCount);
                                    byteVol.clear();
                                }
                                offLineVolRunnable = null;
                                return;
                            } else {
                                recordVolCount++;
                                // Stores the reading again under the count that was already
                                // advanced. Each reading therefore also fills the next minute's
                                // key until the next frame overwrites it.
                                mapVol.put(String.valueOf(frequencyVolCount), String.valueOf(demo));
                                if (byteVol.size() > 0) {
                                    byteVol.remove(0);
                                }
                            }
                        } else {
                            // Gap: close and reopen at frequencyVolCount.
                            lostMiErrorVol = false;
                            instructOfflineTransmissionVol=false;
                            BluetoothOrderResendUtils.OrderResend offOrder = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                    
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    Log.d("2222222222222222222vol", "发送关闭离线通道命令 vol: " + lostMiErrorVol);
                                    instructOfflineTransmissionVol(false);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    return instructOfflineTransmissionVol||bleConnectionService.bleState!=2;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    // After the close, the reopen waits for a new frame, and
                                    // queued frames and the last sequence are discarded.
                                    instructOfflineTransmissionStartVol = false;
                                    byteVol.clear();
                                    lastLostVolSeq = -1;
                                    Log.d("222222222222vol", "补传 vol" + frequencyVolCount);
                                }
                            };
                            executeOrder(offOrder);
                            // The reopen sends the current reading count as the two-byte offset.
                            // It completes when resultHistoryBatteryLevel sets the start flag.
                            BluetoothOrderResendUtils.OrderResend sendOrder = new BluetoothOrderResendUtils.OrderResend() {
                                @Override
                                public void start() {
                                    
                                }
                                
                                @Override
                                public void send() {
                                    if(bleConnectionService.bleState!=2)return;
                                    instructOfflineTransmissionVol(true);
                                    Log.d("2222222222222222222vol", "发送开启离线通道命令vol: " + instructOfflineTransmissionStartVol);
                                }
                                
                                @Override
                                public boolean isSend() {
                                    boolean isSend = instructOfflineTransmissionStartVol||bleConnectionService.bleState!=2;
                                    Log.d("2222222222222222222vol", (isSend + "判断是否开启离线通道命令vol: " + instructOfflineTransmissionStartVol) + " " + (bleConnectionService.bleState!=2));
                                    return isSend;
                                }
                                
                                @Override
                                public void finish(boolean isOverTime) {
                                    Log.d("执行volrun", "完毕: " + isOverTime);
                                }
                            };
                            executeOrder(sendOrder);
                            // Leaves the loop until the reopened stream arrives.
                            break;
                        }
                    }
                    
                    offLineVolRunnable = null;
                }
            };
            if (offLineExecutorVolService == null) {
                offLineExecutorVolService = new ThreadPoolExecutor(1, 1,
                        60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),
                        Executors.defaultThreadFactory(),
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
    
    public void restartOffLine() {//重启离即传
        // Sets offline state 2 on the service, re-arms getUploadPath counting at zero and marks
        // phase 9, in which stopTransfer does nothing.
        bleConnectionService.setOffState(2);
        openTheRecord = 0;
        transferType=9;
    }
    
    /**
     * 结束离线通道传输
     */
    public void stopTransfer() {
        // Acts only while a download started by setLength is in phase 0. Phase 10 then also makes
        // later setLength and setLastRecord calls return at once.
        if (transferType == 0) {
            transferType = 10;
            // Closes XYZ, then battery, then ECG. Each order clears its gate and, for XYZ and ECG,
            // its acknowledgement flag in start(), so isSend waits for this close's
            // acknowledgement.
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void start() {
                    lostMiErrorXYZ = false;
                    instructOfflineTransmissionXYZ=false;
                }
                
                @Override
                public void send() {
                    if(bleConnectionService.bleState!=2)return;
                    Log.d("2222222222222222222xyz", "发送关闭离线通道命令XYZ: " + lostMiErrorXYZ);
                    instructOfflineTransmissionXYZ( false);
                }
                
                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionXYZ||bleConnectionService.bleState!=2;
                }
                
                @Override
                public void finish(boolean isOverTime) {
                    
                }
            });
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void start() {
                    // The battery close also forces the reading count to the total and counts one
                    // more record before sending.
                    lostMiErrorVol = false;
                    recordVolCount++;
                    frequencyVolCount = localVolTotal;
                }
                
                @Override
                public void send() {
                    if(bleConnectionService.bleState!=2)return;
                    Log.d("2222222222222222222vol", "发送关闭离线通道命令vol: " + lostMiErrorVol);
                    instructOfflineTransmissionVol(false);
                }
                
                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionVol||bleConnectionService.bleState!=2;
                }
                
                @Override
                public void finish(boolean isOverTime) {
                    Log.d("执行vol run", "完毕: " + isOverTime);
                }
            });
            executeOrder(new BluetoothOrderResendUtils.OrderResend() {
                @Override
                public void start() {
                    lostMiErrorEcg = false;
                    instructOfflineTransmissionEcg=false;
                }
                
                @Override
                public void send() {
                    if(bleConnectionService.bleState!=2)return;
                    Log.d("2222222222222222222ecg", "发送关闭离线通道命令Ecg: " + lostMiErrorEcg);
                    instructOfflineTransmissionEcg(false);
                }
                
                @Override
                public boolean isSend() {
                    return instructOfflineTransmissionEcg||bleConnectionService.bleState!=2;
                }
                
                @Override
                public void finish(boolean isOverTime) {
                    Log.d("执行Ecg run", "完毕: " + isOverTime);
                }
            });
        }
    }
    
    @Override
    public void closeRecord() {
        // Queues a recorder-off command (0x41 with switch 0), stamped with the current time
        // converted by Program.coverToGTM8. It completes when a 0x41 acknowledgement sets
        // isRestartOff.
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            @Override
            public void start() {
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                // Cleared when the order starts, so an earlier acknowledgement cannot complete it.
                isRestartOff = false;
            }
            
            @Override
            public void send() {
                // Outside state 2 nothing is written, and isSend already returns true.
                if(bleConnectionService.bleState!=2)return;
                // 关闭记录器
                Log.d("执行run1", "关闭记录器SDK2: ");
                String openTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                startOfflineSwitch(false, openTime);
            }
            
            @Override
            public boolean isSend() {
                return isRestartOff||bleConnectionService.bleState!=2;
            }
            
            @Override
            public void finish(boolean isOverTime) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });
    }
    
    @Override
    public void closeAll(Ifinish ifinish) {
        // Stops the channels first, then turns the recorder off and on again. All of these go
        // through the one command queue, so they run in this order.
        bleConnectionService.setOffState(2);
        stopTransfer();
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            @Override
            public void start() {
                Log.d("执行run1", "开始关闭记录器SDK2: ");
                isRestartOff = false;
            }
            
            @Override
            public void send() {
                if(bleConnectionService.bleState!=2)return;
                // 关闭记录器
                Log.d("执行run1", "关闭记录器SDK2: ");
                String openTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                startOfflineSwitch(false, openTime);
            }
            
            @Override
            public boolean isSend() {
                return isRestartOff||bleConnectionService.bleState!=2;
            }
            
            @Override
            public void finish(boolean isOverTime) {
                Log.d("执行run1", "结束关闭记录器SDK2: ");
            }
        });
        // Open order: it starts a new record on the device with a fresh time stamp.
        executeOrder(new BluetoothOrderResendUtils.OrderResend() {
            String formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
            
            @Override
            public void start() {
                Log.d("执行run1", "开始打开记录器SDK2: ");
                // The stamp is refreshed here so it reflects when the order actually runs, not
                // when it was queued.
                formatTime = DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss");
                // A 0x41 acknowledgement sets both flags, so clearing this one makes the open wait
                // for its own acknowledgement rather than the close's.
                isRestartOn = false;
            }
            
            @Override
            public void send() {
                if(bleConnectionService.bleState!=2)return;
                // 开启记录器
                Log.d("执行run1", "打开记录器SDK2: ");
                Log.d("执行run", "run: " + formatTime);
                
                startOfflineSwitch(true, formatTime);
            }
            
            @Override
            public boolean isSend() {
                return isRestartOn||bleConnectionService.bleState!=2;
            }
            
            @Override
            public void finish(boolean isOverTime) {
                // ifinish receives whether the open was acknowledged and the stamp sent to the
                // device.
                ifinish.finish(isRestartOn, formatTime);
                Log.d("执行run1", "结束打开记录器SDK2: ");
            }
        });
    }
    
    /**
     * 关开记录器
     * @param isOpen
     * @param time
     */
    private void startOfflineSwitch(boolean isOpen, String time) {
        
        // Without GATT service info nothing is sent and no progress is reset.
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        Log.d("执行run", "run1: " + time);
        // An entry is created if none exists yet, since the open path writes into it.
        if (readHistory2Entry == null) readHistory2Entry = new ReadHistory2Entry();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> list = gsi.getHierarchicalGattCharacteristicsList();
        
        // If the command characteristic is missing, the frame is still built but not written.
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(list, ServeUUID.commandUUID);
        
        // The four bytes from recordOnCommand are computed in both directions, but only the open
        // frame carries them.
        byte[] crc = Program.recordOnCommand(time, deviceType);
        
        if (FibretManager.isDebug)
            System.out.println("SharePreferenceUtil 企图改变1008 getEcgTime: " + readHistory2Entry.getEcgTime());
        // Opening starts a new record: every channel is marked complete, the new record time is
        // stored and the minute counters restart at zero.
        if (isOpen) {
            frequencyXYZCount = localXYZTotal;
            frequencyVolCount = localVolTotal;
            frequencyEcgCount = localTotal;
            upDateTransfer();
            // Tells the service's callback the start time of the new record.
            bleConnectionService.callback.openTheRecord(time);
            readHistory2Entry.setLostFileTime(time);
            readHistory2Entry.setVolTime(0);
            readHistory2Entry.setEcgTime(0);
            readHistory2Entry.setXyzTime(0);
            Log.d("执行run", "run3: " + time);
            try {
                // The time string is parsed to the minute only: the seconds of a yyyyMMddHHmmss
                // value are cut off, since this pattern's last field would read them as minutes.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                Date breakDate = sdf.parse(time.substring(0, 12));
                // If the stored Lod time cannot be parsed, the ParseException skips the Lod
                // update, but the entry is still saved below.
                Date sportDate = sdf.parse(readHistory2Entry.getLodLostFileTime());
                
                if (FibretManager.isDebug)
                    System.out.println("SharePreferenceUtil 企图改变1008 LodLostFileTime: " + readHistory2Entry.getLodLostFileTime());
                // The Lod times become the whole minutes between the previous record start and the
                // new one, minus one when that is at least one. Example: 90 minutes apart gives
                // 89, and 0 stays 0.
                int second = (int) ((breakDate.getTime() - sportDate.getTime()) / (1000 * 60));
                if (second >= 1) {
                    second--;
                }
                if (FibretManager.isDebug)
                    System.out.println("SharePreferenceUtil 企图改变1008 second: " + second);
                readHistory2Entry.setLodVolTime(second);
                readHistory2Entry.setLodEcgTime(second);
                readHistory2Entry.setLodXyzTime(second);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            if (FibretManager.isDebug)
                System.out.println("SharePreferenceUtil 企图改变1008: " + ToolJson.toJson(readHistory2Entry));
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));
            // Arms getUploadPath so that its next call re-saves without adding a minute.
            openTheRecord = 0;
        }
        Log.d("执行run", "run4: " + time);
        // 11-byte frame: 0xFF, command 0x41, 0x07, the switch byte, then either mode 1 with 0xFF
        // and the four recordOnCommand bytes (open) or mode 3 with zeros (close), and a checksum
        // last.
        byte[] checkSum = new byte[11];
        checkSum[0] = (byte) 0xFF;
        checkSum[1] = 0x41;
        checkSum[2] = 0x07;
        if (isOpen) {
            checkSum[3] = (byte) 0x01;//开关 1开  0关
            checkSum[4] = (byte) 0x01;//数据
            checkSum[5] = (byte) 0xFF;
            checkSum[6] = crc[0];
            checkSum[7] = crc[1];
            checkSum[8] = crc[2];
            checkSum[9] = crc[3];
            // Program.getCheckSum is given the array while its last byte is still 0.
            checkSum[10] = Program.getCheckSum(checkSum);
            Log.d("55555555555", "打开记录器SDK2: " + time + " characteristicToWrite:" + characteristicToWrite);
            
        } else {
            checkSum[3] = (byte) 0x00;
            checkSum[4] = (byte) 0x03;
            checkSum[5] = 0;
            checkSum[6] = 0;
            checkSum[7] = 0;
            checkSum[8] = 0;
            checkSum[9] = 0;
            checkSum[10] = Program.getCheckSum(checkSum);
            Log.d("55555555555", "关闭记录器SDK: " + time);
        }
        if (characteristicToWrite != null) {
            bleConnectionService.writeFrame(characteristicToWrite, checkSum);
        }
        
    }
    
    /**
     * 发送0x40命令帧
     */
    private void startOpen() {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null) {
            Log.d("gsi is null", "");
            return;
        }
        if (readHistory2Entry == null) readHistory2Entry = new ReadHistory2Entry();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> list = gsi.getHierarchicalGattCharacteristicsList();
        
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(list, ServeUUID.commandUUID);
        
        byte[] checkSum = new byte[14];
        checkSum[0] = (byte) 0xFF;
        checkSum[1] = 0x40;
        checkSum[2] = 0x0A;
        checkSum[3] = 0;
        checkSum[4] = 0;
        checkSum[5] = 0;
        checkSum[6] = 0;
        checkSum[7] = 0;
        checkSum[8] = 0;
        checkSum[9] = 0;
        checkSum[10] = 0;
        checkSum[11] = 0;
        checkSum[12] = 0;
        checkSum[13] = Program.getCheckSum(checkSum);
        if (characteristicToWrite != null) {
            bleConnectionService.writeFrame(characteristicToWrite, checkSum);
        }
    }
    
    /**
     * 开启ecg离线通道
     * @param isOpen
     */
    public void instructOfflineTransmissionEcg(boolean isOpen) {
        // Without GATT service info the command is not sent.
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null)
            return;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> list = gsi.getHierarchicalGattCharacteristicsList();
        byte[] checkSum;
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(list, ServeUUID.commandUUID);
        // 10-byte frame: 0xFF, 0x45, 0x06, the switch byte, 1, a four-byte offset and the
        // checksum.
        checkSum = new byte[10];
        checkSum[0] = (byte) 0xFF;
        checkSum[1] = 0x45;
        checkSum[2] = 0x06;
        
        if (isOpen) {
            // Frame intake is re-enabled before the request goes out, so frames that answer it are
            // not dropped.
            lostMiErrorEcg = true;
            checkSum[3] = 0x01;
            checkSum[4] = 1;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath ecg==============: " + frequencyEcgCount);
            // The resume offset is the current sample count, so the device restarts at the first
            // sample not yet accepted.
            byte[] byteStartCrc = Program.int2bytes(frequencyEcgCount);
            checkSum[5] = byteStartCrc[0];
            checkSum[6] = byteStartCrc[1];
            checkSum[7] = byteStartCrc[2];
            checkSum[8] = byteStartCrc[3];
        } else {
            checkSum[3] = 0x00;
            checkSum[4] = 1;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath ecg==============: " + frequencyEcgCount);
            // Closing sends a zero offset.
            byte[] byteStartCrc = Program.int2bytes(0L);
            checkSum[5] = byteStartCrc[0];
            checkSum[6] = byteStartCrc[1];
            checkSum[7] = byteStartCrc[2];
            checkSum[8] = byteStartCrc[3];
        }
        checkSum[9] = Program.getCheckSum(checkSum);
        bleConnectionService.writeFrame(characteristicToWrite, checkSum);
    }
    
    /**
     * 开启vol离线通道
     * @param isOpen
     */
    public void instructOfflineTransmissionVol(boolean isOpen) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null)
            return;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> list = gsi.getHierarchicalGattCharacteristicsList();
        byte[] checkSum;
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(list, ServeUUID.commandUUID);
        // 7-byte frame: 0xFF, 0x49, 0x08, the switch byte, two offset bytes and the checksum. Only
        // bytes 0 and 1 of int2bytes' result are sent.
        checkSum = new byte[7];
        checkSum[0] = (byte) 0xFF;
        checkSum[1] = 0x49;
        checkSum[2] = 0x08;
        if (isOpen) {
            // Battery frames are accepted again from here on.
            lostMiErrorVol = true;
            checkSum[3] = 0x01;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath vol ==============: " + frequencyVolCount);
            byte[] byteStartCrc = Program.int2bytes(frequencyVolCount);
            checkSum[4] = byteStartCrc[0];
            checkSum[5] = byteStartCrc[1];
        } else {
            checkSum[3] = 0x00;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath vol==============: " + frequencyVolCount);
            byte[] byteStartCrc = Program.int2bytes(0L);
            checkSum[4] = byteStartCrc[0];
            checkSum[5] = byteStartCrc[1];
        }
        checkSum[6] = Program.getCheckSum(checkSum);
        bleConnectionService.writeFrame(characteristicToWrite, checkSum);
    }
    
    /**
     * 开启XYZ离线通道
     * @param isOpen
     */
    public void instructOfflineTransmissionXYZ(boolean isOpen) {
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null)
            return;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> list = gsi.getHierarchicalGattCharacteristicsList();
        byte[] checkSum;
        BluetoothGattCharacteristic characteristicToWrite = bleConnectionService.getCharacteristicByUUID(list, ServeUUID.commandUUID);
        // 9-byte frame: 0xFF, 0x48, 0x07, the switch byte, a four-byte offset counted in rows and
        // the checksum.
        checkSum = new byte[9];
        checkSum[0] = (byte) 0xFF;
        checkSum[1] = 0x48;
        checkSum[2] = 0x07;
        if (isOpen) {
            // XYZ frames are accepted again from here on.
            lostMiErrorXYZ = true;
            checkSum[3] = 0x01;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath XYZ==============: " + frequencyXYZCount);
            byte[] byteStartCrc = Program.int2bytes(frequencyXYZCount);
            checkSum[4] = byteStartCrc[0];
            checkSum[5] = byteStartCrc[1];
            checkSum[6] = byteStartCrc[2];
            checkSum[7] = byteStartCrc[3];
        } else {
            checkSum[3] = 0x00;
            if (FibretManager.isDebug)
                System.out.println("================upgradePath XYZ==============: " + frequencyXYZCount);
            byte[] byteStartCrc = Program.int2bytes(0L);
            checkSum[4] = byteStartCrc[0];
            checkSum[5] = byteStartCrc[1];
            checkSum[6] = byteStartCrc[2];
            checkSum[7] = byteStartCrc[3];
        }
        checkSum[8] = Program.getCheckSum(checkSum);
        bleConnectionService.writeFrame(characteristicToWrite, checkSum);
    }
    
    @Override
    public void resultCommand(byte[] data) {
        // The hex dump is only for logging. The reply is then dispatched on device type and
        // length.
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        if (FibretManager.isDebug)
            System.out.println("TorvoRoSdk结果2：" + stringBuilder.toString() + "长度:" + data.length + " deviceType:" + deviceType);
        if (deviceType == 2) {
            // A 14-byte reply carries only the ECG total and the record time. Replies of 20 bytes
            // or more also carry the XYZ and battery totals.
            if (data.length == 14) {//查询缓存回复
                // -1 and 80 are the bytes 0xFF and 0x50, the reply header.
                if (data[0] == -1 && data[1] == 80) {
                    byte end = data[data.length - 1];
                    // A reply whose last byte does not match Program.getCheckSum of the frame is
                    // ignored.
                    if (end == Program.getCheckSum(data)) {
                        // One statement assigns the ECG total to both localTotal and the local
                        // cacheLength.
                        final long cacheLength =
                                localTotal = Program.getCacheLength(data);
                        bleConnectionService.setOffState(1);
                        if (FibretManager.isDebug) {
                            if (TorvoroSDKUtils.getInstance().offState == 2) {
                                System.out.println("length : " + localTotal + " 开关打开");
                            } else {
                                System.out.println("length : " + localTotal + " 开关关闭");
                            }
                        }
                        lostFileTime = Program.getRecordTime2(data);
                        final int recordType = Program.getRecordTimeI(data);
                        try {
                            // A time that fails to parse leaves lostFileTimeDAll as set by any
                            // earlier reply.
                            lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (FibretManager.isDebug) {
                            System.out.println("time : " + lostFileTime);
                            System.out.println("TorvoRoSdk结果2：" + lostFileTime + "长度:" + data.length);
                        }
                        
                        bleConnectionService.callback.test(cacheLength, lostFileTime, recordType, stringBuilder.toString());
                        // A download starts only when the cache holds at least one full minute
                        // (7500 samples) and the time is positive; otherwise the restart phase is
                        // entered. Long.parseLong throws on a non-numeric time.
                        if (cacheLength >= frequencyEcgSampling && Long.parseLong(lostFileTime) > 0) {
                            setLength();
                        } else {
                            restartOffLine();
                        }
                    }
                }
            } else if (data.length >= 20) {//查询缓存回复
                if (data[0] == -1 && data[1] == 80) {
                    byte end = data[data.length - 1];
                    if (end == Program.getCheckSum(data)) {
                        final long cacheLength =
                                localTotal = Program.getCacheLength(data);
                        bleConnectionService.setOffState(1);
                        if (TorvoroSDKUtils.getInstance().offState == 2) {
                            System.out.println("length : " + localTotal + " 开关打开");
                        } else {
                            System.out.println("length : " + localTotal + " 开关关闭");
                        }
                        lostFileTime = Program.getRecordTime2(data);
                        final int recordType = Program.getRecordTimeI(data);
                        try {
                            lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println("time : " + lostFileTime);
                        localXYZTotal = Program.getCacheXYZLength(data);
                        // Rows per minute are the XYZ total divided by the ECG minutes. Example:
                        // 15000 ECG samples are 2 minutes, so 3000 rows give 1500 per minute. The
                        // int cast drops any fraction.
                        frequencyXYZSampling = (int) (localXYZTotal / ((float) localTotal / frequencyEcgSampling));
                        localVolTotal = Program.getCacheVolLength(data);
                        // The battery rate is derived the same way: 30 readings over 2 ECG minutes
                        // give 15.
                        frequencyVolSampling = (int) (localVolTotal / ((float) localTotal / frequencyEcgSampling));
                        System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + stringBuilder.toString() + "长度:" + localTotal + "长度2:" + localXYZTotal + "长度3:" + localVolTotal);
                        
                        bleConnectionService.callback.test(cacheLength, lostFileTime, recordType, stringBuilder.toString());
                        if (cacheLength >= frequencyEcgSampling && Long.parseLong(lostFileTime) > 0) {
                            setLength();
                        } else {
                            restartOffLine();
                        }
                    }
                }
            }
        } else if (deviceType == 11) {//11代
            // Type 11 uses its own field readers. A 28-byte reply has the ECG total and time, and
            // a 39-byte reply adds the XYZ and battery totals.
            if (data.length == 28) {//查询缓存回复
                if (data[0] == -1 && data[1] == 80) {
                    byte end = data[data.length - 1];
                    if (end == Program.getCheckSum(data)) {
                        // Unlike type 2, this path does not call setOffState(1).
                        localTotal = Program.getCacheLength(data);
                        System.out.println("length : " + localTotal);
                        
                        lostFileTime = Program.getRecordTime11(data);
                        final int recordType = Program.getRecordTimeI(data);
                        try {
                            lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println("time : " + lostFileTime);
                        System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + stringBuilder.toString() + "长度:" + localTotal + "长度2:" + localXYZTotal + "长度3:" + localVolTotal);
                        bleConnectionService.callback.test(localTotal, lostFileTime, recordType, stringBuilder.toString());
                        // Same threshold as type 2: at least one full minute and a positive time.
                        if (localTotal >= frequencyEcgSampling && Long.parseLong(lostFileTime) > 0) {
                            setLength();
                        } else {
                            Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
                            restartOffLine();
                        }
                    }
                }
            } else if (data.length == 39) {//查询缓存回复
                if (data[0] == -1 && data[1] == 80) {
                    byte end = data[data.length - 1];
                    if (end == Program.getCheckSum(data)) {
                        localTotal = Program.getCache11Length(data);
                        System.out.println("length : " + localTotal);
                        
                        lostFileTime = Program.getRecordTime11(data);
                        final int recordType = Program.getRecordTime11I(data);
                        try {
                            lostFileTimeDAll = DateUtilSDF.parse(lostFileTime, "yyyyMMddHHmm");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println("time : " + lostFileTime);
                        localXYZTotal = Program.getCacheXYZ11Length(data);
                        frequencyXYZSampling = (int) (localXYZTotal / ((float) localTotal / frequencyEcgSampling));
                        localVolTotal = Program.getCacheVol11Length(data);
                        frequencyVolSampling = (int) (localVolTotal / ((float) localTotal / frequencyEcgSampling));
                        System.out.println("TorvoRoSdk结果2：" + lostFileTime + " " + stringBuilder.toString() + "长度:" + localTotal + "长度2:" + localXYZTotal + "长度3:" + localVolTotal);
                        bleConnectionService.callback.test(localTotal, lostFileTime, recordType, stringBuilder.toString());
                        if (localTotal >= frequencyEcgSampling && Long.parseLong(lostFileTime) > 0) {
                            setLength();
                        } else {
                            Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
                            restartOffLine();
                        }
                    }
                }
            }
        }
        // A 6-byte reply starting 0xFF 0x50 0x02 is a command acknowledgement. Byte 3 echoes the
        // command and, for the channel commands, byte 4 must be 1.
        if (data.length == 6 && data[0] == -1 && data[1] == 80 && data[2] == 0x02) {
            switch (data[3]) {
                // 65, 69, 72 and 73 are 0x41, 0x45, 0x48 and 0x49, the command bytes of the recorder
                // switch and the ECG, XYZ and battery channels. Setting these flags is what lets the
                // matching isSend() checks finish.
                case 65:
                    isRestartOff = true;
                    isRestartOn = true;
                    break;
                case 69:
                    if (data[4] == 0x01)
                        instructOfflineTransmissionEcg = true;
                    break;
                case 72:
                    if (data[4] == 0x01)
                        instructOfflineTransmissionXYZ = true;
                    break;
                case 73:
                    if (data[4] == 0x01)
                        instructOfflineTransmissionVol = true;
                    break;
            }
        }
    }
    
    private void setLength() {
        // Does nothing once stopTransfer has moved the transfer to phase 10.
        if (transferType == 10) return;
        // With eraseFlash set, the download is replaced by a recorder restart through closeAll.
        // Its callback clears the flag and reports progress of 1 out of 1.
        if(TorvoroSDKUtils.getInstance().eraseFlash){
            closeAll(new Ifinish() {
                @Override
                public void finish(boolean isOpen, String time) {
                    TorvoroSDKUtils.getInstance().eraseFlash=false;
                    bleConnectionService.upDateTransfer(1,1);
                }
            });
            return;
        }
        // Phase 0 lets stopTransfer act on this download.
        transferType = 0;
        // Saved progress from an earlier run; empty when there is none.
        String readHistory2LocalDate = SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY2, "");
        Log.d("5555555555", "readHistory2: " + readHistory2LocalDate);
        SDUtils.logToSDCard("readHistory2:+" + readHistory2LocalDate + " offlineEndTime:" + TorvoroSDKUtils.getInstance().offlineEndTime + "\n", SDUtils.TimeLogTest, true);
        SDUtils.logToSDCard(readHistory2LocalDate + "\n", SDUtils.TimeLogTest, true);
        ReadHistory2Entry readHistory2LocalEntry = null;
        lastRecordEcgCount = 0;
        long dateTemp = 0;
        // When an offline end time is known, a candidate entry resumes after the minutes between
        // the device's record start and that end time.
        if (TorvoroSDKUtils.getInstance().offlineEndTime != null && !TorvoroSDKUtils.getInstance().offlineEndTime.equals("")) {
            readHistory2LocalEntry = new ReadHistory2Entry();
            Date deviceLastDate = DateUtil.getDateByFormat(lostFileTime, "yyyyMMddHHmm");
            Date localLastDate = DateUtil.getDateByFormat(TorvoroSDKUtils.getInstance().offlineEndTime, "yyyyMMddHHmm");
            // Whole minutes from the record start to the end time, floored at 0 when the end time
            // comes before the start.
            int offlineEndTimeCount = (int) ((localLastDate.getTime() - deviceLastDate.getTime()) / (60 * 1000));
            if (offlineEndTimeCount < 0) {
                offlineEndTimeCount = 0;
            }
            // If that is more minutes than the cache holds, the candidate resumes at the end
            // (dateTemp = localTotal); otherwise it resumes at that minute. Example: 150000
            // samples hold 20 minutes, so 10 minutes gives ecgTime 10 and 75000 samples.
            if (offlineEndTimeCount > localTotal / frequencyEcgSampling) {
                readHistory2LocalEntry.setLostFileTime( lostFileTime);
                readHistory2LocalEntry.setLodLostFileTime( lostFileTime);
                dateTemp = localTotal;
            } else {
                readHistory2LocalEntry.setLostFileTime( lostFileTime);
                readHistory2LocalEntry.setLodLostFileTime( lostFileTime);
                readHistory2LocalEntry.setEcgTime( offlineEndTimeCount);
                readHistory2LocalEntry.setLodEcgTime( offlineEndTimeCount);
                dateTemp = offlineEndTimeCount * frequencyEcgSampling;
            }
            
        }
        
        ReadHistory2Entry readHistory2LocalEntry2 = null;
        if (!readHistory2LocalDate.equals("")) {
            readHistory2LocalEntry2 = ToolJson.toBean(readHistory2LocalDate, ReadHistory2Entry.class);
            // A different record start: if the saved checkpoint names this record, the counters
            // roll back to the checkpoint; otherwise counting starts from zero for this record.
            if (!readHistory2LocalEntry2.getLostFileTime().equals(lostFileTime)) {
                if (readHistory2LocalEntry2.getLodLostFileTime().equals(lostFileTime)) {
                    readHistory2LocalEntry2.setLostFileTime( lostFileTime);
                    readHistory2LocalEntry2.setXyzTime( readHistory2LocalEntry2.getLodXyzTime());
                    System.out.println("22222222222xyz 企图改变1266: " + (readHistory2LocalEntry2.getLodEcgTime()));
                    readHistory2LocalEntry2.setEcgTime( readHistory2LocalEntry2.getLodEcgTime());
                    readHistory2LocalEntry2.setVolTime( readHistory2LocalEntry2.getLodVolTime());
                } else {
                    readHistory2LocalEntry2 = new ReadHistory2Entry();
                    readHistory2LocalEntry2.setLostFileTime( lostFileTime);
                    readHistory2LocalEntry2.setLodLostFileTime( lostFileTime);
                    readHistory2LocalEntry2.setEcgTime( 0);
                    readHistory2LocalEntry2.setVolTime(0);
                    System.out.println("22222222222xyz 企图改变1274: " + ToolJson.toJson(readHistory2Entry));
                }
            } else {
                // Same record: the current counters become the checkpoint, so a later mismatch can
                // roll back to this point.
                readHistory2LocalEntry2.setLodLostFileTime( lostFileTime);
                readHistory2LocalEntry2.setLodXyzTime( readHistory2LocalEntry2.getXyzTime());
                readHistory2LocalEntry2.setLodEcgTime( readHistory2LocalEntry2.getEcgTime());
                readHistory2LocalEntry2.setLodVolTime( readHistory2LocalEntry2.getVolTime());
                
            }
            
        } else {
            // No saved progress: a new entry is tied to this record.
            readHistory2LocalEntry2 = new ReadHistory2Entry();
            
            readHistory2LocalEntry2.setLostFileTime( lostFileTime);
            readHistory2LocalEntry2.setLodLostFileTime( lostFileTime);
            System.out.println("SharePreferenceUtil 企图改变1287: " + ToolJson.toJson(readHistory2LocalEntry2));
        }
        // The saved entry wins when its ECG minutes reach the candidate's samples. With no end
        // time, dateTemp is 0, so the saved entry is used. Example: a saved ecgTime of 12 gives
        // 90000, which is at least 75000.
        if (frequencyEcgSampling * readHistory2LocalEntry2.getEcgTime() >= dateTemp) {
            this.readHistory2Entry = readHistory2LocalEntry2;
            lastRecordEcgCount = frequencyEcgSampling * readHistory2LocalEntry2.getEcgTime();
        } else {
            this.readHistory2Entry = readHistory2LocalEntry;
            lastRecordEcgCount = dateTemp;
        }
        TorvoroSDKUtils.getInstance().offlineTotalMin= (int) (lastRecordEcgCount / frequencyEcgSampling);
        Log.d("InfoConfig", "setLength: " + lastRecordEcgCount + " localTotal:" + localTotal);
        
        System.out.println("22222222222xyz 企图改变1274: " + ToolJson.toJson(this.readHistory2Entry));
        // The chosen entry is saved before any channel is reopened.
        SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(this.readHistory2Entry));
        TorvoroSDKUtils.getInstance().offlineStartTime= lostFileTime;
        // offlineTotalMin ends up as the cache minutes rounded up: 16000 samples give 2 + 1 = 3.
        TorvoroSDKUtils.getInstance().offlineTotalMin= (int) ((localTotal / frequencyEcgSampling) + (localTotal % frequencyEcgSampling != 0 ? 1 : 0));
        
        System.out.println("22222222222xyz lastRecordEcgCount: " + this.readHistory2Entry.getEcgTime() + " localTotal:" + localTotal);
        // Nothing is left to read, so the restart phase begins and no channel is opened.
        if (lastRecordEcgCount >= localTotal) {
            lastRecordEcgCount = localTotal;
            Log.d("执行run", "run: " + DateUtilSDF.format(Program.coverToGTM8(new Date()), "yyyyMMddHHmmss"));
            restartOffLine();
            return;
        } else {
            if (lastRecordEcgCount < localTotal) {
                SDUtils.logToSDCard("read ecg:" + lastRecordEcgCount + "\n", SDUtils.TimeLogTest, true);
                
                // The ECG offset is set in samples, while the battery offset is set in minutes
                // from ecgTime, matching the minute keys of mapVol.
                setLastRecordEcgCount(lastRecordEcgCount);
                setLastRecordVolCount(this.readHistory2Entry.getEcgTime());
            }
        }
        lastRecordXYZCount = 0;
        // XYZ resumes at xyzTime minutes times rows per minute: 3 minutes at 1500 give 4500. The
        // result is capped at the total.
        lastRecordXYZCount = (long) (this.readHistory2Entry.getXyzTime() * frequencyXYZSampling);
        System.out.println("22222222222xyz lastRecordXYZCount: " + lastRecordXYZCount + " localXYZTotal:" + localXYZTotal);
        if (lastRecordXYZCount > localXYZTotal) {
            lastRecordXYZCount = localXYZTotal;
        }
        // The XYZ offset is set only if rows remain.
        if (lastRecordXYZCount < localXYZTotal) {
            SDUtils.logToSDCard("read xyz:" + lastRecordXYZCount + "\n", SDUtils.TimeLogTest, true);
            
            setLastRecordXYZCount(lastRecordXYZCount);
        }
        
    }
    
    public void upDateReadHistory2() {
        // Saves the whole entry as JSON under READ_HISTORY2, replacing the earlier value.
        System.out.println("SharePreferenceUtil 企图改变1319: " + ToolJson.toJson(readHistory2Entry));
        SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));
    }
    
    @Override
    public void resultHistoryEcg(byte[] longs) {
        // The sequence number is read only for the log line.
        final int currentSeq = Program.convertByteToUnsignedInt(longs[longs.length - 2]);
        System.out.println("22222222222ecg 帧序号Ecg: " + currentSeq + lostMiErrorEcg);
        // Frames arriving while the gate is closed are dropped. An accepted frame also completes a
        // pending reopen order by setting the start flag.
        if (lostMiErrorEcg) {
            instructOfflineTransmissionStartEcg = true;
            byteEcgs.add(longs);
            startTransferEcg();
        }
    }
    
    public void setLastRecordEcgCount(long lastRecord) {
        // Does nothing in phase 10.
        if (transferType == 10) return;
        // The offset is rounded down to a multiple of 96 for type 2 or 144 for type 11; other
        // types keep the previous count. Example for type 2: 10000 becomes 104 × 96 = 9984.
        if (deviceType == 2) {
            int temp = 96;
            frequencyEcgCount = lastRecord / temp * (temp);
        } else if (deviceType == 11) {
            int temp = 144;
            frequencyEcgCount = lastRecord / temp * (temp);
        }
        // Samples up to the next whole minute are skipped, so the first file starts at its stamp.
        calibrationEcg = (int) ((frequencyEcgCount / frequencyEcgSampling + (frequencyEcgCount % frequencyEcgSampling == 0 ? 0 : 1)) * frequencyEcgSampling - frequencyEcgCount);
        // Reading resumes at the start of the unsaved minute, so what was buffered of it goes.
        synchronized (lockPersistEcgLost) {
            ecgListLost.clear();
        }
        // The ECG stamp is the record start plus the minute count rounded up. With 9984 samples
        // that is 2 minutes, which matches the 5016 samples skipped (2 × 7500 − 9984).
        lostFileTimeDEcg = new Date(lostFileTimeDAll.getTime() + 1000 * 60 * (frequencyEcgCount / frequencyEcgSampling + (frequencyEcgCount % frequencyEcgSampling == 0 ? 0 : 1)));
        String time = DateUtilSDF.format(lostFileTimeDEcg, "yyyyMMddHHmm");
        Log.d("5555555555", "frequencyEcgCount: " + this.frequencyEcgCount + " lostFileTimeDEcg: " + time);
        // The channel is actually reopened only when needGetDeviceCache is set. The order
        // completes when the first frame arrives, and its send does not check the connection
        // state.
        if(TorvoroSDKUtils.getInstance().needGetDeviceCache) {
            instructOfflineTransmissionStartEcg = false;//重新获取Ecg残留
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
                    return instructOfflineTransmissionStartEcg||bleConnectionService.bleState!=2;
                }
                
                @Override
                public void finish(boolean isOverTime) {
                }
            });
        }
    }
    
    public void setLastRecordVolCount(int lastRecordVolCount) {
        // Does nothing in phase 10.
        if (transferType == 10) return;
        // The battery count is a minute index, not a sample offset, and it is sent as the two-byte
        // offset on reopen.
        frequencyVolCount = lastRecordVolCount;
        // As for ECG, the channel is reopened only with needGetDeviceCache, and the order
        // completes when a frame arrives.
        if(TorvoroSDKUtils.getInstance().needGetDeviceCache) {
            instructOfflineTransmissionStartVol = false;//重新获取Vol残留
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
                    return instructOfflineTransmissionStartVol||bleConnectionService.bleState!=2;
                }
                
                @Override
                public void finish(boolean isOverTime) {
                }
            });
        }
    }
    
    public void setLastRecordXYZCount(long lastRecordXYZCount) {
        // Does nothing in phase 10.
        if (transferType == 10) return;
        // Rounded down to a multiple of 300 rows: 4600 becomes 4500.
        frequencyXYZCount = lastRecordXYZCount / 300 * 300;
        // Rows to skip up to the next whole minute: 4800 rows at 1500 per minute skip (3 + 1) ×
        // 1500 − 4800 = 1200, while 4500 rows skip none.
        calibrationXYZ = (int) (((long) (frequencyXYZCount / frequencyXYZSampling) + (frequencyXYZCount % frequencyXYZSampling == 0 ? 0 : 1)) * frequencyXYZSampling - frequencyXYZCount);
        synchronized (lockPersistXYZLost) {
            xyzListLost.clear();
        }
        // The XYZ stamp is the record start plus the minute count; 4500 rows at 1500 per minute
        // give 3 minutes.
        lostFileTimeDXYZ = new Date((long) (lostFileTimeDAll.getTime() + 1000 * 60 * (frequencyXYZCount / frequencyXYZSampling + (frequencyXYZCount % frequencyXYZSampling == 0 ? 0 : 1))));
        String time = DateUtilSDF.format(lostFileTimeDXYZ, "yyyyMMddHHmm");
        Log.d("5555555555", "frequencyXYZCount: " + this.frequencyXYZCount + " lostFileTimeDXYZ: " + time);
        // The XYZ channel is reopened only with needGetDeviceCache, and the order completes when a
        // frame arrives.
        if(TorvoroSDKUtils.getInstance().needGetDeviceCache) {
            instructOfflineTransmissionStartXYZ = false;//重新获取XYZ残留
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
                    return instructOfflineTransmissionStartXYZ||bleConnectionService.bleState!=2;
                }
                
                @Override
                public void finish(boolean isOverTime) {
                }
            });
        }
    }
    
    @Override
    public void resultHistoryXyz(byte[] longs) {
        final int currentSeq = Program.convertByteToUnsignedInt(longs[longs.length - 2]);
        System.out.println("22222222222xyz 帧序号XYZ: " + currentSeq + lostMiErrorXYZ + longs.length);
        // Frames arriving while the gate is closed are dropped. An accepted frame completes a
        // pending XYZ reopen.
        if (lostMiErrorXYZ) {
            instructOfflineTransmissionStartXYZ = true;
            byteXYZs.add(longs);
            startTransferXYZ();
        }
    }
    
    @Override
    public void resultHistoryBatteryLevel(byte[] longs) {
        // Unlike the other two callbacks, the sequence is read only after the gate check passes.
        if (lostMiErrorVol) {
            instructOfflineTransmissionStartVol = true;
            byteVol.add(longs);
            final int currentSeq = Program.convertByteToUnsignedInt(longs[longs.length - 2]);
            System.out.println("22222222222vol 帧序号Vol: " + currentSeq);
            startTransferVol();
        }
    }
    
    @Override
    public void getUploadPath(String name) {
        // Does nothing while openTheRecord is -1; otherwise it rewrites the saved entry.
        if (openTheRecord != -1) {
            ReadHistory2Entry readHistory2Entry;
            // The saved JSON is re-read rather than the field, so the readHistory2Entry field is
            // not updated here.
            readHistory2Entry = ToolJson.toBean(SharePreferenceUtil.getString(bleConnectionService, READ_HISTORY2, ""), ReadHistory2Entry.class);
            
            // The first call after arming only re-saves. Each later call adds one minute to all
            // six counters.
            if (openTheRecord != 0) {
                readHistory2Entry.setEcgTime(readHistory2Entry.getEcgTime() + 1);
                readHistory2Entry.setXyzTime(readHistory2Entry.getXyzTime() + 1);
                readHistory2Entry.setVolTime(readHistory2Entry.getVolTime() + 1);
                readHistory2Entry.setLodEcgTime(readHistory2Entry.getLodEcgTime() + 1);
                readHistory2Entry.setLodXyzTime(readHistory2Entry.getLodXyzTime() + 1);
                readHistory2Entry.setLodVolTime(readHistory2Entry.getLodVolTime() + 1);
                
                Log.d("55555555555", "实时记录: " + readHistory2Entry.getEcgTime());
            }
            System.out.println("SharePreferenceUtil 企图改变1492: " + ToolJson.toJson(readHistory2Entry));
            SharePreferenceUtil.putString(bleConnectionService, READ_HISTORY2, ToolJson.toJson(readHistory2Entry));
            // Counting on means each call after the first advances the saved minutes.
            openTheRecord++;
        }
    }
    
    private long lastFinishTime = 0;
    
    private void lostMiDataTransFinish(boolean isOpen, int i, int j) {
        System.out.println("load mi data finish " + i);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastFinishTime < 3000)
            return;
        lastFinishTime = currentTime;
        GattServicesInfo gsi = bleConnectionService.getGattServicesInfo(false, null);
        if (gsi == null)
            return;
        instructOfflineTransmissionEcg(isOpen);
        byteEcgs.clear();
        lastLostEcgSeq = -1;
    }
    
    public void upDateTransfer() {
        // Reports ECG progress as samples consumed out of the cache total.
        bleConnectionService.upDateTransfer(frequencyEcgCount, localTotal);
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
        // Only the ECG frame queue is cleared. The XYZ and battery rates drop to 0 until the next
        // long cache reply, while the ECG rate stays 7500.
        byteEcgs.clear();
        transferType = -1;
        // openTheRecord -1 disables getUploadPath until restartOffLine or an open arms it again.
        openTheRecord = -1;
        localTotal = 0;
        frequencyEcgCount = 0;
        recordEcgCount = 0;
        lastLostEcgSeq = -1;
        localXYZTotal = 0;
        frequencyXYZCount = 0;
        frequencyXYZSampling = 0;
        lastLostXYZSeq = -1;
        localVolTotal = 0;
        frequencyVolCount = 0;
        frequencyVolSampling = 0;
        lastLostVolSeq = -1;
    }
}
