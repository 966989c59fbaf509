/*
 * Tests Bluetooth printer setup and receipt printing under Robolectric on a shadow adapter.
 * Discovery is simulated by sending ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts, and the
 * chosen printer's address is checked in SessionManagement. For printing, the tests store a
 * default printer, mark it bonded, and read the bytes written to its shadow RFCOMM socket on a
 * background thread while the main looper runs the print. Other cases cover Bluetooth being off, a
 * declined enable prompt, and a bond from some other device while a sale is open.
 */
package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.vellavex.ahjenti.Electricity.ElectricityActivity;
import com.vellavex.ahjenti.PrintingService.AddPrinterActivity;
import com.vellavex.ahjenti.PrintingService.PrinterActivity;
import com.vellavex.ahjenti.Utility.SessionManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest extends AppTestSupport {

    /**
     * The fixed device address used for the printer in these tests.
     */
    private static final String PRINTER_ADDRESS = "00:11:22:AA:BB:CC";

    private static BluetoothDevice printer(String address, String name) {
        // The adapter returns a device for this address, and its shadow supplies the name the app
        // will display.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void broadcast(Intent intent) {
        // Receivers run on the main looper, so it is idled before returning; only then are the
        // broadcast's effects visible to the next assertion.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PrinterActivity openPrinterSettings() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        dashboard.findViewById(R.id.rellay_user_settings).performClick();
        // The second entry of the settings chooser opens the printer settings.
        chooseItem(1);
        return next(dashboard, PrinterActivity.class);
    }

    @Test
    public void scannedPrinterIsListedPickedAndSavedAsDefault() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrinterActivity settings = openPrinterSettings();
        // A fresh session has no saved printer, and the screen says so.
        assertTrue(text(settings.getWindow().getDecorView(), R.id.currentPrinter).startsWith("No default printer set"));

        settings.findViewById(R.id.add_printer).performClick();
        // Tapping the add button starts discovery on the adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = printer(PRINTER_ADDRESS, "QSPrinter");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The same device is reported twice, yet only one row must appear below.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The end of discovery opens the list of found devices.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        AddPrinterActivity list = next(settings, AddPrinterActivity.class);
        ListView devices = list.findViewById(R.id.bluetooth_devices_list);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("QSPrinter", text(devices.getAdapter().getView(0, null, devices), R.id.bluetooth_device_name));
        assertEquals(PRINTER_ADDRESS, text(devices.getAdapter().getView(0, null, devices), R.id.bluetooth_mac_address));
        // Tapping a row makes that device the default and returns to the settings screen.
        tapRow(devices, 0);

        PrinterActivity changed = next(list, PrinterActivity.class);
        assertEquals("The current printer set with this mobile device is QSPrinter", text(changed.getWindow().getDecorView(), R.id.currentPrinter));
        // With a printer saved, the button reads CHANGE PRINTER instead of ADD PRINTER.
        assertEquals("CHANGE PRINTER", text(changed.getWindow().getDecorView(), R.id.add_printer));
        // The picked address is stored in the session and read back by a new SessionManagement.
        assertEquals(PRINTER_ADDRESS, new SessionManagement(changed).getDefaultPrinterByAddress());
    }

    /** Taps the scan button and reports the given devices found, then the end of the scan. */
    private static void scan(PrinterActivity settings, BluetoothDevice... found) {
        settings.findViewById(R.id.add_printer).performClick();
        for (BluetoothDevice device : found) {
            // Each device gets its own ACTION_FOUND broadcast, followed by one end-of-discovery
            // broadcast.
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @Test
    public void rescanListsOnlyWhatItFoundAndOpensTheListOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrinterActivity settings = openPrinterSettings();
        // The first scan finds one printer, and the next line takes the list it opens.
        scan(settings, printer("00:11:22:33:44:55", "OldPrinter"));
        next(settings, AddPrinterActivity.class);

        scan(settings, printer(PRINTER_ADDRESS, "QSPrinter"));
        // The second scan's list holds only the newly found printer, so results from the earlier
        // scan are dropped.
        ListView devices = next(settings, AddPrinterActivity.class).findViewById(R.id.bluetooth_devices_list);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("QSPrinter", text(devices.getAdapter().getView(0, null, devices), R.id.bluetooth_device_name));
        // The second scan started exactly one list activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void scanThatFindsNothingSaysSo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrinterActivity settings = openPrinterSettings();
        settings.findViewById(R.id.add_printer).performClick();
        // Discovery ends with nothing found.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals("No bluetooth device found. Please try again later", ShadowToast.getTextOfLatestToast());
        // The button keeps its add label because no printer was chosen.
        assertEquals("ADD PRINTER", text(settings.getWindow().getDecorView(), R.id.add_printer));
    }

    /** Buys Ikeja prepaid electricity and returns the screen showing its receipt dialog. */
    private static ElectricityActivity buyElectricity() {
        // Buys through the first company option; the helper leaves the screen ready to confirm the
        // purchase.
        ElectricityActivity electricity = validateElectricity(login("adebayo", "pass1234"), 0, "45012345678", "2000");
        // Confirming the purchase brings up the receipt dialog that printReceipt taps.
        confirmPurchase("2000");
        return electricity;
    }

    /**
     * Saves and bonds the printer, taps "Print Receipt" in the receipt dialog shown last, collects
     * what reaches the printer's socket meanwhile, then lets the socket close.
     */
    private static String printReceipt() throws Exception {
        SessionManagement session = new SessionManagement(RuntimeEnvironment.getApplication());
        // The name and the address are stored under separate session keys.
        session.setValue(SessionManagement.DEFAULT_PRINTER, "QSPrinter");
        session.setValue(SessionManagement.DEFAULT_PRINTER_ADDRESS, PRINTER_ADDRESS);
        BluetoothDevice device = printer(PRINTER_ADDRESS, "QSPrinter");
        // The saved printer must also be among the adapter's bonded devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // The shadow socket for this device and service UUID exposes whatever is written to it as
        // this input stream.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reading the sink blocks, so it runs on its own thread while the test thread drives the
        // main looper.
        Thread drain = new Thread(() -> {
            try {
                // Reading stops once the receipt footer text has been collected, or at end of
                // stream.
                for (int b; !bytes.toString().contains("Powered By Ahjenti-ITEX") && (b = sink.read()) != -1; ) {
                    bytes.write(b);
                }
            } catch (Exception ignored) {
                // the socket closed
            }
        });
        drain.start();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Idling runs the print work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 10 seconds for the reader thread.
        drain.join(10000);
        // Moves the paused main looper's clock 12 seconds ahead, so delayed tasks posted during
        // printing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        return bytes.toString();
    }

    @Test
    public void receiptIsPrintedOnTheSavedBondedPrinter() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        buyElectricity();
        // Takes the 20-digit token that follows "Token: " in the dialog text; (?s) lets the
        // pattern match across line breaks.
        String token = dialogMessage().replaceAll("(?s).*Token: (\\d{20}).*", "$1");

        String receipt = printReceipt();

        assertTrue(receipt, receipt.contains("IKEJA ELECTRIC"));
        assertTrue(receipt, receipt.contains("Customer Name :Tunde Bakare"));
        assertTrue(receipt, receipt.contains("Meter Number  :45012345678"));
        assertTrue(receipt, receipt.contains("Amount Paid   :2000.00"));
        assertTrue(receipt, receipt.contains("Units         :40.98 kWh"));
        // The receipt prints the token in groups of four, each group followed by a space; for
        // example 11112222333344445555 becomes " 1111 2222 3333 4444 5555 ".
        assertTrue(receipt, receipt.contains(" " + token.replaceAll("(\\d{4})", "$1 ")));
    }

    /** Opens the history, lists 2026-01-15 and taps the Eko sale, whose receipt dialog it waits for. */
    private static Activity openHistoryReceipt() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        dashboard.findViewById(R.id.ViewTransactions).performClick();
        Activity history = next(dashboard, TransactionHistoryActivity.class);
        ((android.widget.EditText) history.findViewById(R.id.select_start_date_wrapper)).setText("2026-01-15");
        ((android.widget.EditText) history.findViewById(R.id.select_end_date_wrapper)).setText("2026-01-15");
        // Requests the history for the single day typed into both date fields.
        history.findViewById(R.id.send_button).performClick();
        // The total button shows a COUNT label once results are listed.
        waitFor(() -> text(history.getWindow().getDecorView(), R.id.total_button).startsWith("COUNT"));
        // Row 1 is the sale whose receipt is opened.
        tapRow(history.findViewById(R.id.txn_result_list_view), 1);
        // The receipt dialog is ready once it shows that sale's customer name.
        waitFor(() -> dialogMessage().contains("Name: Emeka Obi"));
        return history;
    }

    @Test
    public void historyReceiptIsReprintedWithTheAgentHeader() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity history = openHistoryReceipt();

        String receipt = printReceipt();

        assertTrue(receipt, receipt.contains("EKEDP"));
        // Receipts printed from history carry a reprint header with the agent's username.
        assertTrue(receipt, receipt.contains("REPRINT - adebayo"));
        assertTrue(receipt, receipt.contains("Customer Name :Emeka Obi"));
        assertTrue(receipt, receipt.contains("Meter No      :0123456789012"));
        // After printing, the history screen shows a confirmation in its total button.
        assertEquals("Receipt printed", text(history.getWindow().getDecorView(), R.id.total_button));
    }

    @Test
    public void printingWithBluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ElectricityActivity electricity = buyElectricity();
        // Tapping print while Bluetooth is off does not print anything.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();

        // The electricity screen asks for Bluetooth through startActivityForResult with the enable
        // action.
        Intent request = shadowOf(electricity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void declinedBluetoothPromptFromHistoryIsNotShownAgain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity history = openHistoryReceipt();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(history).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Delivering a cancelled result simulates the user declining the prompt.
        shadowOf(history).receiveResult(request, Activity.RESULT_CANCELED, null);
        // After a decline, the history screen does not ask again.
        assertNull(shadowOf(history).getNextStartedActivity());
        // It shows the Bluetooth-off text in its total button instead.
        assertEquals(history.getString(R.string.bluetooth_off), text(history.getWindow().getDecorView(), R.id.total_button));
    }

    @Test
    public void anotherDevicePairingWhileSellingIsNotConnected() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only the default address is stored; the printer itself is never bonded here.
        new SessionManagement(RuntimeEnvironment.getApplication()).setValue(SessionManagement.DEFAULT_PRINTER_ADDRESS, PRINTER_ADDRESS);
        // The sale is validated but not confirmed, so the screen is still in the middle of
        // selling.
        validateElectricity(login("adebayo", "pass1234"), 0, "45012345678", "2000");
        BluetoothDevice headset = printer("00:11:22:33:44:55", "Headset");
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        // A device at a different address reports that it is now bonded.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));

        // Gives any background connect attempt time to happen before the check.
        Thread.sleep(500);
        // No socket is connected for the other device, since it is not the saved printer.
        assertFalse(headset.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).isConnected());
    }
}
