/*
 * Records a history read for one device, identified by its MAC string. It keeps a list of history
 * files plus one separately held current file. Each HistoryFile carries a name, a time, a maximum
 * length, a read length and a set of integers. Nothing here reads or parses data; callers fill and
 * update these holders.
 */
package com.torvoro.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * M3读历史分段实体
 */
public class ReadHistory3Entry {
    String deviceMac = "";
    List<HistoryFile> historyFiles = new ArrayList<>();
    /**
     * Unlike the list, which starts empty, this stays null until setHistoryFile is called.
     */
    HistoryFile historyFile;

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public List<HistoryFile> getHistoryFiles() {
        // Returns the live list rather than a copy, so callers that add to it change this entry.
        return historyFiles;
    }

    public void setHistoryFiles(List<HistoryFile> historyFiles) {
        this.historyFiles = historyFiles;
    }

    public HistoryFile getHistoryFile() {
        return historyFile;
    }

    public void setHistoryFile(HistoryFile historyFile) {
        this.historyFile = historyFile;
    }

    public static class HistoryFile {

        String fileName = "";


        /**
         * Defaults to the moment the HistoryFile object was created.
         */
        Date fileTime = new Date();
        /**
         * Default maximum is 4 * 1024 * 1024 = 4,194,304.
         */
        int fileMaxlens = 4 * 1024 * 1024;
        /**
         * -1 means no read length has been recorded yet.
         */
        int fileReadlens = -1;

        //多包文件拼接
        Set<Integer> loseSinutes = new HashSet<>();


        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Date getFileTime() {
            return fileTime;
        }

        public void setFileTime(Date fileTime) {
            this.fileTime = fileTime;
        }

        public int getFileMaxlens() {
            return fileMaxlens;
        }

        public void setFileMaxlens(int fileMaxlens) {
            this.fileMaxlens = fileMaxlens;
        }

        public int getFileReadlens() {
            return fileReadlens;
        }

        public void setFileReadlens(int fileReadlens) {
            this.fileReadlens = fileReadlens;
        }

        public Set<Integer> getLoseSinutes() {
            // Returns the live set, so additions by the caller land in this file's record.
            return loseSinutes;
        }

        public void setLoseSinutes(Set<Integer> loseSinutes) {
            this.loseSinutes = loseSinutes;
        }
    }

}
