/*
 * Packs a day's data folders into one zip archive and finds archives waiting to be uploaded.
 * zipFile prunes empty folders, uses getNeedZipFile to pick a folder holding ".edx" files, gathers
 * every sibling folder sharing its first ten name characters, writes them through zipFiles into a
 * "HistoryData_" archive, and optionally deletes the sources. Folder scans go two levels down,
 * sort names and walk from the last name backwards, so the greatest name is checked first. When
 * today is given, digit-named folders and files whose number exceeds it are skipped for zipping,
 * and those not above it are kept from deletion.
 */
package com.dalmemex.upload;

import android.os.Environment;
import android.text.TextUtils;

import com.dalmemex.constant.CompareConstant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {
    private static final int BUFF_SIZE = 1024;

    /**
     * Returns the first ".zip" file found two levels below filePath, checking greatest names first
     * at both levels, or null if none exists.
     */
    public static File getNeedUploadFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                if (listFiles.length > 0) {
                    Arrays.sort(listFiles);
                }

                // Plain files at the first level return null from listFiles and are skipped.
                for(int i = listFiles.length - 1; i > -1; --i) {
                    File[] listFiles2 = listFiles[i].listFiles();
                    if (listFiles2 != null) {
                        if (listFiles2.length > 0) {
                            Arrays.sort(listFiles2);
                        }

                        for(int j = listFiles2.length - 1; j > -1; --j) {
                            File file2 = listFiles2[j];
                            if (file2.isFile() && file2.getName().endsWith(".zip")) {
                                return file2;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds the data folder under CompareConstant's base path; the two-argument overload uses the
     * external storage root instead.
     */
    public static String getDataPathByUid(String uid) {
        return CompareConstant.getFile_path() + "/.data/" + uid;
    }

    public static String getDataPathByUid(String uid,String path) {
        return Environment.getExternalStorageDirectory() +"/" + uid + "/.data/"+path;
    }

    /**
     * Synchronized on the class, so only one archive is built at a time; returns true only if an
     * archive was written.
     */
    public static synchronized boolean zipFile(String zipSourceDir, boolean deleteOld, String today) {
        deleteEmptyFile(zipSourceDir);

        File needZipFile = getNeedZipFile(new File(zipSourceDir),today);
        if (needZipFile == null) {
            return false;
        } else {
            // The chosen folder's name must have at least ten characters or substring throws; for
            // "123456789012" the group key is "1234567890".
            String ymd = needZipFile.getName().substring(0, 10);
            List<File> files = new ArrayList();
            List<File> deleteSourceFolds = new ArrayList();
            // The archive goes beside the chosen folder, named after that folder.
            File zipDestFile = new File(needZipFile.getParent() + File.separator + "HistoryData_" + needZipFile.getName() + ".zip");

            // Each child of a matching folder becomes a top-level zip entry; subfolders are
            // recursed by the private zipFile.
            for(File path : needZipFile.getParentFile().listFiles()) {
                if (path.isDirectory() && path.getName().indexOf(ymd) > -1) {
                    for(File file : path.listFiles()) {
                        files.add(file);
                    }

                    deleteSourceFolds.add(path);
                }
            }

            // When the matching folders are empty, no archive is created and false is returned.
            if (files.size() <= 0) {
                return false;
            } else {
                try {
                    zipFiles(files, zipDestFile);
                    // Deletion runs only after the archive was written; today is passed on so
                    // numbered files not above it survive.
                    if (deleteOld) {

                        for(File f : deleteSourceFolds) {
                            deleteDirectory(f.getAbsolutePath(),today);
                        }
                    }

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

    /**
     * A folder is deleted only if it is empty when checked, so a parent emptied by this pass
     * remains until the next call; every exception is swallowed.
     */
    public static void deleteEmptyFile(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) {
                return;
            }

            if (!f.isDirectory() || f.listFiles() == null) {
                return;
            }

            if (f.listFiles().length > 0) {
                for(File file : f.listFiles()) {
                    if (file.isDirectory()) {
                        deleteEmptyFile(file.getAbsolutePath());
                    }
                }
            } else {
                f.delete();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns the folder holding the first ".edx" file found, that is the greatest-named
     * qualifying second-level folder; today must parse as a long when given, or the exception
     * propagates.
     */
    public static File getNeedZipFile(File dataFolder,String today) {
        if (dataFolder.exists() && dataFolder.isDirectory()) {
            File[] listFiles = dataFolder.listFiles();
            if (listFiles != null) {
                if (listFiles.length > 0) {
                    Arrays.sort(listFiles);
                }

                for(int i = listFiles.length - 1; i > -1; --i) {
                    File[] listFiles2 = listFiles[i].listFiles();
                    if (listFiles2 != null) {
                        if (listFiles2.length > 0) {
                            Arrays.sort(listFiles2);
                        }

                        File[] array = listFiles2;
                        int j = listFiles2.length - 1;

                        for(;j > -1; --j) {

                            File file = array[j];
                            if(today != null){
                                // Only dated folders, named by digits alone, are compared with today.
                                if (file.isDirectory() && file.getName().matches("\\d+")) {
                                    // With today "20", folder "15" is searched and "25" is only
                                    // logged.
                                    if(Long.valueOf(file.getName())  <= Long.valueOf(today)){
                                        for(File ff : file.listFiles()) {
                                            if (ff.getName().endsWith(".edx")) {
                                                return ff.getParentFile();
                                            }
                                        }
                                    }else{
                                        System.out.println("= ZipFileUtil=: " + listFiles2[listFiles2.length -1].getPath()+"未压缩");
                                    }

                                }
                            }else{
                                // Without today, every second-level folder is searched regardless
                                // of its name.
                                if (file.isDirectory()) {
                                    for(File ff : file.listFiles()) {
                                        if (ff.getName().endsWith(".edx")) {
                                            return ff.getParentFile();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public static void zipFiles(List<File> resFileList, File zipFile) throws IOException {
        // A failed archive is closed and deleted, so no partial archive is left for upload.
        try (ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024))) {
            // Entries start with an empty root, so two grouped folders holding files of the same
            // name make ZipOutputStream throw a duplicate-entry ZipException and the archive is
            // deleted.
            for(File resFile : resFileList) {
                zipFile(resFile, zipout, "");
            }
        } catch (IOException e) {
            zipFile.delete();
            throw e;
        }
    }

    private static void zipFile(File resFile, ZipOutputStream zipout, String rootpath) throws IOException {
        // Joins parent path and name: an empty root gives "b.edx", root "a" gives "a/b.edx" on
        // Android.
        rootpath = rootpath + (rootpath.trim().length() == 0 ? "" : File.separator) + resFile.getName();
        if (!resFile.isDirectory()) {
            byte[] buffer = new byte[1024];
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(resFile), 1024)) {
                int realLength;
                // Copies in 1024-byte blocks into the current entry until read returns -1.
                for(zipout.putNextEntry(new ZipEntry(rootpath)); (realLength = in.read(buffer)) != -1; zipout.write(buffer, 0, realLength)) {
                }
            }
            zipout.flush();
            zipout.closeEntry();
        } else {
            // Empty folders add no entry, because only files create entries.
            File[] fileList = resFile.listFiles();

            for(File file : fileList) {
                zipFile(file, zipout, rootpath);
            }
        }

    }

    /**
     * Stops at the first child that cannot be removed and then leaves dirFile in place; a missing
     * path or non-folder returns false.
     */
    public static boolean deleteDirectory(String filePath,String today) {
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }

        File dirFile = new File(filePath);
        if (dirFile.exists() && dirFile.isDirectory()) {
            boolean flag = true;
            File[] files = dirFile.listFiles();
            if (files == null) {
                return false;
            } else {
                for(int i = 0; i < files.length; ++i) {
                    if (files[i].isFile()) {
                        // Going through the String overload applies the today rule, so one kept
                        // numbered file makes the whole folder deletion fail.
                        flag = deleteFile(files[i].getAbsolutePath(),today);
                        if (!flag) {
                            break;
                        }
                    } else {
                        flag = deleteDirectory(files[i].getAbsolutePath(),today);
                        if (!flag) {
                            break;
                        }
                    }
                }

                if (!flag) {
                    return false;
                } else {
                    return dirFile.delete();
                }
            }
        } else {
            return false;
        }
    }

    /**
     * An empty path counts as deleted. With today "20", a file named "15" is kept and false
     * returned, while "25" or "data.edx" (whose parse fails and is ignored) is deleted.
     */
    public static boolean deleteFile(String sPath,String today) {
        if (TextUtils.isEmpty(sPath)) {
            return true;
        } else {
            File file = new File(sPath);
            if(today != null){
                try{
                    if(Long.valueOf(file.getName())  <= Long.valueOf(today)){
                        System.out.println("= ZipFileUtil=: " + file.getPath()+"未删除");
                        return false;
                    }
                }catch (Exception e){
                }
            }
            return deleteFile(file,today);
        }
    }

    /**
     * Null throws, a missing file counts as deleted, and for a folder child results are ignored,
     * so the return reflects only whether the folder itself was removed.
     */
    public static boolean deleteFile(File file,String today) {
        if (file == null) {
            throw new NullPointerException("file is null");
        } else if (!file.exists()) {
            return true;
        } else if (file.isFile()) {
            return file.delete();
        } else if (!file.isDirectory()) {
            return false;
        } else {
            File[] files = file.listFiles();
            if (files == null) {
                return true;
            } else {

                for(File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        // Nested folders go back through the String overload, so the today rule is
                        // applied again at each level.
                        deleteFile(f.getAbsolutePath(),today);
                    }
                }

                return file.delete();
            }
        }
    }
}
