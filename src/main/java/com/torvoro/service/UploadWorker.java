/*
 * Pools upload data by key, writes it to files and sends files to a server, with a Looper thread
 * of its own for queued commands. submit adds entries to mUploadFilePool, and startTransmit takes
 * the list for a minuteData key and saves it on the caller's thread, returning the directory. A
 * CMD_START_TRANSMIT message makes the handler do the same save on the worker thread. The Looper
 * and handler exist only after start() has run run(), so sendCmd and setQuit do nothing before
 * then. Uploads go through batchClient: batchUploadFile sends pooled bytes, and checkAndUpload
 * sends one file with up to three attempts.
 */
package com.torvoro.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torvoro.data.BatchUploadItem;
import com.torvoro.data.UploadFile;
import com.torvoro.utils.BatchFileNioClient;
import com.torvoro.utils.UploadFilePool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadWorker extends Thread {

    private static final int CMD_START_TRANSMIT = 1;
    private Looper mLooper;
    private UploadWorkerHandler mUploadWorkerHandler;

    /**
     * Shared by both upload paths; batchUploadFile recreates it if null and closes its channel
     * after every batch send.
     */
    private BatchFileNioClient batchClient = new BatchFileNioClient();
    private String mCurrentMinuteData = null;//实时数据上传的当前minuteData
    private final UploadFilePool mUploadFilePool = new UploadFilePool();

    public UploadWorker(){
        mCurrentMinuteData = null;
    }

    public synchronized void submit(String userId, String deviceId, String name, Object bytes) {
        mUploadFilePool.add(userId, deviceId, name,  bytes);
    }

    public synchronized void submit(String userId, String deviceId, String name, String keyHead, Object bytes) {
        mUploadFilePool.add(userId, deviceId, name, keyHead, bytes);
    }

    /**
     * Returns the parent directory of the last saved file, or null when minuteData is null, the
     * pool has no list for it, or saving fails.
     */
    public synchronized String startTransmit(String minuteData) {
        if (minuteData != null) {
            List<UploadFile> uploadFileList = mUploadFilePool.getFileList(minuteData);

            if (uploadFileList != null){
                String saveDir = saveFileList(uploadFileList);
                if (saveDir != null){
                   return saveDir;
                }
            }
        }
        return null;
    }

    /**
     * Looper.quit ends loop() without handling messages still queued; before run() has prepared
     * the looper this does nothing.
     */
    public synchronized void setQuit() {
        Looper looper = getLooper();
        if (null != looper) {
            looper.quit();
        }
    }

    /**
     * Looper.prepare must come before the handler is built on this thread; loop() then blocks
     * until setQuit quits it.
     */
    public void run() {
        Looper.prepare();
        mLooper = Looper.myLooper();
        mUploadWorkerHandler = new UploadWorkerHandler(mLooper);

        Looper.loop();
    }

    /**
     * Two attempts 10 ms apart; an exception from the first attempt skips the second and returns
     * false.
     */
    private boolean tryToUploadToServerForWifi(List<UploadFile> uploadFileList){
        boolean isSuccess = false;
        try{
            isSuccess = batchUploadFile(uploadFileList);
            if (!isSuccess){
                Thread.sleep(10);
            }
            if (!isSuccess) {
                isSuccess = batchUploadFile(uploadFileList);
            }
        }catch (Exception e){
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Saves each file in order, keeps only the path of the last one and cuts it at the last
     * separator, e.g. "d/x/a.bin" gives "d/x"; an empty list or a path with no separator throws
     * inside the try, and null is returned.
     */
    private String saveFileList(List<UploadFile> uploadFileList){
        try {
            String saveDir = null;

            for (int i=0; i < uploadFileList.size(); i++) {
                UploadFile uploadFile = uploadFileList.get(i);
                saveDir = uploadFile.saveToFile();
            }

            return saveDir.substring(0,saveDir.lastIndexOf(File.separator));
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Entries whose bytes are null are left out of the batch; exceptions from the client pass to
     * the caller.
     */
    private boolean batchUploadFile(List<UploadFile> uploadFileList) throws Exception{
        List<BatchUploadItem> batchUploadItemList = new ArrayList<>();
        for (int i=0; i<uploadFileList.size(); i++){
            UploadFile uploadFile = uploadFileList.get(i);
            byte[] bytes = uploadFile.getBytes();
            if (bytes != null){
                BatchUploadItem batchUploadItem = new BatchUploadItem(uploadFile.getUid(), uploadFile.getName(), bytes, "");
                batchUploadItemList.add(batchUploadItem);
            }
        }

        if (batchClient == null){
            batchClient = new BatchFileNioClient();
        }

        boolean isSuccess = batchClient.sendBatchData(batchUploadItemList);
        batchClient.closeChannel();

        return isSuccess;
    }

    private Handler getHandler(){
        return mUploadWorkerHandler;
    }

    private Looper  getLooper() {
        return mLooper;
    }

    private final class UploadWorkerHandler extends Handler {

        public UploadWorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread; a null key or missing list ends handling quietly, and the
         * saved directory is not passed on.
         */
        public void handleMessage(Message msg) {

            int nCmd = msg.what;

            switch (nCmd) {
                case CMD_START_TRANSMIT:
                    String minuteData = (String) msg.obj;
                    if (minuteData == null)
                        return;

                    List<UploadFile> uploadFileList = mUploadFilePool.getFileList(minuteData);
                    if (uploadFileList == null){
                        return;
                    }

                    saveFileList(uploadFileList);

                    break;

                default:
                    break;
            }

        }
    }

    /**
     * The command is dropped when the handler does not exist yet, that is before run() has
     * executed.
     */
    private synchronized void sendCmd(int cmd, Object obj) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.obtainMessage(cmd, obj).sendToTarget();
        }
    }

    /**
     * Up to three back-to-back attempts with no delay; a null file returns false at once, and an
     * exception from any attempt ends the tries with false.
     */
    public boolean checkAndUpload(File file, String serverPutUrl){
        boolean isSuccess = false;
        List<File> fileList = new ArrayList<>();

        if (file != null){
            fileList.clear();
            fileList.add(file);
            try {
                isSuccess = batchClient.sendBatchData(fileList, serverPutUrl);
                if (!isSuccess){
                    isSuccess = batchClient.sendBatchData(fileList, serverPutUrl);
                }
                if (!isSuccess){
                    isSuccess = batchClient.sendBatchData(fileList, serverPutUrl);
                }

            }catch (Exception e){
                isSuccess = false;
            }
        }

        return isSuccess;
    }
}
