package com.torvoro.operation;

/**
 * 初始化结果回调
 */
public interface TorvoroInitCallback {
    /**
     * @param result  是否通过校验
     * @param content 结果说明
     */
    void initResult(boolean result, String content);
}
