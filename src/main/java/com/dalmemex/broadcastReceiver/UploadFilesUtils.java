/*
 * Uploads a user's locally stored data as zip archives, one at a time, through a single shared
 * instance. upDataBean zips the user's data directory, picks a file and starts its upload; each
 * success deletes that file and calls upDataBean again, so pending files go out in sequence until
 * none is left, and errors trigger retries. uploadIdle keeps only one upload in flight, and the
 * int constants are upDataBean's return codes.
 */
package com.dalmemex.broadcastReceiver;

import android.content.Context;

import com.torvoro.data.SDUtils;
import com.dalmemex.upload.IRequest;
import com.dalmemex.upload.Upload;
import com.dalmemex.upload.ZipFileUtil;
import com.torvoro.utils.DateUtil;
import com.dalmemex.utils.HttpUtils;
import com.dalmemex.utils.LocaleUtils;

import java.io.File;
import java.util.Date;

public class UploadFilesUtils {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile UploadFilesUtils instance;

    private Upload upload;

    private UploadFilesUtils() {
    }

    public static UploadFilesUtils getInstance() {
        if (instance == null) {
            synchronized (UploadFilesUtils.class) {
                if (instance == null) {
                    instance = new UploadFilesUtils();
                }
            }
        }
        return instance;
    }

    /**
     * False while an upload is in flight; every path that ends an attempt sets it back to true.
     */
    private volatile boolean uploadIdle = true;
    /**
     * Consecutive failures: errors at counts 0, 1 and 2 each retry, and the error at 3 resets the
     * count and stops, so a run gets at most four attempts in a row; a success resets it.
     */
    private int retransmission = 0;

    public final int NO_NETWORK = -1;
    public final int NO_FILE = -2;
    public final int UNREGISTERED = -3;
    public final int BE_UPLOADING = 1;
    public final int TO_UPLOAD = 0;

    /**
     * Requires a non-empty token; returns TO_UPLOAD when an upload started, otherwise a code
     * saying why not.
     */
    public synchronized int upDataBean(Context context, String sdPath, IRequest iRequest) {
        String token = FibretManager.getInstance().getToken();
        if (token != null && !token.equals("")) {
            if (uploadIdle) {
                uploadIdle = false;
                if (HttpUtils.isNetworkConnected(context)) {
                    // Created on each call, so its callbacks report to this call's iRequest and chain
                    // with its context and sdPath.
                    upload = new Upload(new IRequest<String>() {
                        @Override
                        public void onNext(String path, String o) {
                            // On success it reports, deletes the uploaded file, frees the flag,
                            // then calls again for the next pending file; the chain ends with
                            // NO_FILE.
                            retransmission = 0;
                            iRequest.onNext(path, o);
                            ZipFileUtil.deleteFile(path, null);
                            uploadIdle = true;

                            upDataBean(context, sdPath, iRequest);
                        }

                        @Override
                        public void onError(String codeStr, String msg, String code) {
                            iRequest.onError(codeStr, msg, code);
                            uploadIdle = true;
                            if (retransmission >= 3) {
                                retransmission = 0;
                            } else {
                                retransmission++;
                                upDataBean(context, sdPath, iRequest);
                            }
                        }
                    });
                    // Zips the data under the user's phone-number directory, naming the archive
                    // with a yyyyMMddHHmm timestamp from LocaleUtils.coverToGTM8, then picks the
                    // file to upload; zipping runs on every call, chained ones included.
                    String allPath = ZipFileUtil.getDataPathByUid(sdPath, FibretManager.getInstance().getPhoneNumber());
                    ZipFileUtil.zipFile(allPath, true, DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyyMMddHHmm"));
                    File file1 = ZipFileUtil.getNeedUploadFile(allPath);
                    if (file1 != null) {
                        System.out.println("= uploadpath=: " + file1.toString() + "长度+" + file1.length());
                        SDUtils.logToSDCard("Time: " + DateUtil.dateFormat(LocaleUtils.coverToGTM8(new Date()), "yyyy-MM-dd HH:mm:ss") + "调用上传" + FibretManager.getInstance().getPhoneNumber() + "\n", SDUtils.TimeLogTest, true);

                        upload.work(file1.getPath(), FibretManager.getInstance().getPhoneNumber(), FibretManager.getInstance().getToken());
                        return TO_UPLOAD;
                    } else {
                        // Nothing to send, so the flag is freed and any chain ends here.
                        uploadIdle = true;
                        return NO_FILE;
                    }
                } else {
                    // release the lock so a later call can retry once the network is back
                    uploadIdle = true;
                    return NO_NETWORK;
                }
            } else {
                // Another upload holds the flag, so this call starts nothing.
                return BE_UPLOADING;
            }
        } else {
            return UNREGISTERED;
        }
    }
}
