/*
 * Sends a JSON POST to a given URL on a new background thread, with phone number, token and
 * time-zone headers taken from FibretManager and LocaleUtils, and parses the reply into a
 * MsgResponse. Each outcome, success or failure, is packed into a Message and posted to a Handler.
 * The Handler then gives the tag and the payload, or the tag, code and message, to the IRequest
 * supplied at construction, on the Handler's thread rather than the worker thread.
 */
package com.dalmemex.broadcastReceiver;

import android.os.Handler;
import android.os.Message;

import com.torvoro.utils.ToolJson;
import com.dalmemex.broadcastReceiver.net.MsgResponse;
import com.dalmemex.upload.IRequest;
import com.dalmemex.utils.LocaleUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YunYouRequest {

    /**
     * Receives every result, but only through the handler below, never directly from the worker
     * thread.
     */
    IRequest iRequest;

    public YunYouRequest(IRequest iRequest) {
        this.iRequest = iRequest;
    }

    /**
     * The tag is passed back unchanged in both callbacks, so one IRequest can tell several calls
     * apart; params becomes the JSON body.
     */
    public void work(String tag, HashMap<String, Object> params, String requestUrl) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
                    conn.setRequestMethod("POST");

                    // The connect timeout is 50 seconds and the read timeout only 5 seconds; a
                    // timeout throws and is reported through the catch block.
                    conn.setConnectTimeout(50000);
                    conn.setReadTimeout(5000);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Charset", "utf-8");

                    conn.setRequestProperty("phoneNumber", FibretManager.getInstance().getPhoneNumber());
                    conn.setRequestProperty("token", FibretManager.getInstance().getToken());
                    conn.setRequestProperty("timeZone", LocaleUtils.getCurrentTimeZone());

                    // The body is written with the platform default charset, not a charset named
                    // by the Charset header.
                    String json = new JSONObject(params).toString();
                    OutputStream os = conn.getOutputStream();
                    os.write(json.getBytes());
                    os.flush();

                    // Only HTTP 200 reads the body; any other status goes straight to onError with
                    // that status as the code.
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        MsgResponse response = ToolJson.toBean(sb.toString(), MsgResponse.class);
                        // The body carries its own code, so an HTTP 200 whose JSON code is not 200
                        // still ends in onError with the body's code and message.
                        if (response.getCode() == 200) {
                            if (response.getData() != null) {
                                // The data is turned into a String here, so listeners get either a
                                // String or null.
                                onNext(tag, response.getData().toString());
                            } else {
                                onNext(tag, null);
                            }
                        } else {
                            onError(tag, String.valueOf(response.getCode()), response.getMessage());
                        }
                    } else {
                        onError(tag, String.valueOf(conn.getResponseCode()), "网络连接错误");
                    }
                } catch (Exception e) {
                    // Any exception, including a failed parse or a null response bean, is reported
                    // as code "400" with the exception text as the message.
                    onError(tag, "400", e.toString());
                }

            }
        }).start();
    }

    /**
     * what 0 marks success; the handler reads the "tag" and "data" keys back out.
     */
    private void onNext(String tag, Object data) {
        Message message = new Message();
        message.what = 0;
        Map<String, Object> map = new HashMap<>();
        map.put("data", data);
        map.put("tag", tag);
        message.obj = map;
        handler.sendMessage(message);
    }

    /**
     * what 1 marks failure; all three values are Strings, matching the casts in the handler.
     */
    void onError(String tag, String code, String message) {
        Message msg = new Message();
        msg.what = 1;
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("tag", tag);
        msg.obj = map;
        handler.sendMessage(msg);

    }

    /**
     * Built with no explicit Looper, so it binds to the Looper of the thread that constructs this
     * object; that thread must have one, such as the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both message kinds are read as Map<String, Object>, and the String values are cast
            // back.
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            switch (msg.what) {
                case 0: {
                    iRequest.onNext((String) map.get("tag"), map.get("data"));
                    break;
                }

                case 1: {
                    iRequest.onError((String) map.get("tag"), (String) map.get("code"), (String) map.get("message"));
                    break;
                }
            }
        }
    };


}
