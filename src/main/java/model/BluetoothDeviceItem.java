package model;

/**
 * A device found by a scan, as a row of the device list. The bond state is the numeric
 * BluetoothDevice constant as text.
 */
public class BluetoothDeviceItem {
    private final String address;
    private final String name;
    private final String bondState;

    public BluetoothDeviceItem(String address, String name, String bondState) {
        this.address = address;
        this.name = name;
        this.bondState = bondState;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
