/*
 * Splits a file into fixed-size byte ranges and posts each range, one after another on a
 * background thread, as a multipart form request with per-chunk headers. uploadSplitFile computes
 * the chunk count, reads each range with getWrite and sends it with uploadFile, which returns an
 * empty string on success and any other text on failure. A failed chunk is retried after a delay
 * that grows by half each time, and the outcome reaches requestUpload through onError or onNext.
 * The private onNext/onError bookkeeping in map runs only when OrderToUpload is false, and the
 * constructor sets it true.
 */
package com.dalmemex.upload;

import android.os.Environment;
import android.util.Log;

import com.torvoro.utils.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadServerUtils {
    private RequestUpload requestUpload;
    private boolean OrderToUpload;
    /**
     * Keyed by targetFile.toString(); an entry is created the first time the private onNext or
     * onError sees that file.
     */
    private Map<String, UploadServerUtils.SubmitParameters> map;

    public UploadServerUtils(RequestUpload requestUpload) {
        this.OrderToUpload = true;
        this.map = new HashMap();
        this.requestUpload = requestUpload;
    }

    /**
     * Returns null unless the storage state equals "mounted", so callers must handle null.
     */
    public static String getSDPath() {
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory().toString();
        }
        return sdDir;
    }

    /**
     * Returns at once; all reading, uploading, retrying and callbacks happen on the new thread,
     * and cutSize must be positive or the chunk count cannot be computed.
     */
    public void uploadSplitFile(final File targetFile, final int cutSize, final String fileUrl, final String phoneNumber, final String token) {
        (new Thread(new Runnable() {
            public void run() {
                // Ceiling division: a 2500-byte file with cutSize 1000 gives 2 and remainder 500,
                // so 3 chunks, while 2000 bytes gives exactly 2; an empty file gives 0, the loop
                // is skipped and onNext reports success.
                int fileCount = (int) (targetFile.length() % (long) cutSize == 0L ? targetFile.length() / (long) cutSize : targetFile.length() / (long) cutSize + 1L);
                RandomAccessFile randomAccessFile = null;

                try {
                    // Opened only to read the length; each chunk is read by getWrite through its
                    // own handle.
                    randomAccessFile = new RandomAccessFile(targetFile, "r");
                    long nowLen = 0L;
                    long curLen = (long) cutSize;
                    long fileLength = randomAccessFile.length();
                    int index = 0;
                    // time is the retry delay in milliseconds and sum counts failures for the
                    // whole file; sum is not reset after a chunk succeeds.
                    int time = 5000;
                    int sum = 0;

                    while (true) {
                        if (index < fileCount) {
                            // Exclusive end of this chunk: with cutSize 1000 and index 1 the range
                            // is [1000, 2000).
                            curLen = cutSize * (index + 1);

                            byte[] writeb;
                            // The last chunk ends at the real file length, so with 2500 bytes it
                            // is [2000, 2500), 500 bytes and not padded.
                            if (index == fileCount - 1) {
                                writeb = UploadServerUtils.getWrite(targetFile.getAbsolutePath(), nowLen, fileLength);
                            } else {
                                writeb = UploadServerUtils.getWrite(targetFile.getAbsolutePath(), nowLen, curLen);
                            }

                            // fileindex is 1-based, so the server sees 1..fileCount out of
                            // packtotal fileCount.
                            String result = UploadServerUtils.this.uploadFile(writeb, targetFile, fileUrl, String.valueOf(index + 1), String.valueOf(fileCount), phoneNumber, token);
                            if (result.equals("")) {
                                nowLen = curLen;
                            } else {
                                // Checked before sleeping, so five failures are retried and the
                                // sixth reports an error and ends the thread without onNext.
                                if (sum == 5) {
                                    UploadServerUtils.this.requestUpload.onError(targetFile.toString(), "超时" + result);
                                    return;
                                }

                                try {
                                    Thread.sleep((long) time);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // retry the same chunk with a growing delay
                                --index;
                                ++sum;
                                // Delay grows by 1.5 and is truncated to int: 5000, 7500, 11250,
                                // 16875, 25312 ms.
                                time = (int) ((double) time * 1.5D);
                            }

                            // After a failure this cancels the decrement above, so the same chunk
                            // and nowLen are sent again.
                            ++index;
                            continue;
                        }

                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    UploadServerUtils.this.requestUpload.onError(targetFile.toString(), e.toString());
                    return;
                } finally {
                    try {
                        // If the RandomAccessFile constructor failed, the field is still null and
                        // the resulting exception is caught below.
                        randomAccessFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Reached after every chunk succeeds. It is not reached after the retry limit or an
                // I/O exception returns.
                UploadServerUtils.this.requestUpload.onNext(targetFile.toString(), "请求成功");
            }
        })).start();
    }

    /**
     * Returns the bytes in [nowlen, curlen). An I/O failure is logged and thrown to the caller.
     */
    public static byte[] getWrite(String filepath, long nowlen, long curlen) throws IOException {
        // Caller must pass curlen >= nowlen, and the range must fit in an int-sized array.
        byte[] writeb = new byte[(int) (curlen - nowlen)];

        try {
            RandomAccessFile raf = new RandomAccessFile(new File(filepath), "r");
            raf.seek(nowlen);
            if (raf.getFilePointer() <= curlen) {
                raf.read(writeb);
            }

            raf.close();
            return writeb;
        } catch (IOException e) {
            Log.d("UsbUncompressUtils", "Exception: " + e.toString());
            e.printStackTrace();
            throw e;
        }
    }

    public static boolean isFileExist(File file) {
        return file.exists();
    }

    /**
     * Called by uploadFile on status 0; when OrderToUpload is false it appends the chunk's
     * fileindex to the per-file list.
     */
    private void onNext(byte[] writeb, File targetFile, String fileUrl, String result, String fileindex, String packtotal) {
        if (!this.OrderToUpload) {
            UploadServerUtils.SubmitParameters submitParameters = this.map.get(targetFile.toString());
            if (submitParameters == null) {
                submitParameters = new UploadServerUtils.SubmitParameters();
                this.map.put(targetFile.toString(), submitParameters);
            }

            List<String> list = submitParameters.getList();
            if (list == null) {
                list = new ArrayList();
            }

            list.add(fileindex);
        }

    }

    /**
     * Called by uploadFile on a non-zero status; when OrderToUpload is false it sleeps for the
     * file's stored delay, then increments its count and multiplies the delay by 1.5.
     */
    private void onError(byte[] writeb, File targetFile, String fileUrl, String result, String fileindex, String packtotal) {
        if (!this.OrderToUpload) {
            UploadServerUtils.SubmitParameters submitParameters = this.map.get(targetFile.toString());
            if (submitParameters == null) {
                submitParameters = new UploadServerUtils.SubmitParameters();
                this.map.put(targetFile.toString(), submitParameters);
            }

            try {
                Thread.sleep((long) submitParameters.getTime());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            submitParameters.setSum(submitParameters.getSum() + 1);
            submitParameters.setTime((int) ((double) submitParameters.getTime() * 1.5D));
        }

    }

    /**
     * Sends one chunk synchronously on the caller's thread as form field "multipartFile" named
     * after the file; returns "" when the JSON status is 0, response.toString() for any other
     * status, and the exception text on any failure, including a non-JSON body or a missing
     * status.
     */
    public String uploadFile(final byte[] writeb, File targetFile, String fileUrl, final String fileindex, final String packtotal, final String phoneNumber, final String token) {
        String path = fileUrl;
        OkHttpClient client = new OkHttpClient();
        RequestBody fileBody = RequestBody.create(writeb, MediaType.parse("multipart/form-data"));
        MultipartBody multipartBody = (new MultipartBody.Builder()).setType(MultipartBody.FORM)
                .addFormDataPart("multipartFile",targetFile.getName(), fileBody)
                .build();

        // The same formatted value fills the timestamp, day and minute headers.
        String data = getDate(targetFile.getPath());
        Request request = (new Request.Builder())
                .url(path)
                .addHeader("timestamp", data)
                .addHeader("comprestype", "")
                .addHeader("encryptype", "")
                .addHeader("day", data)
                .addHeader("filecrc", "")
                .addHeader("filesize", targetFile.length() + "")
                .addHeader("phoneNumber", phoneNumber)
                .addHeader("token", token)
                .addHeader("minute", data)
                .addHeader("age", "24")
                .addHeader("sex", "1")
                .addHeader("fileindex", fileindex)
                .addHeader("packtotal", packtotal)
                .post(multipartBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            JSONObject jsonObject = new JSONObject(result);
            int status = jsonObject.getInt("status");
            if (status != 0) {
                this.onError(writeb, targetFile, fileUrl, response.toString(), fileindex, packtotal);
                return response.toString();
            } else {
                this.onNext(writeb, targetFile, fileUrl, result, fileindex, packtotal);
                return "";
            }
        } catch (Exception e) {
            Log.d("TAG", "upload IOException ", e);
            return e.toString();
        }
    }

    /**
     * With no '_' in the path, lastIndexOf returns -1 and the whole path, less its extension, is
     * parsed; the result is reformatted as yyyy-MM-dd HH:mm.
     */
    private String getDate(String name) {
        // Uses the text after the last '_' of the whole path, less any extension, parsed as
        // yyyyMMddHHmm.
        String end = name.substring(name.lastIndexOf("_") + 1).replaceFirst("\\.[^.]*$", "");
        return DateUtil.dateFormat(DateUtil.getDateByFormat(end, "yyyyMMddHHmm"), "yyyy-MM-dd HH:mm");
    }

    /**
     * Per-file retry state for the private callbacks: failure count, current delay starting at
     * 5000 ms like the loop, and received chunk indexes.
     */
    private class SubmitParameters {
        int sum;
        int time;
        List<String> list;

        public SubmitParameters() {
            this.sum = 0;
            this.time = 5000;
            this.list = new ArrayList();
        }

        public List<String> getList() {
            return this.list;
        }

        public void setList(List<String> list) {
            this.list = list;
        }

        public int getSum() {
            return this.sum;
        }

        public void setSum(int sum) {
            this.sum = sum;
        }

        public int getTime() {
            return this.time;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
}
