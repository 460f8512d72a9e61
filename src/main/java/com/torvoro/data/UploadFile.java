/*
 * Base for upload payloads. Subclasses supply bytes through getBytes and set uid, dataType and the
 * minute strings. From those strings this class derives the upload name and the local file path,
 * then writes the bytes to that path. The extra time in oldMinuteData is included only when it is
 * non-null and non-empty.
 */
package com.torvoro.data;

import com.torvoro.utils.Program;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class UploadFile {
    protected String uid;
    protected String dataType;
    /**
     * 文件的时间
     */
    protected String minuteData;
    /**
     * 丢包的时间
     */
    protected String oldMinuteData;

    protected byte[] bytesData = null;

    /**
     * 获取用户id
     */
    public String getUid() {
        return uid;
    }

    /**
     * 获取上传的文件名字
     */
    public String getName() {

        // With dataType "x", minuteData "m" and oldMinuteData "o" the name is "x_m_o.edx"; with a
        // null or empty old time it is "x_m.edx".
        if (oldMinuteData != null && (!oldMinuteData.equals("")))
            return dataType + "_" + minuteData + "_" + oldMinuteData + ".edx";
        else
            return dataType + "_" + minuteData + ".edx";
    }

    public abstract byte[] getBytes();

    /**
     * 保存到本地文件
     *
     * @return 保存的文件路径, 失败时返回空串
     */
    public String saveToFile() {
        //保存到目录"文件路径"
        byte[] bytes = getBytes();
        // A null payload, as when encoding fails, returns "" before any folder is created.
        if (bytes == null) {
            return "";
        }
        // The minute and user directory is created before the file path is resolved.
        String path = Program.getDataPathByMinute(minuteData, uid);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        //保存到文件"文件路径"
        String ecgPath = "";
        // Applies the same null-or-empty rule as getName to choose the path overload.
        if (oldMinuteData != null && (!oldMinuteData.equals("")))
            ecgPath = Program.getSDEDXPathByDataType(dataType, minuteData, oldMinuteData, uid);
        else
            ecgPath = Program.getSDEDXPathByDataType(dataType, minuteData, uid);

        File ecgFile = new File(ecgPath);
        if (!ecgFile.exists()) {
            try {
                // A failed createNewFile is only printed; the stream opened below then reports the
                // failure by returning "".
                ecgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        BufferedOutputStream bfos = null;
        try {
            // Opening without append overwrites any earlier content of the file.
            fos = new FileOutputStream(ecgPath);
            bfos = new BufferedOutputStream(fos);
            bfos.write(bytes);
            bfos.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return "";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "";
        } finally {
            if (bfos != null) {
                try {
                    // Closing the buffered stream also closes the underlying FileOutputStream.
                    bfos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a successful write; every failure path returns "".
        return ecgPath;
    }
}
