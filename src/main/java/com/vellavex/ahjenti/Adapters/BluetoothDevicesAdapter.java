/*
 * Feeds a list widget with rows of Bluetooth devices, one row per entry of the list given to the
 * constructor, showing each device's name and hardware address. Rows are inflated once and then
 * recycled, with a holder stored in the view tag so that the lookups by ID happen only when a row
 * is inflated.
 */
package com.vellavex.ahjenti.Adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellavex.ahjenti.CustomTextView.TextViewLight;
import com.vellavex.ahjenti.R;

import java.util.ArrayList;

public class BluetoothDevicesAdapter extends BaseAdapter {

    public ArrayList<BluetoothDevice> arrayData = new ArrayList<>();
    public Context mContext;

    /**
     * Keeps the caller's list rather than a copy, so the caller can change it and then call
     * notifyDataSetChanged; the context must be an Activity because getView casts it to reach the
     * layout inflater.
     */
    public BluetoothDevicesAdapter(ArrayList<BluetoothDevice> liveArray, Context context){
        mContext = context;
        arrayData = liveArray;
    }

    public int getCount() {
        return arrayData.size();
    }

    public Object getItem(int position) {
        return arrayData.get(position);
    }

    /**
     * The position doubles as the ID, so IDs are not stable when entries are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        BluetoothDeviceHolder holder = null;

        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.bluetooth_device_row, parent, false);

            holder = new BluetoothDeviceHolder();
            holder.bluetoothDeviceNameTextView = convertView.findViewById(R.id.bluetooth_device_name);
            holder.bluetoothDeviceMacAddress = convertView.findViewById(R.id.bluetooth_mac_address);

            convertView.setTag(holder);
        }
        else {
            holder = (BluetoothDeviceHolder) convertView.getTag();
        }

        final BluetoothDevice bluetoothDevice = arrayData.get(position);
        holder.bluetoothDeviceNameTextView.setText(bluetoothDevice.getName());
        holder.bluetoothDeviceMacAddress.setText(bluetoothDevice.getAddress());


        return convertView;
    }

    static class BluetoothDeviceHolder{
        TextView bluetoothDeviceNameTextView;
        TextViewLight bluetoothDeviceMacAddress;
    }
}
