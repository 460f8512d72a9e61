/*
 * Packs a list of three-int vectors for one minute into a gzip-compressed binary for upload.
 * Naming and saving to disk come from UploadFile. The constructors copy the caller's list into a
 * new list, so later changes to that list do not alter the payload. The int[] elements themselves
 * are still shared. getBytes encodes the list again on each call unless bytesData has been set.
 */
package com.torvoro.data;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 用来上传计步和xyz的entryFile
 */
public class UploadAcceVectorEntryFile extends UploadFile {

    protected List<Object> dataList;  // 每项为 int[3]

    public UploadAcceVectorEntryFile(String uid, String dataType, String minuteData, String oldMinuteData, List<Object> xyzScanArray) {
        this.uid = uid;
        this.dataType = dataType;
        this.minuteData = minuteData;
        this.oldMinuteData = oldMinuteData;

        // A null list becomes an empty one, so the payload then holds only the header.
        this.dataList = new ArrayList<Object>(xyzScanArray == null ? 0 : xyzScanArray.size());
        if (xyzScanArray != null) {
            for (int i = 0; i < xyzScanArray.size(); i++) {
                dataList.add(xyzScanArray.get(i));
            }
        }
    }

    /**
     * Leaves oldMinuteData null, so getName and saveToFile use the form without the extra time.
     */
    public UploadAcceVectorEntryFile(String uid, String dataType, String minuteData, List<Object> xyzScanArray) {
        this.uid = uid;
        this.dataType = dataType;
        this.minuteData = minuteData;
        this.dataList = new ArrayList<Object>(xyzScanArray == null ? 0 : xyzScanArray.size());
        if (xyzScanArray != null) {
            for (int i = 0; i < xyzScanArray.size(); i++) {
                dataList.add(xyzScanArray.get(i));
            }
        }
    }

    /**
     * 获取上传文件的二进制
     */
    @Override
    public byte[] getBytes() {
        // This class never assigns bytesData, so the result is not cached and every call encodes
        // again.
        if (this.bytesData == null) {
            return convertListToBytes();
        }
        return this.bytesData;
    }

    /*
     * 二进制数据转化
     */
    private byte[] convertListToBytes() {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;
        byte[] retdata = null;
        try {
            bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            BufferedOutputStream bfos = new BufferedOutputStream(gos);
            // Data flows from DataOutputStream through the buffer into gzip and then the byte
            // array. The flush below pushes buffered bytes into gzip before finish.
            DataOutputStream dos = new DataOutputStream(bfos);
            // 头部: 两个占位整数和分钟时间戳
            dos.writeInt(Integer.MAX_VALUE);
            dos.writeInt(Integer.MAX_VALUE);
            // minuteData is parsed as a yyyyMMddHHmm minute with "00" seconds appended, in the
            // default time zone, and written as 8-byte epoch milliseconds. A parse failure is
            // caught and makes the method return null.
            dos.writeLong(new SimpleDateFormat("yyyyMMddHHmmss").parse(minuteData + "00").getTime());

            // The unchecked cast means any element that is not an int[] throws ClassCastException,
            // which is caught and yields null. Uncompressed size is 16 + 12n bytes for n vectors.
            for (int[] xyz : (List<int[]>) (List) dataList)
            {
                dos.writeInt(xyz[0]);
                dos.writeInt(xyz[1]);
                dos.writeInt(xyz[2]);
            }
            dos.flush();
            // finish writes the gzip trailer; without it toByteArray would return an incomplete
            // stream.
            gos.finish();
            retdata = bos.toByteArray();
        } catch (Exception e) {

        } finally {
            if (gos != null) {
                try {
                    gos.close();
                    gos = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close discards the already built result, so the method returns
                    // null.
                    retdata = null;
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retdata;
    }

}
