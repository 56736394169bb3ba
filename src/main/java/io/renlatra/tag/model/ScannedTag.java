/*
 * Captures one BLE scan result as a selectable list entry: the device, its advertised name (null
 * when the result has no scan record) and its signal strength, starting out unselected.
 */
package io.renlatra.tag.model;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ScannedTag
{
    public final BluetoothDevice device;

    public String name;
    public int rssi;
    public boolean selected;

    public ScannedTag(ScanResult scanResult)
    {
        this.device = scanResult.getDevice();
        this.name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        this.rssi = scanResult.getRssi();
        this.selected = false;
    }
}
