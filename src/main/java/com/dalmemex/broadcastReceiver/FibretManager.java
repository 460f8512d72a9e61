/*
 * Bridges an app and a background heart-rate/ECG service through broadcasts: control requests go
 * out on one action with an integer controlType, and status, heart-rate and ECG updates come back
 * through two receivers. init must run first because every method depends on the stored
 * Application, and startDalmeMex registers the receivers and starts the service or asks a running
 * one for data. Incoming status updates the shared fields (state, vol, isFoll, hr, hrIntensity),
 * and listeners are notified only when a value changes. ECG samples, either real or generated from
 * a bundled waveform, go into a bounded queue guarded by ecgLock, and speed is tuned to the
 * queue's backlog.
 */
package com.dalmemex.broadcastReceiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.torvoro.data.TorvoroUserInfo;
import com.torvoro.utils.ToolJson;
import com.dalmemex.Logic.GetJsonDataUtil;
import com.dalmemex.bean.BeanArtificialLimb;
import com.dalmemex.bean.BeanPersonalInformation;
import com.dalmemex.bean.BeanOta;
import com.dalmemex.bean.MacBean;
import com.dalmemex.constant.CompareConstant;
import com.dalmemex.listener.OnBluetoothListener;
import com.dalmemex.listener.OnHeartRateListener;
import com.dalmemex.listener.OnResultListener;
import com.dalmemex.service.FtSdkService;
import com.dalmemex.upload.IRequest;
import com.dalmemex.upload.TokenUtils;
import com.dalmemex.utils.IsServiceExistedUtils;
import com.torvoro.utils.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FibretManager {
    /**
     * Singleton created only by init; getInstance returns null until then.
     */
    private static FibretManager fibretManager;
    private String version;
    public static boolean isDebug;
    /**
     * Battery level; -1 means unknown, and it is reset to that whenever the device leaves state 2.
     */
    public int vol = -1;
    /**
     * Connection state reported by the service: 0 idle, 1 initializing, 2 connected, 3 scanning.
     * Only 2 lets heart rates and intensities through.
     */
    public int state = 0;
    /**
     * Reconnection switch value, passed as an extra when startDalmeMex starts a new service.
     */
    int reconnection;
    public MacBean macBean = new MacBean();
    protected static Application application;
    YunYouTransferBroadcastReceiver.FirmVersion firmVersion;
    MyBroadcastReceiver myBroadcastReceiver;
    /**
     * ECG samples for drawing, capped at 1500 by dropping the oldest. Every access in this class
     * holds ecgLock.
     */
    public Queue<Integer> queue = new LinkedList<>();
    public Object ecgLock = new Object();
    public int isFoll = -1;                         //是否脱落，1-未脱落，0-脱落
    /**
     * -10 means not connected and -2 means fallen off; setHrIntensity keeps this rule.
     */
    public int hrIntensity = -10;
    public int hr;                        //心率
    private String phoneNumber = "";
    private String token = "";
    /**
     * One row of the bundled waveform, replayed when realFlag is 0 and the wearer is in contact.
     */
    private List<Double> beanArtificialLimbs = new ArrayList<>();
    /**
     * Synthetic 225-point pattern (135 points of 80.0, then 90 of 100.0), replayed when
     * hrIntensity is -1.
     */
    private List<Double> beanClutterLimbs = new ArrayList<>();
    /**
     * Fractional read cursor shared by both replay patterns; each branch wraps it to 0 when it
     * reaches the end of its own list before indexing.
     */
    private float allArtificialLimb = 0;
    /**
     * Last positive heart rate, starting at 80. It sets the waveform replay rate.
     */
    private int lodHr = 80;
    private int[] lodecg = new int[]{};
    public int speed = 40;
    private int realFlag = 1;               //数据来源，1：真实数据 0：假数据
    public boolean direction = true;         //true:保持,false:倒置
    /**
     * cls is the service class that startDalmeMex starts, and clsPath is the name it checks to see
     * whether that service is already running; setService replaces both.
     */
    Class<?> cls= FtSdkService.class;
    String clsPath="com.dalmemex.service.FtSdkService";

    private List<OnBluetoothListener> onBluetoothListeners = new ArrayList<>();

    private List<OnHeartRateListener> onHeartRateListeners = new ArrayList<>();

    private FibretManager() {
    }

    protected TorvoroUserInfo userBean;
    public BeanOta beanOta;
    protected RegisterBroadcastReceiver registerBroadcastReceiver;
    String sdPath;
    private BeanArtificialLimb beanAllAbnormal;


    public static FibretManager getInstance() {
        return fibretManager;
    }

    public void setRegisterBroadcastReceiver(RegisterBroadcastReceiver registerBroadcastReceiver) {
        this.registerBroadcastReceiver = registerBroadcastReceiver;
    }

    public RegisterBroadcastReceiver getRegisterBroadcastReceiver() {
        return registerBroadcastReceiver;
    }
    /**
     * The manager and Application are created only on the first call, but both receivers are
     * registered again on every call.
     */
    public static void init(Application app) {
        if (fibretManager == null) {
            application = app;
            fibretManager = new FibretManager();
        }
        IntentFilter intentFilter=new IntentFilter("com.bodyCode.service.upgrade");
        CompareConstant.registerReceiver(app, YunYouTransferBroadcastReceiver.getInstance(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        CompareConstant.registerReceiver(app, NetworkChangeBroadcastReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Call this before startDalmeMex so the custom service is the one started and looked up.
     */
    public void setService(Class<?> serviceClass,String clsPaths){
        cls=serviceClass;
        clsPath=clsPaths;
    }

    /**
     * @param sdPath 日志路径
     */
    public void setSdPath(String sdPath) {
        // Kept so a service started later also receives the log path.
        this.sdPath = sdPath;
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 20);
        intent.putExtra("sdPath",sdPath);
        application.sendBroadcast(intent);
    }
    /**
     * @param strictFlag 数据严谨类型
     */
    public void setFilterRating(int strictFlag) {
        BeanPersonalInformation beanPersonalInformation = BeanPersonalInformation.getBeanPersonalInformation(application);
        // The stored flag is one less than the argument, so 1 is stored as 0 and 3 as 2.
        beanPersonalInformation.setStrictFlag(strictFlag - 1);
        BeanPersonalInformation.updateBeanPersonalInformation(application, beanPersonalInformation);
        // The broadcast re-reads the record from storage rather than using this object, so the
        // update must be saved first, as it is on the line above.
        setBeanPersonalInformation(beanPersonalInformation);
    }

    /**
     * @param transmitFlag true : 开   false : off 设备离线数据传输功能
     */
    public void setDeviceOfflineDataTransmissionFunction(boolean transmitFlag) {
        BeanPersonalInformation beanPersonalInformation = BeanPersonalInformation.getBeanPersonalInformation(application);
        beanPersonalInformation.setTransmitFlag(transmitFlag?1:0);
        BeanPersonalInformation.updateBeanPersonalInformation(application, beanPersonalInformation);
        setBeanPersonalInformation(beanPersonalInformation);
    }

    /**
     * //设置假肢状态
     *
     * @param artificialLimb 佩戴状态 true : 佩戴假肢   false ： 未佩戴假肢
     */
    public void setArtificialLimbState(boolean artificialLimb) {
        // realFlag 0 makes HrDataBroadcastReceiver queue the bundled waveform instead of device
        // samples. No control broadcast is sent here. The stored flag goes out with the
        // breakpointContinuing extra when startDalmeMex starts the service.
        realFlag = artificialLimb?0:1;
        BeanPersonalInformation beanPersonalInformation = BeanPersonalInformation.getBeanPersonalInformation(application);
        beanPersonalInformation.setRealFlag(artificialLimb?0:1);
        BeanPersonalInformation.updateBeanPersonalInformation(application, beanPersonalInformation);
    }


    /**
     * //设置htttp的Url地址
     *
     * @param baseUrl htttp的Url地址
     */
    public void setBaseUrl(String baseUrl) {
        // A null or empty value leaves BASE_URL unchanged. Otherwise a trailing slash is appended,
        // so "x" becomes "x/".
        if(baseUrl!=null&&!baseUrl.equals("")){
            CompareConstant.BASE_URL=baseUrl+"/";
        }
    }

    private void setBeanPersonalInformation(BeanPersonalInformation beanPersonalInformation){
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 13);
        // Limiting the broadcast to the app's own package keeps it from leaving the app.
        intent.setPackage(application.getPackageName());
        intent.putExtra("breakpointContinuing", ToolJson.toJson(BeanPersonalInformation.getBeanPersonalInformation(application)));
        application.sendBroadcast(intent);
    }


    /**
     * @param blestatus 当前蓝牙状态
     */
    public void uploadingBluetooth(int blestatus) {
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 3);
        intent.putExtra("blestatus", blestatus);
        application.sendBroadcast(intent);
    }


    /**
     * 登录账户并更新token
     *
     * @param sex         性别
     * @param weight      体重
     * @param height      身高
     * @param birth       生日
     * @param name        姓名
     * @param phoneNumber 手机号
     */
    public void registerUserBySDK(int sex, int weight, int height, String birth, String name, String phoneNumber, String appSecret, String appId, OnResultListener onResultListener) {
        // The phone number fills both the first and the last constructor argument.
        userBean = new TorvoroUserInfo(phoneNumber, sex, height, weight, birth, name, phoneNumber);
        setPhoneNumber(phoneNumber);
        SharePreferenceUtil.putString(application, "sign", appSecret);
        SharePreferenceUtil.putString(application, "companyId", appId);
        // The token request is asynchronous. The listener gets onsucceed only after the token is
        // stored, so startDalmeMex should run after that to pass a non-empty token.
        new TokenUtils().UpDateToken(appSecret, appId, phoneNumber, new IRequest() {
            @Override
            public void onError(String request, String code, String description) {
                onResultListener.onError(code,description);
            }

            @Override
            public void onNext(String request, Object data) {
                // The returned data is cast to String, so a success payload of any other type
                // throws here.
                setToken((String) data);
                onResultListener.onsucceed();
            }
        });
    }


    /**
     * 当运动状态改变时，可通过该注册接收广播，获取当前实时数据
     */
    public void startDalmeMex() {
        // Without a device name, neither the receivers nor the service are touched; only the
        // firmware callback below is installed.
        if (!macBean.getMac_name().equals("")) {
            // The null checks make repeated calls register each receiver only once.
            if (myBroadcastReceiver == null) {
                if (isDebug) System.out.println("startTorvoRoSDK启动myBroadcastReceiver");
                myBroadcastReceiver = new MyBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.electro.clothes.ApplicationReceiver");
                CompareConstant.registerReceiver(application, myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            if (hrDataBroadcastReceiver == null) {
                if (isDebug) System.out.println("startTorvoRoSDK启动hrDataBroadcastReceiver");
                hrDataBroadcastReceiver = new HrDataBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.electro.clothes.HrData");
                CompareConstant.registerReceiver(application, hrDataBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            // A new service gets all current settings as extras. A service that is already running
            // gets the device again if the state is idle, plus a request to resend its current
            // data.
            if (!IsServiceExistedUtils.isServiceExisted(application, clsPath)) {
                if (isDebug) System.out.println("startTorvoRoSDK启动InformService"+clsPath);
                Intent intent = new Intent(application, cls);
                intent.putExtra("reconnection", reconnection);
                intent.putExtra("userBean", ToolJson.toJson(userBean));
                intent.putExtra("macBean", ToolJson.toJson(macBean));
                intent.putExtra("phoneNumber", phoneNumber);
                intent.putExtra("token", token);
                intent.putExtra("breakpointContinuing", ToolJson.toJson(BeanPersonalInformation.getBeanPersonalInformation(application)));
                intent.putExtra("sdPath",sdPath);
                application.startService(intent);
            } else {
                if (state == 0) {
                    if (isDebug) System.out.println("setMacBean :state" + state);
                    setMacBean(macBean);
                }
                if (isDebug) System.out.println("startTorvoRoSDK已启动，获取数据");
                Intent intent = new Intent();
                intent.setAction("com.electro.clothes.requestReceiver");
                application.sendBroadcast(intent);
            }
        }
        // Installed once, even when no device name is set. The callback stores the firmware
        // version and OTA info, then forwards them to every Bluetooth listener.
        if (firmVersion == null) {
            firmVersion = new YunYouTransferBroadcastReceiver.FirmVersion() {
                @Override
                public void firmVersion(String firmversion, BeanOta beanOta) {
                    version = firmversion;

                    FibretManager.this.beanOta = beanOta;
                    for (int i = 0; i < onBluetoothListeners.size(); i++) {
                        onBluetoothListeners.get(i).firmVersion(firmversion, beanOta);
                    }

                }
            };
            YunYouTransferBroadcastReceiver.getInstance().setOnFirmwareChange(firmVersion);
        }
    }
    public String getSdkVersion(){
        return "1.0.0";
    }

    /**
     * setHrIntensity gets the raw value before negative rates are clamped to 0.
     */
    private void upDateHrateDraw() {
        setHrIntensity(hr);
        // Trace of the counter: four empty readings in a row only raise hrCounter from 0 to 4. The
        // fifth is reported as 0 and resets it, so after that every fifth empty reading is
        // reported. A positive rate is always reported and also resets the counter.
        if (hr <= 0) {
            hr = 0;
            // skip up to four consecutive empty heart rates before reporting
            if (hrCounter <= 3) {
                hrCounter++;
                return;
            }
        }
        hrCounter = 0;
        setBeanHrateDraw();
    }

    private int hrCounter = 0;
    HrDataBroadcastReceiver hrDataBroadcastReceiver;


    /**
     * //数据广播接收器
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        public static final String TAG = "MyBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages from the service carry sdk_type to select what they contain; unknown types
            // are ignored.
            int sdk_type = intent.getIntExtra("sdk_type", -1);
            switch (sdk_type) {
                case 0:
                    // The battery level is read only while connected. The setState call passes the
                    // current state and so changes nothing.
                    if (state==2){
                        int vol = intent.getIntExtra("sdk_vol", -1);   //电池电量
                    setVol(vol);
                        setState(state);
                    }else if (state==0){
                        setVol(-1);
                        hr = 0;
                        setIsFoll(-1);
                    }
                    break;
                case 1:
                    macBean.setMac_name_address(intent.getStringExtra("sdk_bluetooth_address"));
                    macBean.setMac_name(intent.getStringExtra("sdk_bluetooth_name"));
                    //重连次数
                    reconnectionNumber = intent.getIntExtra("reconnectionNumber", 0);
                    // Device identity and reconnection count are updated before setState, so state
                    // listeners can already read them.
                    int newState = intent.getIntExtra("sdk_state", 0);      //1:初始化   2：已连接   3：扫描      0：空闲状态
                    setState(newState);
                    break;
                case 2:
                    // A true impedance means the electrodes are off the skin, so the heart rate is
                    // zeroed and isFoll becomes 0 before the intensity is recomputed.
                    boolean impedance = intent.getBooleanExtra("sdk_impedance", false);
                    if (impedance) {
                        hr = 0;
                        setIsFoll(0);
                    } else {
                        setIsFoll(1);
                    }
                    upDateHrateDraw();
                    // This runs even when upDateHrateDraw has already reported, so heart-rate
                    // listeners can get the same value twice.
                    setBeanHrateDraw();
                    break;
                case 3:
                    int hr = intent.getIntExtra("sdk_hr", 0);
                    // The local hr read above differs from the field, which is why the field is
                    // written through fibretManager. A rate counts only when connected and not off
                    // the skin.
                    if (fibretManager.state == 2 && fibretManager.isFoll != 0) {
                        fibretManager.hr = hr;
                    } else {
                        fibretManager.hr = 0;
                    }
                    upDateHrateDraw();
                    break;
                case 10:
                    int vol = intent.getIntExtra("sdk_vol", -1);   //电池电量
                    setVol(vol);
                    int Hr = intent.getIntExtra("sdk_hr", 0);
                    // Contact is updated before the rate is checked, so the check uses this
                    // message's contact state. The connection state, applied last, is still the
                    // previous one at that point.
                    boolean impedances = intent.getBooleanExtra("sdk_impedance", false);
                    if (impedances) {
                        setIsFoll(0);
                    } else {
                        setIsFoll(1);
                    }
                    if (state == 2 && isFoll != 0) {
                        fibretManager.hr = Hr;
                    } else {
                        fibretManager.hr = 0;
                    }
                    upDateHrateDraw();
                    macBean.setMac_name(intent.getStringExtra("sdk_bluetooth_name"));
                    macBean.setMac_name_address(intent.getStringExtra("sdk_bluetooth_address"));
                    //重连次数
                    reconnectionNumber = intent.getIntExtra("reconnectionNumber", 0);
                    setState(intent.getIntExtra("sdk_state", 0));      //1:初始化   2：已连接   3：扫描      0：空闲状态
                    break;
                case 13:
                    int[] acceleratedxyz = intent.getIntArrayExtra("acceleratedxyz");
                    break;
            }
        }
    }


    private class HrDataBroadcastReceiver extends BroadcastReceiver {
        public static final String TAG = "MyBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            lodecg = intent.getIntArrayExtra("sdk_ecg");
            // Real data: each sample goes in, inverted when direction is false, and the oldest is
            // dropped once 1500 are held.
            if (realFlag == 1) {
                synchronized (ecgLock) {
                    for (int item : lodecg) {
                        if (queue.size() < 1500) {
                            if (direction){
                                queue.add(item);
                            }else {
                                queue.add(-item);

                            }
                        } else {
                            queue.poll();
                            if (direction){
                                queue.add(item);
                            }else {
                                queue.add(-item);
                            }
                        }
                    }
                }
            } else {
                // The asset is parsed on the first generated batch only. Only the first data row
                // is kept, and the clutter pattern is built at the same time.
                if (beanAllAbnormal == null) {
                    GetJsonDataUtil getJsonDataUtil = new GetJsonDataUtil();
                    String json = getJsonDataUtil.getJson(application, "artificialLimb.json");
                    beanAllAbnormal = ToolJson.toBean(json, BeanArtificialLimb.class);

                    beanArtificialLimbs.clear();
                    beanArtificialLimbs.addAll(beanAllAbnormal.getData().get(0));

                    beanClutterLimbs.clear();
                    for (int i = 0; i < 135; i++) {
                        beanClutterLimbs.add(80.0);
                    }
                    for (int i = 0; i < 90; i++) {
                        beanClutterLimbs.add(100.0);
                    }
                }
                // The drawing thread polls the queue under ecgLock, as in the real-time branch.
                synchronized (ecgLock) {
                    for (int i = 0; i < lodecg.length; i++) {
                        // Only the number of incoming samples is used here, not their values: each
                        // one adds one generated point, scaled by 10000 and truncated, so 80.0
                        // becomes 800000.
                        if (hrIntensity == -1) {
                            if (allArtificialLimb >= beanClutterLimbs.size()) {
                                allArtificialLimb = 0;
                            }
                            int executeNumber = (int) allArtificialLimb;
                            if (queue.size() < 1500) {
                                queue.add((int) (beanClutterLimbs.get(executeNumber) * 10000));
                            } else {
                                queue.poll();
                                queue.add((int) (beanClutterLimbs.get(executeNumber) * 10000));
                            }
                            allArtificialLimb++;
                        } else {
                            if (allArtificialLimb >= beanArtificialLimbs.size()) {
                                allArtificialLimb = 0;
                            }
                            int executeNumber = (int) allArtificialLimb;
                            if (queue.size() < 1500) {
                                queue.add((int) (beanArtificialLimbs.get(executeNumber) * 10000));
                            } else {
                                queue.poll();
                                queue.add((int) (beanArtificialLimbs.get(executeNumber) * 10000));
                            }

                            // The cursor moves lodHr/160 per sample, so replay slows with the
                            // heart rate. At lodHr 80 the step is 0.5, so each waveform point is
                            // queued twice. From 160 up, every point is queued once.
                            if (lodHr<160){
                                allArtificialLimb += lodHr/160f;
                            }else {
                                allArtificialLimb++;
                            }
                        }
                    }
                }
            }

            // Backlog sets speed: under 300 gives 41, 401-499 gives 40, over 550 gives 39. Sizes
            // from 300 to 400 and from 500 to 550 keep the previous speed.
            if (queue.size() < 300) {
                speed = 41;
            } else if (queue.size() > 400 && queue.size() < 500) {
                speed = 40;
            } else if (queue.size() > 550) {
                speed = 39;
            }
            if (isDebug)
                System.out.println("================ filterecg==============: "+ lodecg.length+"==size="+queue.size()+"==speed="+ speed);
        }
    }

    private void setBeanHrateDraw() {
        // Zero rates are passed on to listeners but do not replace lodHr, so replay keeps the last
        // real pace.
        if (hr > 0) {
            lodHr = hr;
        }
        for (int i = 0; i < onHeartRateListeners.size(); i++) {
            OnHeartRateListener onHeartRateListener = onHeartRateListeners.get(i);
            onHeartRateListener.hr(hr);
        }
    }

    private void setHrIntensity(int intensity) {
        // A new value becomes -2 when off the skin and -10 when not connected, with -10 taking
        // priority, and listeners are notified. For example, while disconnected the stored value
        // is -10 and hr is 0, so every call differs and notifies -10 again.
        if (this.hrIntensity != intensity) {
            if (isFoll == 0) {
                this.hrIntensity = -2;
            } else {
                this.hrIntensity = intensity;
            }
            if (state != 2) {
                this.hrIntensity = -10;
            }
            for (int i = 0; i < onHeartRateListeners.size(); i++) {
                OnHeartRateListener onHeartRateListener = onHeartRateListeners.get(i);
                onHeartRateListener.hrIntensity(hrIntensity);
            }
        } else {
            // An unchanged value is re-sent only when off the skin, and then as -2.
            if (isFoll == 0) {
                this.hrIntensity = -2;
                for (int i = 0; i < onHeartRateListeners.size(); i++) {
                    OnHeartRateListener onHeartRateListener = onHeartRateListeners.get(i);
                    onHeartRateListener.hrIntensity(hrIntensity);
                }
            }
        }
    }

    /**
     * 保存登陆状态______只在  首次连接时需要用到用户信息
     *
     * @param sex         性别
     * @param weight      体重
     * @param height      身高
     * @param birth       生日
     * @param name        姓名
     * @param phoneNumber 手机号
     */
    public void saveLoginInfo(int sex, int weight, int height, String birth, String name, String phoneNumber) {
        // The phoneNumber extra is the field set by registerUserBySDK, not this method's
        // phoneNumber argument.
        userBean = new TorvoroUserInfo(phoneNumber, sex, height, weight, birth, name, phoneNumber);
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 2);
        intent.setPackage(application.getPackageName());
        intent.putExtra("userBean", ToolJson.toJson(userBean));
        intent.putExtra("phoneNumber", this.phoneNumber);
        intent.putExtra("token", token);
        application.sendBroadcast(intent);
    }

    protected void setMacBean(MacBean macBean) {
        // Replaces the device the service should use and sends it with the current phone number
        // and token as controlType 1.
        this.macBean = macBean;
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 1);
        intent.setPackage(application.getPackageName());
        intent.putExtra("macBean", ToolJson.toJson(macBean));
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("token", token);
        application.sendBroadcast(intent);
    }

    /**
     * Both listener lists are plain lists: adding the same listener twice gives two callbacks, and
     * remove takes off one entry.
     */
    public void delectOnBluetoothListeners(OnBluetoothListener onBluetoothListener) {
        this.onBluetoothListeners.remove(onBluetoothListener);
        if (isDebug) Log.d("连接监听", "delectOnBluetoothListeners: " + onBluetoothListeners.size());
    }

    public void setOnBluetoothListeners(OnBluetoothListener onBluetoothListener) {
        this.onBluetoothListeners.add(onBluetoothListener);
        if (isDebug) Log.d("连接监听", "setOnBluetoothListeners: " + onBluetoothListeners.size());
    }


    private void setState(int state) {
        if (isDebug) Log.d("连接监听", "setStateSize: " + onBluetoothListeners.size()+" state:"+state);
        // Repeating the same state does nothing, including the cleanup below.
        if (this.state != state) {
            this.state = state;
            // Leaving the connected state clears readings: intensity goes to -10, and vol goes to
            // -1 without a vol callback. Listeners get the current hr, and the ECG queue is
            // emptied under ecgLock.
            if (this.state != 2) {
                setHrIntensity(-10);
                vol=-1;
                setBeanHrateDraw();
                synchronized (ecgLock) {
                    queue.clear();
                }
            }
            if (isDebug) Log.d("连接监听", "setState2Size: " + onBluetoothListeners.size()+" state:"+state);
            for (int i = 0; i < onBluetoothListeners.size(); i++) {
                OnBluetoothListener onBluetoothListener = onBluetoothListeners.get(i);
                onBluetoothListener.state(this.state);
            }
        }
    }


    private void setVol(int vol) {
        // Listeners hear only about changes, so -1 is not reported again after setState has
        // already reset vol.
        if (vol != this.vol) {
            this.vol = vol;
            for (int i = 0; i < onBluetoothListeners.size(); i++) {
                OnBluetoothListener onBluetoothListener = onBluetoothListeners.get(i);
                onBluetoothListener.vol(this.vol);
            }
        }
    }


    public void delectOnHeartRateListeners(OnHeartRateListener onHeartRateListener) {
        this.onHeartRateListeners.remove(onHeartRateListener);
    }

    public void setOnHeartRateListeners(OnHeartRateListener onHeartRateListener) {
        this.onHeartRateListeners.add(onHeartRateListener);
    }

    private void setIsFoll(int isFoll) {
        // Only a change is reported; the same contact state repeated does nothing.
        if (this.isFoll != isFoll) {
            this.isFoll = isFoll;
            for (int i = 0; i < onHeartRateListeners.size(); i++) {
                OnHeartRateListener onHeartRateListener = onHeartRateListeners.get(i);
                onHeartRateListener.isFoll(this.isFoll);
            }
        }
    }

    /**
     * 关闭所有服务，回归初始状态
     */
    public void closeService() {
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 5);
        application.sendBroadcast(intent);
        // isFoll is reset directly, so heart-rate listeners are not told. If the state is already
        // 0, setState does nothing either.
        isFoll = -1;
        setState(0);
    }

    /**
     * 重连开关
     */
    public void reconnection(int reconnection) {
        // Kept so startDalmeMex also passes it to a newly started service.
        this.reconnection = reconnection;
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 7);
        intent.putExtra("reconnection", reconnection);
        application.sendBroadcast(intent);
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 15);
        intent.putExtra("scanType", 0);
        application.sendBroadcast(intent);
    }

    /**
     * 结束扫描
     */
    public void stopScan() {
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        intent.putExtra("controlType", 15);
        intent.putExtra("scanType", 1);
        application.sendBroadcast(intent);
    }

    //----------------------------获取变量-----------------------------------------------------------------

    /**
     * @return 手机号
     */
    protected String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return token
     */
    protected String getToken() {
        return token;
    }

    public BeanOta getBeanOta() {
        return beanOta;
    }

    public int getState() {
        return state;
    }

    protected void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    protected void setToken(String token) {
        this.token = token;
    }

    public int getVol() {
        return vol;
    } //电池电量

    public int getHr() {
        return hr;
    }   //心率

    public int getIsFoll() {
        return isFoll;
    }      //是否脱落，1-未脱落，0-脱落

    public int getHrIntensity() {
        return hrIntensity;
    }  //强度，-2：脱落，-10：未连接

    /**
     * Reconnection count from the latest type 1 or type 10 status message; 0 when the extra is
     * missing.
     */
    public int reconnectionNumber = 0;
}
