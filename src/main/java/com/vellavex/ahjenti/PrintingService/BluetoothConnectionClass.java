/*
 * Finds the paired Bluetooth printer whose address matches the stored default, opens an RFCOMM
 * serial socket to it and writes a text receipt built from static purchase-response getters.
 * Control runs ConnectToPrinter → findBT → findBTPrinter → openBT → beginListenForData. That last
 * step starts a background reader, prints the layout chosen by the static provider field, then
 * schedules closeBT 11 seconds later. Receipt fields must be filled first by
 * setEkoPrepaidPrintingData or setIkejaPrepaidPrintingData, with reprint set before both filling
 * and printing. Layout helpers write to mmOutputStream against a 32-column width, using a
 * 14-character label column and an 18-character value column; single-line helpers add no newline,
 * so callers follow them with leaveBlankspace.
 */
package com.vellavex.ahjenti.PrintingService;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.ProviderResponseClasses.EkoPurchaseResponse;
import com.vellavex.ahjenti.ProviderResponseClasses.IkejaPurchaseResponse;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.SessionManagement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

/**
 * Although it extends AppCompatActivity, its only constructor takes a Context, so dialogs,
 * preferences and resources all go through the host Activity held in mActivity.
 */
public class BluetoothConnectionClass extends AppCompatActivity{
    /**
     * Static, so it is shared by every instance; when true, the set methods also copy the original
     * agent, and both receipt layouts print a REPRINT header and that agent instead of
     * IndexActivity.DEALER_USERNAME.
     */
    public static boolean reprint;
    private String mCollectionType;
    private String mCustomerName;
    private String mAddress;
    private String mAccountType;
    private String mAccountNumber;
    private String mBusinessUnit;
    private String mAmountTendered;
    private String mToken;
    private String mTariff;
    private String mTransactionId;
    private String mCostUnits;
    private String mFixedCharge;
    private String mVAT;
    private String mSGC;
    private String mBalance;
    private String mMeterNumber;
    private String mCDU;
    private String mPurchasedAt;
    private String mUnits;
    private String mReprint;
    private String mReceiptNumber;
    private String mPaymentType;
    private String mBrandMessage;
    private String mOrgName;
    private String mOrgNo;
    private String mTimestamp;
    private String mTransactionAmount;
    private String mType;
    private String mInvoiceNumber;
    private String mTenantMessage;
    /**
     * Host screen used to start the Bluetooth enable request, to build SessionManagement and to
     * load the logo drawable.
     */
    private Activity mActivity;
    public SessionManagement sessionManagement;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * Both streams exist only between a successful openBT and closeBT; every print helper writes
     * to mmOutputStream, so printing must happen while the link is open.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Holds the bytes of the incoming line being assembled; after beginListenForData resets them,
     * only the worker thread touches this buffer and its position.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because closeBT writes it from the handler's thread while the worker loop reads it
     * on its own thread.
     */
    volatile boolean stopWorker;
    /**
     * Ends true only when the last findBTPrinter scan matched the stored address; each
     * non-matching device resets it to false, and with no paired devices it keeps its earlier
     * value.
     */
    public boolean foundPairedPrinter = false;

    public BluetoothConnectionClass(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
    }

