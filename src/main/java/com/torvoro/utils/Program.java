/*
 * Decodes byte packets from attached devices (ECG samples, acceleration, gyroscope, step counts,
 * firmware-update replies, cache lengths, record timestamps) into Java integers. It also builds
 * and creates the folders and file names for recorded data under the external-storage root, and
 * appends bytes, text and logs there. Most decoders are pure functions of their byte array; the
 * only shared decoder state is countInvalidTimes, which several ECG decoders reset. The path
 * helpers all hang off the cached storage root and the two cached paths built at class load, which
 * upDateSDTorvoRoDataPath rebuilds. recordOnCommand packs a 32-bit date-time word, and the
 * getRecordTime methods unpack it; offset, computed once at load, shifts Date values.
 */
package com.torvoro.utils;

import android.os.Environment;

import com.dalmemex.broadcastReceiver.FibretManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything here is static; the public constructor holds no state, so an instance adds nothing.
 */
public class Program {

    public static final String DATA_PATH = ".data";
    /**
     * Not final: upDateSDTorvoRoDataPath replaces it and rebuilds the cached paths that include
     * it.
     */
    public static String TORVORO_PATH = "yunYou";
    public static final String EDX_POSTFIX = ".edx";
    public static final String DATX_POSTFIX = ".datx";
    public static final String DAT_POSTFIX = ".dat";
    public static final String ECG_DATA = "ECGData";
    public static final String CECG_DATA = "ECGData_C";
    /**
     * Sentinel sample value above 32767, so it lies outside the signed 16-bit range that the
     * decoders here produce.
     */
    public static final int LOST_ECG_VALUE = 40000;
    /**
     * Placed into every slot of a block whose validity check fails. It is larger than any decoded
     * sample, so readers can tell it apart from real data.
     */
    public static final int INVALID_ECG_VALUE = 50000;
    /**
     * Shared by all callers. The ECG decoders set it back to zero, and nothing in this class
     * increases it.
     */
    public static int countInvalidTimes = 0;
    /**
     * 数字加速度x轴
     */
    public static final String ACCELERATION_X_DATA = "AccelerationX";
    /**
     * 数字加速度y轴
     */
    public static final String ACCELERATION_Y_DATA = "AccelerationY";
    /**
     * 数字加速度z轴
     */
    public static final String ACCELERATION_Z_DATA = "AccelerationZ";
    /**
     * 步数
     */
    public static final String STEP_CALORIES_DATA = "Step_Cal";
    public static final String ACCE_VECTOR_DATA = "Accel_Vector";
    public static final String INFO_CONFIG = "InfoConfig";
    public static final String MINUTE_FORMAT = "yyyyMMddHHmm";
    public static final String SECOND_FORMAT = "yyyyMMddHHmmss";
    public static final String TUMBLE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * Cache for the storage root. It is filled only once storage has been seen mounted.
     */
    private static String sdDirString = null;
    /**
     * Overwritten by every call to the two-argument getDataPathByMinute, so it always holds the
     * last call's values.
     */
    private static String dateString = null;
    private static String dataPath = null;
    /**
     * Built at class load. If storage is not mounted, getSDPath returns null and the path becomes
     * "null/yunYou" until upDateSDTorvoRoDataPath runs.
     */
    private static String sdTorvoroPath = getSDPath() + File.separator
            + Program.TORVORO_PATH;
    /**
     * Must stay below sdTorvoroPath. It reads that field through getSDTorvoRoPath, which would
     * still be null if this were initialized first.
     */
    private static String sdTorvoroDataPath = getSDTorvoRoPath()
            + File.separator + DATA_PATH;
    public static final String TEMP_PATH = "temp";
    public static final String IMAGE = "image";
    public static TimeZone timezone = null;
    /**
     * 北京时间和格林尼治时间的差值，
     */
    public static long offset = 0;
    public static final String LOG_PATH = "log";
    /**
     * Accepts exactly 11 digits: a three-character prefix from the alternatives (for example 13x,
     * 18x or 147) followed by eight digits.
     */
    public static final String checkMobile = "^((13[0-9])|(15[^4])|(18[0-9])|(17[0-8])|(147|145))\\d{8}$";

    static {
        // 获取本地时间与格林尼治时间的差值
        timezone = TimeZone.getDefault();
        // Raw offset of the default zone minus eight hours, in milliseconds and ignoring daylight
        // saving. For a UTC+8 device it is 0; for UTC+9 it is 3600000. It is computed once, so a
        // later change of the default zone is not seen.
        offset = timezone.getRawOffset() - (long) (1000 * 60 * 60 * 8);
    }

    public Program() {

    }

