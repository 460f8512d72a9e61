/*
 * Reads stored recordings from a device in whole-minute blocks, rebuilds each minute of 7500
 * samples from 117-sample frames, and uploads every finished minute. getReadList builds the
 * ordered file list and the progress totals. startReadHistory then picks the first file that still
 * needs work and asks the device for a full read, a resumed read or a resend of lost frames.
 * receivedFrame queues packets for a worker thread, which tracks the expected frame number,
 * records gaps in a shared resend set and in the persisted lost-minute set, and passes complete
 * minutes to addMinuteEcg. fillFrame keeps requesting the resend set, and startVerify detects the
 * end of a file or a stall; both paths lead back to startReadHistory. Read progress is kept in
 * shared preferences under "readHistory", so a later run can resume from it.
 */
package com.torvoro.data;

import android.util.Log;

import com.torvoro.service.BleConnectionService;
import com.torvoro.service.UploadWorker;
import com.torvoro.utils.DateUtilSDF;
import com.torvoro.utils.Program;
import com.torvoro.utils.SharePreferenceUtil;
import com.torvoro.utils.ToolJson;
import com.dalmemex.broadcastReceiver.FibretManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地历史文件工具类
 */
public class ReadHistory3EntryUtils {
    String TAG = "TorvoRoSdk ReadHistory3EntryUtils";
    BleConnectionService bleConnectionService;
    private TorvoroUserInfo info;
    private UploadWorker mUploadWorker;
    public ReadHistory readHistory;
    /**
     * Each thread field doubles as a single-instance guard: a worker is started only while its
     * field is null, and each run method sets its field back to null as it ends.
     */
    Thread threadReceived;
    Thread threadVerify;
    Thread threadSend;
    Thread threadfillFrame;
    //拿到的文件的文件头的信息偏移
    public static int fileInformationOffset = 192;
    /**
     * 一个数据帧的字节数
     */
    public static int frameByteSize = 234;
    /**
     * Passed to Program.getEcgName when naming uploaded ECG data.
     */
    private int deviceType = 1;

    /**
     * start becomes true here. The end of the file list and stop() set it false, after which
     * receivedFrame drops packets and the resend and verify loops exit.
     */
    public ReadHistory3EntryUtils(BleConnectionService bleConnectionService, TorvoroUserInfo info, UploadWorker mUploadWorker, int deviceType) {
        this.bleConnectionService = bleConnectionService;
        this.info = info;
        this.deviceType = deviceType;
        this.mUploadWorker = mUploadWorker;
        start = true;
    }

    /**
     * With 234 bytes per frame, each sample takes 2 bytes, so frameParsingProportion is 2 and one
     * minute of 7500 samples spans 15000 bytes after the 192-byte header.
     */
    public static int frameSize = 117;//一个数据帧中有多少个采样点

    /**
     * readHistoryFile drives sequential reads, while openHistoryFileChannel plus
     * replenishHistoryFile drive resends. isCloseFile must return true for any worker loop here to
     * keep running, and localTransProgress receives (total minutes, minutes done).
     */
    public interface ReadHistory {
        /**
         * 读取文件
         *
         * @param name   文件名
         * @param offset 偏移量
         * @param length 长度
         */
        void readHistoryFile(String name, int offset, int length);

        /**
         * 打开文件通道
         *
         * @param name   文件名
         * @param offset 偏移量
         * @param length 长度
         */
        void openHistoryFileChannel(String name, int offset, int length);

        /**
         * 判断文件是否打开
         */
        boolean isCloseFile();

        /**
         * 关闭文件
         */
        void closeHistoryFile();

        /**
         * 传输进度条
         *
         * @param num
         * @param currNum
         */
        void localTransProgress(int num, int currNum);

        /**
         * 补传ECG数据
         *
         * @param frameNumbers 丢失的帧序号
         */
        void replenishHistoryFile(List<Integer> frameNumbers);

    }

    /**
     * Number of 234-byte frames in the current read range, rounded up; a sequential read is done
     * when the expected frame number reaches it. Example: max length 45192 from offset 192 gives
     * 45000/234 = 192 remainder 72, so 193.
     */
    int numberMax = 0;
    public boolean start = false;

    /**
     * Parses the stored JSON with bleConnectionService as context, or returns null when the stored
     * string is empty.
     */
    public ReadHistory3Entry getReadHistory() {
        ReadHistory3Entry readHistory;
        String history1 = SharePreferenceUtil.getString(bleConnectionService, "readHistory", "");
        if (history1 != null && !history1.equals("")) {
            readHistory = ToolJson.toBean(history1, ReadHistory3Entry.class);
        } else {
            readHistory = null;
        }
        return readHistory;
    }

    /**
     * Overwrites the whole stored entry. It is called after every change to read progress or lost
     * minutes, so an interrupted run resumes from the last saved state.
     */
    public void setReadHistory(ReadHistory3Entry readHistory) {
        String history = ToolJson.toJson(readHistory);
        if (FibretManager.isDebug) {
            System.out.println("SharePreferenceUtil 企图改变67: " + history);
        }

        SharePreferenceUtil.putString(bleConnectionService, "readHistory", history);
    }

