/*
 * Shows a list of Bluetooth devices and stores the one chosen as the printer. setArrayList puts
 * the list in a static field, and onCreate hands it to BluetoothDevicesAdapter. A tap writes the
 * device's name and address through SessionManagement, brings PrinterActivity back and closes this
 * screen.
 */
package com.vellavex.ahjenti.PrintingService;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.vellavex.ahjenti.Adapters.BluetoothDevicesAdapter;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.SessionManagement;

import java.util.ArrayList;

/**
 * Lists the devices that PrinterActivity's scan found; the one picked becomes the default
 * printer and PrinterActivity opens again to show it.
 */
public class AddPrinterActivity extends AppCompatActivity {

    /**
     * Static, because PrinterActivity hands the list to a throwaway instance before starting this
     * screen.
     */
    private static ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();

    /**
     * Must run before this screen starts; otherwise onCreate shows the list from an earlier call
     * or the empty initial list.
     */
    public void setArrayList(ArrayList<BluetoothDevice> devices) {
        bluetoothDevices = devices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_printer);
        ListView devicesListView = findViewById(R.id.bluetooth_devices_list);
        devicesListView.setAdapter(new BluetoothDevicesAdapter(bluetoothDevices, this));
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BluetoothDevice device = (BluetoothDevice) adapterView.getItemAtPosition(i);
                SessionManagement sessionManagement = new SessionManagement(getApplicationContext());
                // A device can report a null name; the address is then stored as the name, so the
                // printer still has a label to show.
                sessionManagement.setValue(SessionManagement.DEFAULT_PRINTER, device.getName() != null ? device.getName() : device.getAddress());
                sessionManagement.setValue(SessionManagement.DEFAULT_PRINTER_ADDRESS, device.getAddress());
                Intent intent = new Intent(AddPrinterActivity.this, PrinterActivity.class);
                // With CLEAR_TOP, activities above an existing PrinterActivity in the task are
                // closed instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