    /**
     * The first call with storage mounted caches the root, and later calls return it without
     * checking the state again. When storage is unmounted it returns null and caches nothing, so
     * the next call checks again.
     */
    public static String getSDPath() {
        if (sdDirString == null) {
            String sdcardState = Environment.getExternalStorageState();
            if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }
            sdDirString = Environment.getExternalStorageDirectory().toString();
        }
        return sdDirString;
    }

    /**
     * Appends the text with FileWriter in the default charset, creating missing parent folders
     * first. filePath must include a directory part, because the parent is used directly.
     */
    public static void writerFile(String filePath, String info) {
        try {
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileWriter writer = new FileWriter(filePath, true);
            writer.write(info);
            writer.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads seven signed big-endian 16-bit samples from bytes 5..18, so the array needs at least
     * 19 bytes. Each sample is divided by 1.15, and the int cast truncates toward zero: bytes
     * 0x04,0x00 give 1024 / 1.15 = 890.4, stored as 890.
     */
    public static int[] getECGValues(byte[] testData) {
        double a = 1.15;
        int[] results = new int[]{
                (int) (bytesToInt(testData[5], testData[6]) / a),
                (int) (bytesToInt(testData[7], testData[8]) / a),
                (int) (bytesToInt(testData[9], testData[10]) / a),
                (int) (bytesToInt(testData[11], testData[12]) / a),
                (int) (bytesToInt(testData[13], testData[14]) / a),
                (int) (bytesToInt(testData[15], testData[16]) / a),
                (int) (bytesToInt(testData[17], testData[18]) / a)};
        return results;
    }


    /**
     * Splits the buffer into 13-byte blocks: bytes 0..11 pack eight 12-bit values, three bytes per
     * pair, and byte 12 is a flag. Each block fills eight output slots.
     */
    public static int[] getECGValuesMILocal(byte[] testData) {
        // Integer division drops any tail shorter than 13 bytes; for example, 30 input bytes give
        // two blocks and 16 values.
        int length = testData.length / 13 * 8;
        int[] results = new int[length];
        countInvalidTimes = 0;
        for (int i = 0; i < length / 8; i++) {
            int i13 = 13 * i;
            // A flag byte of 0xFF marks the whole block invalid, and all eight slots get
            // INVALID_ECG_VALUE.
            if ((testData[i13 + 12] & 0xFF) != 0xFF) {
                // Even slots take the low nibble of the middle byte as bits 8..11 and the first
                // byte as bits 0..7; odd slots take the third byte as bits 4..11 and the middle
                // byte's high nibble as bits 0..3. The bitwise NOT turns a 12-bit v into -v-1, so
                // results lie in -4096..-1: bytes 0x34,0x12 give 0x234 = 564, stored as -565.
                results[i * 8] = ~((((testData[i13 + 1] << 8) & 0xF00) + (testData[i13] & 0xFF)));
                results[i * 8 + 1] = ~(((testData[i13 + 2] << 4) & 0xFF0) + ((testData[i13 + 1] >> 4) & 0xF));
                results[i * 8 + 2] = ~(((testData[i13 + 4] << 8) & 0xF00) + (testData[i13 + 3] & 0xFF));
                results[i * 8 + 3] = ~(((testData[i13 + 5] << 4) & 0xFF0) + ((testData[i13 + 4] >> 4) & 0xF));
                results[i * 8 + 4] = ~(((testData[i13 + 7] << 8) & 0xF00) + (testData[i13 + 6] & 0xFF));
                results[i * 8 + 5] = ~(((testData[i13 + 8] << 4) & 0xFF0) + ((testData[i13 + 7] >> 4) & 0xF));
                results[i * 8 + 6] = ~(((testData[i13 + 10] << 8) & 0xF00) + (testData[i13 + 9] & 0xFF));
                results[i * 8 + 7] = ~(((testData[i13 + 11] << 4) & 0xFF0) + ((testData[i13 + 10] >> 4) & 0xF));

            } else {
                results[i * 8] = INVALID_ECG_VALUE;
                results[i * 8 + 1] = INVALID_ECG_VALUE;
                results[i * 8 + 2] = INVALID_ECG_VALUE;
                results[i * 8 + 3] = INVALID_ECG_VALUE;
                results[i * 8 + 4] = INVALID_ECG_VALUE;
                results[i * 8 + 5] = INVALID_ECG_VALUE;
                results[i * 8 + 6] = INVALID_ECG_VALUE;
                results[i * 8 + 7] = INVALID_ECG_VALUE;
            }
        }
        return results;
    }

    /**
     * Same 12-bit unpacking as getECGValuesMILocal, for one 6-byte group giving four values. The
     * array needs at least 7 bytes because byte 6 decides validity.
     */
    public static int[] getECGValuesMI(byte[] testData) {
        int[] results = new int[4];
        // countInvalidTimes is reset only when the packet passes; an invalid packet leaves it
        // unchanged.
        if (isValidEcgMI(testData)) {
            countInvalidTimes = 0;
            results[0] = ~((((testData[1] << 8) & 0xF00) + (testData[0] & 0xFF)));
            results[1] = ~(((testData[2] << 4) & 0xFF0) + ((testData[1] >> 4) & 0xF));
            results[2] = ~((((testData[4] << 8) & 0xF00) + (testData[3] & 0xFF)));
            results[3] = ~(((testData[5] << 4) & 0xFF0) + ((testData[4] >> 4) & 0xF));
        } else {
            results[0] = INVALID_ECG_VALUE;
            results[1] = INVALID_ECG_VALUE;
            results[2] = INVALID_ECG_VALUE;
            results[3] = INVALID_ECG_VALUE;
        }
        return results;
    }

    /**
     * Unpacks twelve 12-bit values from bytes 0..17 with no validity check. Each NOT-ed value is
     * divided by 6.6 and truncated toward zero: -565 / 6.6 = -85.6, stored as -85.
     */
    public static int[] getECGValuesMILost(byte[] testData) {
        double a = 6.6;
        int[] results = new int[12];
        countInvalidTimes = 0;
        results[0] = (int) (~((((testData[1] << 8) & 0xF00) + (testData[0] & 0xFF))) / a);
        results[1] = (int) (~(((testData[2] << 4) & 0xFF0) + ((testData[1] >> 4) & 0xF)) / a);
        results[2] = (int) (~((((testData[4] << 8) & 0xF00) + (testData[3] & 0xFF))) / a);
        results[3] = (int) (~(((testData[5] << 4) & 0xFF0) + ((testData[4] >> 4) & 0xF)) / a);
        results[4] = (int) (~((((testData[7] << 8) & 0xF00) + (testData[6] & 0xFF))) / a);
        results[5] = (int) (~(((testData[8] << 4) & 0xFF0) + ((testData[7] >> 4) & 0xF)) / a);
        results[6] = (int) (~((((testData[10] << 8) & 0xF00) + (testData[9] & 0xFF))) / a);
        results[7] = (int) (~(((testData[11] << 4) & 0xFF0) + ((testData[10] >> 4) & 0xF)) / a);
        results[8] = (int) (~((((testData[13] << 8) & 0xF00) + (testData[12] & 0xFF))) / a);
        results[9] = (int) (~(((testData[14] << 4) & 0xFF0) + ((testData[13] >> 4) & 0xF)) / a);
        results[10] = (int) (~((((testData[16] << 8) & 0xF00) + (testData[15] & 0xFF))) / a);
        results[11] = (int) (~(((testData[17] << 4) & 0xFF0) + ((testData[16] >> 4) & 0xF)) / a);
        return results;
    }


    /**
     * Little-endian 32-bit count in bytes 0..3. The sum is int arithmetic, so a byte 3 of 0x80 or
     * more overflows to a negative result.
     */
    public static int getStepMI(byte[] testData) {
        return (testData[3] & 0xFF) * 256 * 256 * 256 + (testData[2] & 0xFF) * 256 * 256 + (testData[1] & 0xFF) * 256 + (testData[0] & 0xFF);
    }

    /**
     * Big-endian over four non-adjacent bytes: 7 is most significant, then 8, 18 and 19.
     */
    public static int getStepLp(byte[] testData) {
        return (testData[7] & 0xFF) * 256 * 256 * 256 + (testData[8] & 0xFF) * 256 * 256 + (testData[18] & 0xFF) * 256 + (testData[19] & 0xFF);
    }

    /**
     * Byte 7 is the high byte and byte 6 the low byte (little-endian). The NOT binds tighter than
     * the multiply, so a raw 100 becomes -101 * 4 = -404.
     */
    public static int[] getAccelerationYDataMI(byte[] testData) {
        int[] results = new int[1];
        results[0] = ~bytesToInt(testData[7], testData[6]) * 4;
        return results;
    }

    /**
     * The Lp decoders read big-endian pairs (high byte first). Only the Y axis is inverted with
     * NOT, and none is scaled by 4.
     */
    public static int[] getAccelerationYDataLp(byte[] testData) {
        int[] results = new int[1];
        results[0] = ~bytesToInt(testData[3], testData[4]);
        return results;
    }

    /**
     * Little-endian signed pair, bytes 5 high and 4 low, scaled by 4 like the other MI axes.
     */
    public static int[] getAccelerationXDataMI(byte[] testData) {
        int[] results = new int[1];
        results[0] = bytesToInt(testData[5], testData[4]) * 4;
        return results;
    }

    public static int[] getAccelerationXDataLp(byte[] testData) {
        int[] results = new int[1];
        results[0] = bytesToInt(testData[1], testData[2]);
        return results;
    }

    public static int[] getAccelerationZDataLp(byte[] testData) {
        int[] results = new int[1];
        results[0] = bytesToInt(testData[5], testData[6]);
        return results;
    }

    /**
     * Little-endian signed pair, bytes 9 high and 8 low, scaled by 4.
     */
    public static int[] getAccelerationZDataMI(byte[] testData) {
        int[] results = new int[1];
        results[0] = bytesToInt(testData[9], testData[8]) * 4;

        return results;
    }

    /**
     * 陀螺仪数据
     */
    public static int[] getGronDataLp(byte[] testData) {
        // Three signed big-endian axes from bytes 9..14, two bytes each, unscaled.
        int[] result = new int[3];
        result[0] = bytesToInt(testData[9], testData[10]);
        result[1] = bytesToInt(testData[11], testData[12]);
        result[2] = bytesToInt(testData[13], testData[14]);
        return result;
    }

    /**
     * A frame starting with 0x5a must continue with 0x5a, 0x12. If byte 3 is 0x64 the count is in
     * bytes 17..18, otherwise in 9..10. Any other 0x5a frame yields 0, and a frame not starting
     * with 0x5a reads bytes 10..11.
     */
    public static int[] getStepCountData(byte[] dataRaw) {
        int results[] = new int[1];
        int head = dataRaw[0];
        if (head == 0x5a) {
            int head1 = dataRaw[0];
            if (head1 == 0x5a && dataRaw[1] == 0x5a && dataRaw[2] == 0x12) {
                if (dataRaw[3] == 0x64) {
                    results[0] = unsignedBytesToInt(dataRaw[17], dataRaw[18]);
                } else {
                    results[0] = unsignedBytesToInt(dataRaw[9], dataRaw[10]);
                }
            } else {
                results[0] = 0;
            }
        } else {
            results[0] = unsignedBytesToInt(dataRaw[10], dataRaw[11]);
        }
        return results;
    }

    /**
     * byteToInt gives each byte as 0..255, so the shifted sum is the big-endian pair as 0..65535
     * before the bit-15 branch.
     */
    public static int unsignedBytesToInt(byte x, byte y) {
        int ret = (byteToInt(x) << 8) + byteToInt(y);
        if ((ret & 0x8000) > 0) {
            int temp = ~(ret & 0x7fff);
            temp = temp + 0x01;
            ret = -temp;
        }
        return ret;
    }

    /**
     * Returns the byte as unsigned 0..255, the same value as x & 0xFF; for example, (byte) 0x90
     * gives 144.
     */
    public static int byteToInt(byte x) {
        int ret = (x & 0x80) > 0 ? (x & 0x7f) + 128 : x & 0x7f;
        return ret;
    }

    /**
     * Unpacks two 16-bit values from three bytes. The first value's high byte and the second
     * value's low byte are assembled by the restore0x80 and restore0x3F helpers, and the other two
     * bytes by restore0x03 and restore0x08.
     */
    public static int[] restore(byte b1, byte b2, byte b3) {
        // Bits 2..6 of b1 move to bits 0..4, and bit 7 of b1 stays as bit 7.
        byte a = (byte) (((b1 & 0x7C) >> 2) | (b1 & 0x80));
        // Bits 0..1 of b1 become bits 6..7, and bits 4..7 of b2 become bits 2..5; bits 0..1 of the
        // result are always 0.
        byte b = (byte) (((b1 & 0x03) << 6) | ((b2 & 0xF0) >> 2));
        // Bits 0..2 of b2 become bits 2..4, bit 3 of b2 becomes bit 7, and bits 6..7 of b3 become
        // bits 0..1.
        byte c = (byte) (((b2 & 0x07) << 2) | ((b2 & 0x08) << 4) | ((b3 & 0xC0) >> 6));
        // Bits 0..5 of b3 become bits 2..7; bits 0..1 are always 0.
        byte d = (byte) (((b3 & 0x3F) << 2));

        // Each pair is read as a signed big-endian 16-bit value, so a high byte with bit 7 set
        // gives a negative result.
        return new int[]{bytesToInt(a, b), bytesToInt(c, d)};
    }

    /**
     * The low-byte part of the second value from restore, alone.
     */
    public static byte restore0x3F(byte b3) {
        byte d = (byte) (((b3 & 0x3F) << 2));
        return d;
    }

    /**
     * Like the third byte in restore, but when bit 3 of b2 is set it fills bits 5..7 with ones
     * instead of setting only bit 7.
     */
    public static byte restore0x08(byte b2, byte b3) {
        byte c;
        if ((b2 & 0x08) << 4 > 0) {
            c = (byte) (((b2 & 0x07) << 2) | 0xE0 | (b3 & 0xC0) >> 6);
        } else {
            c = (byte) (((b2 & 0x07) << 2) | ((b2 & 0x08) << 4) | ((b3 & 0xC0) >> 6));
        }
        return c;
    }

    /**
     * The low-byte part of the first value from restore, alone.
     */
    public static byte restore0x03(byte b1, byte b2) {
        byte b = (byte) (((b1 & 0x03) << 6) | ((b2 & 0xF0) >> 2));
        return b;
    }

    /**
     * Like the first byte in restore, but when b1 is negative it fills bits 5..7 with ones rather
     * than only bit 7. In the other branch b1 & 0x80 is zero, so only the five field bits remain.
     */
    public static byte restore0x80(byte b1) {
        byte a;
        if ((b1 & 0x80) > 0) {
            a = (byte) (((b1 & 0x7C) >> 2) | 0xE0);
        } else {
            a = (byte) (((b1 & 0x7C) >> 2) | (b1 & 0x80));
        }
        return a;
    }


    /**
     * low must be within 0..255; higher bits would be ORed over the high byte. The short cast
     * keeps 16 bits as signed: high 0xFF, low 0x38 gives -200.
     */
    public static short accelbyteToInt(int high, int low) {
        short ret = (short) ((high << 8) | low);
        return ret;

    }

    /**
     * b1 goes to bits 24..31 and b2 to bits 16..23, and the arithmetic shift back by 16
     * sign-extends. So 0xFF,0xFE gives -2, while 0x01,0x00 gives 256.
     */
    public static int bytesToInt(byte b1, byte b2) {
        return ((b1 << 24 & 0xFF000000) | (b2 << 16 & 0x00FF0000)) >> 16;
    }

    /**
     * Same layout with a logical shift, so the result is 0..65535: 0xFF,0xFE gives 65534.
     */
    public static int bytesToIntUnsigned(byte b1, byte b2) {
        return ((b1 << 24 & 0xFF000000) | (b2 << 16 & 0x00FF0000)) >>> 16;
    }

    // byte & 0xff 即可转 unsigned int
    public static int convertByteToUnsignedInt(byte byteData) {
        int intData = 0;
        intData |= byteData & 0xFF;
        return intData;
    }

    /**
     * Formats both bytes as uppercase two-digit hex, each followed by a space; negative bytes
     * print as their unsigned value, so 0x0A and (byte) 0xFF give "0A FF ".
     */
    public static String bytesToInts(byte b1, byte b2) {
        byte[] buf = new byte[]{b1, b2};
        int n = buf.length;
        StringBuilder sb = new StringBuilder(3 * n);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", buf[i]));
        }
        return sb.toString();
    }

    public static String getSDTorvoRoPath() {
        return sdTorvoroPath;
    }

    public static String getSDTorvoRoImagePath() {
        return getSDTorvoRoPath() + File.separator + IMAGE;
    }

    public static String getSDTorvoRoDataPath() {
        return sdTorvoroDataPath;
    }

    /**
     * Both cached paths are rebuilt, sdTorvoroPath first. Assigning TORVORO_PATH alone would
     * leave them on the old folder.
     */
    public static void upDateSDTorvoRoDataPath(String libraryName) {
        TORVORO_PATH = libraryName;
        sdTorvoroPath = getSDPath() + File.separator + Program.TORVORO_PATH;
        sdTorvoroDataPath = getSDTorvoRoPath() + File.separator + DATA_PATH;
    }

    public static String getSDTorvoRoTempPath() {
        return getSDTorvoRoPath() + File.separator + TEMP_PATH;
    }

    /**
     * Builds <data>/<first 8 chars>/<dateTime>/<fileName>_<dateTime>.dat; the other overloads
     * differ only in the extension or an added user folder.
     */
    public static String getSDDataPathByDataType(String fileName,
                                                 String dateTime) {
        return getDataPathByMinute(dateTime) + File.separator + fileName + "_"
                + dateTime + DAT_POSTFIX;
    }

    public static String getSDDatXPathByDataType(String fileName,
                                                 String dateTime) {
        return getDataPathByMinute(dateTime) + File.separator + fileName + "_"
                + dateTime + DATX_POSTFIX;
    }

    public static String getSDDataPathByDataType(String fileName,
                                                 String dateTime, String userName) {
        return getDataPathByMinute(dateTime, userName) + File.separator
                + fileName + "_" + dateTime + DAT_POSTFIX;
    }

    /**
     * EDX file in the per-user minute folder; the four-argument overload adds "_<edxType>" before
     * the extension.
     */
    public static String getSDEDXPathByDataType(String fileName,
                                                String dateTime, String userName) {
        return getDataPathByMinute(dateTime, userName) + File.separator
                + fileName + "_" + dateTime + EDX_POSTFIX;
    }

    public static String getSDEDXPathByDataType(String fileName,
                                                String dateTime, String edxType, String userName) {
        return getDataPathByMinute(dateTime, userName) + File.separator
                + fileName + "_" + dateTime + "_" + edxType + EDX_POSTFIX;
    }

    /**
     * Unlike the minute-based helpers, this goes under <root>/<userName>, outside the .data
     * folder.
     */
    public static String getSDEDXPathByBlood(String fileName, String dateTime, String userName) {
        return getBloodDataPath(userName) + File.separator
                + fileName + "_" + dateTime + EDX_POSTFIX;
    }

    public static String getSDDatXPathByDataType(String fileName,
                                                 String dateTime, String userName) {
        return getDataPathByMinute(dateTime, userName) + File.separator
                + fileName + "_" + dateTime + DATX_POSTFIX;
    }

    /**
     * These create helpers ignore mkdirs' result, so a folder that could not be made is not
     * reported.
     */
    public static void createSDTorvoRoDir() {
        File dir = new File(getSDTorvoRoPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    public static void createSDTorvoRoImageDir() {
        File dir = new File(getSDTorvoRoImagePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    public static void createSDTorvoRoDataDir() {
        File dir = new File(getSDTorvoRoDataPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * dateTime is expected in MINUTE_FORMAT; its first eight characters (yyyyMMdd) name the day
     * folder. A string shorter than 8 characters throws StringIndexOutOfBoundsException.
     */
    public static String getDataPathByMinute(String dateTime) {
        String date = dateTime.substring(0, 8);
        return getSDTorvoRoDataPath() + File.separator + date
                + File.separator + dateTime;
    }

    /**
     * Gives <data>/<username>/<yyyyMMdd>/<dateTime>, and also stores the pieces in the static
     * fields dateString and dataPath.
     */
    public static String getDataPathByMinute(String dateTime, String username) {
        dateString = dateTime.substring(0, 8);
        dataPath = getSDTorvoRoDataPath() + File.separator + username
                + File.separator + dateString + File.separator + dateTime;
        return dataPath;
    }

    /**
     * Per-user folder under the .data path.
     */
    public static String getDataPathByUid(String username) {
        return getSDTorvoRoDataPath() + File.separator + username;
    }

    // 存储log日志
    public static void logToSDCard(String log, String logName) {
        // Nothing is written if the log, the name or the storage root is null; logName is taken
        // relative to the storage root.
        String sdCardRoot = getSDPath();
        if (log != null && logName != null && sdCardRoot != null) {
            String filePath = sdCardRoot + File.separator + logName;
            writerFile(filePath, log);
        }
    }

    /**
     * Boxed arguments are unboxed, so a null Byte throws. d1 is sign-extended before the shift,
     * and the short cast gives a signed big-endian value: 0xFF,0x9C gives -100.
     */
    public static short resistanceByte(Byte d1, Byte d2) {
        return (short) ((d1 << 8) | (d2 & 0xFF));
    }


    /**
     * Unsigned big-endian pair, 0..65535.
     */
    public static int resistanceUnsignedByte(Byte d1, Byte d2) {
        return (d1 & 0xFF) * 256 + (d2 & 0xFF);
    }

    /**
     * Big-endian with d1 most significant. This is int arithmetic, so d1 of 0x80 or more gives a
     * negative result.
     */
    public static int resistanceUnsignedByte(Byte d1, Byte d2, Byte d3, Byte d4) {
        return (d1 & 0xFF) * 256 * 256 * 256 + (d2 & 0xFF) * 256 * 256 + (d3 & 0xFF) * 256 + (d4 & 0xFF);
    }

    /**
     * Formats with SECOND_FORMAT (yyyyMMddHHmmss) through DateUtilSDF.
     */
    public static String getSecondDataByDate(Date date) {
        return DateUtilSDF.format(date, SECOND_FORMAT);
    }

    public static String getSDTorvoroLogPath() {
        return getSDTorvoRoPath() + File.separator + LOG_PATH;
    }

    // 低字节在前
    public static byte[] int2bytes(long num) {
        // Only the low 32 bits of num are kept: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        byte[] byteNum = new byte[4];
        byteNum[0] = (byte) (num & 0xff);
        byteNum[1] = (byte) ((num >> 8) & 0xff);
        byteNum[2] = (byte) ((num >> 16) & 0xff);
        byteNum[3] = (byte) (num >>> 24);
        return byteNum;
    }

    /**
     * The last byte is skipped because isChecked compares the sum against it. Masking each step
     * keeps the running value below 511, and the result is the sum modulo 256: {0x01, 0x02, 0xFE,
     * x} gives 257 & 0xFF = 0x01. An empty array returns 0.
     */
    public static byte getCheckSum(byte[] data) {
        int result = 0;
        for (int i = 0; i < data.length - 1; i++) {
            result = (result & 0xFF) + (data[i] & 0xFF);
        }
        result = result & 0xFF;
        return (byte) result;
    }

    /**
     * Returns len as four bytes, least significant first, by repeated division: 300 gives highh 0,
     * hight 0, lowh 1, lowt 44, so {44, 1, 0, 0}.
     */
    public static byte[] getLength(int len) {
        byte highh, hight, lowh, lowt;
        highh = (byte) (len / (256 * 65536));
        hight = (byte) ((len - highh * 256 * 65536) / 65536);
        lowh = (byte) ((len - highh * 256 * 65536 - hight * 65536) / 256);
        lowt = (byte) ((len - highh * 256 * 65536 - hight * 65536 - lowh * 256));
        byte b[] = new byte[4];
        b[0] = lowt;
        b[1] = lowh;
        b[2] = hight;
        b[3] = highh;
        return b;
    }

    /**
     * Reverses int2bytes: src[0] is least significant. A src[3] of 0x80 or more overflows the int
     * sum to a negative value.
     */
    public static int fbytesToInt(byte[] src) {
        return convertByteToUnsignedInt(src[3]) * 256 * 256 * 256
                + convertByteToUnsignedInt(src[2]) * 256 * 256
                + convertByteToUnsignedInt(src[1]) * 256
                + convertByteToUnsignedInt(src[0]);
    }

    /**
     * Byte 0 is read before any length check, so an empty array throws instead of returning false.
     * Both branches require exactly 20 bytes.
     */
    public static boolean isValidEcg(byte[] dataBytes) {

        // Compared as a signed int; 0x5a is positive, so the comparison works without masking.
        int head = dataBytes[0];
        if (head == 0x5a) {
            if (dataBytes.length != 20) {
                return false;
            }
            // 判断RIN标志位
            byte merge1 = dataBytes[19];
            // The two masks together test the low nibble of byte 19, and any set bit there rejects
            // the packet.
            if ((merge1 & 0x03) != 0 || (merge1 & 0x0C) != 0) {
                return false;
            }
        } else {
            if (dataBytes.length != 20) {
                return false;
            }

            // 判断RIN标志位
            byte merge1 = (byte) ((dataBytes[0] & 0x0F) + 0xC0);
            // Adding 0xC0 leaves the low nibble untouched, so this rejects any packet whose byte 0
            // has a non-zero low nibble: 0x30 passes, 0x31 fails.
            if ((merge1 & 0x03) != 0 || (merge1 & 0x0C) != 0) {
                return false;
            }
        }

        return true;
    }

    public static boolean isValidEcgMI(byte[] dataBytes) {
        // 判断RIN标志位
        byte merge1 = dataBytes[6];
        // Valid only when byte 6 is exactly zero; the array needs at least 7 bytes.
        if (merge1 == 0) {
            return true;
        }
        return false;
    }

    public static boolean isValidEcgLapatch(byte[] dataBytes) {
        // The (byte) cast is needed because bytes are signed; without it 0x83 is 131, which no
        // byte can equal.
        return !(dataBytes[0] == (byte) 0x83);
    }

    /**
     * Only these four exact strings count as empty; two spaces or a tab return false. The result
     * is a boxed Boolean.
     */
    public static Boolean isEmpty(String string) {
        if (string == null || "".equals(string) || " ".equals(string) || "null".equals(string)) {
            return true;
        }
        return false;
    }

    public static String getBloodDataPath(String userName) {
        return getSDTorvoRoPath() + File.separator + userName;
    }

    /**
     * Fixed name SpO2_<dateTime>.edx in the per-user folder beside getSDEDXPathByBlood's files.
     */
    public static String getSDEDXPathBySpO2(String dateTime, String userName) {
        return getBloodDataPath(userName) + File.separator
                + "SpO2_" + dateTime + EDX_POSTFIX;
    }

    /**
     * The last byte is the checksum: true when it equals getCheckSum of the bytes before it. An
     * empty array throws on the index -1.
     */
    public static boolean isChecked(byte[] receive) {
        byte checkSum = getCheckSum(receive);
        if (checkSum == receive[receive.length - 1]) {
            return true;
        }
        return false;
    }

    public static String createSPFilePath() {
        // One path per second under <root>/LocalData; two calls in the same second give the same
        // path.
        return getSDTorvoRoPath() + File.separator + "LocalData" + File.separator + DateUtilSDF.format(new Date(), SECOND_FORMAT);
    }

    /**
     * isPC picks between six signed big-endian samples from bytes 0..11, each divided by 1.15 and
     * truncated, and six INVALID_ECG_VALUE slots.
     */
    public static int[] getECGValuesForLapatch8X(byte[] testData, boolean isPC) {
        double a = 1.15;
        int[] results;
        if (isPC) {
            results = new int[6];
            results[0] = (int) (bytesToInt(testData[0], testData[1]) / a);
            results[1] = (int) (bytesToInt(testData[2], testData[3]) / a);
            results[2] = (int) (bytesToInt(testData[4], testData[5]) / a);
            results[3] = (int) (bytesToInt(testData[6], testData[7]) / a);
            results[4] = (int) (bytesToInt(testData[8], testData[9]) / a);
            results[5] = (int) (bytesToInt(testData[10], testData[11]) / a);
        } else {
            results = new int[6];
            results[0] = INVALID_ECG_VALUE;
            results[1] = INVALID_ECG_VALUE;
            results[2] = INVALID_ECG_VALUE;
            results[3] = INVALID_ECG_VALUE;
            results[4] = INVALID_ECG_VALUE;
            results[5] = INVALID_ECG_VALUE;
        }
        return results;
    }

    /**
     * Writes nothing if any argument is null. The target folder is created before the storage
     * check, so it may be made even when nothing is then written.
     */
    public static void writeFileToAssignLocation(byte[] data, String path, String fileName) {
        if (data != null && path != null && fileName != null) {
            File filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            // Writing still requires mounted storage, even though path is given in full by the
            // caller.
            String sdCardRoot = getSDPath();
            if (sdCardRoot != null) {
                // Names containing "INF" are appended as text, decoded with the default charset,
                // plus a newline. All other names are appended as raw bytes.
                if (fileName.contains("INF")) {
                    String filePathName = path + File.separator + fileName;
                    writerFile(filePathName, new String(data).concat("\n"));
                } else {
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        File file = new File(path + File.separator + fileName);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // Opened in append mode, so repeated calls grow the file rather than
                        // replace it.
                        fos = new FileOutputStream(file, true);
                        bos = new BufferedOutputStream(fos);
                        bos.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Flush and close failures are ignored. The buffered stream is closed
                        // before the file stream it wraps.
                        if (fos != null && bos != null) {
                            try {
                                bos.flush();
                            } catch (IOException e) {
                            }
                            try {
                                bos.close();
                            } catch (IOException e) {
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * arr[0] holds bit 7 and arr[7] holds bit 0: 0x05 gives {0,0,0,0,0,1,0,1}.
     */
    public static byte[] getBitArray(byte val) {
        byte[] arr = new byte[8];
        for (int i = 7; i >= 0; i--) {
            arr[i] = (byte) (val & 1);
            // The byte is widened, shifted with sign, and narrowed back; only the low bits read in
            // later passes matter, so negative bytes still split correctly.
            val >>= 1;
        }
        return arr;
    }

    /**
     * The pattern is compiled again on every call; a null mobile makes the matcher throw.
     */
    public static boolean checkMobile(String mobile) {
        Pattern pattern = Pattern.compile(checkMobile);
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    /**
     * Deletes the direct children of <root>/ScreenRecord only. File.delete does not remove a
     * non-empty subfolder, and its result is ignored.
     */
    public static void clearRecorderFile() {
        File file = new File(Program.getSDTorvoRoPath() + File.separator
                + "ScreenRecord" + File.separator);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Looks one level deep: top-level files and files inside each subfolder are deleted when their
     * name contains "Filter" or "HeartRate". Deeper levels are not visited.
     */
    public static void clearFile(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File tempFile = files[i];
                    if (tempFile.isDirectory()) {
                        File[] datFiles = tempFile.listFiles();
                        if (datFiles != null) {
                            for (int j = 0; j < datFiles.length; j++) {
                                File datFile = datFiles[j];
                                if (datFile.getName().contains("Filter")
                                        || datFile.getName().contains("HeartRate")) {
                                    datFile.delete();
                                }
                            }
                        } else {
                            // This branch runs only when listing the subfolder returns null, and
                            // then it tries to delete the entry itself.
                            tempFile.delete();
                        }

                    } else {
                        if (tempFile.getName().contains("Filter")
                                || tempFile.getName().contains("HeartRate")) {
                            tempFile.delete();
                        }
                    }

                }
            }
        }
    }

    // 把 yyyyMMddHHmmss 时间按 getRecordTime 的位布局打包
    public static byte[] recordOnCommand(String time, int seq) {
        // time must be yyyyMMddHHmmss with at least 14 characters; only the last two digits of the
        // year are used.
        int year = Integer.parseInt(time.substring(2, 4));
        int month = Integer.parseInt(time.substring(4, 6));
        int day = Integer.parseInt(time.substring(6, 8));
        int hour = Integer.parseInt(time.substring(8, 10));
        int minute = Integer.parseInt(time.substring(10, 12));
        int second = Integer.parseInt(time.substring(12, 14));
        // Packs the fields into one int: second in bits 0..5, minute 6..11, hour 12..16, day
        // 17..21, month 22..25, year 26..31. This is the layout getRecordTime unpacks, and the
        // word is then stored low byte first. For example, minute 15 and second 30 give low bits
        // 15 << 6 | 30 = 990.
        return int2bytes(second | ((byte) year << 26
                | ((byte) month & 0xff) << 22 | ((byte) day & 0xff) << 17 | ((byte) hour & 0xff) << 12
                | ((byte) minute & 0xff) << 6));
    }

    /**
     * "*" also matches the empty string, so "" returns true; signs and spaces fail.
     */
    public static boolean isValidInt(String sSrc) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(sSrc);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Needs at least one digit and, when a dot is present, digits on both sides: "1.5" passes,
     * while "1." and ".5" fail.
     */
    public static boolean isValidDouble(String sSrc) {
        Pattern pattern = Pattern.compile("[0-9]+(\\.[0-9]+)?");
        Matcher isNum = pattern.matcher(sSrc);
        return isNum.matches();
    }

    /**
     * True only for the exact six-byte prefix in the comment; extra trailing bytes are ignored.
     * The array needs at least 6 bytes.
     */
    public static boolean checkUpdateReady(byte[] result) {
        // 5A 5A 01 00 01 01

        if (result[0] == 0x5a && result[1] == 0x5a && result[2] == 0x01
                && result[3] == 0x00 && result[4] == 0x01 && result[5] == 0x01) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Lowest bit of byte 4, returned as 0 or 1.
     */
    public static int getOffState(byte[] result) {
        return result[4] & 0x1;
    }

    /**
     * Same prefix test as checkUpdateReady, with 0x02 in bytes 4 and 5.
     */
    public static boolean checkUpdateBattery(byte[] result) {
        // 5A 5A 01 00 02 02

        if (result[0] == 0x5a && result[1] == 0x5a && result[2] == 0x01
                && result[3] == 0x00 && result[4] == 0x02 && result[5] == 0x02) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same prefix test as checkUpdateReady, with 0x03 in bytes 4 and 5.
     */
    public static boolean checkUpdateFinish(byte[] result) {
        // 5A 5A 01 00 03 03

        if (result[0] == 0x5a && result[1] == 0x5a && result[2] == 0x01
                && result[3] == 0x00 && result[4] == 0x03 && result[5] == 0x03) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches a four-byte prefix; the sequence number that follows is read by getLostSeq.
     */
    public static boolean checkUpdateLost(byte[] result) {
        // 5A 5A 21 20

        if (result[0] == 0x5a && result[1] == 0x5a && result[2] == 0x21
                && result[3] == 0x20) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bytes 4..5 read as a signed big-endian value, so 0xFF,0xFF gives -1.
     */
    public static int getLostSeq(byte[] result) {
        return Program.bytesToInt(result[4], result[5]);
    }

    /**
     * Little-endian 32-bit value in bytes 5..8. The 256L factors make the top byte's product a
     * long, so values of 2^31 and above stay positive.
     */
    public static long getCacheLength(byte[] result) {
        // The lower terms stay int; their largest sum, 255 * 65536 + 255 * 256 + 255, fits without
        // overflow.
        return (result[8] & 0xFF) * 256L * 256L * 256L
                + (result[7] & 0xFF) * 256 * 256
                + (result[6] & 0xFF) * 256 + (result[5] & 0XFF);
    }

    /**
     * Same little-endian layout, in bytes 9..12.
     */
    public static long getCacheXYZLength(byte[] result) {
        return (result[12] & 0xFF) * 256L * 256L * 256L
                + (result[11] & 0xFF) * 256 * 256
                + (result[10] & 0xFF) * 256 + (result[9] & 0XFF);
    }

    /**
     * Unsigned little-endian 16-bit value in bytes 13..14.
     */
    public static int getCacheVolLength(byte[] result) {
        return (result[14] & 0xFF) * 256 + (result[13] & 0XFF);
    }

    /**
     * Same layout as getCacheLength, for the longer reply, in bytes 24..27.
     */
    public static long getCache11Length(byte[] result) {
        return (result[27] & 0xFF) * 256L * 256L * 256L
                + (result[26] & 0xFF) * 256 * 256
                + (result[25] & 0xFF) * 256 + (result[24] & 0XFF);
    }

    /**
     * Little-endian 32-bit value in bytes 32..35.
     */
    public static long getCacheXYZ11Length(byte[] result) {
        return (result[35] & 0xFF) * 256L * 256L * 256L
                + (result[34] & 0xFF) * 256 * 256
                + (result[33] & 0xFF) * 256 + (result[32] & 0XFF);
    }

    /**
     * Unsigned little-endian 16-bit value in bytes 36..37.
     */
    public static int getCacheVol11Length(byte[] result) {
        return (result[37] & 0xFF) * 256 + (result[36] & 0XFF);
    }

    /**
     * Takes the packed word from the four bytes before the last one, least significant first. With
     * a 20-byte array, bytes 15..18 are used and byte 19 is skipped.
     */
    public static String getRecordTime2(byte[] data) {

        int time = (data[data.length - 2] & 0xFF) * 256 * 256 * 256 + (data[data.length - 3] & 0xFF) * 256 * 256 + (data[data.length - 4] & 0xFF) * 256 + (data[data.length - 5] & 0xFF);

        // Each field is isolated by shifting its top bit to bit 31 and then shifting right
        // logically: month sits in bits 22..25, so << 6 then >>> 28 leaves those four bits. The &
        // 0xFF has no further effect.
        int year = (time >>> 26) & 0Xff;
        int month = ((time << 6) >>> 28) & 0Xff;
        int day = ((time << 10) >>> 27) & 0Xff;
        int hour = ((time << 15) >>> 27) & 0Xff;
        int minute = ((time << 20) >>> 26) & 0Xff;
        int second = ((time << 26) >>> 26) & 0Xff;
        if (FibretManager.isDebug) {
            System.out.println("record time : " + time + "  " + year + "年" + month
                    + "月" + day + "日" + hour + "时" + minute + "分" + second);
        }
        // Builds yyyyMMddHHmm by prefixing "20" to the year and padding each later field to two
        // digits; the seconds are decoded but not included.
        String timeString = "20" + year;
        if (month < 10) {
            timeString = timeString + "0" + month;
        } else {
            timeString = timeString + month;
        }
        if (day < 10) {
            timeString = timeString + "0" + day;
        } else {
            timeString = timeString + day;
        }
        if (hour < 10) {
            timeString = timeString + "0" + hour;
        } else {
            timeString = timeString + hour;
        }
        if (minute < 10) {
            timeString = timeString + "0" + minute;
        } else {
            timeString = timeString + minute;
        }

        return timeString;
    }

    /**
     * Same decoding as getRecordTime2, with the packed word in bytes 6..9, least significant
     * first.
     */
    public static String getRecordTime11(byte[] data) {

        int time = (data[9] & 0xFF) * 256 * 256 * 256 + (data[8] & 0xFF) * 256 * 256 + (data[7] & 0xFF) * 256 + (data[6] & 0xFF);

        int year = (time >>> 26) & 0Xff;
        int month = ((time << 6) >>> 28) & 0Xff;
        int day = ((time << 10) >>> 27) & 0Xff;
        int hour = ((time << 15) >>> 27) & 0Xff;
        int minute = ((time << 20) >>> 26) & 0Xff;
        int second = ((time << 26) >>> 26) & 0Xff;
        if (FibretManager.isDebug) {
            System.out.println("record time : " + time + "  " + year + "年" + month
                    + "月" + day + "日" + hour + "时" + minute + "分" + second);
        }
        String timeString = "20" + year;
        if (month < 10) {
            timeString = timeString + "0" + month;
        } else {
            timeString = timeString + month;
        }
        if (day < 10) {
            timeString = timeString + "0" + day;
        } else {
            timeString = timeString + day;
        }
        if (hour < 10) {
            timeString = timeString + "0" + hour;
        } else {
            timeString = timeString + hour;
        }
        if (minute < 10) {
            timeString = timeString + "0" + minute;
        } else {
            timeString = timeString + minute;
        }

        return timeString;
    }

    public static String getRecordTime(byte[] data) {
        // Packed word in bytes 9..12, least significant first; the field layout matches what
        // recordOnCommand writes.
        int time = (data[12] & 0xFF) * 256 * 256 * 256 + (data[11] & 0xFF) * 256 * 256 + (data[10] & 0xFF) * 256 + (data[9] & 0xFF);
        int year = (time >>> 26) & 0Xff;
        int month = ((time << 6) >>> 28) & 0Xff;
        int day = ((time << 10) >>> 27) & 0Xff;
        int hour = ((time << 15) >>> 27) & 0Xff;
        int minute = ((time << 20) >>> 26) & 0Xff;
        int second = ((time << 26) >>> 26) & 0Xff;
        if (FibretManager.isDebug) {
            System.out.println("record time : " + time + "  " + year + "年" + month
                    + "月" + day + "日" + hour + "时" + minute + "分" + second);
        }
        String timeString = "20" + year;
        if (month < 10) {
            timeString = timeString + "0" + month;
        } else {
            timeString = timeString + month;
        }
        if (day < 10) {
            timeString = timeString + "0" + day;
        } else {
            timeString = timeString + day;
        }
        if (hour < 10) {
            timeString = timeString + "0" + hour;
        } else {
            timeString = timeString + hour;
        }
        if (minute < 10) {
            timeString = timeString + "0" + minute;
        } else {
            timeString = timeString + minute;
        }

        return timeString;
    }

    /**
     * Raw packed word from bytes 9..12, not split into fields. Bit 31 belongs to the year, so the
     * int can be negative.
     */
    public static int getRecordTimeI(byte[] data) {
        return (data[12] & 0xFF) * 256 * 256 * 256 + (data[11] & 0xFF) * 256 * 256 + (data[10] & 0xFF) * 256 + (data[9] & 0xFF);
    }

    /**
     * Raw packed word from bytes 6..9.
     */
    public static int getRecordTime11I(byte[] data) {
        return (data[9] & 0xFF) * 256 * 256 * 256 + (data[8] & 0xFF) * 256 * 256 + (data[7] & 0xFF) * 256 + (data[6] & 0xFF);
    }

    /**
     * An index of 0 leaves the suffix off: time "T", seq 3 gives "T_3", while index 2 gives
     * "T_3_2".
     */
    public static String getEcgName(String time, int state, int index, int seq) {
        String name;
        if (index == 0) {
            name = time + "_" + seq;
        } else {
            name = time + "_" + seq + "_" + index;
        }
        return name;
    }

    public static String getInfoConfigName(String time, int seq) {
        String name;
        name = time + "_" + seq;
        return name;
    }

    /**
     * Subtracts offset, which is the zone's raw offset minus eight hours. On a UTC+0 device this
     * adds eight hours; on a UTC+8 device the time is unchanged.
     */
    public static Date coverToGTM8(Date date) {
        return new Date(date.getTime() - Program.offset);
    }

    /**
     * Always adds exactly eight hours, whatever the device zone.
     */
    public static Date timeZonecoverToGTM8(Date date) {
        return new Date(date.getTime() + (long) (1000 * 60 * 60 * 8));
    }

    /**
     * Maps three type codes to fixed file names and returns null for any other code. The "INF"
     * name is the one writeFileToAssignLocation appends as text.
     */
    public static String createSPFileName(int newType) {
        if (newType == 0xA267) {
            return "RKeXECG.INF";
        } else if (newType == 0xA268) {
            return "RKeXECG.DAT";
        } else if (newType == 0xA269) {
            return "RKeXPM.DAT";
        } else {
            return null;
        }
    }

    /**
     * Reads the low 16 bits as two's complement when bit 15 is set; otherwise num is returned
     * unchanged.
     */
    public static int toSigned16(int num) {
        if ((num & 0x8000) == 0x8000) {
            // Inverting and adding one gives the magnitude: 0xFFFE gives 1 + 1 = 2, returned as
            // -2.
            num = ~num & 0xFFFF;
            num = num + 0x01;
            num = -num;
        }
        return num;
    }

    /**
     * When bit 15 is set, this returns the inverted low 16 bits, which is non-negative: 0xFFFE
     * gives 1. Otherwise num is returned unchanged.
     */
    public static int onesComplement16(int num) {
        if ((num & 0x8000) == 0x8000) {
            num = ~num & 0xFFFF;
        }
        return num;
    }

}