    /**
     * 智能判断要读取的文件
     *
     * @param readHistory 已经读取的文件
     * @param readLocals  需要读取的文件
     * @return
     */
    public List<ReadHistory3Entry.HistoryFile> getReadList(ReadHistory3Entry readHistory, ReadHistory3Entry readLocals) {
        Program.coverToGTM8(new Date());
        // The result holds files already in the saved record first, in saved order and with their
        // progress, then new device files sorted by name. Files whose max length is not positive
        // are removed.
        List<ReadHistory3Entry.HistoryFile> historyFiles = new ArrayList<>();
        List<ReadHistory3Entry.HistoryFile> readLocalsList = readLocals.getHistoryFiles();
        // Walks backwards so removing by index does not skip the next element; device files whose
        // timestamp formats to year 2000 are dropped.
        for (int i = readLocalsList.size() - 1; i >= 0; i--) {
            ReadHistory3Entry.HistoryFile fileTest = readLocalsList.get(i);

            if (DateUtilSDF.format(fileTest.getFileTime(), "yyyyMMddHHmm").startsWith("2000")) {
                readLocalsList.remove(i);
            }
        }

        // The saved record is used only when its MAC equals the device's. For each saved file, the
        // device entry with the same name supplies the current max length and is removed, so
        // readLocalsList ends up holding only files never seen before. The saved entries keep
        // their fileReadlens and loseSinutes.
        if (readHistory != null && readHistory.getDeviceMac().equals(readLocals.getDeviceMac())) {
            List<ReadHistory3Entry.HistoryFile> historyFiles1 = readHistory.getHistoryFiles();
            for (int i = 0; i < historyFiles1.size(); i++) {
                ReadHistory3Entry.HistoryFile historyFile1 = historyFiles1.get(i);
                for (int j = 0; j < readLocalsList.size(); j++) {
                    ReadHistory3Entry.HistoryFile historyFile2 = readLocalsList.get(j);
                    //有这个文件，检测一下结束帧序号
                    if (historyFile1.getFileName().equals(historyFile2.getFileName())) {
                        historyFile1.setFileMaxlens(historyFile2.getFileMaxlens());
                        historyFiles.add(historyFile1);
                        //已有读取记录，从设备列表中移除
                        readLocalsList.remove(j);
                        break;
                    }
                }
            }
        }
        //剩余的全部需要再次扫描读取
        //将外部设备的文件按大小排序
        Collections.sort(readLocalsList, new Comparator<ReadHistory3Entry.HistoryFile>() {
            @Override
            public int compare(ReadHistory3Entry.HistoryFile file1, ReadHistory3Entry.HistoryFile file2) {
                // Sorts by the name from its fourth character on, with dots removed and parsed as
                // an integer; if either name is too short or not numeric, the pair compares as
                // equal.
                try {
                    String min1 = file1.getFileName().substring(3).replace(".", "");
                    String min2 = file2.getFileName().substring(3).replace(".", "");
                    //比较二者中哪一个大
                    return (Integer.valueOf(min1) - Integer.valueOf(min2));
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        historyFiles.addAll(readLocalsList);

        // localTotal counts whole minutes: (max − 192) / 7500 / 2, so a max of 45192 gives
        // 45000/7500 = 6, then 6/2 = 3. Both branches below do the same thing, and the backward
        // walk keeps indices valid while files with a max of 0 or less are removed.
        localTotal = 0;
        frequencyCount = 0;
        //1.首先计算处理传来的长度，得到文件最大数据
        for (int i = historyFiles.size() - 1; i >= 0; i--) {
            if (i == historyFiles.size() - 1) {
                int fileMaxlens = historyFiles.get(i).getFileMaxlens();
                if (fileMaxlens > 0) {
                    localTotal += (fileMaxlens - fileInformationOffset) / 7500 / frameParsingProportion;
                } else {
                    historyFiles.remove(i);
                }
            } else {
                int fileMaxlens = historyFiles.get(i).getFileMaxlens();
                if (fileMaxlens > 0) {
                    localTotal += (fileMaxlens - fileInformationOffset) / 7500 / frameParsingProportion;
                } else {
                    historyFiles.remove(i);
                }
            }

        }

        // Restores progress from earlier runs, but only if the first file has been read before
        // (readlens not −1).
        if (historyFiles.size() != 0) {
            //2.处理曾经的读取进度
            for (int i = 0; i < historyFiles.size(); i++) {
                if (historyFiles.get(0).getFileReadlens() == -1) {
                    break;
                } else {
                    // Each file before the one matching the record's last finished file adds
                    // readlens + 1 − lost count to frequencyCount. Two earlier files with readlens
                    // 2 and nothing lost add 3 each, giving 6.
                    ReadHistory3Entry.HistoryFile file = readHistory.getHistoryFile();
                    if (file != null && file.getFileName().equals(historyFiles.get(i).getFileName())) {
                        //有文件，就剪切一下长度返回给进度
                        int sub = (historyFiles.get(i).getFileReadlens() - historyFiles.get(i).getLoseSinutes().size()) - (file.getFileReadlens() - file.getLoseSinutes().size());
                        // At the matching file, the growth since the record is added, the sum is
                        // taken off localTotal, and frequencyCount restarts at 0. Progress then
                        // counts from zero against a smaller total; with no match, the accumulated
                        // count is kept.
                        frequencyCount += sub;
                        localTotal -= frequencyCount;
                        frequencyCount = 0;
                        break;
                    } else {
                        //没有文件，那就累加进度
                        frequencyCount += historyFiles.get(i).getFileReadlens() + 1 - historyFiles.get(i).getLoseSinutes().size();
                    }
                }
            }
        }


        if (FibretManager.isDebug) {
            for (int i = historyFiles.size() - 1; i >= 0; i--) {
                Log.d(TAG, " 需要读的文件数：" + historyFiles.size() + " 文件名：" + historyFiles.get(i).getFileName() + " 文件时间：" + DateUtilSDF.format(historyFiles.get(i).getFileTime(), "yyyyMMddHHmm"));
            }
        }
        return historyFiles;
    }


    /**
     * Byte position where the current request starts. Device frame numbers count from here, which
     * is why getMinute and getFrameNumber take it as abscissa.
     */
    int offset = 0;
    int frameParsingProportion = frameByteSize / frameSize;//帧转换系数，每个采样点占用的字节数
    /**
     * True keeps the resend loop alive even while the resend set is empty; cleared when a file
     * completes or on stop.
     */
    boolean fillFrame = true;
    /**
     * Position of the current file in the list. The receive and verify threads reload the
     * persisted list and index it with this, so that list must keep the order startReadHistory
     * used.
     */
    public int indx = 0;
    /**
     * 0 during a sequential read (gaps tracked, then verification); 1 during a resend-only pass
     * for lost minutes.
     */
    public int indxType = 0;

    /**
     * 根据长度确定按整分钟对齐的文件长度
     *
     * @param fileMaxlens 文件最大长度
     * @return 按整分钟对齐后的文件长度
     */
    public int getFileMaxlens(int fileMaxlens) {
        // Cuts the length down to whole minutes after the header: 60000 gives 59808/15000 = 3, so
        // 45000 + 192 = 45192. Anything under one minute gives 0.
        int puls = fileMaxlens - fileInformationOffset;
        int i = puls / (frameParsingProportion * 7500); //有多少分钟
        if (i <= 0) {
            return 0;
        }
        return ((i) * (frameParsingProportion * 7500)) + fileInformationOffset;
    }

    /** 补传帧序号的集合 */
    private Set<Integer> replenishHistoryFileNumber = new HashSet<>();
    /**
     * Guards replenishHistoryFileNumber, which the send, receive, resend and verify threads all
     * change.
     */
    public Object replenishHistoryFileNumberLock = new Object();

    /**
     * 给定分钟计算开始偏移量
     *
     * @param minute 传入的第几分钟
     * @return 返回开始偏移量
     */
    public int getOffset(int minute) {

        if (minute < 0) {
            return 0;
        } else {
            // Rounds the minute's start down to a frame boundary so the read begins on a whole
            // frame. Minute 1: 15000/234 = 64, 64 × 234 = 14976, + 192 = 15168. The result is
            // capped at 4194304, the same length openHistoryFileChannel is given.
            long offset = (7500L * minute * frameParsingProportion) / frameByteSize * frameByteSize + fileInformationOffset;
            //超出范围时固定为4194304
            if (offset > 4194304) {
                offset = 4194304;
            } else if (offset < 0) {
                offset = 4194304;
            }
            return (int) offset;
        }


    }

    /**
     * 获取第多少分钟所在的帧编号, 用于缺帧,帧偏移量
     *
     * @param minute      第几分钟
     * @param abscissa    偏移量
     * @param frameNumber 分钟对应帧序号集合
     */
    public int getFrameNumber(int minute, int abscissa, List<Integer> frameNumber) {
        // index is the minute's first byte relative to abscissa, one is the frame holding it, and
        // shift is how many of that frame's samples fall in the minute. Minute 1 with abscissa
        // 192: index 15000, one = 64, 7500 − 64 × 117 = 12, so shift = 117 − 12 = 105.
        int index = (7500 * minute * frameParsingProportion + fileInformationOffset - abscissa);
        //首帧序号
        int one = index / frameByteSize;
        int shift = frameSize - (index / frameParsingProportion - one * frameSize);

        // The frame range ends at the minute's end rounded up. For minute 1, 30000/234 = 128
        // remainder 48, so last = 129 and frames 64 to 129 are added. Adjacent minutes share
        // boundary frames (minute 0 gives 0 to 65).
        if (frameNumber != null) {
            //末尾
            index = ((minute + 1) * 7500 * frameParsingProportion + fileInformationOffset - abscissa);
            int last = index / frameByteSize + (index % frameByteSize == 0 ? 0 : 1);//+1代表本次位置最后的帧，补一帧，为了可以向后面偏移
            // The extra frame stops at the file's last frame, numberMax - 1, which is all the
            // device can send.
            last = Math.min(last, numberMax - 1);
            while (one <= last) {
                frameNumber.add(one);
                one++;
            }


        }
        if (FibretManager.isDebug) {
            Log.d(TAG, "getFrameNumber: 移除偏移量：" + shift + " 开始帧序号：" + (frameNumber != null ? frameNumber.get(0) : null));
        }
        return shift;
    }


    /**
     * 分钟数据集合
     */
    public static class MinuteDate {
        /**
         * 分钟
         */
        int minute = 0;
        /**
         * 分钟最大帧编号
         */
        int minuteMax = 0;
        /**
         * 当前分钟的帧集合 <注意存储头为字符串，直接int会有问题>
         */
        Map<String, int[]> frameList;

        /**
         * frameList keys are frame positions within the minute, counted from 0. A minute is
         * complete when it holds minuteMax keys, and addMinuteEcg reads them back in order as "0",
         * "1" and so on.
         */
        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public int getMinuteMax() {
            return minuteMax;
        }

        public void setMinuteMax(int minuteMax) {
            this.minuteMax = minuteMax;
        }

        public Map<String, int[]> getFrameList() {
            return frameList;
        }

        public void setFrameList(Map<String, int[]> frameList) {
            this.frameList = frameList;
        }
    }


    /**
     * 获取帧中包含的分钟
     *
     * @param frameNumber     帧序号
     * @param abscissa        偏移量
     * @param resistanceLists 帧对应的值
     * @return
     */
    public List<MinuteDate> getMinute(int frameNumber, int abscissa, int[] resistanceLists) {
        // Returns one entry for the minute holding the frame's first sample, plus a second one
        // when the frame ends in the next minute. Frame 65 with abscissa 192: byte 15402, minute
        // (15210/2)/7500 = 1, minuteFrame (15402 − 15000 − 192)/2 = 105, key = 105/117 rounded up
        // = 1, right after the spill that frame 64 put under key 0.
        List<MinuteDate> oneMinutes = new ArrayList<>();
        MinuteDate oneMinute = new MinuteDate();
        //帧进入地址，这样就知道比如第二帧那么就是在第一帧的基础上再加一帧, 保证可以取得中间分钟
        int frame = (frameByteSize * frameNumber + abscissa);
        //本次分钟去除之前数据
        int minute = ((frame - fileInformationOffset) / frameParsingProportion) / (7500);
        //本次帧位置除以x1相同，本次处理分钟帧序号
        int minuteFrame = (frame - minute * 7500 * frameParsingProportion - fileInformationOffset) / frameParsingProportion;
        oneMinute.setMinute(minute);
        Map<String, int[]> value = new HashMap<>();
        // With null data, used for gap tracking, only the minute numbers matter. The key is
        // minuteFrame/117 rounded up, so frame 64 (minuteFrame 7488) gets key 64 in minute 0. All
        // 117 samples are kept, and addMinuteEcg stops once it has 7500.
        if (resistanceLists != null) {
            value.put(String.valueOf(minuteFrame / frameSize + (minuteFrame % frameSize == 0 ? 0 : 1)), resistanceLists);
        }
        if (FibretManager.isDebug) {
            System.out.println("7777777算分钟：" + minute + " 相对帧序号::" + String.valueOf(minuteFrame / frameSize + (minuteFrame % frameSize == 0 ? 0 : 1)));
        }
        oneMinute.setFrameList(value);
        oneMinutes.add(oneMinute);
        //下一帧的分钟,为了得到中间帧是否跨分钟同时继续以下帧
        int minuteAdd = ((frame + frameByteSize * 1 - fileInformationOffset) / frameParsingProportion) / (7500);
        // Checks whether the frame's last samples spill into the next minute. The spill goes under
        // key "0" of that minute. For frame 64, samplesInMinute = 7500 - 7488 = 12 samples stay in
        // minute 0, and the other 105 go to minute 1.
        if (minute != minuteAdd) {
            MinuteDate minuteDate = new MinuteDate();
            //如果跨越另一分钟，就放到下一分钟中
            int samplesInMinute = (7500 - minuteFrame);
            minuteDate.setMinute(minuteAdd);
            if (resistanceLists != null) {
                Map<String, int[]> minuteFrameSize1 = new HashMap<>();
                int[] spill = new int[resistanceLists.length - samplesInMinute];
                int i1 = 0;
                // Copies the samples from samplesInMinute to the end of the frame into the next
                // minute's array.
                for (int i = samplesInMinute; i < resistanceLists.length; i++) {
                    spill[i1] = resistanceLists[i];
                    i1++;
                }
                minuteFrameSize1.put(String.valueOf(0), spill);
                minuteDate.setFrameList(minuteFrameSize1);
            }
            oneMinutes.add(minuteDate);
        }

        return oneMinutes;
    }


    /**
     * Expected minutes across the file list, set by getReadList and passed as the total to
     * localTransProgress.
     */
    private int localTotal;

    /**
     * Pause in ms between resend requests: 5000 for full or resumed reads and 1000 for a
     * lost-minute pass.
     */
    private int fillFrameDelay = 5000;
    /**
     * Start time of the file being read; addMinuteEcg adds the minute number to it to time-stamp
     * uploads.
     */
    private Date lostFileTimeD;

    /**
     * @param readHistoryNew 要传输的历史文件
     * @param readHistory    接口类
     */
    public void startReadHistory(ReadHistory3Entry readHistoryNew, ReadHistory readHistory) {
        this.readHistory = readHistory;
        // Starts only when neither the send nor the receive thread is active; otherwise the call
        // just replaces the callback.
        if (threadReceived == null && threadSend == null) {
            threadSend = new Thread(new Runnable() {
                @Override
                public void run() {
                    //开始前不读，清理重补传列表
                    synchronized (replenishHistoryFileNumberLock) {
                        // Clears the per-file state before choosing a file: the resend set, the
                        // minute cache, and the expected frame number.
                        replenishHistoryFileNumber.clear();
                    }
                    minuteDateList.clear();
                    readHistoryFileNumber = 0;
                    List<ReadHistory3Entry.HistoryFile> historyFiles1 = readHistoryNew.getHistoryFiles();
                    if (historyFiles1.size() != 0) {
                        boolean isBreak = false;
                        for (int i = 0; i < historyFiles1.size(); i++) {
                            fillFrameDelay = 5000;//每次开始本地读恢复快速补传
                            indx = i;
                            indxType = 0;
                            ReadHistory3Entry.HistoryFile file = historyFiles1.get(i);

                            // readlens −1 means the file was never read, so everything after the
                            // header is requested.
                            if (file.getFileReadlens() == -1) {
                                //从头读取整个文件
                                lostFileTimeD = file.getFileTime();
                                offset = fileInformationOffset + 0;
                                //从0读到结束帧序号
                                readHistory.readHistoryFile(file.getFileName(), offset, file.getFileMaxlens() - offset);
                                numberMax = ((file.getFileMaxlens() - offset) / frameByteSize) + ((file.getFileMaxlens() - offset) % frameByteSize == 0 ? 0 : 1);//结束帧
                                isBreak = true;
                                if (FibretManager.isDebug) {
                                    Log.d("777777777777777", "开始读: " + i + " 文件名：" + file.getFileName()
                                            + " 文件时间：" + DateUtilSDF.format(file.getFileTime(), "yyyyMMddHHmm")
                                            + " 偏移量：" + offset + " 总长度：" + file.getFileMaxlens());
                                }

                                break;
                            } else {
                                fillFrameDelay = 1000;
                                Set<Integer> loseSinutes = file.getLoseSinutes();
                                if (loseSinutes.size() == 0) {
                                    //没有丢失帧，全部接收完了，只接收剩余文件
                                    fillFrameDelay = 5000;
                                    lostFileTimeD = file.getFileTime();
                                    // Resumes at the minute after the last completed one: readlens
                                    // 2 gives getOffset(3) = 45000/234 = 192 frames, 192 × 234 +
                                    // 192 = 45120.
                                    offset = getOffset(file.getFileReadlens() + 1);
                                    // If no more than one minute (offset + 15000 bytes) is left,
                                    // continue skips to the next file.
                                    if (file.getFileMaxlens() <= offset + frameByteSize * 7500 / frameSize) {
                                        //剩余数据不足一分钟，跳过此文件
                                        continue;
                                    } else {
                                        numberMax = ((file.getFileMaxlens() - offset) / frameByteSize) + ((file.getFileMaxlens() - offset) % frameByteSize == 0 ? 0 : 1);//结束帧
                                        if (numberMax <= 0) {
                                            continue;
                                        }
                                        readHistory.readHistoryFile(file.getFileName(), offset, file.getFileMaxlens() - offset);
                                        isBreak = true;
                                        if (FibretManager.isDebug) {
                                            Log.d("777777777777777", "开始续传: " + i + " 文件名：" + file.getFileName()
                                                    + " 文件时间：" + DateUtilSDF.format(file.getFileTime(), "yyyyMMddHHmm")
                                                    + " 偏移量：" + offset + " 总长度：" + file.getFileMaxlens());
                                        }
                                        break;
                                    }
                                } else {
                                    lostFileTimeD = file.getFileTime();
                                    offset = fileInformationOffset + 0;
                                    numberMax = ((file.getFileMaxlens() - offset) / frameByteSize) + ((file.getFileMaxlens() - offset) % frameByteSize == 0 ? 0 : 1);//结束帧
                                    // With lost minutes, a channel opens from the header and
                                    // indxType becomes 1. In that mode the receiver only removes
                                    // arriving frames from the set and no verify thread runs.
                                    // Frames are numbered from offset 192, matching whole-file
                                    // numbering.
                                    readHistory.openHistoryFileChannel(file.getFileName(), offset, 4194304);
                                    indxType = 1;

                                    try {
                                        // A 500 ms pause separates opening the channel from the
                                        // first resend request.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    StringBuilder str = new StringBuilder();
                                    for (Integer value : loseSinutes) {
                                        str.append(value + " ");
                                    }
                                    if (FibretManager.isDebug) {
                                        System.out.println("7777777丢失分钟数：" + loseSinutes.size() + " :" + str.toString());
                                    }
                                    for (int frameNum : loseSinutes) {
                                        //计算分钟所在的帧序号
                                        List<Integer> frameNumber = new ArrayList<>();
                                        // Each lost minute expands into its frames; the set merges
                                        // the boundary frames that neighbouring minutes share.
                                        getFrameNumber(frameNum, offset, frameNumber);
                                        synchronized (replenishHistoryFileNumberLock) {
                                            replenishHistoryFileNumber.addAll(frameNumber);
                                        }
                                    }

                                    //手动控制重发的缺帧
                                    fillFrame();
                                    isBreak = true;
                                    if (FibretManager.isDebug) {
                                        Log.d("777777777777777", "开始补传: " + i + " 文件名：" + file.getFileName()
                                                + " 文件时间：" + DateUtilSDF.format(file.getFileTime(), "yyyyMMddHHmm")
                                                + " 偏移量：" + offset + " 总长度：" + file.getFileMaxlens());
                                    }
                                    break;
                                }
                            }
                        }
                        // Reached only when every file was skipped. The last file is recorded as
                        // the finished one, which getReadList matches on the next run.
                        if (!isBreak) {
                            //全部读完了
                            //确保全部读取完毕再存，否则中间出错，会跳着读取列表
                            readHistoryNew.setHistoryFile(historyFiles1.get(historyFiles1.size() - 1));//修改完成保存起来，下次进来也是查询的最后一个
                            setReadHistory(readHistoryNew);
                            readHistory.localTransProgress(localTotal, localTotal);
                            readHistory.closeHistoryFile();
                            start = false;
                        }
                    } else {
                        //没有文件可以读了
                        readHistory.localTransProgress(localTotal, localTotal);
                        readHistory.closeHistoryFile();
                        start = false;
                    }
                    // Releases the guard. The progress call after it runs on every path, including
                    // after a full-progress report.
                    threadSend = null;
                    readHistory.localTransProgress(localTotal, frequencyCount);
                }
            });
            threadSend.start();
        }

    }

    /**
     * Sets the flag and starts one loop if none is running. Each round sends a copy of the whole
     * resend set, even an empty one, then waits fillFrameDelay.
     */
    public void fillFrame() {
        fillFrame = true;
        if (threadfillFrame == null) {
            threadfillFrame = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends when the file check fails, start is cleared, or fillFrame is
                    // false while the set is empty.
                    while (readHistory.isCloseFile() && start) {
                        if (!(fillFrame || replenishHistoryFileNumber.size() != 0)) {
                            break;
                        }
                        synchronized (replenishHistoryFileNumberLock) {
                            StringBuilder str = new StringBuilder();
                            for (Integer value : replenishHistoryFileNumber) {
                                str.append(value + " ");
                            }
                            if (FibretManager.isDebug) {
                                Log.d("777777777777777", "补传帧: " + str.toString());
                            }
                            List<Integer> frameNumbers = new ArrayList<>();
                            // The callback gets a copy made under the lock, so the receive thread
                            // cannot change the set during the copy.
                            frameNumbers.addAll(replenishHistoryFileNumber);
                            readHistory.replenishHistoryFile(frameNumbers);
                        }
                        try {
                            Thread.sleep(fillFrameDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // In resend mode, an empty set after the pause means every requested frame
                        // arrived. The loop then stops itself, and startReadHistory reloads the
                        // persisted list, whose lost minutes were cleared as minutes completed, to
                        // pick the next file.
                        synchronized (replenishHistoryFileNumberLock) {
                            //补传完成后停止补传并读取下一个文件
                            if (indxType == 1 && replenishHistoryFileNumber.size() == 0) {
                                fillFrame = false;
                                startReadHistory(getReadHistory(), readHistory);
                            }
                        }
                    }

                    threadfillFrame = null;
                }
            });
            threadfillFrame.start();
        }
    }

    /**
     * Next frame number expected during a sequential read; every lower number has either arrived
     * or is in the resend set.
     */
    private int readHistoryFileNumber = 0;

    /**
     * Called once per received packet. The packet is queued, and a single worker thread drains the
     * queue while the file check passes.
     */
    public void receivedFrame(byte[] info) {
        if (start) {
            bytes.add(info);
            if (threadReceived == null) {
                fillFrame();
                threadReceived = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This local readHistory hides the callback field, which is reached
                        // through ReadHistory3EntryUtils.this. The file entry at indx is changed
                        // and persisted as frames arrive.
                        ReadHistory3Entry readHistory = getReadHistory();
                        ReadHistory3Entry.HistoryFile file = readHistory.getHistoryFiles().get(indx);
                        while (ReadHistory3EntryUtils.this.readHistory.isCloseFile() && bytes.size() != 0) {
                            byte[] bytes1 = bytes.get(0);
                            // Bytes 1–3 hold a big-endian 24-bit frame number. Numbers above 20000
                            // are treated as bad: the packet is dropped and draining stops.
                            int frame = (((bytes1[1] & 0xff) * 256 * 256) + ((bytes1[2] & 0xff) * 256) + (bytes1[3] & 0xff));
                            if (frame <= 20000) {
                                if (indxType != 1) {
                                    if (FibretManager.isDebug) {
                                        Log.d("777777777777777", "期望帧: " + readHistoryFileNumber + " 当前帧：" + frame);
                                    }
                                    // Equal to expected: in order. Lower: a late or resent frame,
                                    // so it leaves the resend set. Higher: the frames between were
                                    // skipped.
                                    if (readHistoryFileNumber == frame) {
                                        //是排好序的，没有丢帧
                                        readHistoryFileNumber++;
                                    } else if (readHistoryFileNumber > frame) {
                                        //移除原有列表, 前提是本帧在补传内
                                        //或者抓捕到一个之前少帧的数据包
                                        synchronized (replenishHistoryFileNumberLock) {
                                            replenishHistoryFileNumber.remove(frame);
                                        }
                                    } else {
                                        // Each skipped frame enters the resend set and its minutes
                                        // enter the lost set, persisted per frame. Expected 10
                                        // with frame 13 adds 10, 11 and 12, then expects 14.
                                        for (int i = readHistoryFileNumber; i < frame; i++) {
                                            synchronized (replenishHistoryFileNumberLock) {
                                                if (FibretManager.isDebug) {
                                                    System.out.println("7777777丢帧：" + readHistoryFileNumber);
                                                }
                                                replenishHistoryFileNumber.add(readHistoryFileNumber);
                                            }
                                            List<MinuteDate> minute = getMinute(readHistoryFileNumber, offset, null);
                                            for (int i1 = 0; i1 < minute.size(); i1++) {
                                                file.getLoseSinutes().add(minute.get(i1).getMinute());
                                                if (FibretManager.isDebug) {
                                                    System.out.println("7777777丢失分钟数：" + minute.get(i1).getMinute());
                                                }
                                            }
                                            setReadHistory(readHistory);
                                            readHistoryFileNumber++;
                                        }

                                        readHistoryFileNumber = frame + 1;
                                    }
                                } else {
                                    synchronized (replenishHistoryFileNumberLock) {
                                        replenishHistoryFileNumber.remove(frame);
                                    }
                                }
                                // Samples come from byte pairs 4+2j and 5+2j, so a packet carries
                                // at least 238 bytes.
                                int[] resistanceLists = new int[frameSize];
                                for (int j = 0; j < frameSize; j++) {
                                    //进行拼接
                                    resistanceLists[j] = Program.resistanceUnsignedByte(bytes1[2 * j + 4], bytes1[2 * j + 5]);
                                }

                                List<MinuteDate> minute = getMinute(frame, offset, resistanceLists);
                                for (int i = 0; i < minute.size(); i++) {
                                    MinuteDate minuteDate = minute.get(i);
                                    int minuteNumber = minuteDate.getMinute();
                                    // The cache joins frames of one minute across packets, so a
                                    // spill from the previous frame meets the minute's own frames
                                    // here.
                                    MinuteDate minuteDate1 = minuteDateList.get(String.valueOf(minuteNumber));
                                    if (minuteDate1 == null) {
                                        minuteDateList.put(String.valueOf(minuteNumber), minuteDate);
                                    } else {
                                        //已有该分钟则合并帧
                                        minuteDate1.getFrameList().putAll(minuteDate.getFrameList());
                                        minuteDate = minuteDate1;
                                    }
                                    //计算本分钟应有的帧数
                                    if (i == 0) {
                                        // minuteMax is set once, and only for the frame's own
                                        // first minute: the frames from the minute's first byte to
                                        // its end rounded up. With offset 192, minute 0 gives 65 −
                                        // 0 = 65 and minute 1 gives 129 − 64 = 65.
                                        if (minuteDate.getMinuteMax() == 0) {
                                            int number = ((minuteNumber + 1) * frameParsingProportion * 7500 + fileInformationOffset - offset);
                                            int last = number / frameByteSize + (number % frameByteSize == 0 ? 0 : 1) - ((minuteNumber * frameParsingProportion * 7500 + fileInformationOffset - offset) / frameByteSize);//+1代表+1补一帧，向后面偏移
                                            minuteDate.setMinuteMax(last);
                                        }
                                    }

                                    // Only a minute holding minuteMax keys is used. Then readlens
                                    // advances if higher, the minute leaves the lost set, both are
                                    // persisted, and the samples go to addMinuteEcg. A resent
                                    // duplicate overwrites its key without raising the count.
                                    Map<String, int[]> resistanceLists1 = minuteDate.getFrameList();
                                    //确保分钟是有头有尾的，否则不处理
                                    if (minuteDate.getMinuteMax() == resistanceLists1.size()) {
                                        //更新分钟
                                        if (minuteDate.getMinute() > file.getFileReadlens()) {
                                            //更新之后一定储存
                                            file.setFileReadlens(minuteDate.getMinute());
                                            setReadHistory(readHistory);
                                        }
                                        //更新状态集合
                                        if (file.getLoseSinutes().remove(minuteDate.getMinute())) {
                                            setReadHistory(readHistory);
                                        }

                                        addMinuteEcg(minuteDate);
                                    }
                                }
                                // Removes the handled packet from the head of the queue.
                                bytes.remove(bytes1);
                            } else {
                                StringBuilder str = new StringBuilder();
                                for (byte value : bytes1) {
                                    str.append(String.format("%02X", value) + " ");
                                }
                                if (FibretManager.isDebug) {
                                    System.out.println("7777777结果：" + bytes1.length + str.toString());
                                    Log.d("777777777777777", "错误帧:  当前帧：" + frame);
                                }
                                bytes.remove(bytes1);
                                break;
                            }
                        }

                        // After the queue drains or a bad packet, the guard clears. In sequential
                        // mode startVerify resets its counter, so a verifier already running waits
                        // for another quiet period.
                        threadReceived = null;
                        if (indxType != 1) {
                            startVerify();
                        }
                    }
                });
                threadReceived.start();
            }
            fillFrame();
        }
    }

    /**
     * Shared FIFO of raw packets: receivedFrame appends and the worker thread removes from the
     * front.
     */
    List<byte[]> bytes = Collections.synchronizedList(new ArrayList<>());

    //校验计数
    int verifyTime = 0;

    /**
     * Watches a sequential read after the receiver goes quiet. verifyTime is reset on every call,
     * even while a verifier is already running.
     */
    private void startVerify() {
        verifyTime = 0;
        if (threadVerify == null) {
            threadVerify = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (readHistory.isCloseFile() && start) {

                        if (verifyTime > 3) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reaching numberMax sets verifyTime to 10 to mark the file done.
                        // Otherwise the loop ends as a stall once the counter passes 3, about four
                        // one-second sleeps without a reset.
                        verifyTime++;

                        //说明传输完了
                        if (numberMax - 1 <= readHistoryFileNumber - 1) {
                            Log.d("777777777777777", "传输完成: 最大帧序号" + (numberMax - 1) + " 期望帧序号：" + (readHistoryFileNumber - 1));
                            verifyTime = 10;
                            fillFrame = false;
                            break;
                        }
                    }
                    if (start) {
                        // On completion, pending frames are re-requested first. Next, any lost
                        // minutes still persisted for the file become frames to resend. Only when
                        // both are empty does the next file start.
                        if (verifyTime >= 10) {
                            //还有缺帧则继续补传
                            if (replenishHistoryFileNumber.size() != 0) {
                                Log.d("777777777777777", "校验文件，还有丢帧：丢帧总数" + replenishHistoryFileNumber.size());
                                fillFrame();
                            } else {
                                Log.d("777777777777777", "校验完成，读取下一个文件：最大帧序号" + (numberMax - 1) + " 期望帧序号：" + (readHistoryFileNumber - 1));
                                // Reloads the persisted list, because the receiver recorded lost
                                // minutes there.
                                ReadHistory3Entry readHistory1 = getReadHistory();
                                ReadHistory3Entry.HistoryFile historyFile = readHistory1.getHistoryFiles().get(indx);
                                Set<Integer> loseSinutes = historyFile.getLoseSinutes();
                                if (loseSinutes.size() != 0) {
                                    Log.d("777777777777777", "校验文件，还有分钟：丢分钟总数" + loseSinutes.size());
                                    for (int frameNum : loseSinutes) {
                                        //计算分钟所在的帧序号
                                        List<Integer> frameNumber = new ArrayList<>();
                                        getFrameNumber(frameNum, offset, frameNumber);
                                        synchronized (replenishHistoryFileNumberLock) {
                                            replenishHistoryFileNumber.addAll(frameNumber);
                                        }
                                    }
                                    fillFrame();
                                } else {
                                    //如果没有缺帧了那读取下一个文件
                                    startReadHistory(readHistory1, readHistory);
                                }
                            }
                        } else if (verifyTime > 3) {
                            // On a stall, up to 64 frames from the expected number on are marked
                            // lost. numberMax 1000 with expected 100 adds 100 to 163 and expects
                            // 164 next, so later rounds cover the following blocks.
                            int max = numberMax;
                            if (numberMax - readHistoryFileNumber > 64) {
                                max = readHistoryFileNumber + 64;
                            }
                            //校验没读完的帧
                            for (int i = readHistoryFileNumber; i < max; i++) {
                                synchronized (replenishHistoryFileNumberLock) {
                                    //丢帧,因为没发上来
                                    replenishHistoryFileNumber.add((readHistoryFileNumber++));
                                }
                                Log.d("777777777777777", "校验文件，丢帧：最大帧序号" + (numberMax - 1) + " 期望帧序号：" + (readHistoryFileNumber - 1) + " 和：" + max);
                            }

                            fillFrame();
                        }
                    }

                    threadVerify = null;
                }
            });
            threadVerify.start();
        }
    }

    /**
     * Serialises addMinuteEcg calls.
     */
    private Object lockPersistLost = new Object();//持久化文件锁

    /**
     * Minutes still being assembled, keyed by minute number as a string; entries leave after
     * upload.
     */
    Map<String, MinuteDate> minuteDateList = new HashMap<>();//本次分钟缓存

    /**
     * Minutes uploaded so far in this run, reported against localTotal.
     */
    private int frequencyCount;
    /**
     * Set when any sample in the minute being assembled is below 40000; it decides which uploads
     * are sent.
     */
    private boolean lodEcgListLostFallOff = false;


    /**
     * 将每分钟的帧集合放置到分钟合计表, 然后更新文件的状态
     * 都收到时管理分钟，组合成一个列表然后保存，然后进行更新文件的状态
     */
    public void addMinuteEcg(MinuteDate minuteDate) {
        synchronized (lockPersistLost) {
            // The upload label is the file start plus the minute number plus one minute, formatted
            // yyyyMMddHHmm. It is used as the submit key and for startTransmit.
            Date timeD = new Date(lostFileTimeD.getTime() + minuteDate.getMinute() * 60 * 1000);
            Map<String, int[]> frameList = minuteDate.getFrameList();
            List<Integer> ecgDateList = new ArrayList<>();
            //备份时间
            Date now = new Date(timeD.getTime() + 60 * 1000);
            String localHistoryTime = DateUtilSDF.format(now, "yyyyMMddHHmm");
            StringBuilder str1 = new StringBuilder();
            for (String key : frameList.keySet()) {
                str1.append(key + " ");
            }
            Log.d("777777777777777", "补齐: " + localHistoryTime + " 分钟数" + str1.toString());


            // Reads the keys in order from "0". For minute 0, keys 0–63 give 7488 samples and 12
            // samples of key 64 reach 7500; the rest of key 64 is held by minute 1's spill.
            for (int i = 0; i < frameList.size(); i++) {
                int[] resistanceLists1 = frameList.get(String.valueOf(i));
                for (int j = 0; j < resistanceLists1.length; j++) {
                    int resistance = resistanceLists1[j];
                    if (resistance < 40000) {
                        lodEcgListLostFallOff = true;
                    }
                    ecgDateList.add(resistance);
                    if (ecgDateList.size() == 7500) {
                        //累计百分比
                        frequencyCount++;
                        readHistory.localTransProgress(localTotal, frequencyCount);
                        //一分钟的数据组合好了, 然后上传
                        if (lodEcgListLostFallOff) {
                            // With a sample under 40000 only the ECG data is submitted; otherwise
                            // an InfoConfig with ecg set to 1 is submitted as well.
                            mUploadWorker.submit(info.getOpenId(), Program.getEcgName("ECGData", deviceType, 0, 2), localHistoryTime, ecgDateList);
                        } else {
                            InfoConfigEntry infoConfig = new InfoConfigEntry();
                            infoConfig.setEcg(1);
                            mUploadWorker.submit(info.getOpenId(), Program.getEcgName("ECGData", deviceType, 0, 2), localHistoryTime, ecgDateList);
                            mUploadWorker.submit(info.getOpenId(), Program.getInfoConfigName("InfoConfig", 2), localHistoryTime, infoConfig);
                        }
                        mUploadWorker.startTransmit(localHistoryTime);
                        ecgDateList.clear();
                        lodEcgListLostFallOff = false;//关闭判定
                        Log.d("777777777777777", "完成: " + localHistoryTime);
                        // After the first 7500 samples, the minute leaves the cache and the method
                        // returns, so progress rises once per minute.
                        minuteDateList.remove(String.valueOf(minuteDate.getMinute()));
                        return;
                    }
                }
            }
        }

    }

    /**
     * Drops queued packets and clears both flags; the worker loops check these and end on their
     * next pass.
     */
    public void stop() {
        bytes.clear();
        fillFrame = false;
        start = false;
    }
}
