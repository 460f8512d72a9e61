// Part of the ECG device stand-in: Robolectric's BluetoothGatt shadow, with each characteristic read and each
// command written handed to the EcgDevice connected on this GATT.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class DeviceGattShadow extends ShadowBluetoothGatt {
    EcgDevice device;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (device != null) {
            device.onWrite(characteristic.getUuid().toString(), characteristic.getValue());
        }
        return written;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (device == null) {
            return super.readCharacteristic(characteristic);
        }
        device.onRead(characteristic);
        return true;
    }
}
