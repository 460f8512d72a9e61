/*
 * Uploads one file as a multipart form to the upload endpoint on a new thread and reports the
 * result to the IRequest passed to the constructor. The file is read fully into memory through
 * SDUtils and sent with phone number, token and time zone headers. The JSON reply is parsed into
 * BeanUploadFiles. Callbacks are called directly on the worker thread with the file path as their
 * tag, so the receiver has to handle switching threads itself. work only forwards to uploadFile.
 */
package com.dalmemex.upload;

import android.os.Message;
import android.util.Log;

import com.torvoro.utils.ToolJson;
import com.dalmemex.bean.BeanUploadFiles;
import com.dalmemex.constant.CompareConstant;
import com.dalmemex.utils.LocaleUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Upload {

    /**
     * Public and not final, so it can be replaced; each upload's thread reads it only when the
     * response arrives.
     */
    public IRequest view;
    public Upload(IRequest view){
        this.view = view;
    }
    public void work(String fileName,String phoneNumber,String token){

        // 多线程
        uploadFile(fileName,phoneNumber,token);
    }
    /**
     * 上传文件
     * @param fileName
     */
    public void uploadFile(String fileName,String phoneNumber,String token) {
        // 创建一个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 创建MultipartBody.builder，用于添加请求的数据
                MultipartBody.Builder builder = new MultipartBody.Builder();
                // 设置build为表单
                builder.setType(MultipartBody.FORM);
                // 对文件进行封装
                byte[] bytes = SDUtils.loadFileFromSDCard(fileName);
                // The whole file is held in memory as a single byte array before it is sent.
                RequestBody fileBody = RequestBody.create(bytes, MediaType.parse("multipart/form-data"));
                // The form part is named "file", and its filename comes from getFileName, which
                // keeps the leading separator, for example "/clip.mp4".
                builder.addFormDataPart("file", SDUtils.getFileName(fileName), fileBody);
                // 创建RequestBody
                RequestBody requestBody = builder.build();
                // 创建Request
                Request request = new Request.Builder().url(CompareConstant.BASE_URL + CompareConstant.upload)
                        .addHeader("charset","UTF-8")
                        .addHeader("phoneNumber",phoneNumber)
                        .addHeader("token", token)
                        .addHeader("timeZone", LocaleUtils.getCurrentTimeZone())
                        .post(requestBody)
                        .build();
                Message msg = new Message();
                Map<String, Object> map = new HashMap<>();
                // The file path passed in becomes the tag both callbacks return, which lets a
                // receiver tell concurrent uploads apart.
                map.put("tag",fileName);
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    // The body string is read once and kept, because it is both parsed and passed
                    // whole to onNext.
                    String responseStr = response.body().string();
                    BeanUploadFiles beanUploadFiles = ToolJson.toBean(responseStr, BeanUploadFiles.class);
                    // Only a code of 200 in the JSON body counts as success, because the HTTP
                    // status is not checked separately.
                    if (beanUploadFiles.getCode() == 200){
                        msg.what = 0;
                        map.put("msg",responseStr);
                        view.onNext( (String) map.get("tag"),map.get("msg"));
                    }else{
                        msg.what = 1;
                        map.put("msg",beanUploadFiles.getMessage());
                        // Server-reported failures and exceptions share the error code "1003", and
                        // only the message differs.
                        view.onError((String) map.get("tag"), "1003", (String) map.get("msg"));
                    }
                } catch (Exception e) {
                    /*手机网络没有连接也会报error*/
                    Log.d("TAG", "upload IOException ", e);
                    msg.what = 1;
                    map.put("msg",e.toString());
                    view.onError((String) map.get("tag"), "1003", (String) map.get("msg"));
                }
            }
        }).start();
    }
}
