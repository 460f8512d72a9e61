/*
 * Reads, writes, measures and deletes files under the external storage root, and formats dates.
 * The helpers that take a relative name join it to getSDPath(). When storage is not mounted they
 * return null or 0, or do nothing. Most I/O failures are printed or silently swallowed instead of
 * thrown; only readFile(String, String) declares IOException. The date helpers share one
 * SimpleDateFormat per thread, because a single SimpleDateFormat instance must not be used by
 * several threads at once.
 */
package com.torvoro.data;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalmemex.broadcastReceiver.FibretManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SDUtils {

    /**
     * Path relative to the storage root, in the form logToSDCard and readFile(String) expect.
     */
    static public String INFORM_SERVICE = "Android/data/com.android.BodyCode/InformService.txt";
    static public String TimeLogTest = "TimeLog.txt";
    /**
     * pDate is the text to write and pFile a name relative to the storage root. A null argument or
     * unmounted storage makes the call a no-op.
     */
    public static void logToSDCard(String pDate, String pFile, boolean pIsAppend)
    {
        if (pDate == null || pFile == null)
            return;

        String path = SDUtils.getSDPath();
        if (path != null)
        {
            String pathFile = path + File.separator + pFile;

            SDUtils.writerFile(pathFile, pDate, pIsAppend);
        }
    }
    public static String getSDPath()
    {
        String sdDir = null;
        // Only the MEDIA_MOUNTED state counts, so a read-only mount also yields null.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist)
        {
            File sd = Environment.getExternalStorageDirectory();

            String path = sd.toString();
            sdDir = path;
        }
        return sdDir;
    }
    public static void writerFile(String filePath, String content, boolean isAppend)
    {
        try
        {
            // Takes the parent folder from the last "/" and creates it first, so FileWriter does
            // not fail on a missing directory; for example "root/logs/t.txt" gives "root/logs".
            File path = new File(filePath.substring(0, filePath.lastIndexOf("/")));
            if (!path.exists())
                path.mkdirs();

            // Try-with-resources closes the writer. With isAppend true the text is added at the
            // end; with false the file is truncated first.
            try (FileWriter writer = new FileWriter(filePath, isAppend))
            {
                writer.write(content);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    public static String readFile(String fileName)
    {
        if (FibretManager.isDebug) Log.v("SDUtils", "readFile =" + fileName);
        String content = null;
        try
        {
            String sdPath = getSDPath();
            if (sdPath != null)
            {

                String name = sdPath + File.separator + fileName;
                // Any exception, including IOException from the two-argument overload, is
                // swallowed. A read error therefore returns null, the same as a missing file or
                // unmounted storage.
                content = readFile(name, "utf-8");

            }
        }
        catch (Exception e)
        {
        }
        return content;
    }
    /**
     * 读取文本文件内容
     *
     * @param filePath
     *            要读取的文本文件
     * @param encoding
     *            文本文件打开的编码方式
     * @return 返回文本文件的内容
     */
    public static String readFile(String filePath, String encoding) throws IOException
    {
        // A null or empty path returns null instead of throwing.
        if (TextUtils.isEmpty(filePath))
        {
            return null;
        }
        if (TextUtils.isEmpty(encoding))
        {
            encoding = "utf-8";// 默认以utf-8形式
        }
        File myFile = new File(filePath);
        String encodedtext = "";
        StringBuilder text = new StringBuilder(encodedtext);
        // A missing path or a directory returns null, so callers cannot tell these cases from an
        // empty path.
        if (!myFile.isFile())
        {
            return null;
        }
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(myFile), encoding));
            String lineTxt = null;
            while ((lineTxt = br.readLine()) != null)
            {
                // Inserts CRLF before each line once the text is non-empty. The result has no
                // trailing newline, and leading blank lines vanish: "\n\nx\ny" becomes "x\r\ny".
                if (!text.toString().equals(""))
                {
                    text.append("\r\n");// 换行
                }
                text.append(lineTxt);// 每读取的一行追加到text字符串后面
            }
            return text.toString();
        }
        finally
        {
            // Close runs even when reading throws; a failed close is only printed, so the original
            // exception still propagates.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }
    public static long readFileLength(String fileName)
    {
        if (FibretManager.isDebug) Log.v("SDUtils", "readFile =" + fileName);
        long length = 0;
        try
        {
            String sdPath = getSDPath();
            if (sdPath != null)
            {
                // File.length() gives 0 for a missing file, so 0 can mean missing, empty or no
                // mounted storage.
                length = new File(sdPath + File.separator + fileName).length();


            }
        }
        catch (Exception e)
        {
        }
        return length;
    }
    public static void deleteFile(String fileName)
    {
        try
        {
            String sdPath = getSDPath();
            if (sdPath != null)
            {
                File file = new File(sdPath + File.separator + fileName);
                // The boolean result of delete is ignored, so a missing or locked file passes
                // silently.
                file.delete();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 读取SDcard上的文件
     *
     * @param name 文件名或完整路径
     */
    public static byte[] loadFileFromSDCard(String name)
    {
        {
            BufferedInputStream is = null;
            try
            {

                String path = null;
                if (getSDPath() != null)
                {

                    // A name that already starts with the storage root is used as a full path; any
                    // other name is treated as relative to the root.
                    if (name.startsWith(getSDPath()))
                    {
                        path = name;
                    } else
                    {
                        File sdcard = new File(getSDPath());
                        // Creates the root folder if it is absent before building the path.
                        if (!sdcard.exists())
                        {
                            sdcard.mkdirs();
                        }

                        path = sdcard.getAbsolutePath() + File.separator + name;
                    }

                } else
                {
                    return null;
                }

                byte[] readBytes = new byte[1024];
                int readedBytes;
                is = new BufferedInputStream(new FileInputStream(path));
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Copies the file in 1024-byte chunks until read returns -1, then returns the
                // whole content in one array.
                while ((readedBytes = is.read(readBytes)) >= 0)
                {
                    os.write(readBytes, 0, readedBytes);
                }
                os.flush();

                return os.toByteArray();

            }
            catch (FileNotFoundException ex)
            {
                ex.printStackTrace();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }

        }
        return null;
    }
    public static String getFileName(String pathAndFileName)
    {

        int start = pathAndFileName.lastIndexOf(File.separator);
        if (start != -1)
        {
            // The substring starts at the separator itself, so the result keeps it: "a/b.txt"
            // gives "/b.txt".
            return pathAndFileName.substring(start, pathAndFileName.length());

        } else
        {
            return pathAndFileName;
        }

    }
    /**
     *
     * 默认的日期时间格式化包含: 年,月,日, 时,分,秒
     *
     */
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 默认的日期时间格式化实例 线程安全的. 每一个实例只对应一个线程
     *
     */
    public static final ThreadLocal<SimpleDateFormat> defaultDateTimeFormat = new ThreadLocal<SimpleDateFormat>()
    {
        // Each thread gets its own formatter on its first get(), which avoids sharing one
        // SimpleDateFormat across threads.
        @Override
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
        }
    };



    public static Date coverToGTM8(Date date){
        // toadd is the local raw offset minus the GMT+8 raw offset, and subtracting it shifts the
        // instant. Formatting the result in the local zone then shows GMT+8 wall time: in UTC,
        // toadd is -8h and the date moves 8 hours later. Raw offsets ignore daylight saving.
        long toadd = TimeZone.getDefault().getRawOffset()-TimeZone.getTimeZone("GMT+8").getRawOffset();
        return new Date(date.getTime()-toadd);
    }

    public static String dateFormat(final Date date, final String pattern) {
        // Builds a fresh formatter on each call, so this needs no thread-local.
        return dateSimpleFormat(date, new SimpleDateFormat(pattern));
    }

    /**
     * 使用指定的格式化实例格式化日期.<br/>
     * <br/>
     *
     * @param date
     *            日期
     * @param df
     *            格式化实例, 线程安全的实例
     * @return 格式化后的字符串, 日期为空时返回空串
     */
    public static String dateSimpleFormat(final Date date, final SimpleDateFormat df) {
        // A null formatter falls back to the calling thread's default one, and a null date gives
        // "" rather than throwing.
        final SimpleDateFormat format = null == df ? defaultDateTimeFormat.get() : df;
        return null == date ? "" : format.format(date);
    }
}
