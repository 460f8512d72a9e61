/*
 * Holds one file for a batch upload: user name, file name, bytes and path, all public fields set
 * by the constructor.
 */
package com.torvoro.data;

/**
 * One file of a batch upload.
 */
public class BatchUploadItem {
    public String username;
    public String filename;
    public byte[] fileData;
    public String path;

    public BatchUploadItem(String username, String filename, byte[] fileData, String path) {
        this.username = username;
        this.filename = filename;
        // The array reference is stored as passed.
        this.fileData = fileData;
        this.path = path;
    }
}
