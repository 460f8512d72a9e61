/*
 * Collects upload file objects grouped by file name, building each one from either a List of
 * entries or an InfoConfigEntry according to the fileType prefix. Callers add entries, read the
 * list for a file name and remove it when done. Every map access goes through lockPool, and add
 * and removeFileList also hold the instance monitor. A null input, or one that no builder accepts,
 * is dropped without notice.
 */
package com.torvoro.utils;

import com.torvoro.data.InfoConfigEntry;
import com.torvoro.data.SDUtils;
import com.torvoro.data.UploadAcceVectorEntryFile;
import com.torvoro.data.UploadFile;
import com.torvoro.data.UploadInfoConfigEntryFile;
import com.torvoro.data.UploadStepCaloriesEntryFile;
import com.torvoro.data.UploadValueEntryFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadFilePool {

    /**
     * Guards mPool; getFileList synchronizes only on this lock, so it is the lock that every map
     * access shares.
     */
    private Object lockPool = new Object();
    /**
     * Keyed by file name; each list keeps files in the order they were added, so one name can
     * gather several files.
     */
    private Map<String, List<UploadFile>> mPool = new HashMap<String, List<UploadFile>>();
    
    public synchronized void add(String sourceId, String fileType,
            String fileName, Object obj) {
        synchronized (lockPool) {

            if (obj == null)
                return;

            UploadFile file = null;

            // For a List, the file name is first logged to the SD card log, and fileType then
            // picks the file class.
            if (obj instanceof List) {
            SDUtils.logToSDCard(fileName + "\n", SDUtils.TimeLogTest, true);

                file = createUploadFile(sourceId, fileType, fileName,
                        (List) obj);

            } else if (obj instanceof InfoConfigEntry) {
                file = createUploadFile(sourceId, fileType, fileName,
                        (InfoConfigEntry) obj);
            }

            // A null file here comes from an unknown object type, a null fileType, or an
            // InfoConfigEntry whose type does not start with InfoConfig.
            if (file == null)
                return;

            // For example, two adds with fileName "a" leave mPool.get("a") holding two files, with
            // the first one added at index 0.
            List<UploadFile> list = mPool.get(fileName);
            if (list == null) {
                list = new ArrayList<UploadFile>();
                list.add(file);
                mPool.put(fileName, list);
            } else {
                list.add(file);
            }
        }
    }
    /**
     * Unlike the other add, a List here always becomes an UploadAcceVectorEntryFile carrying
     * fileNameType, whatever fileType is, with no null check on it.
     */
    public synchronized void add(String sourceId, String fileType,
            String fileName,String fileNameType, Object obj) {
        synchronized (lockPool) {

            if (obj == null)
                return;

            UploadFile file = null;

            if (obj instanceof List) {

                SDUtils.logToSDCard(fileName + "\n", SDUtils.TimeLogTest, true);

                file = new UploadAcceVectorEntryFile(sourceId, fileType, fileName, fileNameType,(List) obj);

            } else if (obj instanceof InfoConfigEntry) {
                
                file = createUploadFile(sourceId, fileType, fileName,
                        (InfoConfigEntry) obj);
            }

            if (file == null)
                return;

            List<UploadFile> list = mPool.get(fileName);
            if (list == null) {
                list = new ArrayList<UploadFile>();
                list.add(file);
                mPool.put(fileName, list);
            } else {
                list.add(file);
            }
        }
    }

    public synchronized void removeFileList(String key) {
        synchronized (lockPool) {
            mPool.remove(key);
        }
    }

    /**
     * Returns the list held in the pool itself, or null if nothing was added under key; the lock
     * is released on return, so the caller's later use of the list happens outside it.
     */
    public List<UploadFile> getFileList(String key) {
        synchronized (lockPool) {
            return mPool.get(key);
        }
    }

    private UploadFile createUploadFile(String sourceId, String fileType,
            String fileName, List obj) {

        if (fileType == null)
            return null;

        // Prefixes are checked in order: Step_Cal, then Accel_Vector, and any other non-null type
        // falls back to UploadValueEntryFile. For example, "Accel_Vector_x" gives an
        // UploadAcceVectorEntryFile.
        if (fileType.startsWith("Step_Cal"))
            return new UploadStepCaloriesEntryFile(sourceId, fileType,
                    fileName, obj);

        if (fileType.startsWith("Accel_Vector"))
            return new UploadAcceVectorEntryFile(sourceId, fileType, fileName,
                    obj);

        return new UploadValueEntryFile(sourceId, fileType, fileName, obj);
    }


    private UploadFile createUploadFile(String sourceId, String fileType,
            String fileName, InfoConfigEntry obj) {

        if (fileType == null)
            return null;

        // Only types starting with InfoConfig produce a file; any other type returns null, and add
        // then discards the entry.
        if (fileType.startsWith("InfoConfig"))
            return new UploadInfoConfigEntryFile(sourceId, fileType, fileName,
                    obj);

        return null;
    }
}
