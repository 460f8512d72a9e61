/*
 * Singleton BroadcastReceiver that exchanges firmware messages with another component through
 * broadcasts on the action "com.electro.clothes.control", keyed by the "controlType" extra. It
 * sends version queries and upgrade requests, and it receives version reports, upgrade progress
 * and offline-transfer progress. When a version arrives, it asks the server for OTA data through
 * YunYouRequest and passes the result to FirmVersion listeners. Upgrade events go to OnUpgrade
 * listeners, and transfer progress, with an estimated remaining time, goes to OnHistory listeners.
 * Bluetooth state from FibretManager and network changes from NetworkChangeBroadcastReceiver
 * decide when the version is queried again or cleared.
 */
package com.dalmemex.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvoro.utils.ToolJson;
import com.dalmemex.bean.BeanOta;
import com.dalmemex.constant.CompareConstant;
import com.dalmemex.listener.OnBluetoothListener;
import com.dalmemex.upload.IRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YunYouTransferBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "UpgradeBroadcastReceiver";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object.
     */
    private volatile static YunYouTransferBroadcastReceiver instance;
    /**
     * The listener lists reject duplicates on add and are walked by index on whatever thread
     * delivers the event.
     */
    private List<OnUpgrade> onFirmwareChange = new ArrayList<>();

    private List<FirmVersion> onFirmVersion = new ArrayList<>();

    private List<OnHistory> onHistory = new ArrayList<>();
    /**
     * beanOta, firmVersion and mac_name cache the last version report and server reply; setState
     * clears the first two when the state leaves 2.
     */
    BeanOta beanOta;
    String firmVersion;
    String mac_name;

    /**
     * Reading the current state right away means that if it is already 2, the first getInstance
     * call sends a version query.
     */
    private YunYouTransferBroadcastReceiver() {
        setState(FibretManager.getInstance().state);
        FibretManager.getInstance().setOnBluetoothListeners(stateOnChangeListener);
        NetworkChangeBroadcastReceiver.getInstance().setOnNetWorkChange(onNetWorkChange);
    }

    public interface OnUpgrade {
        void dfuStarting();

        void dfuError(String error);

        void dfuProgress(int progress);

        void dfuComplete();
    }

    public interface FirmVersion {
        void firmVersion(String version, BeanOta beanOta);
    }

    public void setOnFirmwareChange(OnUpgrade onFirmwareChange) {
        if (this.onFirmwareChange.contains(onFirmwareChange)) {
            return;
        }
        this.onFirmwareChange.add(onFirmwareChange);
    }

    public void delOnFirmwareChange(OnUpgrade onFirmwareChange) {
        if (this.onFirmwareChange.contains(onFirmwareChange)) {
            this.onFirmwareChange.remove(onFirmwareChange);
        }
    }

    public void setOnHistoryChange(OnHistory onHistory) {
        if (this.onHistory.contains(onHistory)) {
            return;
        }
        this.onHistory.add(onHistory);
    }

    public void delOnHistoryChange(OnHistory onHistory) {
        if (this.onHistory.contains(onHistory)) {
            this.onHistory.remove(onHistory);
        }
    }

    /**
     * A new listener gets the cached version at once before being added; beanOta may still be null
     * if the server has not answered yet.
     */
    public void setOnFirmwareChange(FirmVersion onFirmwareChange) {
        if (this.onFirmVersion.contains(onFirmwareChange)) {
            return;
        }
        if (firmVersion != null) {
            onFirmwareChange.firmVersion(firmVersion, beanOta);
        }
        this.onFirmVersion.add(onFirmwareChange);
    }

    public void delOnFirmwareChange(FirmVersion onFirmwareChange) {
        if (this.onFirmVersion.contains(onFirmwareChange)) {
            this.onFirmVersion.remove(onFirmwareChange);
        }
    }


    public static YunYouTransferBroadcastReceiver getInstance() {
        if (instance == null) {
            synchronized (YunYouTransferBroadcastReceiver.class) {
                if (instance == null) {
                    instance = new YunYouTransferBroadcastReceiver();
                }
            }
        }
        return instance;
    }


    /**
     * 获取固件版本号
     */
    public void getVersions(Context context, String bleVersion) {
        // Only "2.1" sends the query (controlType 11); any other value does nothing.
        if (bleVersion.equals("2.1")) {
            Intent intent = new Intent();
            intent.setAction("com.electro.clothes.control");
            intent.putExtra("controlType", 11);
            intent.putExtra("setFirmVersion", 1);
            context.sendBroadcast(intent);
        }
    }
    /**
     * Set to true after a successful OTA reply; while it is true, network changes do not query
     * again.
     */
    public boolean isFirmRequest = false;
    /**
     * 发起升级
     */
    public void upgrade(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction("com.electro.clothes.control");
        // controlType 12 asks the receiving side to upgrade from the given path.
        intent.putExtra("controlType", 12);
        intent.putExtra("upgrade_path", path);
        context.sendBroadcast(intent);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, so it is handled as a version report.
        int controlType = intent.getIntExtra("controlType", 0);
        switch (controlType) {
            case 0: {
                // Both values must be stored before firmVersion() runs, because it reads the
                // fields rather than taking arguments.
                firmVersion = intent.getStringExtra("getFirmVersion");
                mac_name = intent.getStringExtra("MAC_NAME");
                firmVersion();
                break;
            }
            case 1: {
                Log.d(TAG, "onReceive: 升级固件版本开始");
                dfuStarting();
                break;
            }
            case 3: {
                Log.d(TAG, "onReceive: 升级失败 " + intent.getStringExtra("error"));
                dfuError(intent.getStringExtra("error"));
                break;
            }
            case 2: {
                int progress = intent.getIntExtra("progress", 0);
                Log.d(TAG, "onReceive: 升级固件进度 " + progress);
                dfuProgress(progress);
                break;
            }
            case 4: {
                Log.d(TAG, "onReceive: 升级成功");
                dfuComplete();
                break;
            }
            case 5: {
                Log.d(TAG, "onReceive: 离线传输");
                // Missing counts default to 0, and history() ignores a call whose sum is 0.
                history(intent.getLongExtra("historySum", 0), intent.getLongExtra("historyAlready", 0));
                break;
            }
            default: {
            }
        }
    }

    void dfuStarting() {
        for (int i = 0; i < onFirmwareChange.size(); i++) {
            onFirmwareChange.get(i).dfuStarting();
        }
    }

    void dfuError(String error) {
        for (int i = 0; i < onFirmwareChange.size(); i++) {
            onFirmwareChange.get(i).dfuError(error);
        }
    }

    void dfuProgress(int progress) {
        for (int i = 0; i < onFirmwareChange.size(); i++) {
            onFirmwareChange.get(i).dfuProgress(progress);
        }
    }

    void dfuComplete() {
        for (int i = 0; i < onFirmwareChange.size(); i++) {
            onFirmwareChange.get(i).dfuComplete();
        }
    }

    /**
     * Allows only one OTA request at a time; a second call while one is pending returns at once,
     * and both callbacks reset the flag.
     */
    public boolean isRequest = false;

    void firmVersion() {
        if (!isRequest) {
            isRequest = true;
        } else {
            return;
        }
        YunYouRequest yunYouRequest = new YunYouRequest(new IRequest() {
            @Override
            public void onNext(String tag, Object data) {
                isFirmRequest = true;
                isRequest = false;
                // If setState cleared the version while the request was pending, the reply is
                // dropped.
                if (firmVersion == null) {
                    return;
                }
                beanOta = ToolJson.toBean((String) data, BeanOta.class);
                if (beanOta != null) {
                    for (int i = 0; i < onFirmVersion.size(); i++) {
                        onFirmVersion.get(i).firmVersion(firmVersion, beanOta);
                    }
                } else {
                    // When the data cannot be parsed into a BeanOta, listeners are told "1.0" with
                    // a null bean.
                    for (int i = 0; i < onFirmVersion.size(); i++) {
                        onFirmVersion.get(i).firmVersion("1.0", beanOta);
                    }
                }
            }

            @Override
            public void onError(String tag, String code, String message) {
                // An error only clears the guard; listeners hear nothing, and isFirmRequest stays
                // false, so the next network state change tries again.
                isRequest = false;
            }
        });
        // For device type 3, everything up to the first space is dropped, so "V 1.2.3" becomes
        // "1.2.3"; with no space, indexOf gives -1 and the whole string is kept.
        if (CompareConstant.getDeviceType(FibretManager.getInstance().macBean.getMac_name()) == 3) {
            firmVersion = firmVersion.substring(firmVersion.indexOf(" ") + 1, firmVersion.length());
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceName", mac_name);
        map.put("firmwareVersion", firmVersion);
        yunYouRequest.work("300", map, CompareConstant.BASE_URL + CompareConstant.ota);
    }

    /**
     * State 2 with nothing cached sends a query; any other state clears the cache and tells
     * listeners with nulls.
     */
    private void setState(int state) {
        switch (state) {
            case 2: {
                if (firmVersion == null && beanOta == null) {
                    getVersions(FibretManager.application, "2.1");
                }
                break;
            }
            default: {
                // Listeners are notified only when there was a version, so repeated states other
                // than 2 send nothing.
                if (firmVersion != null) {
                    firmVersion = null;
                    beanOta = null;
                    isFirmRequest = false;
                    for (int i = 0; i < onFirmVersion.size(); i++) {
                        onFirmVersion.get(i).firmVersion(firmVersion, beanOta);
                    }
                }
                break;
            }
        }
    }

    public interface OnHistory {
        void history(long sum, long history, int time);
    }

    /**
     * already and lodTime keep the previous call's count and timestamp for the rate estimate.
     */
    long already = 0;
    long lodTime = 0;

    /**
     * Example: the previous call had 20 done at 8000 ms and this call has 40 of 100 at 10000 ms,
     * so the step is 20, div is 2000/20 = 100 ms per unit, and time = (100-40)*100 = 6000 ms.
     */
    void history(long sum, long history) {
        if (sum == 0) {
            return;
        }
        float div = 0f;
        long advanced = history - already;
        // On the first call, when lodTime is 0, or when nothing advanced, div stays 0 and the
        // reported time is 0.
        if (lodTime != 0 && advanced != 0) {
            div = (float) (System.currentTimeMillis() - lodTime) / advanced;
        }
        lodTime = System.currentTimeMillis();
        already = history;
        int time = 0;
        if (sum != 0 && sum != history && div != 0f) {
            time = (int) ((sum - history) * div);
        }
        for (int i = 0; i < onHistory.size(); i++) {
            onHistory.get(i).history(sum, history, time);
        }
    }

    NetworkChangeBroadcastReceiver.OnNetWorkChange onNetWorkChange = new NetworkChangeBroadcastReceiver.OnNetWorkChange() {
        @Override
        public void onChange(int old_netWorkType, int old_signals, int old_state, int netWorkType, int state) {
            // Reacts only when the network state itself changes, and queries again only if a
            // version is known and no OTA reply has succeeded yet.
            if (state != old_state) {
                if (!isFirmRequest) {
                    if (firmVersion != null) {
                        //已有设备  需要更新固件信息
                        firmVersion();
                    }
                }
            }
        }
    };

    OnBluetoothListener stateOnChangeListener = new OnBluetoothListener() {
        @Override
        public void firmVersion(String s, BeanOta beanOta) {

        }

        @Override
        public void vol(int i) {

        }

        @Override
        public void state(int i) {
            // The argument is ignored; the current state is read from FibretManager.
            setState(FibretManager.getInstance().state);
        }
    };
}