    /**
     * Entry point for a whole print job: the connection, the receipt write and the scheduling of
     * the close all happen inside this call on the caller's thread.
     */
    public void ConnectToPrinter() {
        try {
            findBT();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and the NullPointerException
     * is caught here. When Bluetooth is off, the screen that prints asks for it with request code
     * 0, which its onActivityResult checks.
     */
    void findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Both branches end this call: when Bluetooth is off the chain pauses until the enable
            // result arrives, and when it is on it goes straight on to the pairing lookup, connect
            // and print.
            if (!mBluetoothAdapter.isEnabled()) {
                Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(enableBluetooth, 0);
            }
            else {
                findBTPrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void findBTPrinter() throws IOException {
        try {
            Log.d("BTService", "Bluetooth is on, checking if I'll get a paired printer");
            // Only bonded devices are considered, so the printer must already be paired in system
            // settings.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Built from the host Activity so the stored default-printer address can be read for
            // the comparison below.
            sessionManagement = new SessionManagement(mActivity);

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("BTService", "Paired bluetooth devices found");
                    // String.equals returns false for a null argument, so with no stored address
                    // no device matches.
                    if (device.getAddress().equals(sessionManagement.getDefaultPrinterByAddress())) {
                        mmDevice = device;
                        Log.d("BTService", "I've found a printer and assigned it as default printer successfully");
                        foundPairedPrinter = true;
                        break;
                    } else {
                        foundPairedPrinter = false;
                        Log.d("BTService", "No default printer");
                    }
                }
                // Called whenever any device is paired, match or not; without a match mmDevice
                // keeps its previous value (null on first use), and the resulting exception is
                // caught inside openBT.
                openBT();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openBT() throws IOException {
        try {
            // The well-known Serial Port Profile UUID, which serial-style Bluetooth printers
            // expose.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks the calling thread until the link opens or fails; on failure
            // nothing is printed.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            Log.d("BTService", "Opening a connection to the bluetooth printer");
            // Reached only after both streams are set, and it both starts the reader and writes
            // the receipt, so a successful open always prints.
            beginListenForData();
        }
        catch (Exception e) {
            e.printStackTrace();
            // a link that failed to open is let go
            if (mmSocket != null) {
                mmSocket.close();
            }
        }
    }

    void beginListenForData() {
        try {
            // new Handler() binds to the calling thread's Looper; on a thread without one it
            // throws, and the outer catch swallows the error before anything is printed.
            final Handler handler = new Handler();
            // Byte 10 is the ASCII newline, which marks the end of each incoming line.
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() with no sleep until stopWorker is set or the thread is
                    // interrupted.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable <= 0) {
                                continue;
                            }
                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; ++i) {
                                byte b = packetBytes[i];
                                if (b == delimiter) {
                                    // On a newline, the bytes gathered so far form one line and
                                    // the position resets so the next line starts at index 0; the
                                    // buffer holds up to 1024 bytes between newlines.
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                    String data = new String(encodedBytes, "US-ASCII");
                                    readBufferPosition = 0;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Log.d("BTService", "I'm meant to tell user data sent here, but am I?");
                                        }
                                    });
                                }
                                else {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                        catch (IOException ex) {
                            // A read failure, such as the socket being closed, ends the loop.
                            stopWorker = true;
                        }
                    }
                }
            });
            // The reader starts before the receipt is written, so it is already draining input
            // while printing runs on this thread.
            workerThread.start();
                try {
                    // Only the exact value "eko" selects that layout; any other value, including
                    // the default empty string, prints the ikeja layout.
                    if (provider.equals("eko")) {
                        printEkoReceipt();
                    }
                    else {
                        printIkejaReceipt();
                    }
                    Log.d("BTService","Data sent to the printer");
                    // True once the receipt method returns; most write failures are caught inside
                    // the helpers, so this turns false only when an exception escapes, such as a
                    // null field.
                    hasPrinted = true;
                    handler2 = new Handler();
                    // Keeps the link open for 11000 ms after the receipt is written, then runs
                    // closeBT on this handler's thread.
                    handler2.postDelayed(runnable, 11000);
                }
                catch (Exception e) {
                    hasPrinted = false;
                    Log.d("BTService","Data not sent to the printer because " + e.toString());
                }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasPrinted = false;

    /**
     * Re-runs the whole findBT chain, so each call reconnects and prints the receipt from the
     * current field values.
     */
    void sendData(String msg) throws IOException {
        try {
            findBT();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("BTService", "Data not sent yet because " + e.toString());
        }
    }

    /**
     * Handler on the printing thread that runs the delayed close; it is replaced on each
     * successful print.
     */
    Handler handler2;

    /**
     * closeBT catches its own IOException, so this handler only guards the declared throws clause.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                closeBT();
            } catch (IOException e) {

            }
        }
    };

    void closeBT() throws IOException {
        try {
            // Set before the streams close so the worker exits on its next check; closing the
            // input may also raise an IOException there, which sets the same flag.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
            Log.d("BTService","Bluetooth closed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 is that of the enable request findBT starts, though the printing screen, not
     * this object, receives its result. A refusal here re-enters findBT, which asks again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (mBluetoothAdapter.isEnabled()) {
                try {
                    Log.d("BTService", "User agreed to switch on the bluetooth, I'm attempting to find a printer");
                    findBTPrinter();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.d("BTService", "User has refused to switch on bluetooth");
                findBT();
            }
        }
    }

    /**
     * Static receipt selector read by beginListenForData and printEkoReceipt; it must be set
     * before ConnectToPrinter.
     */
    public static String provider = "";

    /**
     * Copies the static IkejaPurchaseResponse values into the shared fields; each getter must
     * return non-null because validateValueString calls length(). The token is kept raw so its
     * exact length drives the token layout.
     */
    public void setIkejaPrepaidPrintingData () {
        message = validateValueString(IkejaPurchaseResponse.getMessage());
        date = validateValueString(IkejaPurchaseResponse.getDate());
        name = validateValueString(IkejaPurchaseResponse.getPayer());
        token = IkejaPurchaseResponse.getToken();
        address = validateValueString(IkejaPurchaseResponse.getAddress());
        amount = validateValueString(IkejaPurchaseResponse.getAmount());
        unit = validateValueString(IkejaPurchaseResponse.getUnit());
        txnUniqueNo = validateValueString(IkejaPurchaseResponse.getTxnUniqueNo());
        txnId = validateValueString(IkejaPurchaseResponse.getTxnId());
        unitCost = validateValueString(IkejaPurchaseResponse.getUnitCost());
        unitValue = validateValueString(IkejaPurchaseResponse.getUnitValue());
        type = validateValueString(IkejaPurchaseResponse.getType());
        meterNumber = validateValueString(IkejaPurchaseResponse.getMeterNo());
        ref = validateValueString(IkejaPurchaseResponse.getRef());
        sgc = validateValueString(IkejaPurchaseResponse.getSgc());
        vat = validateValueString(IkejaPurchaseResponse.getVat());
        // reprint must already be set here; otherwise originalAgent keeps whatever it held before.
        if (reprint) {
            this.originalAgent = validateValueString(IkejaPurchaseResponse.getOriginalAgent());
        }
    }

    /**
     * Same filling step for the eko layout, reading EkoPurchaseResponse; the token is again copied
     * without padding.
     */
    public void setEkoPrepaidPrintingData () {
        name = validateValueString(EkoPurchaseResponse.getPayer());
        token = EkoPurchaseResponse.getToken();
        unit = validateValueString(EkoPurchaseResponse.getUnits());
        txnId = validateValueString(EkoPurchaseResponse.getTransactionID());
        type = validateValueString(EkoPurchaseResponse.getType());
        accountType = validateValueString(EkoPurchaseResponse.getAccountType());
        address = validateValueString(EkoPurchaseResponse.getAddress());
        businessDistrict = validateValueString(EkoPurchaseResponse.getCustomerBusinessUnit());
        customerId = validateValueString(EkoPurchaseResponse.getCustomerId());
        meterNumber = validateValueString(EkoPurchaseResponse.getCustomerMeterNumber());
        amount = validateValueString(EkoPurchaseResponse.getAmount());
        receiptNumber = validateValueString(EkoPurchaseResponse.getReceiptNumber());
        date = validateValueString(EkoPurchaseResponse.getDate());
        tax = validateValueString(EkoPurchaseResponse.getTax());
        ref = validateValueString(EkoPurchaseResponse.getRef());
        if (reprint) {
            this.originalAgent = validateValueString(EkoPurchaseResponse.getOriginalAgent());
        }
    }

    /**
     * Takes exactly the first 20 characters as five groups of four, each followed by a space after
     * one leading space; e.g. "12345678901234567890" gives " 1234 5678 9012 3456 7890 " (26
     * characters). Input shorter than 20 throws StringIndexOutOfBoundsException.
     */
    public String spaceToken (String tokenString) {
        int cursorPosition = 0;
        int length = 4;
        String cleanedToken = " ";
        int counter = 0;
        while (counter < 5) {
            String previousSplit = tokenString.substring(cursorPosition, length);
            cleanedToken = cleanedToken + previousSplit;
            cleanedToken = cleanedToken + " ";
            counter++;
            cursorPosition += 4;
            length += 4;
        }
        return cleanedToken;
    }

    /**
     * Left-pads text shorter than 32 characters; because addWhitespace starts from " ", the
     * padding is one more than (32 - length) / 2, e.g. "EKEDP" (5) gets 13 + 1 = 14 spaces. Text
     * of 32 or more characters is printed unchanged, and no newline is added.
     */
    public void centralizedText (String value) {
        int message_length = value.length();
        if (message_length < 32) {
            int number_of_whitespaces = (32 - message_length) / 2;
            String temp = addWhitespace(" ", number_of_whitespaces);
            String concatenatedString = temp + value;
            printCharacters(concatenatedString);
        }
        else {
            printCharacters(value);
        }
    }

    /**
     * Prints nothing when the value is 32 characters or longer.
     */
    public void centrallizedTextWithBorder (String value) {
        int message_length = value.length();
        if (message_length < 32) {
            // For a 26-character spaced token: (32 - 30) / 2 = 1, giving "*", two spaces, the
            // token, one space and "*", a 31-character line.
            int number_of_whitespaces = (32 - (message_length + 4)) / 2;
            String temp = "*" + addWhitespace(" ", number_of_whitespaces);
            temp += value;
            temp += addWhitespace(" ", number_of_whitespaces);
            temp += "*";
            printCharacters(temp);
        }
    }

    /**
     * Initial values are 14, 18 and 22; tabulateNameValuePairs resets the last one to 14, which
     * printCharactersWithSpace then uses for every later continuation row.
     */
    int MARGIN_LEFT = 14;
    int LEFT_TEXT_OFFSET = 32 - MARGIN_LEFT;
    int LEFT_WHITESPACE_NUMBER = LEFT_TEXT_OFFSET + 4;

    /**
     * Pads the label to 14 characters so values start in column 15, then hands both to
     * printTextLine; any exception is logged and that row is skipped.
     */
    public void tabulateNameValuePairs (String name, String value) {
        try {
            int name_length = name.length();
            MARGIN_LEFT = 14;
            LEFT_TEXT_OFFSET = 32 - MARGIN_LEFT;
            LEFT_WHITESPACE_NUMBER = MARGIN_LEFT;
            if (name_length < LEFT_TEXT_OFFSET) {
                // Labels of 15 to 17 characters give a negative count, which adds nothing; e.g.
                // "Date" (4) gets 10 spaces and "Customer Name" (13) gets 1.
                int number_of_whitespaces = MARGIN_LEFT - name_length;
                name = addWhitespace(name, number_of_whitespaces);
            }
            printTextLine(name, value);
        }
        catch (Exception e) {
            Log.d("Webservice", "could not tabulate due to " + e.toString());
        }
    }

    /**
     * A count of zero or less returns the message unchanged.
     */
    public String addWhitespace (String message, int number_of_whitespaces) {
        for (int i = 0; i < number_of_whitespaces; i++) {
            message += " ";
        }
        return message;
    }

    public void leaveBlankspace () {
        Log.d("Webservice", "printing blank space");
        try {
            // The only helper that ends a line; callers place it after each printed row.
            mmOutputStream.write("\n".getBytes());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 32 asterisks match the line width assumed by the centring helpers; no newline follows.
     */
    public void printTopBorder () {
        String topBorder = "";
        for (int i = 0; i < 32; i++) {
            topBorder += "*";
        }
        printCharacters(topBorder);
    }

    public void printCharacters (String message) {
        try {
            Log.d("Webservice", "Printing characters");
            // Encodes with the platform default charset and adds no line break.
            mmOutputStream.write(message.getBytes());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.d("Webservice", "Could nor print characters due to " + e.toString());
        }
    }

    /**
     * Drops one leading space so a segment split at a word gap still lines up under the value
     * column; an empty message throws at charAt(0).
     */
    public void printCharactersWithSpace (String message) {
        if (message.charAt(0) == ' ') {
            message = message.substring(1);
        }
        String temp = addWhitespace("", LEFT_WHITESPACE_NUMBER);
        Log.d("Webservice", "the number of whitespaces for text " + message + " is " + LEFT_WHITESPACE_NUMBER);
        message = temp + message;
        try {
            mmOutputStream.write(message.getBytes());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The label is written first even though it is the second argument.
     */
    public void printSingleLineText (String message, String name) {
        try {
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(name);
            textBuilder.append(message);
            String text = textBuilder.toString();
            Log.d("Webservice", "printing single line text =" + text);
            printCharacters(text);
        }
        catch (Exception e) {
            Log.d("Webservice", "Could nor print singleLineText due to " + e.toString());
        }
    }

    /**
     * Splits the value into 18-character slices: the first shares the label's row, and the rest
     * are indented by LEFT_WHITESPACE_NUMBER and each followed by a newline.
     */
    public void printMultipleLineText (String message, String name, int number_of_lines, int start_sum) {
        try {
            int length = LEFT_TEXT_OFFSET;
            int initial_length = length;
            int cursorPosition = 0;
            String text;
            for (int i = 1; i <= number_of_lines; i++) {
                if (i == 1) {
                    // The first row is label plus 18 characters (32 when the label was padded to
                    // 14), and no newline is written after it.
                    text = message.substring(cursorPosition, length);
                    name += text;
                    printCharacters(name);
                } else if (i < number_of_lines) {
                    text = message.substring(cursorPosition, length);
                    printCharactersWithSpace(text);
                    leaveBlankspace();
                } else if (i == number_of_lines) {
                    // The last row takes everything from start_sum onward; if that is empty,
                    // printCharactersWithSpace throws and the catch below ends the loop.
                    text = message.substring(start_sum);
                    printCharactersWithSpace(text);
                    leaveBlankspace();
                }
                cursorPosition = cursorPosition + initial_length;
                length = length + initial_length;
            }
        }
        catch (Exception e) {
            Log.d("Webservice", "Could nor print multipleLineText due to " + e.toString());
        }
    }

    /**
     * Values of up to 18 characters print on one row; longer ones go to printMultipleLineText.
     */
    public void printTextLine (String name, String message) {
        if (message.length() < (LEFT_TEXT_OFFSET + 1)) {
            printSingleLineText(message, name);
        }
        else {
            int message_length = message.length();
            int initial_length = LEFT_TEXT_OFFSET;
            // E.g. a 40-character value: start_sum = 18 × 2 = 36 and 3 rows, so rows hold [0,18),
            // [18,36) and [36,40). For a 36-character value the third row is empty and ends the
            // loop by exception after two rows.
            int start_sum = initial_length * (message_length / initial_length);
            int number_of_lines = message_length / initial_length;
            if (start_sum != 0) {
                number_of_lines += 1;
            }
            printMultipleLineText(message, name, number_of_lines, start_sum);
        }
    }

    /**
     * Appends one space when the length is a multiple of 18 other than 18 itself, e.g. 36 becomes
     * 37 while 18 stays 18; a null value throws.
     */
    public String validateValueString(String value){
        int val = value.length();

        if(val % 18 == 0 && val != 18){
            value +=  " ";
        }
        return value;
    }

    /**
     * Each centred line is followed by a newline; the final line is printed uncentred, and the
     * caller adds the newline after it.
     */
    public void printFooter () {
        leaveBlankspace();
        centralizedText("Call IE Care:");
        leaveBlankspace();
        centralizedText("01 000 0000");
        leaveBlankspace();
        centralizedText("01 000 0001");
        leaveBlankspace();
        centralizedText("0700 000 0000");
        leaveBlankspace();
        centralizedText("Email IE Care:");
        leaveBlankspace();
        printCharacters("care@utility.example");
    }

    /**
     * Prints the token in 20-character blocks, each spaced into groups of four and boxed by
     * centrallizedTextWithBorder. A shorter tail is right-padded to 20 so spaceToken can slice it;
     * e.g. 24 characters give one full block and a block of four characters plus 16 spaces.
     */
    public void printMultipleToken (String token) {
        int token_length = token.length();
        int number_of_lines = token_length / 20;
        int modulus = token_length % 20;
        int cursorPosition = 0;
        int number_of_token_char_per_line = 20;
        for (int i = 0; i < number_of_lines; i++) {
            // The second argument is the end index, so it advances with cursorPosition to keep
            // each slice at 20 characters.
            String token_segment = token.substring(cursorPosition, number_of_token_char_per_line);
            token_segment = spaceToken(token_segment);
            centrallizedTextWithBorder(token_segment);
            leaveBlankspace();
            cursorPosition += 20;
            number_of_token_char_per_line += 20;
        }
        if (modulus != 0) {
            String token_segment = token.substring(cursorPosition);
            // No newline is written after this tail block; the caller's next write continues on
            // the same row.
            int number_of_whitespace = 20 - modulus;
            token_segment = addWhitespace(token_segment, number_of_whitespace);
            token_segment = spaceToken(token_segment);
            centrallizedTextWithBorder(token_segment);
        }
    }

    /**
     * Framed token block: a header row, the token rows, then a closing border and newline.
     */
    public void printIkejaToken () {
        leaveBlankspace();
        printCharacters("***********  TOKEN  ************");
        leaveBlankspace();
        printMultipleToken(token);
        printTopBorder();
        leaveBlankspace();
    }

    /**
     * Same layout as printIkejaToken, used by the eko receipt.
     */
    public void printEkoToken () {
        leaveBlankspace();
        printCharacters("***********  TOKEN  ************");
        leaveBlankspace();
        printMultipleToken(token);
        printTopBorder();
        leaveBlankspace();
    }

    /**
     * Receipt data shared by the set methods and the print methods; fields stay null until filled,
     * and printing with a null field used in an equals check throws.
     */
    public String message;
    public String date;
    public String name;
    public String token;
    public String accountNumber;
    public String accountType;
    public String address;
    public String unit;
    public String txnId;
    public String type;
    public String businessDistrict;
    public String customerId;
    public String meterNumber;
    public String txnUniqueNo;
    public String amount;
    public String receiptNumber;
    public String tax;
    public String originalAgent;
    public String unitCost;
    public String unitValue;
    public String ref;
    public String sgc;
    public String vat;
    public String tran_id;
    public String phoneNo;
    public String minPayAmt;
    public String channelRefNo;
    public String dCode;
    public String uniqueTID;


    /**
     * Expects the fields filled by setEkoPrepaidPrintingData and an open stream; each row is a
     * label/value pair whose value is prefixed with ":".
     */
    public void printEkoReceipt () {
        Log.d("Webservice", "About to print eko receipt...");
        centralizedText("EKEDP");
        leaveBlankspace();
        leaveBlankspace();
        if (reprint) {
            centralizedText("REPRINT - " + IndexActivity.DEALER_USERNAME);
            leaveBlankspace();
        }
        String temp = ":" + date;
        tabulateNameValuePairs("Date", temp);
        leaveBlankspace();
        temp = ":" + receiptNumber;
        tabulateNameValuePairs("Receipt No", temp);
        leaveBlankspace();
        temp = ":" + ref;
        tabulateNameValuePairs("Ref", temp);
        leaveBlankspace();
        leaveBlankspace();
        temp = ":" + name;
        tabulateNameValuePairs("Customer Name", temp);
        leaveBlankspace();
        temp = ":" + address;
        tabulateNameValuePairs("Address", temp);
        leaveBlankspace();
        temp = ":" + businessDistrict;
        tabulateNameValuePairs("District", temp);
        leaveBlankspace();
        temp = ":" + type;
        tabulateNameValuePairs("Account Type", temp);
        leaveBlankspace();
        temp = ":" + customerId;
        tabulateNameValuePairs("Customer Id", temp);
        leaveBlankspace();
        temp = ":" + meterNumber;
        tabulateNameValuePairs("Meter No", temp);
        leaveBlankspace();
        leaveBlankspace();
        temp = ":" + amount;
        tabulateNameValuePairs("Amount Paid", temp);
        leaveBlankspace();
        // Units are left out when the provider returned "N/A".
        if (!unit.equals("N/A")) {
            temp = ":" + unit;
            tabulateNameValuePairs("Units", temp);
            leaveBlankspace();
        }
        leaveBlankspace();
        temp = ":" + txnId;
        tabulateNameValuePairs("Txn Id", temp);
        leaveBlankspace();
        leaveBlankspace();
        if (reprint) {
            temp = ":" + originalAgent;
            tabulateNameValuePairs("Agent", temp);
            leaveBlankspace();
        }
        else {
            temp = ":" + IndexActivity.DEALER_USERNAME;
            tabulateNameValuePairs("Agent", temp);
            leaveBlankspace();
        }
        temp = ":" + IndexActivity.APP_VERSION;
        tabulateNameValuePairs("Version", temp);
        leaveBlankspace();
        // The token block prints only for tokens longer than 6 characters.
        if (!TextUtils.isEmpty(token)) {
            if (token.length() > 6) {
                printEkoToken();
            }
        }
        // When reached from beginListenForData, this method runs only for "eko", so the footer is
        // skipped on that path.
        if (provider.equals("ikeja")) {
            printFooter();
        }
        leaveBlankspace();
        centralizedText("Powered By Ahjenti-ITEX");
        leaveBlankspace();
        leaveBlankspace();
        leaveBlankspace();
    }

    /**
     * Expects the fields filled by setIkejaPrepaidPrintingData; unitCost, unitValue, vat and sgc
     * must be non-null for the checks below.
     */
    public void printIkejaReceipt () {
        Log.d("iPrint", "About to print the receipt...");
        centralizedText("IKEJA ELECTRIC");
        leaveBlankspace();
        leaveBlankspace();
        if (reprint) {
            centralizedText("REPRINT - " + IndexActivity.DEALER_USERNAME);
            leaveBlankspace();
        }
        String temp = ":" + date;
        tabulateNameValuePairs("Date", temp);
        leaveBlankspace();

        temp = ":" + txnId;
        // This layout prints txnId under the "Receipt No" label.
        tabulateNameValuePairs("Receipt No", temp);
        leaveBlankspace();

        temp = ":" + ref;
        tabulateNameValuePairs("Ref", temp);
        leaveBlankspace();

        temp = ":" + name;
        tabulateNameValuePairs("Customer Name", temp);
        leaveBlankspace();
        temp = ":" + address;
        tabulateNameValuePairs("Address", temp);
        leaveBlankspace();
        temp = ":" + type;
        tabulateNameValuePairs("Account Type", temp);
        leaveBlankspace();
        temp = ":" + meterNumber;
        tabulateNameValuePairs("Meter Number", temp);
        leaveBlankspace();
        leaveBlankspace();
        temp = ":" + amount;
        tabulateNameValuePairs("Amount Paid", temp);
        leaveBlankspace();
        // Unit cost, units and VAT are hidden when the value is "N/A" or "0.00".
        if (!unitCost.equals("N/A") && !unitCost.equals("0.00")) {
            temp = ":" + unitCost;
            tabulateNameValuePairs("Unit Cost", temp);
            leaveBlankspace();
        }
        if (!unitValue.equals("N/A") && !unitValue.equals("0.00")) {
            // Units are printed as the value followed by the unit string, e.g. ":12.5 kWh" when
            // unit holds "kWh".
            temp = ":" + unitValue + " " + unit;
            tabulateNameValuePairs("Units", temp);
            leaveBlankspace();
        }
        if (!vat.equals("N/A") && !vat.equals("0.00")) {
            temp = ":" + vat;
            tabulateNameValuePairs("VAT", temp);
            leaveBlankspace();
        }
        // SGC is hidden only for "N/A", so "0.00" still prints.
        if (!sgc.equals("N/A")) {
            temp = ":" + sgc;
            tabulateNameValuePairs("SGC", temp);
            leaveBlankspace();
        }

        leaveBlankspace();

        if (reprint) {
            temp = ":" + originalAgent;
            tabulateNameValuePairs("Agent", temp);
            leaveBlankspace();
        }
        else {
            temp = ":" + IndexActivity.DEALER_USERNAME;
            tabulateNameValuePairs("Agent", temp);
            leaveBlankspace();
        }


        temp = ":" + IndexActivity.APP_VERSION;
        tabulateNameValuePairs("Version", temp);
        leaveBlankspace();

        if (!TextUtils.isEmpty(token)) {
            if (token.length() > 6) {
                printIkejaToken();
            }
        }

        printFooter();
        leaveBlankspace();
        leaveBlankspace();
        centralizedText("Powered By Ahjenti-ITEX");
        leaveBlankspace();
        leaveBlankspace();
        leaveBlankspace();
    }

    /**
     * Word-wraps the message into centred lines between two 32-asterisk borders. Words are packed
     * greedily, and leading whitespace yields an empty first word, which leaves temp empty and
     * changes nothing.
     */
    public void printBrandMessage (String message) {
        String[] message_array = message.split("\\s+");
        // Room for at most 20 wrapped lines; unused slots stay null.
        String[] temp_array = new String[20];
        Log.d("Webservice", "The printer is printing the message");
        String temp = "";
        int counter = 0;
        for (String segment : message_array) {
            if (temp.equals(""))
                temp += segment;
            else {
                int previous_length = temp.length();
                int segment_length = segment.length();
                int local_sum = previous_length + segment_length;
                // The joining space is not counted, so a line reaches at most 28 characters: 22 +
                // 5 joins to 28, while 22 + 6 starts a new line.
                if (local_sum < 28) {
                    temp = temp + " " + segment;
                }
                else {
                    temp_array[counter] = temp;
                    counter++;
                    temp = segment;
                }
            }
        }
        // The last partly filled line is stored after the loop.
        temp_array[counter] = temp;
        printTopBorder();
        leaveBlankspace();
        for (String individualText : temp_array) {
            // The first null slot marks the end of the wrapped lines.
            if (individualText == null)
                break;
            individualText = individualText.trim();
            Log.d("Webservice", "PRINTING message -> " + individualText);
            centralizedText(individualText);
            leaveBlankspace();
        }
        printTopBorder();
        leaveBlankspace();
        leaveBlankspace();
    }

    /**
     * Scales the logo drawable to 384 dots wide and streams it as raster rows.
     */
    public void printIKEDCLogo () {
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.new_ikedic_logo_center);
        // 384 dots equal 48 bytes per row once packed.
        bmp = resizeImage(bmp, 384, bmp.getHeight());
        printImageNew(bmp);
    }

    /**
     * Scales both axes by newWidth / width, so the aspect ratio is kept; e.g. 192×100 becomes
     * 384×200.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleFactor = (float)newWidth/width;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Writes the encoded rows in one call; a write failure is only logged.
     */
    public void printImageNew(Bitmap bitmap) {
        byte[] data = StartBmpToPrintCode(bitmap);
        convertBitmapToByteArray(bitmap);
        try {
            mmOutputStream.write(data);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies the bitmap's raw pixel bytes in its own pixel format; the size is getByteCount().
     */
    public byte[] convertBitmapToByteArray (Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Converts a bitmap into printer raster rows: each pixel becomes 0 or 1, eight dots are packed
     * per byte, the image is padded with blank rows, and each row is prefixed by a 4-byte header.
     * The width must be a multiple of 8 for rows to split evenly; a null bitmap returns null.
     */
    private byte[] StartBmpToPrintCode(Bitmap b){
        if (b != null) {
            int width = b.getWidth();
            int height = b.getHeight();
            int pixelCount = width * height;
            int[] pix = new int[pixelCount];
            byte[] data = new byte[pixelCount];
            // Reads ARGB ints row by row, so index i is row i / width, column i % width.
            b.getPixels(pix, 0, width, 0, 0, width, height);
            encodeYUV420SP(data, pix, width, height);
            // pack one dot per bit, most significant bit first
            byte[] result = new byte[pixelCount / 8];
            int shift = 7;
            byte value = 0;
            int j = 0;
            for (int i = 0; i < pixelCount; i++) {
                // Each 0/1 value shifted left by shift lands on its own bit, so the addition acts
                // like a bitwise OR.
                value = (byte) (((byte) (data[i] << shift)) + value);
                shift--;
                if (shift < 0) {
                    shift = 7;
                }
                // After every eighth dot the byte is stored and the accumulator cleared.
                if (i % 8 == 7) {
                    result[j] = value;
                    j++;
                    value = 0;
                }
            }
            if (shift != 7) {
                result[j] = value;
            }
            // pad the image with blank rows up to the next multiple of 24 dots
            int paddingRows = 24 - height % 24;
            // E.g. height 200: 200 % 24 = 8, so 16 blank rows bring it to 216; a height already
            // divisible by 24, such as 240, still gains 24 blank rows. For width 384, bytesPerRow
            // is 48.
            int bytesPerRow = width / 8;
            byte[] add = new byte[paddingRows * bytesPerRow];
            byte[] cc = new byte[result.length + add.length];
            System.arraycopy(result, 0, cc, 0, result.length);
            System.arraycopy(add, 0, cc, result.length, add.length);
            // every dot row is preceded by the printer's 4-byte line command
            int lineLength = bytesPerRow + 4;
            int rowCount = height + paddingRows;
            // For 384×200 this is (48 + 4) × 216 = 11232 bytes.
            byte[] code = new byte[lineLength * rowCount];
            // Copied before every row; its third byte carries bytesPerRow.
            byte[] header = {31, 16, (byte) bytesPerRow, 0};
            for (int row = 0; row < rowCount; row++) {
                int offset = row * lineLength;
                System.arraycopy(header, 0, code, offset, 4);
                System.arraycopy(cc, row * bytesPerRow, code, offset + 4, bytesPerRow);
            }
            return code;
        }
        return null;
    }
    /**
     * Fills the first array with one 0/1 dot per pixel; the output must hold at least width ×
     * height bytes.
     */
    public void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        int A, R, G, Y;
        int argbIndex = 0;
        int[] u = new int[(width * height)];
        int[] v = new int[(width * height)];
        int yIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // The signed shift gives −1 for a fully opaque pixel, not 255.
                A = (argb[argbIndex] & 0xff000000) >> 24;
                R = (argb[argbIndex] & 0xff0000) >> 16;
                G = (argb[argbIndex] & 0xff00) >> 8;
                // For opaque black: ((−66 + 128) >> 8) + 16 = 16, a positive byte, so it becomes a
                // dot. For opaque white: ((−66 + 32895 + 6375 + 128) >> 8) + 16 = 169, which wraps
                // to −87, so there is no dot.
                Y = (((((A * 66) + (R * 129)) + (G * 25)) + 128) >> 8) + 16;
                if (Y < 0) {
                    Y = 0;
                } else if (Y > 255) {
                    Y = 255;
                }
                // values above 127 wrap to negative bytes, so only darker pixels become dots
                if ((byte) Y > 0) {
                    yuv420sp[yIndex] = (byte) 1;
                    yIndex++;
                    argbIndex++;
                } else {
                    yuv420sp[yIndex] = (byte) 0;
                    yIndex++;
                    argbIndex++;
                }
            }
        }
    }
}
