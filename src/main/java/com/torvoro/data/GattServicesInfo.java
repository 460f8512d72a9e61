/*
 * Groups a device's GATT characteristics by service. The constructor copies each service's
 * characteristic list into its own ArrayList, in service order, and the getter returns the outer
 * list itself.
 */
package com.torvoro.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The characteristics of the device's GATT services, one list per service.
 */
public class GattServicesInfo {
    private final ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristics = new ArrayList<>();

    public GattServicesInfo(List<BluetoothGattService> services, Resources res) {
        if (services == null) {
            // A null service list leaves the outer list empty instead of failing.
            return;
        }
        for (BluetoothGattService service : services) {
            // Each service gets a new ArrayList, so later changes to the service's own list do not
            // show here.
            hierarchicalGattCharacteristics.add(new ArrayList<>(service.getCharacteristics()));
        }
    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getHierarchicalGattCharacteristicsList() {
        return hierarchicalGattCharacteristics;
    }
}
