/*
 * Process-wide entry point to the device SDK. setContext must run first: it checks the appid and
 * sign locally and sets the canDo gate, and init, setMac, setUserInfo and setMeasure do nothing
 * while that gate is closed. init binds BleConnectionService. Once the service connects,
 * mServiceConnection gives it the stored callback, user info and address, then reports
 * initComplete. Most other methods forward straight to the bound service, so they need that
 * connection to have happened. deinit unbinds and stops the service and closes the gate. unzipFile
 * separately converts a gzip-compressed sample file into a CSV.
 */
package com.torvoro.operation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torvoro.data.TorvoroUserInfo;
import com.torvoro.langlangfilter.TorvoroFilter;
import com.torvoro.service.BleConnectionService;
import com.torvoro.service.UploadWorker;
import com.torvoro.utils.DateUtilSDF;
import com.torvoro.utils.Ifinish;
import com.torvoro.utils.UtilStr;
import com.torvoro.utils.WebSocketHttpRequester;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class TorvoroSDKUtils
{
    /**
     * Set only in onServiceConnected and null until then, so forwarding methods that don't check
     * it throw NullPointerException if called before initComplete.
     */
    private BleConnectionService service;
    private Context context;
    public boolean canCal;
    /**
     * Enabled only when setContext's check passes, and cleared by setContext on failure and by
     * deinit.
     */
    private boolean canDo = false;
    /**
     * True once the service has connected, so setMac knows it must rebind to get a new address to
     * the service.
     */
    private boolean canSetServMac = false;
    public boolean needGetDeviceCache;
    public boolean clearOff;
    private String localAppid;
    private String localSign;
    /**
     * setContext succeeds only when the value derived from appid and sign equals this.
     */
    private String localCheckSign = "8e50849c44ed8f68d8685f8f5ad3959f";
    private String mac;
    public String deviceSn;
    public String deviceVersion;
    public int realFlag;
    public int grade;

    public int behavior;
    public static WebSocketHttpRequester requester = new WebSocketHttpRequester();
    private TorvoroUserInfo userInfo;
    private TorvoroCallback callback;
    private static TorvoroSDKUtils instance;
    private UploadWorker mUploadWorker = new UploadWorker();
    public boolean eraseFlash = false;//是否擦除
    Thread thread;
    public String offlineStartTime = "";
    public String offlineEndTime = "";
    public String accelOfflineStartTime = "";
    public int offlineUploadedMin = -1;
    public int offlineTotalMin = -1;
    public final int NW_TYPE_NONE = 0;
    public final int NW_TYPE_WIFI = 1;
    public final int NW_TYPE_2G   = 2;
    public final int NW_TYPE_3G   = 3;
    public final int NW_TYPE_4G   = 4;
    public int offState=0;

    /**
     * Defaults: calorie calculation on, real flag 1, grade and behavior 0, device-cache fetch and
     * offline clearing on, and both offline minute counters at -1.
     */
    public TorvoroSDKUtils()
    {
        needGetDeviceCache = true;
        clearOff = true;
        grade = 0 ;
        canCal = true ;
        realFlag = 1;
        deviceVersion = "";
        deviceSn = "" ;
        eraseFlash = false ;
        behavior=0 ;
        offlineUploadedMin = -1;
        offlineTotalMin = -1;
        offlineStartTime = "";
        offlineEndTime = "";
        accelOfflineStartTime = "";
    }

    public static TorvoroSDKUtils getInstance()
    {
        // Creates the shared instance on first call and returns that same instance afterwards.
        return instance == null ? instance = new TorvoroSDKUtils() : instance;
    }

    /**
     * Builds "appid#sign#", passes it through UtilStr.getEncryptPassword and compares the result
     * with localCheckSign. On a match it keeps the appid and the derived value and opens canDo.
     * Either way lcb.initResult is called before returning, so lcb must not be null.
     */
    public void setContext(final Context context, String appid, String sign, final TorvoroInitCallback lcb)
    {
        this.context = context;
        String serverMac = appid +"#"+sign + "#";
        String localCheck = UtilStr.getEncryptPassword( serverMac );
        if( localCheck.equals(localCheckSign) )
        {
            canDo = true;
            localAppid = appid;
            localSign = localCheck;
            lcb.initResult(true, "SUCCESS");
        }
        else
        {
            canDo = false;
            lcb.initResult(false, "LOCAL CHECK FAIL");
        }
    }

    /**
     * The address reaches the service only in onServiceConnected. So if the service is already
     * connected, this unbinds and stops it, then binds again. Failures in unbind or stop are
     * swallowed so the rebind still runs.
     */
    public void setMac(String mac)
    {
        Log.d("getFirmVersion", "setMac: "+mac+ "canDo:" + canDo);
        if (!canDo) return ;
        this.mac = mac;
        if (canSetServMac)
        {
            try
            {
                context.unbindService(mServiceConnection);
            }
            catch (Exception e)
            {

            }
            try
            {
                context.stopService(new Intent(context, BleConnectionService.class));
            }
            catch (Exception e)
            {

            }
            context.bindService(new Intent(context, BleConnectionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Forwards with no null check; needs a connected service.
     */
    public void setContains(BleConnectionService.Contains con)
    {
        service.setContains(con);
    }

    public void closeGatt()
    {
        service.closeDevice();
    }

    public void stopScan()
    {
        service.stopScan();
    }
    public void startScan()
    {
        service.startScan();
    }

    /**
     * Copies mobile into uid and openId into account code, then derives the age. The info is
     * passed to the service only in onServiceConnected, so a change made after connection reaches
     * it on the next rebind.
     */
    public void setUserInfo(TorvoroUserInfo userInfo)
    {
        if (!canDo) return;
        // Also stored on the shared instance, which is the one whose service connection reads it.
        getInstance().userInfo = userInfo;
        userInfo.setUid(userInfo.getMobile());
        userInfo.setAccountCode(userInfo.getOpenId());
        try
        {
            Date birthDay = DateUtilSDF.parse(userInfo.getBirth(), "yyyy-MM-dd");
            long d = new Date().getTime() - birthDay.getTime();
            // Counts whole 365-day years from the elapsed milliseconds: 946,080,000,000 ms divided
            // by 31,536,000,000 gives 30. If the birth date fails to parse, the age is left
            // unchanged but the info is still stored.
            d = d / 365 / 24 / 60 / 60 / 1000;
            userInfo.setAge((int) d);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.userInfo = userInfo;
    }

    public void setMeasure(boolean isTransient, int hour, int day)
    {
        if(!canDo) return;
        service.setMeasure(isTransient, hour, day);
    }
    /**
     * The callback is kept for onServiceConnected. BIND_AUTO_CREATE starts the service if it isn't
     * running, and initComplete fires when the binding arrives.
     */
    public void init(TorvoroCallback lcb)
    {
        if(!canDo) return;
        this.callback = lcb;
        context.bindService(new Intent(context, BleConnectionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Unbinds and stops with failures ignored, then closes both gates, so setContext has to pass
     * again before init or setMac act.
     */
    public void deinit()
    {
        try
        {
            context.unbindService(mServiceConnection);
        }
        catch (Exception e)
        {

        }
        try
        {
            context.stopService(new Intent(context, BleConnectionService.class));
        }
        catch (Exception e)
        {
        }
        canSetServMac = false;
        canDo = false;
        // Both native handles are released on the current filter instance before it is dropped.
        // TorvoroFilter.getInstance then builds a fresh one, whose constructor inits again.
        TorvoroFilter.getInstance().deInit();
        TorvoroFilter.getInstance().pulseDeinit();
        TorvoroFilter.obj = null;
    }


    /**
     * Order matters: callback, user info and address are pushed before canSetServMac and
     * initComplete, so the service already holds them when the app is told it's ready.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            service = ((BleConnectionService.BleBinder) iBinder).getService();
            service.setCallback(callback);
            service.setUserInfo(userInfo);
            service.setMac(mac);
            canSetServMac = true;
            callback.initComplete();
        }

        // Leaves service and canSetServMac unchanged.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {

        }
    };

    /*
    压缩包解压缩
     */
    public void unzipFile(File file)
    {
        // Header: two ints, then the start timestamp; followed by int samples written 4 ms apart
        GZIPInputStream zipInput = null;
        BufferedInputStream bufInput = null;
        DataInputStream dataInputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        try
        {
            zipInput = new GZIPInputStream(new FileInputStream(file));
            bufInput = new BufferedInputStream(zipInput);
            dataInputStream = new DataInputStream(bufInput);
            // The output sits beside the input with ".edx" replaced by ".csv", so rec.edx becomes
            // rec.csv.
            fos = new FileOutputStream(new File(file.getParent() + File.separator + file.getName().replace(".edx", ".csv")));
            outputStreamWriter = new OutputStreamWriter(fos);
            bw = new BufferedWriter(outputStreamWriter);
            // Both header ints are read only to advance the stream; their values are not used.
            dataInputStream.readInt();
            dataInputStream.readInt();
            long timeStamp = dataInputStream.readLong();
            try
            {
                // An EOFException from readInt is the normal way out. A trailing fragment shorter
                // than four bytes also raises it and is dropped.
                while (true)
                {
                    int data;
                    data = dataInputStream.readInt();
                    bw.write(timeStamp + "\t" + data + "\n");
                    // Each line is "timestamp<TAB>value". With a start of 1000 the lines are
                    // stamped 1000, 1004, 1008 and so on.
                    timeStamp += 4;
                }
            }
            catch (EOFException end)
            {
                bw.flush();
            }
        }
        catch (IOException e)
        {
            // Other read or write errors are only printed, and whatever was already written to the
            // CSV stays.
            e.printStackTrace();
        }
        finally
        {
            // Each stream is closed in its own try, so a failure on one doesn't skip closing the
            // others.
            try
            {
                if (bw != null)
                    bw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (outputStreamWriter != null)
                    outputStreamWriter.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (fos != null)
                    fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (dataInputStream != null)
                    dataInputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (bufInput != null)
                    bufInput.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (zipInput != null)
                    zipInput.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Queues the samples under the given type, the "ECGData" label and the timestamp, then starts
     * transmission for that timestamp and returns the worker's result string.
     */
    public String saveLocalECG(String type, String timestamp, List ecgs)
    {
        mUploadWorker.submit(type, "ECGData", timestamp, ecgs);
        return mUploadWorker.startTransmit(timestamp);
    }
    public void upgradeDevice2(File file)
    {
        service.upgradeDevice2(file);
    }
    public void getFirmVersion(int type)
    {
        service.getFirmVersion(type);
    }
    public void test(List<Integer> data)
    {
        service.test(data);
    }
    public void setTransFrequency(int frequency)
    {
        service.setTransFrequency(frequency);
    }
    public void setNeedGetDeviceCache( boolean need){
        this.needGetDeviceCache = need;
    }
    public void clearOff(boolean clear){
        this.clearOff = clear;
    }
    public void closeRecord()
    {
        // One of the few forwarders that checks for a bound service; before connection it does
        // nothing.
        if(service!=null)
            service.closeRecord();
    }
    public void setCanCal(boolean canCal){
        this.canCal = canCal;
    }
    /**
     * Sets the grade and two offline time strings together; offlineStartTime is left as it is.
     */
    public void setGrade(int grade , String offlineEndTime01 , String accelOfflineStartTime01){
        this.grade = grade;
        this.offlineEndTime = offlineEndTime01;
        this.accelOfflineStartTime = accelOfflineStartTime01;
    }
    public void setRealFlag(int real){
        this.realFlag = real;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String version) {
        this.deviceVersion = version;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String sn) {
        this.deviceSn = sn;
    }

    public void  readHistory(){
        // Does nothing until the service is bound.
        if(service!=null) service.readHistory();
    }

    public boolean isEraseFlash() {
        return eraseFlash;
    }

    public void setEraseFlash(boolean eraseFlash) {
        this.eraseFlash = eraseFlash;
    }

    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void closeAll(Ifinish ifinish){
        // Forwards only when a service is bound and its deviceType is neither 1 nor 3. Otherwise
        // finish(false, null) is called at once, so the caller's callback still runs.
        if (service!=null && service.deviceType != 1  && service.deviceType != 3 ) {
            service.closeAll(ifinish);
        }else {
            ifinish.finish(false,null);
        }
    }

}
