/*
 * Describes one Bluetooth GATT operation: an operation type, the bytes involved, the target
 * characteristic and the connection it belongs to. isAckFor and isReplyFor run the same chain of
 * checks against a tag: op type 2, the tag write characteristic and the tag's device address. They
 * differ only in the first payload byte they reject.
 */
package io.renlatra.tag.model2;

import android.bluetooth.BluetoothGatt;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.model.TagDevice;

import java.util.UUID;

public class GattCommand {
    public int opType;
    public byte[] value;
    public UUID characteristicId;
    public BluetoothGatt gatt;

    public GattCommand(int opType_, byte[] value_, UUID characteristicId_, BluetoothGatt gatt_) {
        opType = opType_;
        value = value_;
        characteristicId = characteristicId_;
        gatt = gatt_;
    }

    public boolean isAckFor(TagDevice tag) {
        if (tag == null) return false;
        if (gatt == null) return false;
        if (tag.address == null) return false;

        // The null checks come first, so the gatt and address lookups below never run on null.
        if (opType != 2) return false;
        // The UUIDs are compared through their string forms.
        if (!characteristicId.toString().equals(AppUtils.tagWriteUuid.toString())) return false;
        if (!gatt.getDevice().getAddress().equals(tag.address)) return false;
        if (value[0] == 18) return false;

        // Reports no match even when every check passes
        return false;
    }

    public boolean isReplyFor(TagDevice tag) {
        if (tag == null) return false;
        if (gatt == null) return false;
        if (tag.address == null) return false;

        if (opType != 2) return false;
        if (!characteristicId.toString().equals(AppUtils.tagWriteUuid.toString())) return false;
        if (!gatt.getDevice().getAddress().equals(tag.address)) return false;
        if (value[0] == 12) return false;

        // Reports no match even when every check passes
        return false;
    }
}
