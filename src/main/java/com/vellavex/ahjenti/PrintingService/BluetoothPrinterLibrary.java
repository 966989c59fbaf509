/*
 * Drives a Bluetooth receipt printer from an Activity. It finds the saved default printer by
 * address, among paired devices or through discovery, opens an RFCOMM socket to it and writes a
 * formatted text receipt as raw bytes. Callers store receipt values with the setters, then call
 * findAndOpenBluetoothConnection. When the printer is already paired, the receipt prints right
 * after connecting; otherwise the broadcast receiver carries on with discovery, pairing and
 * connection, and prints from a background thread. All text goes to the shared output stream, laid
 * out for a 32-character line with a 14-column name field and values wrapped every 18 characters.
 */
package com.vellavex.ahjenti.PrintingService;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.SessionManagement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterLibrary{

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket and both streams are static, so every instance shares them, while the adapter,
     * device and receipt fields belong to each instance.
     */
    private static BluetoothSocket mBluetoothSocket;
    private static OutputStream mOutputStream;
    private static InputStream mInputStream;
    private BluetoothDevice mBluetoothDevice;
    private TextView mBluetoothStatusTextField;
    private Activity mActivity;
    /**
     * Holds the default printer name read from the session; findBluetoothConnection treats the
     * value "NONE" as no printer saved.
     */
    public String bluetoothDeviceName = "";

    volatile boolean mStopWorker;

    //Receipt Fields
    private String mTimestamp;
    /**
     * These are filled by the two setters; printReceipt reads only customer name, address, amount,
     * transaction id, token, type, brand message and the image flag.
     */
    private String mReceiptNumber;
    private String mReprint;
    private String mCDU;
    private String mSGC;
    private String mTariff;
    private String mMeterNumber;
    private String mCustomerName;
    private String mAccountNumber;
    private String mAddress;
    private String mTransactionAmount;
    private String mAmountTendered;
    private String mCostUnits;
    private String mFixedCharge;
    private String mVAT;
    private String mUnits;
    private String mPurchasedAt;
    private String mToken;
    private String mPaymentType;
    private String mBalance;
    private String mType;
    private String mBrandMessage;
    private boolean mImageAvailability;
    private String mCollectionType;
    private String mInvoiceNumber;
    private String mBusinessUnit;
    private String mTenantMessage;
    private String mAccountType;
    private String mOrgName;
    private String mOrgNo;

    private String mTransactionId;

    /**
     * These start at 14/18/22, but tabulateNameValuePairs resets them to 14/18/14 on every call,
     * so continuation lines printed after any name-value pair are indented by 14.
     */
    int MARGIN_LEFT = 14 ;
    int LEFT_TEXT_OFFSET = 32 - MARGIN_LEFT;
    int LEFT_WHITESPACE_NUMBER =  LEFT_TEXT_OFFSET + 4;

    /**
     * The context must be an Activity, or the cast fails. Bond changes and discovery end are
     * watched from construction; found-device broadcasts are registered only when a scan starts.
     */
    public BluetoothPrinterLibrary(Context context){
        mActivity = (Activity)context;
        mBluetoothStatusTextField = ((Activity) context).findViewById(R.id.add_printer);
        mActivity.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        mActivity.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /**
     * Runs the paired-device lookup first so openBluetoothConnection can either connect straight
     * away or fall back to a discovery scan.
     */
    public void findAndOpenBluetoothConnection(){
        findBluetoothConnection();
        try{
            openBluetoothConnection();
        }
        catch (IOException e){
            e.printStackTrace();
        }

    }
    /**
     * Reports only that an adapter exists and is switched on; it does not check the printer or the
     * socket.
     */
    public boolean checkBluetoothConnection(){
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if(defaultAdapter == null ) return false;
        else if(defaultAdapter.isEnabled() == false) return false;
        return true;
    }
    //This will find a bluetooth printer device
    public void findBluetoothConnection(){
        try{
            // A null default adapter means the hardware has no Bluetooth, and the only effect is
            // the status message.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null){
                mBluetoothStatusTextField.setText("Device does not have a bluetooth adapter");
            }
            else {
                Log.d("Webservice", "Device has bluetooth connection");


                if (!mBluetoothAdapter.isEnabled()) {
                    Log.d("Webservice", "Bluetooth off. Attempting to on bluetooth");
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The enable request goes to the user and returns at once; the lookup below
                    // continues without waiting for the result.
                    mActivity.startActivityForResult(enableBluetooth, 1);
                }

                SessionManagement session = new SessionManagement(mActivity);
                bluetoothDeviceName = session.getDefaultPrinter();
                Log.d("Webservice", "The printer name is " + bluetoothDeviceName);


                // The printer is matched by its stored address, not by its name, since names of
                // bonded devices need not be unique.
                String printerAddress = session.getDefaultPrinterByAddress();

                if(bluetoothDeviceName.equals("NONE")){
                    //No default printer has been set
                    Log.d("Webservice", "Default printer is null");
                }
                else{
                    Log.d("Webservice", "Default printer not null");

                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    if(pairedDevices.size() > 0){
                        Log.d("Webservice", "Paired bluetooth devices found");

                        for(BluetoothDevice device : pairedDevices){
                            Log.d("Webservice","Working with bonded device "+device.getName());
                            Log.d("Webservice","Working with bonded device "+device.getAddress());

                            // mBluetoothDevice is assigned only on an address match, so a device
                            // found by an earlier call stays in place when nothing matches now.
                            if(device.getAddress().equals(printerAddress)){
                                Log.d("Webservice", "new printer found => " +device.getName());
                                mBluetoothDevice = device;
                                break;
                            }
                        }
                    }
                    else{
                        Log.d("Printer","No paired bluetooth device found");
                    }


                    mBluetoothStatusTextField.setText("Bluetooth Device with the name: Qsprinter found");

                }

            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each argument except token is passed to validateValueString, which calls length() on it, so
     * those arguments must be non-null. mType, mBrandMessage and the image flag are left as they
     * were, so printReceipt needs setPrintingData to have supplied them.
     */
    public void setIkejaPrepaidPrintingData(String token, String customerName, String address, String transactionAmount, String units, String receiptNumber, String transactionId){
        mToken = token;
        mCustomerName = validateValueString(customerName);
        mAddress = validateValueString(address);
        mTransactionAmount = validateValueString(transactionAmount);
        mUnits = validateValueString(units);
        mReceiptNumber = validateValueString(receiptNumber);
        mTransactionId = validateValueString(transactionId);
    }

    //This will be used to setup the data to be printed onto the receipt
    public void setPrintingData(String timestamp, String receiptNumber, String reprint, String CDU, String SGC, String tariff, String meterNumber,
                                String customerName, String accountNumber, String address, String transactionAmount, String amountTendered,
                                String costUnits, String fixedCharge, String VAT, String units, String purchasedAt, String token, String paymentType,
                                String balance, String type, String brandMessage, boolean imageAvailability, String collectionType, String invoiceNumber,
                                String businessUnit, String tenantMessage, String accountType, String orgName, String orgNo){
        // Arguments from timestamp through purchasedAt go through validateValueString and must be
        // non-null; the rest are stored as given. mTransactionId is not touched, so a value from
        // setIkejaPrepaidPrintingData stays.
        mImageAvailability = imageAvailability;
        mTimestamp = validateValueString(timestamp);
        mReceiptNumber = validateValueString(receiptNumber);
        mReprint = validateValueString(reprint);
        mCDU = validateValueString(CDU);
        mSGC = validateValueString(SGC);
        mTariff = validateValueString(tariff);
        mMeterNumber = validateValueString(meterNumber);
        mCustomerName = validateValueString(customerName);
        mAccountNumber = validateValueString(accountNumber);
        mAddress = validateValueString(address);
        mTransactionAmount = validateValueString(transactionAmount);
        mAmountTendered = validateValueString(amountTendered);
        mCostUnits = validateValueString(costUnits);
        mFixedCharge = validateValueString(fixedCharge);
        mVAT = validateValueString(VAT);
        mUnits = validateValueString(units);
        mPurchasedAt = validateValueString(purchasedAt);
        mToken = token;
        mPaymentType = paymentType;
        mBalance = balance;
        mType = type;
        mBrandMessage = brandMessage;
        mCollectionType = collectionType;
        mInvoiceNumber = invoiceNumber;
        mBusinessUnit = businessUnit;
        mTenantMessage = tenantMessage;
        mAccountType = accountType;
        mOrgName = orgName;
        mOrgNo = orgNo;

    }

    /**
     * Returns null when the device has no adapter or an exception is caught, so callers must check
     * before iterating.
     */
    public Set<BluetoothDevice> getAllBluetoothDevices(){
        Set<BluetoothDevice> pairedDevices = null;
        try{
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter != null){
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mActivity.startActivityForResult(enableBluetooth, 1);
                }

                pairedDevices = mBluetoothAdapter.getBondedDevices();

            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return pairedDevices;
    }

    public void openBluetoothConnection() throws IOException{
        Log.d("Webservice", "Opening bluetooth connection");

        try{

            // Without a matched device, this only starts discovery and returns; the receiver later
            // connects and prints once the printer is found and bonded.
            if(mBluetoothDevice == null){
                Log.d("Webservice", "No bluetooth device");
                scanForBluetoothPrinter();

            }
            else{
                Log.d("Webservice", "Bluetooth device exists");
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                // connect() blocks until the link is up or fails. The streams are taken only after
                // it succeeds, and the whole receipt is written at once on this thread.
                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                mBluetoothSocket.connect();
                mOutputStream = mBluetoothSocket.getOutputStream();
                mInputStream = mBluetoothSocket.getInputStream();

                printReceipt();


            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    //This is used to close the bluetooth connection
    public void closeBluetoothConnection() throws IOException{
        // The output stream, input stream and socket are closed in that order. A null field raises
        // a NullPointerException that is caught and ends the sequence, leaving any later close
        // undone.
        try{
            mOutputStream.close();
            mInputStream.close();
            mBluetoothSocket.close();
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isConnected(){
        // Tests only that a socket object exists. Closing does not clear the static field, so a
        // socket from any instance, even a closed one, counts as connected.
        if(mBluetoothSocket == null) return false;
        return true;
    }

    /**
     * Takes the first 20 characters in five groups of four, each followed by a space, after one
     * leading space; input shorter than 20 throws. Example: "12345678901234567890" gives " 1234
     * 5678 9012 3456 7890 ", 26 characters.
     */
    public String spaceToken(String token){
        String spacedToken = " ";
        int start  = 0;
        int end    = 4;
        int length = 5;

        for(int i = 0; i < length; i++){
            spacedToken += token.substring(start,end);
            spacedToken += " ";
            start+= 4;
            end += 4;
        }


        return spacedToken;
    }

    /**
     * Pads only on the left, by half the free width rounded down, and adds no newline. Example: a
     * 10-character text gets (32-10)/2 = 11 leading spaces. Text of 32 or more characters is sent
     * unchanged.
     */
    public void centralizedText(String text){
        int sizeOfText = text.length();

        //Printer only prints 32 ASCII characters per line
        if(sizeOfText < 32){
            int totalWhitespace = ( 32 - sizeOfText)/2;
            String whitespace = addWhitespace(" ", totalWhitespace);
            text = whitespace + text;
            printCharacters(text);

        }else printCharacters(text);

    }

    /**
     * The 4 reserved characters cover the two asterisks plus room for rounding. Example: a
     * 26-character spaced token gives (32-26-4)/2 = 1 space on each side, printing a 30-character
     * line. Text of 32 or more characters prints nothing.
     */
    public void centrallizedTextWithBorder(String text){
        int sizeOfText = text.length();
        int numberOfCharacters = 4;
        //Printer only prints 32 ASCII characters per line
        if( sizeOfText < 32 ){
            int TOTAL_WHITESPACE  = (32 - sizeOfText - numberOfCharacters)/2;

            String STARTING_BORDER   = "*";  //1 ASCII character
            String BLANK_SPACE       = addWhitespace(" ", TOTAL_WHITESPACE);
            String ENDING_BORDER     = addWhitespace(" ", TOTAL_WHITESPACE);
            STARTING_BORDER         += BLANK_SPACE;

            text  = STARTING_BORDER + text;
            text += ENDING_BORDER;
            text += "*";

            printCharacters(text);
        }

    }

    public void tabulateNameValuePairs(String name, String value){

        int sizeOfName            = name.length();

        // Resetting the layout fields here fixes the indent that later continuation lines use,
        // whatever earlier code set.
        MARGIN_LEFT               = 14;
        LEFT_TEXT_OFFSET          = 32 - MARGIN_LEFT;                  //18 ASCII characters per value line
        LEFT_WHITESPACE_NUMBER    = MARGIN_LEFT;              //14 ASCII characters reserved for the name

        // Pads the name to 14 columns. Example: "Customer Name" (13) gets 1 space. Names of 14 to
        // 17 characters give a zero or negative count, and names of 18 or more skip the block, so
        // both print unpadded.
        if(sizeOfName < LEFT_TEXT_OFFSET){
            int DELTA    = LEFT_WHITESPACE_NUMBER - sizeOfName;
            name         = addWhitespace(name, DELTA);
        }

        printTextLine(name , value);
    }

    /**
     * Appends spaces to the end of text; a zero or negative count returns it unchanged.
     */
    public String addWhitespace(String text,  int whiteSpaceNumber){
        for(int i = 0; i < whiteSpaceNumber; i++){
            text += " ";
        }
        return text;
    }

    public void leaveBlankspace(){
        Log.d("Webservice", "printing blank space");

        // Every receipt line ends through this single newline write, so the stream must already be
        // open.
        String blankSpace = "\n";
        try{
            mOutputStream.write(blankSpace.getBytes());
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    public void printTopBorder(){
        String border = "";
        // Produces exactly one full 32-character line of asterisks without a trailing newline.
        for(int i = 0; i < 32; i++){
            border+="*";
        }
        printCharacters(border);
    }
    public void printCharacters(String text){
        try{
            // Bytes use the platform default charset. Only IOException is caught, so calling this
            // before a connection exists throws on the null stream.
            mOutputStream.write(text.getBytes());
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    public void printCharactersWithSpace(String text){
        String offset;

        // A continuation chunk that starts with a space has that space dropped so its text lines
        // up with the value column. The text must be non-empty, or charAt throws.
        if(text.charAt(0) == ' '){
            text =  text.substring(1);
        }

        // LEFT_WHITESPACE_NUMBER is 14 after tabulateNameValuePairs, matching the padded name
        // field, so wrapped value lines sit under the first value character.
        offset =  addWhitespace("", LEFT_WHITESPACE_NUMBER);
        Log.d("Webservice", "the number of whitespaces for text " + text + " is " + LEFT_WHITESPACE_NUMBER);
        String finalText = offset + text;

        try{
            mOutputStream.write(finalText.getBytes());

        }catch(IOException e){
            e.printStackTrace();
        }
    }

    public void printSingleLineText(String value, String name){
        // The parameters come as value then name, but the name is printed first; no newline is
        // added.
        value = name + value;

        Log.d("Webservice", "printing single line text =" + value);

        printCharacters(value);
    }

    public void printMultipleLineText(String value, String name, int totalLineNumber, int lastStartingPoint){

        int currentLine  = 1;
        int startPoint   = 0;
        int endPoint     = LEFT_TEXT_OFFSET;

        String multipleLineString = name;

        while(currentLine <= totalLineNumber){
            if(currentLine == 1){
                multipleLineString += value.substring(startPoint, endPoint);
                printCharacters(multipleLineString);

            }
            else if(currentLine < totalLineNumber){
                multipleLineString = value.substring(startPoint, endPoint);
                printCharactersWithSpace(multipleLineString);
                leaveBlankspace();
            }
            else if(currentLine == totalLineNumber){
                multipleLineString = value.substring(lastStartingPoint);
                printCharactersWithSpace(multipleLineString);
                leaveBlankspace();

            }
            startPoint += LEFT_TEXT_OFFSET;
            endPoint   += LEFT_TEXT_OFFSET;
            currentLine += 1;
        }
    }

    public void printTextLine(String name, String value){
        //LEFT_TEXT_OFFSET is the max number of value characters per line

        if(value.length() < LEFT_TEXT_OFFSET + 1){
            printSingleLineText(value, name);
        }
        else{
            // Line count is length/18 plus one for the remainder; startingPoint is always at least
            // 18 here, so the increment always applies. Example: length 40 gives 2, startingPoint
            // 36, and 3 lines.
            int modulus = value.length()/LEFT_TEXT_OFFSET;
            int startingPoint = LEFT_TEXT_OFFSET * modulus;
            if(startingPoint != 0) modulus+=1; //Compensates for the remainder of string length
            printMultipleLineText(value, name, modulus, startingPoint);
        }
    }

    public String validateValueString(String str){
        int valueLength = str.length();

        // For a length that is a multiple of 18 other than 18, the tail after the last full chunk
        // would be empty. Example: length 36 becomes 37, so the last line gets " ". An empty
        // string becomes a single space.
        if(valueLength % 18 == 0 && valueLength != 18){
            str += " ";
        }

        return str;
    }

    public void scanForBluetoothPrinter(){
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // This adds the found-device action to the receiver each time a scan starts.
        // mBluetoothAdapter must already be set, for example by findBluetoothConnection.
        mActivity.registerReceiver(mReceiver, intentFilter);
        // Cancelling a running discovery first means startDiscovery begins a fresh scan instead of
        // returning while one is active.
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();


    }

    public void pairBluetoothDevice(BluetoothDevice device){
        try{
            Log.d("Webservice", "Start Pairing...");
            // createBond is reached through reflection with no arguments. Its outcome arrives
            // later as a bond-state broadcast, which the receiver uses to connect.
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[])null);
        }catch (Exception e){
            Log.e("Webservice", e.getMessage());
        }
    }

    public BluetoothDevice getCurrentBluetoothDevice(){
        // mBluetoothDevice must already be set, or reading its name throws.
        Log.d("Webservice", "the current bluetooth device is " + mBluetoothDevice.getName());
        return mBluetoothDevice;
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                SessionManagement session = new SessionManagement(mActivity);
                bluetoothDeviceName = session.getDefaultPrinter();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The device is accepted only when its address equals the saved default printer
                // address; other devices are ignored.
                if(device.getAddress().equals(session.getDefaultPrinterByAddress())){
                    Log.d("Webservice", "QS Printer found");
                    // The device is stored before discovery is cancelled, so the finished
                    // broadcast that follows finds it set and shows no warning.
                    mBluetoothDevice = device;
                    mBluetoothAdapter.cancelDiscovery();

                    // An unpaired printer is paired first, and the connection then starts from the
                    // bond-state branch; a paired one connects right away.
                    if(device.getBondState() != BluetoothDevice.BOND_BONDED){
                        pairBluetoothDevice(device);
                    }
                    else{
                        openBluetoothConnectionInBackground();
                    }
                }
            }
            else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only the saved printer is taken; any other device that pairs is left alone.
                if(device.getBondState() == BluetoothDevice.BOND_BONDED
                        && device.getAddress().equals(new SessionManagement(mActivity).getDefaultPrinterByAddress())){
                    mBluetoothDevice = device;
                    openBluetoothConnectionInBackground();
                }
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                Log.d("Webservice", "Finished scanning");
                // A null device at scan end means no saved printer was seen, so the user is asked
                // to switch it on.
                if(mBluetoothDevice == null){
                    Toast.makeText(mActivity.getApplicationContext(), "No Bluetooth printer found. Please ensure that the bluetooth printer is on", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    // connect() blocks until the link is up, so the connection and the print it sends run off the
    // main thread
    private void openBluetoothConnectionInBackground(){
        // Each call starts a new thread that connects and then prints the whole receipt.
        new Thread(new Runnable() {
            public void run() {
                try{
                    openBluetoothConnection();
                }catch(IOException e ){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //Scales the bitmap proportionally so that its width matches the given width
    public static Bitmap resizeImage(Bitmap btMap, int width, int height){
        int widthBMP = btMap.getWidth();
        int heightBMP = btMap.getHeight();

        // Only the target width sets the scale, applied to both axes, so the height argument has
        // no effect. Example: a 200-pixel-wide bitmap scaled to 384 uses 1.92.
        float sc = (float) width / (float) widthBMP;

        Matrix matrix = new Matrix();
        matrix.postScale(sc, sc);

        return Bitmap.createBitmap(btMap, 0, 0, widthBMP, heightBMP, matrix, true);
    }
    public void  printImageNew(Bitmap bitmap){
        // The packed raster data is written in one call to the open stream.
        byte[] imgArry = StartBmpToPrintCode(bitmap);
        convertBitmapToByteArray(bitmap);
        try{
            mOutputStream.write(imgArry);
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Returns pixels in the bitmap's own memory layout, not the one-bit printer format that
     * StartBmpToPrintCode builds.
     */
    public byte[] convertBitmapToByteArray(Bitmap bitmap) {
        // calculate how many bytes our image consists of.
        int byteCount = bitmap.getByteCount();
        // create a new buffer for the amount of bytes
        ByteBuffer buffer = ByteBuffer.allocate(byteCount);
        // move the bitmap's pixels into the  buffer
        bitmap.copyPixelsToBuffer(buffer);
        // Get the underlying array contained in the buffer.
        return buffer.array();
    }
    private byte[] StartBmpToPrintCode(Bitmap bitmap) {

        if (bitmap != null) {
            int width = bitmap.getWidth();// width of bitmap
            int height = bitmap.getHeight();// height of bitmap
            int size = width * height;// BMP size of the picture
            int[] pixels = new int[size];// Record each pixel of the picture
            byte[] rgb = new byte[size];// Record each point of Gray
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);// Get pixel
            // Each pixel becomes a single 0 or 1 in row-major order; see encodeYUV420SP.
            encodeYUV420SP(rgb, pixels, width, height);// Get Gray
            byte[] keyCode = new byte[size / 8];// Record conversion results
            byte tem = 0x00;
            int index = 7;// Bit position inside the current byte, left to right
            int j = 0;// Index of the next byte to write into keyCode
            for (int i = 0; i < size; i++) {// Black points set their bit to 1, white points to 0, giving N/8 bytes.
                // The first pixel of each group of eight lands in the top bit. Example: pixels
                // 1,0,0,0,0,0,0,1 pack to 0x81.
                tem = (byte) ((byte) (rgb[i] << index) + tem);
                if (--index < 0) {
                    index = 7;
                }
                if (i % 8 == 7) {// A full byte has been collected
                    keyCode[j] = tem;
                    j++;
                    tem = 0;
                }
            }
            // When the pixel count is a multiple of 8, index is back at 7 and no partial byte is
            // written.
            if (index != 7) {// Deal with the remaining bits of an incomplete byte
                keyCode[j] = tem;
            }

            // Example: height 100 adds 20 rows for a total of 120. A height already divisible by
            // 24, such as 96, adds a full 24 rows, also giving 120.
            int h  = 24 - height % 24;// Number of blank rows that pad the height to a multiple of 24
            // The packed stream is read as rows of width/8 bytes, so rows line up only when the
            // width is a multiple of 8; a width of 384 gives 48 bytes.
            int w  = width / 8;// One line must be filled with a few bytes


            int size2 = w * h;
            byte[] white = new byte[size2];// The blank added at the end is 0

            //------ If one line is 1 byte, then eight dots --
            int keyCodeSize = size / 8;
            int w2 = white.length;
            // The padding rows are zero bytes, so they print as blank paper after the image.
            byte[] keyCode2= new  byte[keyCodeSize + w2];

            // Fill the image data from top to bottom, then fill the white portion
            System.arraycopy(keyCode, 0, keyCode2, 0, keyCode.length);
            System.arraycopy(white, 0, keyCode2, keyCode.length, white.length);


            // Each output row is 4 header bytes plus w data bytes. Example: w 48 and 120 rows give
            // 52 × 120 = 6240 bytes.
            int w3 = w + 4;
            int heightAll = h + height;
            int bytesLen = w3 * heightAll;
            byte[] bytes= new byte[bytesLen];

            // Each row is prefixed with a 4 byte raster command holding the row width in bytes
            byte[] cpclCommandBytes = new byte[]{(byte) 0x1F, (byte) 0x10, (byte) w, (byte) 0x00};
            for (int y = 0; y < heightAll; y++)
            {
                int dstOffset = y * w3;
                int srcOffset = y * w;
                System.arraycopy(cpclCommandBytes, 0, bytes, dstOffset, 4);
                System.arraycopy(keyCode2, srcOffset, bytes, dstOffset + 4, w);
            }

            return bytes;
        }
        // A null bitmap yields null, which printImageNew then passes to write.
        return null;
    }

    /**
     * Despite the YUV name, only luminance is computed, and it is reduced straight to one 0/1
     * value per pixel in yuv420sp.
     */
    public void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int[] U, V;
        U = new int[frameSize];
        V = new int[frameSize];

        final int uvwidth = width / 2;
        int r, g, b, y, index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // The packed pixel is ARGB: red in bits 16-23, green in 8-15, blue in 0-7.
                r = (argb[index] & 0xff0000) >> 16;
                g = (argb[index] & 0xff00) >> 8;
                b = argb[index] & 0xff;

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;

                // Clamp to the 0..255 range
                y = ((y < 0) ? 0 : ((y > 255) ? 255 : y));

                // Values below 128 stay positive as a byte and are printed as black
                yuv420sp[index++] = (byte) (((byte) y > 0) ? 1 : 0);
            }
        }
    }


    /**
     * Prints a fixed contact block: each heading and phone line is centered and preceded by a
     * newline, and the email address is printed as-is at the end with no newline.
     */
    public void printFooter(){

        leaveBlankspace();
        centralizedText("Call CP Care:");
        leaveBlankspace();
        centralizedText( "01 555 0100");
        leaveBlankspace();
        centralizedText( "01 555 0101");
        leaveBlankspace();
        centralizedText( "0700 555 0102");
        leaveBlankspace();
        centralizedText( "Email CP Care:");
        leaveBlankspace();
        printCharacters("care@citypower.example");

    }

    /**
     * Prints the token in 20-character chunks, each spaced by spaceToken and framed with
     * asterisks. Example: a 25-character token gives one full chunk, then 5 characters padded with
     * 15 spaces.
     */
    public void printMultipleToken(String token){

        int sizeOfToken             = token.length();
        int sizePerLine             = 20;

        int numberOfFullToken       = sizeOfToken/sizePerLine;
        int subtoken                 = 0;                    //0 -> 20 -> 40 -> ...
        int tempTokenLength          = (subtoken + sizePerLine);

        int remainingToken           = token.length() % sizePerLine;

        //Loop to print tokens coming in packets of 20
        for(int i = 0; i < numberOfFullToken; i++){
            String tempToken = token.substring(subtoken, tempTokenLength);
            tempToken     = spaceToken(tempToken);
            centrallizedTextWithBorder(tempToken);

            leaveBlankspace();

            // subtoken and tempTokenLength advance together, so each chunk covers the next 20
            // characters.
            subtoken       += sizePerLine;
            tempTokenLength = (subtoken + sizePerLine);

        }

        //For remaining characters
        if(remainingToken != 0) {

            // The tail is padded to 20 characters because spaceToken always reads exactly 20.
            int space = sizePerLine - remainingToken;
            token     = token.substring(subtoken, token.length());
            token     = addWhitespace(token, space);
            token     = spaceToken(token);
            centrallizedTextWithBorder(token);

        }

    }

    public void printToken(){


        leaveBlankspace();
        // The banner is exactly 32 characters and fills one printer line.
        printCharacters("***********  TOKEN  ************");
        leaveBlankspace();
        // mToken must be non-null, since its length is read.
        printMultipleToken(mToken);
        printTopBorder();
        leaveBlankspace();

    }


    public void printReceipt(){

        Log.d("Webservice", "About to print the receipt...");

        // The text header is printed only when no logo image is flagged as available.
        if(!mImageAvailability){
            centralizedText( "CITY POWER");                                                             //Electricity Organization
            leaveBlankspace();
            leaveBlankspace();
        }


        // mType and mBrandMessage must be non-null; only setPrintingData assigns them.
        if(mType.equals("reprint")){
            centralizedText( "REPRINT - " + IndexActivity.AGENT_USERNAME);
            leaveBlankspace();
            leaveBlankspace();
        }

        // Each pair is preceded by a newline. A first line that fills all 32 columns needs no
        // newline of its own.
        leaveBlankspace();
        // The agent and version values come from static IndexActivity fields and must be non-null,
        // since printTextLine reads their length.
        tabulateNameValuePairs("Agent", IndexActivity.DEALER_USERNAME);       //Agent

        leaveBlankspace();
        tabulateNameValuePairs("Customer Name", mCustomerName);              //Customer Name

        leaveBlankspace();
        tabulateNameValuePairs("Address", mAddress);                         //Address

        leaveBlankspace();
        tabulateNameValuePairs("Amount", mTransactionAmount);                //Transaction Amount

        leaveBlankspace();
        tabulateNameValuePairs("Txn Id", mTransactionId);                      //Transaction ID

        leaveBlankspace();
        tabulateNameValuePairs("Version", IndexActivity.APP_VERSION);


        leaveBlankspace();
        printToken();

        printFooter();

        leaveBlankspace();

        // An empty brand message skips the framed message block entirely.
        if(!mBrandMessage.equals( "")){
            Log.d("Webservice", "There is a brand message to be printed");
            leaveBlankspace();
            printBrandMessage(mBrandMessage);
        }

        leaveBlankspace();

        if(!mImageAvailability){
            centralizedText( "Powered By Paypoint");
            leaveBlankspace();
            leaveBlankspace();
        }

        leaveBlankspace();

    }

    //Wraps the brand message into lines of under 28 characters and prints them centered between borders
    public void printBrandMessage(String brandMessage){
        // Splitting on whitespace runs removes repeated spaces; a leading space yields an empty
        // first word, which the first branch takes.
        String[] tokens               = brandMessage.split("\\s+");
        // Holds up to 20 wrapped lines; printing stops at the first empty slot.
        String[] finalMessageArray    = new String[20];

        Log.d("Webservice", "The printer is printing the message");

        String tempLine     = "";
        int printerMaxCharactersPerLine = 28;
        int index           = 0;

        for(String currentString : tokens){
            if(tempLine.equals("")){
                tempLine += currentString;
            }
            else if( (tempLine.length() + currentString.length()) < printerMaxCharactersPerLine){
                tempLine += " ";
                tempLine += currentString;
            }
            else{
                finalMessageArray[index] = tempLine;
                index++;
                tempLine = currentString;
            }
        }
        // The last partly filled line is stored after the loop, so a single-word message still
        // prints one line.
        finalMessageArray[index] = tempLine;

        printTopBorder();
        leaveBlankspace();
        for(String messageLine : finalMessageArray){
            if(messageLine == null){
                break;
            }

            // Trimming removes stray edge spaces so centralizedText centers on the visible words.
            messageLine = messageLine.trim();
            Log.d("Webservice", "PRINTING message -> " + messageLine );
            centralizedText(messageLine);
            leaveBlankspace();
        }
        printTopBorder();
        leaveBlankspace();
        leaveBlankspace();


    }
}
