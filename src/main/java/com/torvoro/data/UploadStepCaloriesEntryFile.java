/*
 * Adds nothing to UploadValueEntryFile and passes all four constructor arguments through
 * unchanged.
 */
package com.torvoro.data;

import java.util.List;

/**
 * 用来上传计步和卡路里的entryFile，数据为整数列表，格式与 UploadValueEntryFile 相同
 */
public class UploadStepCaloriesEntryFile extends UploadValueEntryFile {

    public UploadStepCaloriesEntryFile(String uid, String dataType, String minuteData, List dataList) {
        super(uid, dataType, minuteData, dataList);
    }
}
