/*
 * Binds a list of scanned devices to rows of the platform's two-line list item, with the name on
 * the first line and the address on the second. The list is held by reference: getCount, getItem
 * and getView all read the current list, and setDevices swaps it for another one.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import model.BluetoothDeviceItem;

/**
 * Shows each found device's name and address in a row of the device list.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Replaced as a whole by setDevices; a ListView shows the new contents only after the
     * adapter's notifyDataSetChanged is called.
     */
    private List<BluetoothDeviceItem> devices;

    public DeviceListAdapter(Context context, List<BluetoothDeviceItem> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    public void setDevices(List<BluetoothDeviceItem> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDeviceItem getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when the list is replaced or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the ListView recycles; otherwise it inflates one with attachToRoot false,
        // because the ListView adds the row to its parent itself.
        View row = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDeviceItem device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
