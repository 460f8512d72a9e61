/*
 * A singleton whose getters read system properties on every call, so a property set later takes
 * effect at the next call.
 */
package com.torvoro.utils;

/**
 * 上传服务器设置，取自系统属性（torvoro.upload.domain、torvoro.upload.port、torvoro.upload.fileCode、
 * torvoro.requestUrl），默认指向本机
 */
public class Constant {
    private static final Constant instance = new Constant();

    public static Constant getInstance() {
        return instance;
    }

    public String getONLY_UPLOAD_FILE_SERVER_DOMAIN() {
        return System.getProperty("torvoro.upload.domain", "localhost");
    }

    public int getUPLOAD_FILE_SERVER_PORT() {
        // A non-numeric torvoro.upload.port makes parseInt throw NumberFormatException on each
        // call. Unset, the port is 9000.
        return Integer.parseInt(System.getProperty("torvoro.upload.port", "9000"));
    }

    public String getUPLOAD_FILE_SERVER_FILE_CODE() {
        return System.getProperty("torvoro.upload.fileCode", "UTF-8");
    }

    /**
     * @return 请求的基础地址，以 "/" 结尾
     */
    public String getRequestUrl() {
        return System.getProperty("torvoro.requestUrl", "http://localhost:8080/");
    }
}
