/*
 * Shows the default printer stored in the session and lets the user run a Bluetooth scan to pick
 * another one. onCreate puts the saved printer into the label and wires the buttons. Add Printer
 * calls findBluetoothConnection, which either asks the system to turn Bluetooth on (answered in
 * onActivityResult) or goes straight to scanForBluetoothDevices. That method registers mReceiver
 * and starts discovery. The receiver collects found devices in bluetoothDeviceArrayList and, when
 * discovery finishes, passes the list with repeats removed to AddPrinterActivity's setArrayList
 * and opens that screen. The finishing, failing and Bluetooth-still-off paths re-enable the Add
 * Printer button that the scan request disabled.
 */
package com.vellavex.ahjenti.PrintingService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.SessionManagement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class PrinterActivity extends AppCompatActivity {

    /**
     * spinnerLayout is visible only while a scan runs, and the Add Printer button doubles as the
     * scan status, reading "Scanning..." while disabled.
     */
    ProgressBar spinnerLayout;
    Button addPrinterButton, cancelButton;
    TextView currentPrinterTV;
    private boolean mDataSending = false;

    /**
     * mBluetoothAdapter is fetched in findBluetoothConnection and reused by
     * scanForBluetoothDevices and onActivityResult, which are reached on the shown paths only
     * after it has been set.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public ArrayList<BluetoothDevice> bluetoothDeviceArrayList;
    public BluetoothDevice mBluetoothDevice;
    public ToastDialog mToastDialog;
    public SessionManagement mSessionManagement;

    /**
     * Handles two broadcasts: every ACTION_FOUND appends a device, and ACTION_DISCOVERY_FINISHED
     * ends the scan and restores the button. It receives only from the moment
     * scanForBluetoothDevices registers it until that scan finishes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The same device can be reported more than once in one discovery, so the list may
                // hold repeats until removeDuplicates runs.
                bluetoothDeviceArrayList.add(device);
                Log.d("Webservice", "1 more device found");
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                Log.d("Webservice", "Finished scanning");
                // The scan is over; the next one registers this receiver again.
                unregisterReceiver(this);
                spinnerLayout.setVisibility(View.GONE);
                // An empty list means no ACTION_FOUND arrived during this discovery, so the user
                // is told and stays on this screen.
                if(bluetoothDeviceArrayList.size()==0){
                    Log.d("Webservice", "No bluetooth device found");
                    mToastDialog = new ToastDialog(PrinterActivity.this, "No bluetooth device found. Please try again later");
                    mToastDialog.show();
                }
                else{
                    Log.d("Webservice", bluetoothDeviceArrayList.size()+" bluetooth device found in total");

                    AddPrinterActivity ap = new AddPrinterActivity();
                    // removeDuplicates changes bluetoothDeviceArrayList itself, so the count
                    // logged above may be higher than the number of devices passed on.
                    ap.setArrayList(removeDuplicates(bluetoothDeviceArrayList));

                    PrinterActivity.this.startActivity(new Intent(PrinterActivity.this, AddPrinterActivity.class));
                    PrinterActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                }
                // Both outcomes restore the button so another scan can be started.
                addPrinterButton.setEnabled(true);
                addPrinterButton.setText(R.string.add_printer);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle(R.string.bluetooth_printer);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mSessionManagement = new SessionManagement(getApplicationContext());
        bluetoothDeviceArrayList = new ArrayList<>();
        spinnerLayout = findViewById(R.id.progress);
        addPrinterButton = findViewById(R.id.add_printer);
        cancelButton = findViewById(R.id.cancel_button);

        //Get current printer details
        mSessionManagement = new SessionManagement(getApplicationContext());
        // The session holds the sentinel "NONE" when no printer is set; equals is called on the
        // returned value directly, so it must not be null.
        String printer = mSessionManagement.getDefaultPrinter();
        String text = "";
        if(printer.equals("NONE")){
            addPrinterButton.setText(R.string.add_printer);
            text = "No default printer set for this mobile device.  Click Add Printer to set a default printer";
        }
        else{
            text = "The current printer set with this mobile device is "+printer;
            addPrinterButton.setText(R.string.change_printer);
        }

        currentPrinterTV = findViewById(R.id.currentPrinter);
        currentPrinterTV.setText(text);


        addPrinterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findBluetoothConnection();
            }
        });

        // Cancel goes through onBackPressed, which here only delegates to the default back
        // handling.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    public void findBluetoothConnection(){
        Log.d("Webservice", "Finding bluetooth connection");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                mToastDialog = new ToastDialog(PrinterActivity.this, "This device does not support bluetooth");
                mToastDialog.show();
            }
            else {
                // The button is disabled before the enable check so that both branches show
                // "Scanning..."; onActivityResult or mReceiver re-enables it later.
                addPrinterButton.setEnabled(false);
                addPrinterButton.setText("Scanning...");
                if (!mBluetoothAdapter.isEnabled()) {
                    // Request code 1 is the value onActivityResult checks to recognise this
                    // request.
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBTIntent, 1);
                }
                else {
                    spinnerLayout.setVisibility(View.VISIBLE);
                    scanForBluetoothDevices();
                }
            }
        }catch (NullPointerException e){
            // A NullPointerException is only logged, so the button keeps its disabled
            // "Scanning..." state.
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
            // the scan could not start, so the button is offered again
            spinnerLayout.setVisibility(View.GONE);
            addPrinterButton.setEnabled(true);
            addPrinterButton.setText(R.string.add_printer);
            mToastDialog = new ToastDialog(PrinterActivity.this, "Could not scan for bluetooth devices. Please try again");
            mToastDialog.show();
        }
    }

    /**
     * Registers mReceiver for found devices and for the end of discovery, then starts discovery.
     * Each scan starts from an empty list.
     */
    public void scanForBluetoothDevices(){

        //Scan all avaialable bluetooth devices
        Log.d("Webservice", "Requesting scanning for devices");
        bluetoothDeviceArrayList = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        IntentFilter discoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, discoveryFinished);

        // A discovery already in progress is cancelled first so that startDiscovery begins a new
        // one from this point.
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }

        mBluetoothAdapter.startDiscovery();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outcome is judged by the adapter's state after the request rather than by
        // resultCode.
        if(requestCode==1){
            Log.d("Webservice", "Checking bluetooth status");
            //If the bluetooth connection was turned on
            //Check if the bluetooth is now on
            if(mBluetoothAdapter.isEnabled()){
                Log.d("Webservice", "Bluetooth is now on");
                // This sets the same UI state as the scanning branch of findBluetoothConnection,
                // because this callback continues that flow.
                addPrinterButton.setEnabled(false);
                addPrinterButton.setText("Scanning...");
                spinnerLayout.setVisibility(View.VISIBLE);
                scanForBluetoothDevices();
            }
            else{
                Log.d("Webservice", "Bluetooth is still off");
                // Bluetooth stayed off, so the button is reset without scanning and no message is
                // shown.
                addPrinterButton.setEnabled(true);
                addPrinterButton.setText(R.string.add_printer);
                spinnerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works in place: the argument itself is cleared, refilled and returned, so callers see their
     * own list change. Equality follows equals and hashCode, so [A, B, A, C] becomes [A, B, C],
     * and an empty list stays empty.
     */
    public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list)
    {

        // keeps the first occurrence of each element, in order
        Set<T> hs = new LinkedHashSet<>();
        hs.addAll(list);
        list.clear();
        list.addAll(hs);
        return list;
    }
}
