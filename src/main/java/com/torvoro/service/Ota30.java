/*
 * Uploads a firmware file to a BLE peripheral by writing framed chunks to the GATT characteristic
 * with UUID 00002A39-0000-1000-8000-00805f9b34fb, on a background thread. start(...) reads the
 * whole file into memory and marks the link connected. When no worker is running, it launches one
 * that calls dfuStarting, runs the transfer to its end, then polls isSucceed once a second for up
 * to six seconds. The transfer writes every frame through writeFrame, pausing velocity
 * milliseconds between frames, and ends with a status-query frame. The outcome comes back through
 * succeed(boolean), and setBleState(0) lets a disconnect abort a transfer in progress; both write
 * plain fields that the worker thread reads.
 */
package com.torvoro.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Environment;

import com.torvoro.data.GattServicesInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class Ota30 {

    //蓝牙连接状态
    private int bleState = BluetoothProfile.STATE_DISCONNECTED;

    //蓝牙连接
    private BluetoothGatt mBluetoothGatt;
    //ota升级的文件数据
    private byte[] document;
    //进度回调
    private Progress progress;

    /**
     * 数据的发送速度,默认10毫秒一个包.
     */
    public static int velocity = 10;

    /**
     * Non-null while a worker thread exists; start() launches a new transfer only when it is null,
     * and setBleState records a disconnect only while it is set.
     */
    Thread thread;
    /**
     * 0,1,2,: 0.代表还没开始或开始未获取到进度..1.代表发送成功..2:代表发送失败..
     */
    int isSucceed = 0;


    /**
     * The file is read and the fields replaced before the null check, so a call with a null gatt
     * leaves them updated but reports nothing to progress. A call made while a worker is still
     * running resets isSucceed and swaps the gatt, callback field and file data that the running
     * worker reads, but starts no second thread.
     */
    public void start(BluetoothGatt bluetoothGatt, final ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharList, BluetoothDevice mBleDevice, GattServicesInfo mGattServicesInfo, final Progress progress, final File path) {
        mBluetoothGatt = bluetoothGatt;
        this.progress = progress;
        document = loadFileFromSDCard(path);

        if (mBluetoothGatt == null) return;

        bleState = BluetoothProfile.STATE_CONNECTED;
        isSucceed = 0;
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (progress!=null){
                        progress.dfuStarting();
                    }

                    // The whole transfer runs synchronously here, so the six-second wait below
                    // starts only after the last data frame and the query frame have been written.
                    start(hierarchicalGattCharList);

                    //每秒检查一次结果,6秒内没有结果就报失败
                    for (int i = 0; i < 6 ; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Any value set by succeed(), success or failure, or by a transfer that
                        // gave up, ends the wait without a callback from here.
                        if (isSucceed!=0){
                            break;
                        }

                        // The error is reported after the sixth one-second check finds no result,
                        // about six seconds after the transfer returned.
                        if (i==5 && progress!=null){
                            progress.dfuError("蓝牙断开");
                        }
                    }
                    // Clearing the reference lets the next start() launch a new worker and makes
                    // setBleState ignore later disconnects.
                    thread = null;
                }
            });
            thread.start();
        }
    }

    /**
     * Only 0, which is BluetoothProfile.STATE_DISCONNECTED, is stored, and only while a worker
     * exists; any other value is ignored, since start() itself sets the connected state.
     */
    public void setBleState(int bleState) {
        if (bleState==0 && thread!=null) {//升级过程中蓝牙断开,标记为断开状态
            this.bleState = bleState;
        }
    }

    /**
     * Sets the result the worker polls: 1 on success, 2 on failure; either value ends the wait
     * without the timeout error.
     */
    public void succeed(boolean isSuccess) {
        if (isSuccess) {
            this.isSucceed = 1;
        }else {
            this.isSucceed = 2;
        }
    }

    /**
     * 获取SD卡上的文件byte[]数据
     */
    private byte[] loadFileFromSDCard(File file) {
        // Storage is only checked for a mounted state; the file is read from the given File
        // wherever it lies, and null comes back when storage is unmounted or the read fails.
        String SDpath = getSDPath();
        if (SDpath != null) {
            byte[] bytes = getSDFile(file);
            if (bytes != null) {
                return bytes;
            }
        }
        return null;
    }

    /**
     * 得到SD卡目录
     */
    private static String getSDPath() {
        // 判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            // 获取根目录
            File sdDir = Environment.getExternalStorageDirectory();
            return sdDir.toString();
        }
        return null;
    }

    /**
     * 获取SD卡文件,转换byte[]数据
     */
    private byte[] getSDFile(File file) {
        BufferedInputStream inputStream = null;
        try {
            // Reads in 1024-byte chunks until read returns -1 and joins them into one array; an
            // empty file gives an empty array, not null, while an I/O error is printed and null
            // returned after the stream is closed in finally.
            byte[] buf = new byte[1024];
            byte[] buffer = null;
            inputStream = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int read = inputStream.read(buf);
                if (read < 0) {
                    break;
                }
                byteArrayOutputStream.write(buf, 0, read);
            }
            byteArrayOutputStream.flush();
            buffer = byteArrayOutputStream.toByteArray();
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 向OTA特征写入一帧全为5的指令
     */
    private boolean displayGattServices(ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharList) {
        // Returns false when the list is null or no characteristic matches; otherwise it returns
        // the result of writing the 20-byte frame.
        if (hierarchicalGattCharList != null) {
            BluetoothGattCharacteristic gattCharacteristic = getCharacteristicByUUID(hierarchicalGattCharList, "00002A39-0000-1000-8000-00805f9b34fb");
            if (gattCharacteristic != null) {
                byte[] value = new byte[20];
                for (int i = 0; i < 20; i++) {
                    value[i] = 5;
                }
                if (writeFrame(gattCharacteristic, value)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Walks the services in list order and each service's characteristics in order, returning the
     * first whose UUID string matches case-insensitively, or null when none does.
     */
    private BluetoothGattCharacteristic getCharacteristicByUUID(ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharList, String UUID) {
        for (int i = 0; i < hierarchicalGattCharList.size(); i++) {
            ArrayList<BluetoothGattCharacteristic> arrayList = hierarchicalGattCharList.get(i);
            for (int i1 = 0; i1 < arrayList.size(); i1++) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = arrayList.get(i1);
                String s = bluetoothGattCharacteristic.getUuid().toString();
                if (s.equalsIgnoreCase(UUID)) {
                    return bluetoothGattCharacteristic;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the worker thread started by start(...); each abort below calls dfuError and sets
     * isSucceed to 2, so the waiting loop ends at its first check instead of timing out.
     */
    private void start(ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharList) {
        // Without a readable file nothing is sent, and the wait for a result reports the failure.
        if (hierarchicalGattCharList != null && document != null) {

            BluetoothGattCharacteristic gattCharacteristic = getCharacteristicByUUID(hierarchicalGattCharList, "00002A39-0000-1000-8000-00805f9b34fb");

            if (gattCharacteristic != null) {
                // A 2048-byte block plus 4 zero bytes is 2052 bytes, exactly 9 payloads of 228, so
                // every block yields 9 frames. For example, a 5000-byte file gives number = 3 and
                // packetTotal = 27.
                int maxlen = 2048;    //最大长度
                int maxsend = 228;    //包长
                int number = document.length / maxlen + (document.length % maxlen == 0 ? 0 : 1); //最大文件长度包数

                int packetTotal = number * (maxlen / maxsend + (maxlen % maxsend == 0 ? 0 : 1));   //总共多少包

                int packetId = 0;//包id
                int errornumber = 0;  //记录发送错误的次数如果超过10则停止发送
                for (int i = 0; i < number; i++) //循环number包
                {
                    // A new array is zero-filled, so when the last block is shorter than 2048
                    // bytes the copy loop leaves its tail at zero; the four trailing bytes set
                    // below are zero for every block.
                    byte[] newdocument = new byte[maxlen + 4];
                    //最后一块不足maxlen时,剩余部分补0
                    for (int j = 0; j < newdocument.length - 4 && i * maxlen + j < document.length; j++) {
                        newdocument[j] = document[i * maxlen + j];
                    }
                    newdocument[newdocument.length - 1] = (byte) (0);
                    newdocument[newdocument.length - 2] = (byte) (0);
                    newdocument[newdocument.length - 3] = (byte) (0);
                    newdocument[newdocument.length - 4] = (byte) (0);

                    // Always 9 here: 2052 / 228 is 9 with no remainder, matching the per-block
                    // count used for packetTotal.
                    int value1 = newdocument.length / maxsend + (newdocument.length % maxsend == 0 ? 0 : 1);
                    for (int j = 0; j < value1; j++)   //循环value  1
                    {
                        // Each frame is 238 bytes: a 10-byte header, then 228 payload bytes from
                        // offset j * 228 of the padded block, so frame j = 8 ends exactly at byte
                        // 2052. Bytes 1-2 and 3-4 carry the frame id and total as big-endian
                        // 16-bit values, e.g. packetId 300 gives 0x01 and 0x2C, and only the low
                        // 16 bits of either are sent.
                        byte[] send = new byte[maxsend + 10];
                        send[0] = (byte) (5);                                                      //开头特征
                        send[1] = (byte) ((packetId & 0x0000FF00) >> 8);                           //当前包数
                        send[2] = (byte) (packetId);                                               //当前包数
                        send[3] = (byte) ((packetTotal & 0x0000FF00) >> 8);                        //总包数
                        send[4] = (byte) (packetTotal);                                            //总包数
                        send[5] = (byte) (0);
                        send[6] = (byte) (0);
                        send[7] = (byte) (0);
                        send[8] = (byte) (0);
                        send[9] = (byte) (0);

                        for (int k = 0; k < send.length - 10; k++) {
                            send[k + 10] = newdocument[j * maxsend + k];
                        }

                        if (progress != null) {
                            // Progress is reported before the write, so a retried frame reports
                            // the same 1-based number again.
                            progress.dfuProgress(packetId + 1, packetTotal);
                        }
                        System.out.println("TorvoRoSdk:发送总帧：" + packetId);

                        if (writeFrame(gattCharacteristic, send)) {
                            errornumber=0;
                        } else {
                            // bleState becomes disconnected only through setBleState(0) while the
                            // worker runs, so a failed write aborts at once on a known disconnect
                            // and is otherwise retried.
                            if (mBluetoothGatt == null || (bleState == BluetoothProfile.STATE_DISCONNECTED)) {//蓝牙断开
                                System.out.println("TorvoRoSdk:蓝牙断开：" + packetId);
                                if (progress != null) {
                                    progress.dfuError("蓝牙断开");
                                }
                                isSucceed = 2;
                                return;
                            }
                            // j-- and packetId-- cancel the increments below so the same frame is
                            // resent. errornumber resets after each successful write, so the limit
                            // counts consecutive failures and the eleventh one gives up.
                            if (errornumber < 10) {//重发当前帧,最多10次
                                errornumber++;
                                j--;
                                packetId--;
                            } else {
                                System.out.println("TorvoRoSdk:发送帧失败次数太多：" + packetId);
                                if (progress != null) {
                                    progress.dfuError("0");
                                }
                                isSucceed = 2;
                                return;
                            }
                        }
                        // With no aborts, frame ids run consecutively from 0 to packetTotal - 1
                        // across all blocks; the sleep below also follows a failed write, spacing
                        // out the retries.
                        packetId++;
                        try {
                            Thread.sleep(velocity);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //发送查询ota升级情况的指令..
                byte[] value = new byte[20];
                // The query frame is ten bytes of 5 followed by ten bytes of 6; its answer is not
                // read here, so after a successful write the result depends on succeed() being
                // called within the six-second wait.
                for (int i = 0; i < 10; i++) {
                    value[i] = 5;
                }
                for (int i = 0; i < 10; i++) {
                    value[i + 10] = 6;
                }

                System.out.println("TorvoRoSdk:查询ota升级情况");
                // Failing to send the query is reported the same way as a disconnect.
                if (!writeFrame(gattCharacteristic, value)) {
                    if (progress != null) {
                        progress.dfuError("蓝牙断开");
                    }
                    isSucceed = 2;
                }
            }
        }
    }


    /**
     * 写入一帧数据
     */
    public boolean writeFrame(BluetoothGattCharacteristic characteristic, byte[] frame) {
        // A true return only means the Android stack accepted the write request, not that the
        // device received the frame; setValue stores the frame on the characteristic object right
        // before each write.
        if (mBluetoothGatt != null && characteristic != null && frame != null) {
            characteristic.setValue(frame);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return false;
    }

    /**
     * Its callbacks run on the worker thread: dfuProgress gets the 1-based frame number and the
     * total frame count, and dfuError gets the disconnect text for a lost link, a failed query or
     * a timeout, or "0" when retries run out.
     */
    public interface Progress {
        //开始
        void dfuStarting();

        //进度
        void dfuProgress(int size, int total);

        //发生错误
        void dfuError(String message);
    }

}
