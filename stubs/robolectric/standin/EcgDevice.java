// Stand-in for the wearable ECG device, on Robolectric's Bluetooth shadows: seen by a running LE scan under its
// name, it connects, offers its GATT characteristics (ServeUUID), answers reads of the firmware version (2a26)
// and battery (2a19), answers the status query on ffa1 (FF 43 00 42) and acknowledges the recorder commands
// (FF 41 ...), and sends ECG frames on ffa3 in the layout BleConnectionService decodes: four 12-bit samples in
// bytes 0-5 (inverted), byte 6 the lead-off flag, byte 7 the frame number. The samples are a PQRST beat at the
// chosen heart rate, 125 a second. Everything reaches the app on the main looper, as Android's callbacks do.
// Its recorder keeps what it measured while no phone was connected (cachedMinutes from recordStart): the status
// answer gives the ECG, XYZ and battery totals and the start time, and the channel commands (FF 45 ECG, FF 48
// XYZ, FF 49 battery; 01 opens from an offset, 00 closes) send the cache on ffa4, ffa5 and ffa6 in the frame
// layouts the history readers take, numbered 0 to 254. Opening the recorder (FF 41 07 01) starts a new recording.
// A device named mi-rhythm... (type 11) answers the longer status and sends XYZ and battery on ffa6 and ffa7.
// A device named FT-ECG... (type 3) speaks over 2a39 instead: its recording is a file in a directory that the app
// reads in pieces (FAT entries from byte 96), then asks for by name and offset (07 07 01) and gets in
// numbered frames of 117 samples (87 ...), asking again for the ones it missed (89 89 01 ...); a firmware file
// sent in frames (05 ...) and closed (05 x10, 06 x10) is answered with success (a5) or, when told, failure (01).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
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
    /** Minutes recorded while no phone was connected, from recordStart (yyyyMMddHHmmss, the device's clock). */
    public int cachedMinutes;
    public String recordStart;
    public int xyzPerMinute = 1500;
    /** Milliseconds between two history frames. */
    public int historyFrameMillis = 2;
    private final int[] channelGeneration = new int[3];
    /** Every command the app wrote to ffa1, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final boolean type11;
    private final boolean type3;
    /** Type 3: a frame number held back the first time it is sent, -1 for none. */
    public int dropFrameOnce = -1;
    /** Type 3: the device refuses the next firmware file. */
    public boolean refuseFirmware;
    /** Type 3: the firmware frames received, in order. */
    public final List<byte[]> firmwareFrames = Collections.synchronizedList(new ArrayList<>());
    private int directoryPiece;
    private int fileGeneration;
    private int fileOpen;
    private BluetoothGatt gatt;
    private int frame;
    private long sample;

    public EcgDevice(String name, String address) {
        this.name = name;
        this.address = address;
        type11 = name.contains("mi-rhythm");
        type3 = name.contains("FT-ECG");
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Advertises once: each LE scan running now, of either Android API, sees the device. */
    public void advertise() {
        main.post(() -> {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, new byte[0]);
            }
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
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
        String[] characteristics = type3 ? new String[]{ServeUUID.UUID, ServeUUID.HistoryUUID}
                : new String[]{ServeUUID.commandUUID, ServeUUID.stepUUID, ServeUUID.ecgUUID, ServeUUID.historyEcgUUID,
                ServeUUID.historyXYZUUID, ServeUUID.historyBatteryLevelUUID, ServeUUID.hardwareErrorUUID, ServeUUID.batteryUUID};
        for (String uuid : characteristics) {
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
        String uuid = characteristic.getUuid().toString();
        byte[] value = uuid.equalsIgnoreCase(ServeUUID.FirmVersionUUID) ? firmware.getBytes(StandardCharsets.US_ASCII)
                : uuid.equalsIgnoreCase(ServeUUID.HistoryUUID) ? directoryPiece(directoryPiece++) : new byte[]{(byte) battery};
        BluetoothGatt target = gatt;
        main.post(() -> {
            characteristic.setValue(value);
            shadowOf(target).getGattCallback().onCharacteristicRead(target, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void onWrite(String uuid, byte[] command) {
        if (uuid.equalsIgnoreCase(ServeUUID.HistoryUUID)) {
            onHistoryCommand(command);
            return;
        }
        if (!uuid.equalsIgnoreCase(ServeUUID.commandUUID)) return;
        commands.add(command.clone());
        if (command[0] != (byte) 0xff) return;
        switch (command[1]) {
            case 0x43:
                notify(ServeUUID.commandUUID, status());
                break;
            case 0x41:
                if (command[3] == 1) {
                    cachedMinutes = 0;
                    recordStart = null;
                }
                notify(ServeUUID.commandUUID, acknowledge(command[1]));
                break;
            case 0x45:
                channel(0, command, command[3] == 1, littleEndian(command, 5, 4));
                break;
            case 0x48:
                channel(1, command, command[3] == 1, littleEndian(command, 4, 4));
                break;
            case 0x49:
                channel(2, command, command[3] == 1, littleEndian(command, 4, 2));
                break;
        }
    }

    private static int littleEndian(byte[] bytes, int from, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) value = value << 8 | (bytes[from + i] & 0xff);
        return value;
    }

    /** The answer to the status query: ECG, XYZ and battery totals and the recording's start. */
    protected byte[] status() {
        // where each field stands: type 2 and type 11 layouts
        int[] at = type11 ? new int[]{39, 24, 32, 36, 6} : new int[]{20, 5, 9, 13, 15};
        byte[] status = new byte[at[0]];
        status[0] = (byte) 0xff;
        status[1] = 0x50;
        System.arraycopy(Program.int2bytes(cachedMinutes * 7500L), 0, status, at[1], 4);
        System.arraycopy(Program.int2bytes((long) cachedMinutes * xyzPerMinute), 0, status, at[2], 4);
        System.arraycopy(Program.int2bytes(cachedMinutes), 0, status, at[3], 2);
        if (recordStart != null) System.arraycopy(Program.recordOnCommand(recordStart, 2), 0, status, at[4], 4);
        status[status.length - 1] = Program.getCheckSum(status);
        return status;
    }

    /** Opens a history channel from the given offset, or closes it. */
    private void channel(int channel, byte[] command, boolean open, int offset) {
        int generation = ++channelGeneration[channel];
        if (!open) {
            notify(ServeUUID.commandUUID, acknowledge(command[1]));
            return;
        }
        String uuid = type11 ? new String[]{ServeUUID.historyEcgUUID, ServeUUID.history11XYZUUID, ServeUUID.history11BatteryLevelUUID}[channel]
                : new String[]{ServeUUID.historyEcgUUID, ServeUUID.historyXYZUUID, ServeUUID.historyBatteryLevelUUID}[channel];
        int total = new int[]{cachedMinutes * 7500, cachedMinutes * xyzPerMinute, cachedMinutes}[channel];
        int step = new int[]{ecgBlocks() * 8, 25, 1}[channel];
        int k = 0;
        for (int from = offset; from < total; from += step, k++) {
            byte[] frame = channel == 0 ? historyEcg(from) : channel == 1 ? historyXyz(from) : new byte[]{(byte) battery, 0, 0};
            frame[frame.length - 2] = (byte) (k % 255);
            frame[frame.length - 1] = Program.getCheckSum(frame);
            BluetoothGatt target = gatt;
            main.postDelayed(() -> {
                if (channelGeneration[channel] == generation && gatt == target) notify(uuid, frame);
            }, (long) k * historyFrameMillis);
        }
    }

    /** Blocks of eight 12-bit samples and a flag byte in one history frame. */
    private int ecgBlocks() {
        return type11 ? 18 : 12;
    }

    /** Recorded samples from the given one, a frame of blocks. */
    private byte[] historyEcg(int from) {
        byte[] frame = new byte[ecgBlocks() * 13 + 2];
        for (int block = 0; block < ecgBlocks(); block++) {
            int[] raw = new int[8];
            for (int i = 0; i < 8; i++) raw[i] = rawSample(from + block * 8 + i);
            for (int pair = 0; pair < 4; pair++) pack(raw[2 * pair], raw[2 * pair + 1], frame, block * 13 + pair * 3);
        }
        return frame;
    }

    /** 25 recorded accelerations from the given one, x, y and z as 16-bit little-endian values. */
    private byte[] historyXyz(int from) {
        byte[] frame = new byte[25 * 6 + 2];
        for (int i = 0; i < 25; i++) {
            int[] xyz = {(from + i) % 40 - 20, 1000, -50};
            for (int axis = 0; axis < 3; axis++) {
                frame[i * 6 + axis * 2] = (byte) xyz[axis];
                frame[i * 6 + axis * 2 + 1] = (byte) (xyz[axis] >> 8);
            }
        }
        return frame;
    }

    /** Type 3 commands and firmware frames on 2a39. */
    private void onHistoryCommand(byte[] command) {
        commands.add(command.clone());
        if (command.length == 20 && command[0] == 0x07 && command[1] == 0x07 && command[19] == 0x07) {
            directoryPiece = 0;
        } else if (command.length == 20 && command[0] == 0x07 && command[1] == 0x07 && command[2] == 0x01) {
            int open = (command[14] & 0xff) << 16 | (command[15] & 0xff) << 8 | (command[16] & 0xff);
            int length = (command[17] & 0xff) << 16 | (command[18] & 0xff) << 8 | (command[19] & 0xff);
            int generation = ++fileGeneration;
            fileOpen = open;
            BluetoothGatt target = gatt;
            int frames = (length + 233) / 234;
            for (int f = 0; f < frames; f++) {
                if (f == dropFrameOnce) {
                    dropFrameOnce = -1;
                    continue;
                }
                byte[] frame = fileFrame(0x87, f, open);
                main.postDelayed(() -> {
                    if (fileGeneration == generation && gatt == target) notify(ServeUUID.HistoryUUID, frame);
                }, (long) f * historyFrameMillis);
            }
        } else if (command.length == 238 && command[0] == (byte) 0x89 && command[1] == (byte) 0x89) {
            int count = command[236] & 0xff;
            for (int i = 0; i < count; i++) {
                int f = (command[2 + 3 * i] & 0xff) << 16 | (command[3 + 3 * i] & 0xff) << 8 | (command[4 + 3 * i] & 0xff);
                notify(ServeUUID.HistoryUUID, fileFrame(0x89, f, fileOpen));
            }
        } else if (command.length == 20 && command[0] == 0x07 && command[1] == 0x08) {
            fileGeneration++;
        } else if (command.length == 238 && command[0] == 0x05) {
            firmwareFrames.add(command.clone());
        } else if (command.length == 20 && command[0] == 0x05 && command[10] == 0x06) {
            // the whole file came in order, unless told to refuse it: a5/5a for success, 01/10 for failure
            boolean whole = true;
            int total = firmwareFrames.isEmpty() ? 0 : (firmwareFrames.get(0)[3] & 0xff) << 8 | (firmwareFrames.get(0)[4] & 0xff);
            for (int i = 0; i < firmwareFrames.size(); i++) {
                byte[] frame = firmwareFrames.get(i);
                whole &= ((frame[1] & 0xff) << 8 | (frame[2] & 0xff)) == i;
            }
            byte[] answer = new byte[24];
            for (int i = 0; i < answer.length; i++) {
                answer[i] = whole && firmwareFrames.size() == total && !refuseFirmware ? (byte) (i % 2 == 0 ? 0xa5 : 0x5a) : (byte) (i % 2 == 0 ? 0x01 : 0x10);
            }
            notify(ServeUUID.HistoryUUID, answer);
        }
    }

    /** Type 3: the recording's file, 192 bytes of header and then two bytes a sample. */
    private int fileLength() {
        return 192 + cachedMinutes * 7500 * 2;
    }

    /** Type 3: frame f of the file read from the given offset, 117 samples. */
    private byte[] fileFrame(int kind, int f, int open) {
        byte[] frame = new byte[238];
        frame[0] = (byte) kind;
        frame[1] = (byte) (f >> 16);
        frame[2] = (byte) (f >> 8);
        frame[3] = (byte) f;
        for (int j = 0; j < 117; j++) {
            int at = open + f * 234 + j * 2;
            int value = at + 1 < fileLength() ? rawSample((at - 192) / 2) : 0;
            frame[4 + 2 * j] = (byte) (value >> 8);
            frame[5 + 2 * j] = (byte) value;
        }
        return frame;
    }

    /** Type 3: piece k of the directory; the recording is the entry at byte 96, a FAT directory entry. */
    private byte[] directoryPiece(int k) {
        byte[] directory = new byte[9 * 256];
        if (recordStart != null && cachedMinutes > 0) {
            byte[] name = "ECG00000001".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, directory, 96, name.length);
            int[] t = new int[6];
            for (int i = 0; i < 6; i++) t[i] = Integer.parseInt(recordStart.substring(i == 0 ? 0 : 2 + 2 * i, 4 + 2 * i));
            int time = t[3] << 11 | t[4] << 5 | t[5] / 2;
            int date = (t[0] - 1980) << 9 | t[1] << 5 | t[2];
            directory[96 + 22] = (byte) time;
            directory[96 + 23] = (byte) (time >> 8);
            directory[96 + 24] = (byte) date;
            directory[96 + 25] = (byte) (date >> 8);
            System.arraycopy(Program.int2bytes(fileLength()), 0, directory, 96 + 28, 4);
        }
        // an 8-byte header (07, then the piece's number in bytes 6 and 7) before 248 bytes of the directory
        byte[] piece = new byte[256];
        System.arraycopy(directory, 248 * (k % 9), piece, 8, 248);
        piece[0] = 0x07;
        piece[6] = 0;
        piece[7] = (byte) (k % 9);
        return piece;
    }

    /** Two 12-bit samples in three bytes, as the device packs them. */
    private static void pack(int first, int second, byte[] out, int at) {
        out[at] = (byte) first;
        out[at + 1] = (byte) (((first >> 8) & 0x0f) | ((second & 0x0f) << 4));
        out[at + 2] = (byte) (second >> 4);
    }

    private int rawSample(long n) {
        return 2048 - (int) Math.round(millivolts(n) * 400);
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
            pack(rawSample(sample++), rawSample(sample++), data, 0);
            pack(rawSample(sample++), rawSample(sample++), data, 3);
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
