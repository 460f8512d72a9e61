// Stand-in for the wearable ECG device, on Robolectric's Bluetooth shadows: seen by a running LE scan under its
// name, it connects, offers its GATT characteristics (ServeUUID), answers reads of the firmware version (2a26)
// and battery (2a19), answers the status query on ffa1 (FF 43 00 42) and acknowledges the recorder commands
// (FF 41 ...), and sends ECG frames on ffa3 in the layout BleConnectionService decodes: four 12-bit samples in
// bytes 0-5 (inverted), byte 6 the lead-off flag, byte 7 the frame number. The samples are a PQRST beat at the
// chosen heart rate, 125 a second. Everything reaches the app on the main looper, as Android's callbacks do.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvoro.data.SampleGattAttributes;
import com.torvoro.data.ServeUUID;
import com.torvoro.utils.Program;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class EcgDevice {
    public static final int SAMPLE_RATE = 125;
    public final String name;
    public final String address;
    public int heartRate = 72;
    public int battery = 87;
    public String firmware = "1.0.8";
    public volatile boolean leadOff;
    /** How many times faster than real time ECG frames are sent: the app works out heart rate a block at a time. */
    public int speed = 8;
    /** Every command the app wrote to ffa1, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private int frame;
    private long sample;

    public EcgDevice(String name, String address) {
        this.name = name;
        this.address = address;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Advertises once: each LE scan running now sees the device. */
    public void advertise() {
        main.post(() -> {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, new byte[0]);
            }
        });
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        DeviceGattShadow shadow = Shadow.extract(gatt);
        shadow.device = this;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{ServeUUID.commandUUID, ServeUUID.stepUUID, ServeUUID.ecgUUID, ServeUUID.historyEcgUUID,
                ServeUUID.historyXYZUUID, ServeUUID.historyBatteryLevelUUID, ServeUUID.hardwareErrorUUID, ServeUUID.batteryUUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(ServeUUID.FirmVersionUUID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadow.addDiscoverableService(service);
        main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** The link drops. */
    public void disconnect() {
        BluetoothGatt gone = gatt;
        gatt = null;
        main.post(() -> shadowOf(gone).notifyDisconnection(address));
    }

    void onRead(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getUuid().toString().equalsIgnoreCase(ServeUUID.FirmVersionUUID)
                ? firmware.getBytes(StandardCharsets.US_ASCII) : new byte[]{(byte) battery};
        BluetoothGatt target = gatt;
        main.post(() -> {
            characteristic.setValue(value);
            shadowOf(target).getGattCallback().onCharacteristicRead(target, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void onWrite(String uuid, byte[] command) {
        if (!uuid.equalsIgnoreCase(ServeUUID.commandUUID)) return;
        commands.add(command.clone());
        if (command[0] == (byte) 0xff && command[1] == 0x43) {
            notify(ServeUUID.commandUUID, status());
        } else if (command[0] == (byte) 0xff && command[1] == 0x41) {
            notify(ServeUUID.commandUUID, acknowledge(command[1]));
        }
    }

    /** The answer to the status query: nothing cached (type 2 layout: ECG, XYZ and battery totals, start time). */
    protected byte[] status() {
        byte[] status = new byte[20];
        status[0] = (byte) 0xff;
        status[1] = 0x50;
        status[19] = Program.getCheckSum(status);
        return status;
    }

    static byte[] acknowledge(byte command) {
        byte[] ack = {(byte) 0xff, 0x50, 0x02, command, 0x01, 0};
        ack[5] = Program.getCheckSum(ack);
        return ack;
    }

    /** Sends the given number of ECG frames on ffa3, paced at {@link #speed} times the device's real rate. */
    public void sendEcg(int frames) {
        for (int i = 0; i < frames; i++) {
            byte[] data = new byte[20];
            int[] raw = new int[4];
            for (int k = 0; k < 4; k++) raw[k] = 2048 - (int) Math.round(millivolts(sample++) * 400);
            data[0] = (byte) raw[0];
            data[1] = (byte) (((raw[0] >> 8) & 0x0f) | ((raw[1] & 0x0f) << 4));
            data[2] = (byte) (raw[1] >> 4);
            data[3] = (byte) raw[2];
            data[4] = (byte) (((raw[2] >> 8) & 0x0f) | ((raw[3] & 0x0f) << 4));
            data[5] = (byte) (raw[3] >> 4);
            data[6] = (byte) (leadOff ? 1 : 0);
            data[7] = (byte) frame++;
            notify(ServeUUID.ecgUUID, data, (long) i * 4000 / SAMPLE_RATE / speed);
        }
    }

    /** A plain PQRST beat in millivolts at the chosen heart rate. */
    private double millivolts(long n) {
        double period = 60.0 / heartRate;
        double t = (n / (double) SAMPLE_RATE) % period / period;
        return wave(t, 0.16, 0.025, 0.15) + wave(t, 0.30, 0.008, -0.10) + wave(t, 0.33, 0.010, 1.2)
                + wave(t, 0.36, 0.009, -0.25) + wave(t, 0.60, 0.045, 0.30);
    }

    private static double wave(double t, double centre, double width, double height) {
        return height * Math.exp(-Math.pow((t - centre) / width, 2) / 2);
    }

    void notify(String uuid, byte[] value) {
        notify(uuid, value, 0);
    }

    void notify(String uuid, byte[] value, long delayMillis) {
        BluetoothGatt target = gatt;
        if (target == null) return;
        main.postDelayed(() -> {
            BluetoothGattCharacteristic characteristic = characteristic(target, uuid);
            characteristic.setValue(value);
            shadowOf(target).getGattCallback().onCharacteristicChanged(target, characteristic);
        }, delayMillis);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) return characteristic;
        }
        throw new IllegalStateException("no characteristic " + uuid);
    }
}
