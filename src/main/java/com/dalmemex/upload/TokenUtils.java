/*
 * Requests a fresh token by POSTing the phone number as JSON, with sign and companyId headers, to
 * the token-change endpoint on a background thread. UpDateToken stores the callback and then
 * starts work with the tag "200". The worker parses the reply into MsgResponse and calls onNext or
 * onError. Each of these packs the tag and the payload into a Message and posts it to the handler.
 * The handler turns a what of 0 or 1 into the callback's onNext or onError, so iRequest has to be
 * set before work runs, which UpDateToken ensures.
 */
package com.dalmemex.upload;

import android.os.Handler;
import android.os.Message;

import com.torvoro.utils.ToolJson;
import com.dalmemex.broadcastReceiver.net.MsgResponse;
import com.dalmemex.constant.CompareConstant;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TokenUtils {

    /**
     * Callback target, set by UpDateToken and read only inside the handler.
     */
    IRequest iRequest;
    public TokenUtils(){}

    /**
     * 获取最新的token
     * @param sign   请求头中的sign
     * @param companyId     请求头中的companyId
     * @param phoneNumber   当前登录的电话号码
     */
    public void UpDateToken( String sign, String companyId, String phoneNumber, IRequest request){
        this.iRequest = request;
        // The fixed tag "200" is what both callbacks get back for this request.
        this.work("200",sign,companyId,phoneNumber);
    }

    public void work( String tag, String sign, String companyId,String phoneNumber){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder();
                    url.append(CompareConstant.BASE_URL).append(CompareConstant.changeToken);
                    // 1.创建URL
                    URL path = new URL(url.toString());
                    // 2.开启连接
                    HttpURLConnection conn = (HttpURLConnection) path.openConnection();
                    // 3.提交方式
                    conn.setRequestMethod("POST");
                    // 4.设置连接超时
                    conn.setConnectTimeout(50000);
                    // 5.读取超时设置
                    conn.setReadTimeout(5000);
                    // 5.1 设置输入和输出流
                    conn.setDoInput(true);
                    // Output has to be enabled before getOutputStream is called, which also turns
                    // this into a request with a body.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Charset","utf-8");
                    conn.setRequestProperty("sign",sign);
                    conn.setRequestProperty("companyId",companyId);
                    Map<String,Object> map = new HashMap<>();
                    map.put("phoneNumber",phoneNumber);
                    // The body is a JSON object with one field, for example {"phoneNumber":"123"}.
                    String params = new JSONObject(map).toString();
                    OutputStream os = conn.getOutputStream();
                    // getBytes without a charset uses the platform default, which on Android is
                    // UTF-8.
                    os.write(params.getBytes());
                    os.flush();
                    //6.获取请求码
                    int code = conn.getResponseCode();
                    // Only HTTP 200 is read and parsed; any other status goes to onError along
                    // with that status code.
                    if (code == HttpURLConnection.HTTP_OK) {
                        //7.获取服务器返回来的数据
                        InputStream is = conn.getInputStream();
                        //读取输入流
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder readStr = new StringBuilder();
                        String line = null;
                        //循环读取
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined with no separator, which is enough for JSON
                            // parsing.
                            readStr.append((line));
                        }
                        MsgResponse msgResponse = ToolJson.toBean(readStr.toString(),MsgResponse.class);
                        // Success needs both HTTP 200 and a code of 200 inside the body, and data
                        // is passed on in its toString form; otherwise the body's own code and
                        // message are forwarded.
                        if (msgResponse.getCode() == 200){
                            onNext(tag,msgResponse.getData().toString());
                        }else {
                            onError(tag,String.valueOf(msgResponse.getCode()),msgResponse.getMessage());
                        }
                    } else {
                        onError(tag,String.valueOf(conn.getResponseCode()),"网络连接错误");
                    }
                } catch (Exception e) {
                    // Any exception, such as a timeout, a connection failure or a parse error, is
                    // reported with code "400" and the exception's text.
                    onError(tag,"400",e.toString());
                }
            }
        }).start();
    }

    private void onNext(String tag,String code){
        // Runs on the worker thread; the map lets the tag and the data travel to the handler's
        // thread together in one Message.
        Message msg = new Message();
        msg.what = 0;
        Map<String,Object> map = new HashMap<>();
        map.put("data",code);
        map.put("tag",tag);
        msg.obj = map;
        handler.sendMessage(msg);
    }

    /**
     * A what of 1 marks failure, and the map keys match the ones the handler reads.
     */
    void onError(String tag,String code,String error){
        Message msg = new Message();
        msg.what = 1;
        Map<String,Object> map = new HashMap<>();
        map.put("code",code);
        map.put("message",error);
        map.put("tag",tag);
        msg.obj = map;
        handler.sendMessage(msg);
    }
    /**
     * Created along with the object, so it binds to the Looper of the constructing thread, and
     * callbacks run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Map<String,Object> map = (Map<String, Object>) msg.obj;
            switch (msg.what){
                case 0:
                    // Values are cast back out of the map, and any other value of what is ignored.
                    iRequest.onNext((String) map.get("tag"),map.get("data"));
                    break;
                case 1:
                    iRequest.onError((String) map.get("tag"),(String) map.get("code"),(String) map.get("message"));
                    break;
            }
        }
    };


}
