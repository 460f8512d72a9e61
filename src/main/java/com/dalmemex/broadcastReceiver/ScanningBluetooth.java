/*
 * Scans for Bluetooth LE devices whose names CompareConstant.isModule_type accepts, then lists or
 * binds them through server requests. startScan(int) collects devices by name while a timer
 * thread, every five seconds, sends their device numbers to the server, reports the allowed ones,
 * and at the end of its countdown has the handler stop the scan and report a timeout if none was
 * allowed. startScan(String, OnResultListener) instead waits for a matching device number and
 * binds it through the handler. init must run first, and removeBinding needs beanGetDevice from
 * getUserDevice or startBinding.
 */
package com.dalmemex.broadcastReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvoro.utils.ToolJson;
import com.dalmemex.bean.BeanGetDevice;
import com.dalmemex.bean.MacBean;
import com.dalmemex.constant.CompareConstant;
import com.dalmemex.listener.OnGetDeviceListener;
import com.dalmemex.listener.OnResultListener;
import com.dalmemex.upload.IRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ScanningBluetooth {
    /**
     * Empty selects collection mode in the scan callback; any other value selects targeted mode,
     * matched after trimming and upper-casing.
     */
    private String snMac = "";
    /**
     * Devices found in collection mode, one per name; the scan threads, the timer thread and the
     * filter callback all touch it, hence the synchronized list. It is not cleared between scans,
     * so devices from earlier scans stay in it.
     */
    List<MacBean> beanBluetoothList = Collections.synchronizedList(new ArrayList<>());
    BluetoothLeScanner bleScanner;
    /**
     * Hands each result to a new thread, so results are processed concurrently; the duplicate
     * check below locks the list for that reason.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        BluetoothDevice device = result.getDevice();
                        // Results without a name, and names CompareConstant.isModule_type rejects,
                        // are dropped.
                        if (device != null && device.getName() != null) {

                            if (CompareConstant.isModule_type(device.getName())) {
                                MacBean bean = new MacBean();
                                bean.setMac_name(device.getName());
                                bean.setMac_name_address(device.getAddress());

                                Log.d("扫描蓝牙", "mac: " + device.getName());

                                if (snMac.equals("")) {
                                    synchronized (beanBluetoothList) {
                                        if (beanBluetoothList.size() > 0) {
                                            // A bean is added only when no stored bean has the
                                            // same name: with X1 stored, a second X1 result is
                                            // skipped and X2 is appended, keeping the address from
                                            // the first result. Its mac stays unset until the
                                            // timer thread fills it.
                                            boolean bool = true;
                                            for (int i = 0; i < beanBluetoothList.size(); i++) {
                                                if (bean.getMac_name() == null) {
                                                    bool = false;
                                                    break;
                                                }
                                                if (bean.getMac_name().equals(beanBluetoothList.get(i).getMac_name())) {
                                                    bool = false;
                                                }
                                            }
                                            if (bool) {
                                                MacBean macBean = new MacBean();
                                                macBean.setMac_name(bean.getMac_name());
                                                macBean.setMac_name_address(bean.getMac_name_address());
                                                beanBluetoothList.add(macBean);
                                            }
                                        } else {
                                            MacBean macBean = new MacBean();
                                            macBean.setMac_name_address(bean.getMac_name_address());
                                            macBean.setMac_name(bean.getMac_name());
                                            beanBluetoothList.add(macBean);
                                        }
                                    }
                                } else {
                                    Log.d("11111111111111", "run: " + device.getName() + " snMac: " + snMac);

                                    // With snMac " ab12", trimmed and upper-cased to AB12, any
                                    // device whose number ends in AB12 matches; several results
                                    // may post message 2, but the handler binds only the first.
                                    if (CompareConstant.getDeviceNo(device.getName()).endsWith(snMac.trim().toUpperCase())) {
                                        bean.setMac_name(device.getName());
                                        bean.setMac(CompareConstant.getDeviceNo(device.getName()));
                                        bean.setMac_name_address(device.getAddress());
                                        Message message = new Message();
                                        message.what = 2;
                                        message.obj = bean;
                                        handler.sendMessage(message);
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();

        }
    };
    /**
     * Listener given to startScan(String, ...) and passed on to startBinding when a match arrives.
     */
    OnResultListener onResultListener;
    private boolean isStartBinding = false;
    /**
     * The no-argument Handler constructor ties it to the looper of the thread that constructs this
     * object, so scan-thread and timer-thread events are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Each targeted scan binds only its first match; startScan(String) resets the flag.
                    if (!isStartBinding) {
                        isStartBinding = true;
                        bluetoothNamedevice = (MacBean) msg.obj;
                        startBinding(bluetoothNamedevice, onResultListener);
                        stopScan();
                    }
                    break;
                // Posted by the timer thread only when its countdown ends at exactly zero; the
                // timeout is reported only if the last filter response left macBeanList empty.
                case 0:
                    stopScan();
                    if (macBeanList.size() == 0) {
                        if (onScanBindingResultListener != null) {
                            onScanBindingResultListener.onScanTimeout();
                        }
                    }
                    break;
            }
        }


    };
    /**
     * Non-null while the timer loop runs; startOvertime starts a thread only when it is null, and
     * the thread clears it on exit.
     */
    Thread threadOvertime;
    /**
     * Remaining five-second rounds of the timer; stopScan sets -1. Example: startScan(3) allows
     * three rounds, about fifteen seconds, after which it is 0 and message 0 is posted.
     */
    int drawFlagOvertime = 3;
    /**
     * Device numbers the server allowed in the latest filter response; empty at timeout means
     * onScanTimeout fires.
     */
    List<String> macBeanList = new ArrayList<>();

    /**
     * Last targeted match handed to startBinding.
     */
    MacBean bluetoothNamedevice;
    /**
     * Bound device details; its deviceSn is what removeBinding sends.
     */
    BeanGetDevice beanGetDevice;
    OnScanBindingResultListener onScanBindingResultListener;

    /**
     * Must run before startScan, which uses bleScanner.
     */
    public void init(Context mContext) {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
    }


    public void setOnscanBindingResultListener(OnScanBindingResultListener onScanBindingResultListener) {
        this.onScanBindingResultListener = onScanBindingResultListener;
    }

    /**
     * Sends a forced bind for the bean's device number and name. The success path writes the
     * bound device into beanGetDevice, creating it when getUserDevice has not.
     */
    public void startBinding(MacBean bean, OnResultListener onResultListener) {
        // The request body is this Tag serialized to JSON, carrying the scanned bean.
        Tag tag = new Tag();
        tag.setMac(bean);
        tag.setTag("200");
        YunYouRequest request = new YunYouRequest(new IRequest() {
            @Override
            public void onNext(String path, Object o) {
                // The first callback argument is parsed back as a Tag, and a copy of its MacBean
                // becomes the manager's macBean.
                Tag beanBindDevice = ToolJson.toBean(path, Tag.class);
                MacBean macBean = new MacBean();

                macBean.setMac(beanBindDevice.mac.getMac());
                macBean.setMac_name(beanBindDevice.mac.getMac_name());
                macBean.setMac_name_address(beanBindDevice.mac.getMac_name_address());
                if (beanGetDevice == null) {
                    beanGetDevice = new BeanGetDevice();
                }
                beanGetDevice.setDeviceName(macBean.getMac_name());
                beanGetDevice.setDeviceSn(CompareConstant.getDeviceNo(macBean.getMac_name()));
                beanGetDevice.setDeviceAddress(macBean.getMac_name_address());
                FibretManager.getInstance().macBean = macBean;
                if (onResultListener != null) {
                    onResultListener.onsucceed();
                }
            }

            @Override
            public void onError(String codeStr, String msg, String code) {
                if (onResultListener != null) {
                    onResultListener.onError(msg, code);
                }
            }

        });
        // deviceSn comes from the bean's name through CompareConstant.getDeviceNo, the same
        // derivation the targeted scan matches against.
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceSn", CompareConstant.getDeviceNo(bean.getMac_name()));
        map.put("forced", true);
        map.put("deviceName", bean.getMac_name());
        System.out.println("startTorvoRoSDKstartBinding:" + CompareConstant.getDeviceNo(bean.getMac_name()) + " Mac_name:" + bean.getMac_name());
        request.work(ToolJson.toJson(tag), map, CompareConstant.BASE_URL + CompareConstant.bindDevice);
    }

    /**
     * Without a device number in beanGetDevice the listener gets an error and no request is sent.
     */
    public void removeBinding(OnResultListener onResultListener) {
        if (beanGetDevice != null && beanGetDevice.getDeviceSn() != null) {
            YunYouRequest request = new YunYouRequest(new IRequest() {
                @Override
                public void onNext(String path, Object o) {

                    // On success the manager's macBean becomes an empty MacBean; beanGetDevice
                    // keeps its value.
                    FibretManager.getInstance().macBean = new MacBean();

                    if (onResultListener != null) {
                        onResultListener.onsucceed();
                    }
                }

                @Override
                public void onError(String codeStr, String msg, String code) {
                    if (onResultListener != null) {
                        onResultListener.onError(msg, code);
                    }
                }
            });
            HashMap<String, Object> map = new HashMap<>();
            map.put("deviceSn", beanGetDevice.getDeviceSn());
            request.work("100", map, CompareConstant.BASE_URL + CompareConstant.unbindDevice);
        } else {
            if (onResultListener != null) {
                onResultListener.onError("", "未获取到绑定信息");
            }
        }
    }

    /**
     * The countdown of -1 makes the timer loop exit after its current sleep without posting the
     * timeout message; exceptions from the scanner, including a null bleScanner when init never
     * ran, are ignored.
     */
    public void stopScan() {
        Log.d("okhttp", "蓝牙搜索关闭: ");
        drawFlagOvertime = -1;
        try {
            bleScanner.stopScan(scanCallback);
        } catch (Exception e) {
        }
    }

    /**
     * If a timer thread is already running, it continues with the new count rather than a second
     * one starting. With maxTime below 0 the loop is skipped and nothing is posted; with exactly 0
     * the timeout message is posted at once.
     */
    public void startScan(int maxTime) {
        bleScanner.startScan(scanCallback);
        drawFlagOvertime = maxTime;
        snMac = "";
        startOvertime();
    }

    /**
     * No countdown is started, so scanning continues until a match is bound or stopScan is called;
     * resetting isStartBinding lets the next match bind.
     */
    public void startScan(String snMac2, OnResultListener onResultListener) {
        bleScanner.startScan(scanCallback);
        snMac = snMac2;
        this.onResultListener = onResultListener;
        isStartBinding = false;
    }

    //开启蓝牙超时,然后把蓝牙设备编号发送到服务器筛选,返回搜索到的蓝牙
    private void startOvertime() {
        if (threadOvertime == null) {
            // One request object, built with the thread, is reused for every round.
            YunYouRequest requestBindDevice = new YunYouRequest(new IRequest() {
                @Override
                public void onNext(String path, Object o) {
                    // Parses o as a JSON array of device numbers; on a JSONException the entries
                    // read before the error are kept.
                    List<String> beanMacList = new ArrayList<>();

                    try {
                        JSONArray jsonArray = new JSONArray((String) o);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            beanMacList.add(jsonArray.get(i).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Keeps collected beans whose number the server listed, in server order: with
                    // server [A, B] and collected numbers B and C, the result is [B]. A number
                    // listed twice yields its bean twice.
                    List<MacBean> beanList = new ArrayList<>();
                    for (int i = 0; i < beanMacList.size(); i++) {
                        for (int j = 0; j < beanBluetoothList.size(); j++) {
                            if (beanBluetoothList.get(j).getMac() != null && beanBluetoothList.get(j).getMac().equals(beanMacList.get(i))) {
                                beanList.add(beanBluetoothList.get(j));
                            }
                        }
                    }
                    // The allowed devices found so far decide whether the scan ends in a timeout.
                    macBeanList.clear();
                    for (MacBean bean : beanList) {
                        macBeanList.add(bean.getMac());
                    }
                    if (onScanBindingResultListener != null) {
                        onScanBindingResultListener.onBluetoothList(beanList);
                    }

                }

                @Override
                public void onError(String codeStr, String msg, String code) {
                    if (onScanBindingResultListener != null) {
                        onScanBindingResultListener.onError(msg, code);
                    }
                }


            });
            // Each round sleeps five seconds, counts down, then sends the numbers of all collected
            // devices if there are any.
            threadOvertime = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (drawFlagOvertime > 0) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        drawFlagOvertime--;
                        Log.d("111111111", "run: " + drawFlagOvertime);
                        List<String> macBeans = new ArrayList<>();
                        for (int i = 0; i < beanBluetoothList.size(); i++) {
                            // Refreshes each bean's mac from its name, which the filter callback
                            // compares against the server's list.
                            beanBluetoothList.get(i).setMac(CompareConstant.getDeviceNo(beanBluetoothList.get(i).getMac_name()));
                            macBeans.add(beanBluetoothList.get(i).getMac());
                        }
                        if (!(macBeans.size() == 0)) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("deviceSns", macBeans);
                            requestBindDevice.work("300", map, CompareConstant.BASE_URL + CompareConstant.bluScanDevice);
                        }
                    }
                    // Cleared before the timeout is posted so a following startScan(int) can start
                    // a new timer thread.
                    threadOvertime = null;

                    // Only a countdown that reached exactly zero posts a timeout; -1 from stopScan
                    // does not.
                    if (drawFlagOvertime == 0) {
                        Message message = new Message();
                        message.what = 0;
                        handler.sendMessage(message);
                    }

                }
            });
            threadOvertime.start();
        }
    }


    /**
     * onBluetoothList may fire once per timer round with the latest allowed list, onScanTimeout at
     * most once per countdown, and onError when a filter request fails.
     */
    public interface OnScanBindingResultListener {
        void onBluetoothList(List<MacBean> bean);

        void onScanTimeout();

        void onError(String msg, String code);
    }


    //获取用户绑定设备
    public void getUserDevice(OnGetDeviceListener onGetDeviceListener) {
        // On success, stores the device in beanGetDevice, which startBinding and removeBinding
        // depend on, and as the manager's macBean.
        YunYouRequest request = new YunYouRequest(new IRequest() {
            @Override
            public void onNext(String path, Object o) {
                // Parses o into beanGetDevice and derives the manager's mac from the stored device
                // name.
                beanGetDevice = ToolJson.toBean((String) o, BeanGetDevice.class);
                MacBean macBean = new MacBean();
                macBean.setMac_name(beanGetDevice.getDeviceName());
                macBean.setMac(CompareConstant.getDeviceNo(beanGetDevice.getDeviceName()));
                macBean.setMac_name_address(beanGetDevice.getDeviceAddress());
                FibretManager.getInstance().macBean = macBean;
                if (onGetDeviceListener != null) {
                    onGetDeviceListener.onsucceed(beanGetDevice);
                }
            }

            @Override
            public void onError(String codeStr, String msg, String code) {
                if (onGetDeviceListener != null) {
                    onGetDeviceListener.onError(msg, code);
                }
            }

        });
        HashMap<String, Object> map = new HashMap<>();
        // Sent with no parameters.
        request.work("100", map, CompareConstant.BASE_URL + CompareConstant.userDevice);
    }


    /**
     * Serialized as the binding request body and parsed back from the binding response.
     */
    public static class Tag {
        String tag;
        MacBean mac;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public MacBean getMac() {
            return mac;
        }

        public void setMac(MacBean mac) {
            this.mac = mac;
        }
    }


}
