/*
 * Shows an agent's transactions for a chosen date range and lets each listed item be opened again
 * as a receipt. A search click checks the two dates, then FetchTransactionsTask calls the web
 * service off the UI thread, and processReturningString turns the reply into TransactionHistory
 * rows, a list adapter and a count-and-total label. Clicking a row starts getTelcoReceipt or
 * getCustomerReceipt, depending on its service code. Their replies go to processReturningString3
 * or processReturningString2, which fill shared fields and the static EkoPurchaseResponse or
 * IkejaPurchaseResponse and show a receipt dialog. For Eko and Ikeja receipts the dialog's print
 * button hands off to BluetoothConnectionClass, and onActivityResult tries printing again after
 * the Bluetooth-enable prompt.
 */
package com.vellavex.ahjenti;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.vellavex.ahjenti.Adapters.TransactionHistoryAdapter;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Geolocation.GPSTracker;
import com.vellavex.ahjenti.PrintingService.BluetoothConnectionClass;
import com.vellavex.ahjenti.PrintingService.BluetoothPrinterLibrary;
import com.vellavex.ahjenti.ProviderResponseClasses.EkoPurchaseResponse;
import com.vellavex.ahjenti.ProviderResponseClasses.IkejaPurchaseResponse;
import com.vellavex.ahjenti.Utility.SessionManagement;
import com.vellavex.ahjenti.Utility.TransactionHistory;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Everything here runs on the UI thread except the doInBackground methods of the three AsyncTask
 * classes. Those write mLongitude, mLatitude and receiptTitle and read the date and phone fields,
 * so the UI code sets those fields before a task starts.
 */
public class TransactionHistoryActivity extends AppCompatActivity {

    /**
     * Consulted only in FetchTransactionsTask, to refresh the coordinates sent with each request.
     */
    GPSTracker gpsTracker;
    /**
     * Set to today's date in onCreate. Each search click overwrites both with the edit text
     * contents before FetchTransactionsTask reads them.
     */
    String startDateString;
    String endDateString;
    EditText startDateEditText;
    EditText endDateEditText;
    EditText phoneNumberEditText;
    TextView searchButton;
    Button totalButton;
    RelativeLayout spinnerLayout;
    RelativeLayout resultLayout;
    /**
     * Its item click listener is set again after each successful search, so clicks always act on
     * the rows of the latest reply.
     */
    public ListView transactionHistoryListView;
    /**
     * Holds the rows parsed from the latest history reply. It is the same list object that setData
     * stores in the static field below.
     */
    private ArrayList<TransactionHistory> mTransactionHistoryArrayList;
    /**
     * The list the adapter is built from. Because it is static it outlives this activity instance
     * and keeps the previous search's rows until setData replaces them.
     */
    public static ArrayList<TransactionHistory> mTransactionHistories;
    /**
     * One calendar is shared by both date pickers. Picking a start date therefore also moves where
     * the end picker opens, and the reverse.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Coordinates sent with every web request. They stay "0.0" until FetchTransactionsTask gets a
     * location, and the receipt tasks reuse whatever values the last history search left.
     */
    public String mLongitude = "0.0";
    public String mLatitude = "0.0";
    /**
     * Optional filter for the history search, where an empty string means no filter.
     * processReturningString3 also overwrites it with a receipt's recipient, but the next search
     * click resets it from the edit text first.
     */
    public String phoneNumber = "";
    /**
     * These receipt fields hold values from the last parsed receipt. Each provider branch of
     * processReturningString2 fills its own subset, so a field the current branch skips still
     * carries an earlier receipt's value.
     */
    public String message = "";
    public String customerName = "";
    public String address = "";
    public String txnId = "";
    public String txnUniqueNo = "";
    public String amount = "";
    public String accountNumber = "";
    public String unit = "";
    public String payer = "";
    public String meterNumber = "";
    /**
     * Built anew for every receipt dialog, so the public field only ever refers to the latest one.
     */
    public AlertDialog.Builder confirmationAlert;
    /**
     * The count-and-total label of the last successful search. The receipt handlers put it back on
     * totalButton after they finish with "Fetching receipt...".
     */
    public String totalTransactionsString = "";
    SessionManagement sessionManagement;
    private BluetoothConnectionClass bluetoothConnectionClass;
    private BluetoothPrinterLibrary mBluetoothLibrary;
    ToastDialog toastDialog;
    /**
     * Set while a print attempt from a receipt dialog runs, so a second positive click during the
     * attempt does nothing. It is cleared as soon as the attempt returns.
     */
    public boolean isPrinting = false;
    /**
     * Overwritten for every parsed history row, so after a search it holds the last row's service
     * name.
     */
    String serviceFullName;
    /**
     * The dialog title for Eko and Ikeja receipts. getCustomerReceipt stores its third parameter
     * here.
     */
    public String receiptTitle = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);

        // The printer helpers and the location tracker are created before any listener that uses
        // them is set up.
        mBluetoothLibrary = new BluetoothPrinterLibrary(this);
        bluetoothConnectionClass = new BluetoothConnectionClass(this);
        gpsTracker = new GPSTracker(this);

        // These ids must exist in activity_transaction_history. findViewById returns null for a
        // missing id, and the listeners below would then fail when set.
        startDateEditText = findViewById(R.id.select_start_date_wrapper);
        endDateEditText = findViewById(R.id.select_end_date_wrapper);
        phoneNumberEditText = findViewById(R.id.phone_number_wrapper);
        searchButton = findViewById(R.id.send_button);
        totalButton = findViewById(R.id.total_button);
        spinnerLayout = findViewById(R.id.spinner_layout);
        resultLayout = findViewById(R.id.success_layout);

        // Default both start and end dates to today
        Date now = Calendar.getInstance().getTime();
        // Uses the device's default locale, the same as the parser in the search listener. Only
        // the pickers below fill the edit texts, so these defaults are replaced as soon as a
        // search reads the edit texts.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        startDateString = formatter.format(now);
        endDateString = formatter.format(now);

        transactionHistoryListView = findViewById(R.id.txn_result_list_view);

        // Date listener for start date
        final DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker reports months from 0 to 11, which is also Calendar.MONTH's range, so
                // the value passes through unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                // Writes the shared calendar's new value into the start field. The search listener
                // later reads that text back.
                updateStartDateLabel();
            }

        };

        // Date listener for end date
        final DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Same as the start listener, but the formatted value goes to the end field.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                updateEndDateLabel();
            }

        };

        startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the shared calendar's current value, which is today at first
                // and afterwards the last date picked in either field.
                new DatePickerDialog(TransactionHistoryActivity.this, startDate, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        endDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(TransactionHistoryActivity.this, endDate, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The search goes by the visible text, not by the calendar. Whatever the pickers
                // last wrote into each field is what gets parsed and sent.
                startDateString = startDateEditText.getText().toString();
                endDateString = endDateEditText.getText().toString();

                // A blank phone field resets the filter to empty, so a number from an earlier
                // search or receipt is not sent.
                if(!TextUtils.isEmpty(phoneNumberEditText.getText().toString()))
                {
                    phoneNumber = phoneNumberEditText.getText().toString();
                }
                else
                {
                    phoneNumber = "";
                }

                // The text written with Locale.US is parsed here with the default locale. A
                // failure goes to the catch below, which shows the exception text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {

                    // Both fields must be non-empty before parsing. An untouched field gives the
                    // "Please select" toast, not a parse error.
                    if(!TextUtils.isEmpty(startDateString) && !TextUtils.isEmpty(endDateString))
                    {
                        Date startDate =  sdf.parse(startDateString);
                        Date endDate =  sdf.parse(endDateString);

                        // Only a start strictly later than the end is refused. Equal dates pass
                        // and ask for a single day.
                        if(startDate.getTime() > endDate.getTime())
                        {
                            toastDialog = new ToastDialog(TransactionHistoryActivity.this, "Start Date cannot be greater than End Date");
                            toastDialog.show();

                        }
                        else
                        {
                            // Shows the spinner and hides earlier results while the request runs.
                            // processReturningString hides the spinner again on every path.
                            spinnerLayout.setVisibility(View.VISIBLE);
                            resultLayout.setVisibility(View.GONE);
                            totalButton.setText("Calculating Total...");
                            // An AsyncTask instance can run only once, so each search creates a
                            // new one. The task reads startDateString, endDateString and
                            // phoneNumber as set just above.
                            new FetchTransactionsTask().execute();

                        }

                    }
                    else
                    {
                        toastDialog = new ToastDialog(TransactionHistoryActivity.this, "Please select start and end dates");
                        toastDialog.show();
                    }

                }
                catch (ParseException e)
                {
                    // An unparseable date reaches here. The toast shows the exception's own text.
                    e.printStackTrace();
                    toastDialog = new ToastDialog(TransactionHistoryActivity.this, e.toString());
                    toastDialog.show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back always returns to the dashboard with a custom transition. finish() then removes
        // this activity, so the same screen is not left on the back stack.
        startActivity(new Intent(TransactionHistoryActivity.this, DashboardMenuActivity.class));
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        finish();
    }


    private void updateStartDateLabel() {

        // Locale.US keeps the digits and separators in plain yyyy-MM-dd form whatever the device
        // locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        startDateEditText.setText(sdf.format(calendar.getTime()));

    }

    private void updateEndDateLabel() {

        // The same formatting as updateStartDateLabel, written into the end field from the same
        // shared calendar.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        endDateEditText.setText(sdf.format(calendar.getTime()));

    }




    /**
     * Parses the history reply. The first character is the status: "0" is an error, "1" is success
     * and anything else is shown raw. After the two-character prefix, rows are separated by "|"
     * and fields within a row by "+". On success the method fills the list, builds the click
     * listener that fetches receipts, and writes the count and total.
     */
    private void processReturningString(String aString)
    {
        ArrayList<TransactionHistory> transactionArray = new ArrayList<TransactionHistory>();

        // For "0|no records" the toast shows "no records", because substring(2) drops the status
        // digit and the character after it.
        if (aString.startsWith("0"))
        {
            spinnerLayout.setVisibility(View.GONE);
            String errorResult = aString.substring(2);
            totalButton.setText("TOTAL");
            toastDialog = new ToastDialog(TransactionHistoryActivity.this, errorResult);
            toastDialog.show();

        }
        else if (aString.startsWith("1"))
        {
            // On success the spinner is hidden and the result area shown, even when the reply
            // turns out to hold no rows.
            spinnerLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            // A success reply shorter than ten characters, such as "1|", counts as no history. The
            // list and the total label keep their previous contents in that case.
            if(aString.length() < 10)
            {
                toastDialog = new ToastDialog(TransactionHistoryActivity.this, "No payment history. Thanks. ");
                toastDialog.show();
            }
            else
            {

                String successfulResult = aString.substring(2);

                ArrayList <String> mValues = new ArrayList<String>();
                // StringTokenizer merges consecutive "|" characters, so an empty row between two
                // separators is never produced or counted.
                StringTokenizer st = new StringTokenizer(successfulResult, "|");

                while (st.hasMoreElements())
                {
                    mValues.add((String)st.nextElement());
                }

                Iterator<String> rowsIterator = mValues.iterator();

                double amountTotal = 0.0;

                int transactionCount = 0;

                while(rowsIterator.hasNext())
                {

                    String aRow = rowsIterator.next();
                    // Each raw row is logged before it is split, which shows the exact field
                    // layout the server sent.
                    Log.d("history", "entire row ->" + aRow);
                    // split keeps an empty field between two "+" signs, so later fields keep
                    // their index.
                    ArrayList <String> values = new ArrayList<String>(Arrays.asList(aRow.split("\\+", -1)));

                    // Every row is counted, including one whose amount does not parse.
                    transactionCount += 1;

                    // Grab the amount for the total sum
                    try {
                        // Example: rows with amounts "1250" and "300" give amountTotal 1550.0,
                        // which the formatter below turns into "1,550".
                        amountTotal += Double.parseDouble(values.get(0));
                    } catch (NumberFormatException e) {
                        // an amount that is no number adds nothing to the total
                    }

                    // Field order within a row: amount, date, unique number, customer name, phone,
                    // channel reference, service full name, service code. Each row must carry at
                    // least eight "+"-separated fields, indexes 0 to 7.
                    String amount = values.get(0);
                    String date = values.get(1);
                    String txnUniqueNo = values.get(2);
                    String customerName = values.get(3);
                    String phoneNumber = values.get(4);
                    String channelRef = values.get(5);
                    // This writes the activity field, not a local, so the last row's service name
                    // remains in it after the loop.
                    serviceFullName = values.get(6);
                    String serviceCode = values.get(7);
                    Log.d("loghistory", "The channel reference is " + channelRef);

                    // The channel reference and service code stored here are what a later click on
                    // this row sends to the receipt tasks.
                    TransactionHistory aTxnHistory = new TransactionHistory(amount, date, txnUniqueNo, customerName, phoneNumber, channelRef, serviceFullName, serviceCode);

                    transactionArray.add(aTxnHistory);

                }

                // The new list replaces the previous one entirely, so rows from an earlier search
                // do not pile up.
                mTransactionHistoryArrayList = transactionArray;

                // setData must run before the adapter is created, because the adapter is built
                // from the static field that setData writes.
                setData(mTransactionHistoryArrayList);


                // The adapter gets the static list, which at this point is the same object as
                // mTransactionHistoryArrayList.
                TransactionHistoryAdapter transactionHistoryAdapter = new TransactionHistoryAdapter(mTransactionHistories, this);

                transactionHistoryListView.setAdapter(transactionHistoryAdapter);


                // Service codes in this array are fetched through getTelcoReceipt and shown by
                // processReturningString3. Any other code takes the Eko or Ikeja receipt path.
                final String[] TelcoCodes = {"A01E", "A02E", "A03E", "A04E", "D01D", "D02D", "D03D", "D04D"};

                Log.d("Webservice", "Telco codes are " + TelcoCodes[1] + TelcoCodes[2]);

                // Set again on every successful search. The array above is captured by the
                // listener.
                transactionHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        Log.d("Webservice", "List Item clicked");

                        // The cast holds only if the adapter's getItem returns TransactionHistory
                        // objects from the list it was given.
                        TransactionHistory aTransactionHistory = (TransactionHistory) adapterView.getItemAtPosition(i);

                        String channelReferenceNumber = aTransactionHistory.channelReferenceNumber;

                        String serviceCode = aTransactionHistory.serviceCode;

                        Log.d("Webservice", "rfe nu " + channelReferenceNumber);

                        // The match is exact and case-sensitive against the array. Only the
                        // reference and the service code are passed to the telco task.
                        if (Arrays.asList(TelcoCodes).contains(serviceCode)) {

                            totalButton.setText("Fetching receipt...");
                            new getTelcoReceipt().execute(channelReferenceNumber, serviceCode);

                        } else
                        {

                            // provider is static. processReturningString2 and onActivityResult
                            // read it later to choose the field layout and the print data. A name
                            // that starts with neither "Eko" nor "Ikeja" clears it, so the receipt
                            // is reported as not understood.
                            if(aTransactionHistory.serviceFullName.startsWith("Eko"))
                            {
                                // The check is on the service full name's prefix, not on the
                                // service code. For example, a name beginning "Ikeja" selects
                                // "ikeja".
                                BluetoothConnectionClass.provider = "eko";
                            }
                            else if(aTransactionHistory.serviceFullName.startsWith("Ikeja"))
                            {
                                BluetoothConnectionClass.provider = "ikeja";
                            }
                            else
                            {
                                BluetoothConnectionClass.provider = "";
                            }

                            // Set to true on every non-telco row click, before the receipt is
                            // fetched.
                            BluetoothConnectionClass.reprint = true;

                            totalButton.setText("Fetching receipt...");

                            String serviceFullName = aTransactionHistory.serviceFullName;

                            Log.d("Webservice", "Service Fullname is " + serviceFullName);

                            // The parameters go in the order getCustomerReceipt expects:
                            // reference, service code, and the full name that becomes the dialog
                            // title.
                            new getCustomerReceipt().execute(channelReferenceNumber, serviceCode, serviceFullName);
                        }




                    }
                });

                // The "#,##0" pattern groups thousands and shows no decimals. DecimalFormat rounds
                // half-even, so a total of 750.5 shows as "750".
                DecimalFormat formatter = new DecimalFormat ("#,##0");
                String amountTotalString = formatter.format (amountTotal);


                // Kept in a field so the receipt handlers can put this label back after showing
                // "Fetching receipt...".
                totalTransactionsString = "COUNT: " + transactionCount + " | TOTAL: ₦" + amountTotalString;

                totalButton.setText(totalTransactionsString);

            }

        }
        else
        {
            // A reply that starts with neither "0" nor "1" is shown in full as the toast text, and
            // both layouts are hidden.
            spinnerLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
            toastDialog = new ToastDialog(TransactionHistoryActivity.this, aString);
            toastDialog.show();
            totalButton.setText("TOTAL");
        }
    }

    /**
     * Replaces the static list that the adapter reads. It does not notify an existing adapter;
     * processReturningString creates a new adapter right after calling this.
     */
    public void setData(ArrayList<TransactionHistory> _transactionHistories)
    {
        mTransactionHistories = _transactionHistories;

    }


    /**
     * Parses an electricity receipt reply and shows it in a dialog with a print button. The field
     * layout is chosen by the static BluetoothConnectionClass.provider, which the row click set
     * just before the fetch. The parsed values are also pushed into the static EkoPurchaseResponse
     * or IkejaPurchaseResponse, where the printing data builders can read them. isNewTransaction
     * is not read.
     */
    private void processReturningString2(String aString, boolean isNewTransaction)
    {

        if(!aString.equals("") && !aString.equals(null))
        {
            // An error reply shows the text after the two-character prefix and puts back the
            // search total label.
            if (aString.startsWith("0")) {
                spinnerLayout.setVisibility(View.GONE);
                String errorResult = aString.substring(2);
                totalButton.setText(totalTransactionsString);
                toastDialog = new ToastDialog(TransactionHistoryActivity.this, errorResult);
                toastDialog.show();


            } else if (aString.startsWith("1"))
            {

                spinnerLayout.setVisibility(View.GONE);
                // The label is restored before parsing, so it shows the total again even if the
                // receipt fields then fail.
                totalButton.setText(totalTransactionsString);

                    // provider must be set before this runs. The row click always assigns it
                    // before starting getCustomerReceipt.
                    if (BluetoothConnectionClass.provider.equals("eko")) {
                        Log.d("Webservice", "Receipt is for Eko");
                        final String successfulResult = aString.substring(2);
                        Log.d("Webservice", "successfulResult is " + aString.substring(2));

                        // The reply is passed through Utils.spaceDoublePipes before tokenizing.
                        // StringTokenizer skips empty tokens between adjacent "|", so the fixed
                        // field indexes below line up only if no field is left empty in the text
                        // being tokenized.
                        String successfulResult2 = Utils.spaceDoublePipes(successfulResult);

                        Log.d("Webservice", "successfulResult2 is " + successfulResult2);


                        ArrayList <String> ParameterArray = new ArrayList<String>();


                        StringTokenizer st = new StringTokenizer(successfulResult2, "|");

                        while (st.hasMoreTokens()) {
                            ParameterArray.add(st.nextToken());
                        }


                        // More than three tokens lets parsing start, but the Eko layout reads up
                        // to index 22, so 23 tokens are needed. A shorter reply throws inside the
                        // try, and its message is shown by the catch.
                        if (ParameterArray.size() > 3) {


                            Log.d("Webservice", "ParameterArrray size is " + ParameterArray.size());

                            try {
                                Log.d("Webservice", "Setting parameters for eko");
                                // Token 0 is not read. Statuses, identifiers and amounts come from
                                // fixed positions 1 to 22, and index 21 is commission.
                                EkoPurchaseResponse.setStatus(ParameterArray.get(1).toString());
                                EkoPurchaseResponse.setCustomerId(ParameterArray.get(2).toString());
                                EkoPurchaseResponse.setAmount(ParameterArray.get(3).toString());
                                EkoPurchaseResponse.setDate(ParameterArray.get(4).toString());
                                EkoPurchaseResponse.setAccountType(ParameterArray.get(5).toString());
                                EkoPurchaseResponse.setAddress(ParameterArray.get(6).toString());
                                EkoPurchaseResponse.setCustomerBusinessUnit(ParameterArray.get(7).toString());
                                EkoPurchaseResponse.setCustomerMeterNumber(ParameterArray.get(8).toString());
                                EkoPurchaseResponse.setPayer(ParameterArray.get(9).toString());
                                EkoPurchaseResponse.setRef(ParameterArray.get(10).toString());
                                EkoPurchaseResponse.setMessage(ParameterArray.get(11).toString());
                                EkoPurchaseResponse.setToken(ParameterArray.get(12).toString());
                                EkoPurchaseResponse.setUnits(ParameterArray.get(13).toString());
                                EkoPurchaseResponse.setTax(ParameterArray.get(14).toString());
                                EkoPurchaseResponse.setReceiptNumber(ParameterArray.get(15).toString());
                                EkoPurchaseResponse.setOrderId(ParameterArray.get(16).toString());
                                EkoPurchaseResponse.setTransactionID(ParameterArray.get(17).toString());
                                EkoPurchaseResponse.setType(ParameterArray.get(18).toString());
                                EkoPurchaseResponse.setApiVersion(ParameterArray.get(19).toString());
                                EkoPurchaseResponse.setOriginalAgent(ParameterArray.get(22).toString());

                                // The dialog's Name line uses index 9, the same token stored as
                                // the payer.
                                message = ParameterArray.get(11);
                                customerName = ParameterArray.get(9);
                                address = ParameterArray.get(6);
                                amount = ParameterArray.get(3);
                                unit = ParameterArray.get(13);
                                txnId = ParameterArray.get(17);

                            // Index 5 is also what setAccountType receives above.
                            String meterNo = ParameterArray.get(5);

                            String amountDebited = ParameterArray.get(20);
                            String commission = ParameterArray.get(21);

    /* Print receipt handler */

                            spinnerLayout.setVisibility(View.GONE);

                                // Built for this receipt only. It runs when the dialog's Print
                                // Receipt button is pressed, using the print data that the
                                // matching setter builds from the static response.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                // A click while an attempt is still running does
                                                // nothing. The flag is cleared at the end of this
                                                // block, whatever the outcome.
                                                if (!isPrinting) {

                                                    isPrinting = true;

                                            /* Check if we are connected to bluetooth printer, and if you are, print */
                                                    if (isBluetoothOn()) {

                                                        Log.d("BTService", "Setting Eko Printing data");

                                                        // The print data must be set before
                                                        // ConnectToPrinter, which sends what was last
                                                        // prepared.
                                                        bluetoothConnectionClass.setEkoPrepaidPrintingData();

                                                        Log.d("BTService", "Connecting to Printer");

                                                        totalButton.setText(R.string.sending_to_printer);

                                                        bluetoothConnectionClass.ConnectToPrinter();

                                                        // Reset after each Eko print attempt.
                                                        bluetoothConnectionClass.foundPairedPrinter = false;

                                                        // The label shows hasPrinted as it stands when
                                                        // ConnectToPrinter returns.
                                                        if (bluetoothConnectionClass.hasPrinted) {
                                                            totalButton.setText(R.string.receipt_printed);
                                                        }
                                                        else
                                                        {
                                                            totalButton.setText(R.string.receipt_not_printed);
                                                        }
                                                    }
                                                    else {
                                                        // When Bluetooth is off, the system enable prompt is
                                                        // started with request code 0. onActivityResult then
                                                        // rebuilds the print data from provider and tries to
                                                        // print again.
                                                        totalButton.setText(R.string.bluetooth_off);
                                                        Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                        startActivityForResult(enableBtIntent, 0);
                                                    }

                                                    isPrinting = false;
                                                }

                                                break;


                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;

                                        }
                                    }
                                };


                                // replace("\\/", "/") turns an escaped slash into a plain one:
                                // "a\/b" becomes "a/b".
                                String customerDateDetail = "Date: " + ParameterArray.get(4).toString().replace("\\/", "/") + "\n";

                            String customerInfoNameDetail = "Name: " + customerName + "\n";

                            String customerAddressDetail = "Address: " + address + "\n";

                            // The Meter No line shows index 2, the value also stored by
                            // setCustomerId.
                            String customerMeterNoDetail = "Meter No: " + ParameterArray.get(2).toString() + "\n";

                            String customerAmountDetail = "Value: ₦" + amount + "\n";

                            String customerUnitDetail = "Unit: " + unit  + "\n";

                            String customerTxnIdDetail = "Unique Txn Id: " + txnId + "\n";

                            String customerAmountDebitedDetail = "Amount Debited: ₦" + amountDebited + "\n";

                            String customerCommissionDetail = "Commission: ₦" + commission + "\n";

                            Log.d("Webservice", "Original agent is " + ParameterArray.get(22).toString());



                                // A new builder is made for each receipt and kept in the public
                                // field.
                                confirmationAlert = new AlertDialog.Builder(TransactionHistoryActivity.this, R.style.AppTheme2_AlertDialogTheme);

                            // receiptTitle is written in getCustomerReceipt.doInBackground. AsyncTask
                            // makes that write visible here, because this code runs from
                            // onPostExecute.
                            confirmationAlert.setTitle(receiptTitle);

                            confirmationAlert.setMessage(customerDateDetail + "\n" + customerInfoNameDetail + "\n"
                                    + customerAddressDetail + "\n" + customerMeterNoDetail + "\n"
                                    + customerAmountDetail + "\n" + customerUnitDetail + "\n" + customerTxnIdDetail + "\n"
                                    + customerAmountDebitedDetail + "\n" + customerCommissionDetail + "\n"
                                    + "Thank you for using Ahjenti!");

                            // Only the positive button prints. Cancel passes a null listener, so
                            // it just dismisses the dialog.
                            confirmationAlert.setPositiveButton("Print Receipt", dialogClickListener);
                            confirmationAlert.setNegativeButton("Cancel", null);

                            AlertDialog alert = confirmationAlert.show();
                            // Touching outside the dialog does not close it, so the user must
                            // choose Print Receipt or Cancel.
                            alert.setCanceledOnTouchOutside(false);

                        } catch (Exception e) {

                                    // Reached by any exception while reading the fields or
                                    // building the dialog, most often a reply with too few tokens.
                                    // e.getMessage() can be null for some exceptions.
                                    spinnerLayout.setVisibility(View.GONE);
                                    toastDialog = new ToastDialog(TransactionHistoryActivity.this, e.getMessage());
                                    toastDialog.show();
                        }

                    }
                    } else if (BluetoothConnectionClass.provider.equals("ikeja")) {
                        // The Ikeja reply uses a different field layout from Eko, read the same
                        // way after Utils.spaceDoublePipes.
                        Log.d("Webservice", "Receipt is for Ikeja");
                         String successfulResult = aString.substring(2);
                        Log.d("Webservice", "successfulResult is " + aString.substring(2));

                        String successfulResult2 = Utils.spaceDoublePipes(successfulResult);

                        Log.d("Webservice", "successfulResult2 is " + successfulResult2);


                        ArrayList <String> ParameterArray = new ArrayList<String>();


                        StringTokenizer st = new StringTokenizer(successfulResult2, "|");

                        while (st.hasMoreTokens()) {
                            ParameterArray.add(st.nextToken());
                        }


                        // The Ikeja layout reads up to index 29, so 30 tokens are needed. A reply
                        // with 4 to 29 tokens throws inside the try and is reported by the catch.
                        if (ParameterArray.size() > 3) {


                            Log.d("Webservice", "ParameterArrray size is " + ParameterArray.size());

                            try {
                                Log.d("Webservice", "Setting parameters for ikeja");
                                // The static IkejaPurchaseResponse is filled from fixed positions.
                                // Several positions between 1 and 29 are skipped.
                                IkejaPurchaseResponse.setMessage(ParameterArray.get(1).toString());
                                IkejaPurchaseResponse.setDate(ParameterArray.get(2).toString());
                                IkejaPurchaseResponse.setRef(ParameterArray.get(3).toString());
                                IkejaPurchaseResponse.setToken(ParameterArray.get(4).toString());
                                IkejaPurchaseResponse.setAddress(ParameterArray.get(5).toString());
                                IkejaPurchaseResponse.setPayer(ParameterArray.get(6).toString());
                                IkejaPurchaseResponse.setAmount(ParameterArray.get(7).toString());
                                IkejaPurchaseResponse.setAccountType(ParameterArray.get(8).toString());
                                IkejaPurchaseResponse.setSgc(ParameterArray.get(10).toString());
                                IkejaPurchaseResponse.setUnit(ParameterArray.get(13).toString());
                                IkejaPurchaseResponse.setUnitValue(ParameterArray.get(14).toString());
                                IkejaPurchaseResponse.setUnitCost(ParameterArray.get(15).toString());
                                IkejaPurchaseResponse.setVat(ParameterArray.get(16).toString());
                                IkejaPurchaseResponse.setTxnUniqueNo(ParameterArray.get(19).toString());
                                IkejaPurchaseResponse.setTxnId(ParameterArray.get(22).toString());
                                IkejaPurchaseResponse.setType(ParameterArray.get(23).toString());
                                IkejaPurchaseResponse.setMeterNo(ParameterArray.get(25).toString());
                                IkejaPurchaseResponse.setOriginalAgent(ParameterArray.get(28).toString());

                                // unit takes index 14, the token stored by setUnitValue, not index
                                // 13 stored by setUnit.
                                message = ParameterArray.get(1);
                                address = ParameterArray.get(5);
                                meterNumber = ParameterArray.get(25).toString();
                                payer = ParameterArray.get(6);
                                amount = ParameterArray.get(7);
                                unit = ParameterArray.get(14);
                                txnUniqueNo = ParameterArray.get(19);
                                txnId = ParameterArray.get(22);

                                // Indexes 26, 27 and 29 are used only in the dialog below.
                                String amountDebited = ParameterArray.get(26);
                                String commission = ParameterArray.get(27);
                                String uniqueTxnId = ParameterArray.get(29);

                                Log.d("Webservice", "Original agent is " + ParameterArray.get(28).toString());

    /* Print receipt */
                                spinnerLayout.setVisibility(View.GONE);
                                // The same print flow as the Eko branch, except that it prepares
                                // the Ikeja printing data.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                // The same guard as in the Eko listener. A click
                                                // while printing is in progress is ignored.
                                                if (!isPrinting) {

                                                    isPrinting = true;

                                            /* Check if we are connected to bluetooth printer, and if you are, print */
                                                    if (isBluetoothOn()) {

                                                        Log.d("BTService", "Setting Ikeja Printing data");

                                                        bluetoothConnectionClass.setIkejaPrepaidPrintingData();

                                                        Log.d("BTService", "Connecting to Printer");

                                                        totalButton.setText(R.string.sending_to_printer);

                                                        // The label shows hasPrinted as it stands when
                                                        // ConnectToPrinter returns.
                                                        bluetoothConnectionClass.ConnectToPrinter();

                                                        if (bluetoothConnectionClass.hasPrinted) {
                                                            totalButton.setText(R.string.receipt_printed);
                                                        }
                                                        else
                                                        {
                                                            totalButton.setText(R.string.receipt_not_printed);
                                                        }
                                                    }
                                                    else {
                                                        // The enable prompt uses request code 0, so
                                                        // onActivityResult picks it up and prints the Ikeja
                                                        // data once Bluetooth is on.
                                                        totalButton.setText(R.string.bluetooth_off);
                                                        Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                        startActivityForResult(enableBtIntent, 0);
                                                    }

                                                    isPrinting = false;
                                                }



                                                break;


                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;

                                        }
                                    }
                                };


                                                // Date is index 2 here, with escaped slashes turned
                                                // into plain ones as in the Eko branch.
                                                String customerDateDetail = "Date: " + ParameterArray.get(2).toString().replace("\\/", "/") + "\n";

                            String customerInfoNameDetail = "Name: " + payer + "\n";

                            String customerAddressDetail = "Address: " + address + "\n";

                            String customerMeterNoDetail = "Meter No: " + meterNumber + "\n";

                            String customerAmountDetail = "Value: ₦" + amount + "\n";

                            String customerUnitDetail = "Unit: " + unit + "\n";

                            // This line uses index 29, not txnUniqueNo from index 19.
                            String customerTxnIdDetail = "Unique Txn Id: " + uniqueTxnId + "\n";

                            String customerAmountDebitedDetail = "Amount Debited: ₦" + amountDebited + "\n";

                            String customerCommissionDetail = "Commission: ₦" + commission + "\n";

                            // The title is receiptTitle, as in the Eko branch.
                            confirmationAlert = new AlertDialog.Builder(TransactionHistoryActivity.this, R.style.AppTheme2_AlertDialogTheme);
                            confirmationAlert.setTitle(receiptTitle);
                            confirmationAlert.setMessage(customerDateDetail + "\n" + customerInfoNameDetail + "\n"
                                    + customerAddressDetail + "\n" + customerMeterNoDetail + "\n"
                                    + customerAmountDetail + "\n" + customerUnitDetail + "\n" + customerTxnIdDetail + "\n"
                                    + customerAmountDebitedDetail + "\n" + customerCommissionDetail + "\n"
                                    + "Thank you for using Ahjenti!");
                            confirmationAlert.setPositiveButton("Print Receipt", dialogClickListener);
                            confirmationAlert.setNegativeButton("Cancel", null);
                            AlertDialog alert = confirmationAlert.show();
                            // Touching outside does not dismiss the dialog.
                            alert.setCanceledOnTouchOutside(false);

                        } catch (Exception e) {

                                    // A short Ikeja reply or any exception while building the
                                    // dialog ends here, with the exception message as the toast.
                                    spinnerLayout.setVisibility(View.GONE);
                                    toastDialog = new ToastDialog(TransactionHistoryActivity.this, e.getMessage());
                                    toastDialog.show();
                        }

                    }
                    else
                    {
                            // Reached when the Ikeja reply splits into three tokens or fewer.
                            spinnerLayout.setVisibility(View.GONE);
                                    toastDialog = new ToastDialog(TransactionHistoryActivity.this, "Could not fetch receipt");
                                    toastDialog.show();
                    }
                    }
                    else
                    {
                        // The provider is empty because the row's service name began with neither
                        // "Eko" nor "Ikeja".
                        spinnerLayout.setVisibility(View.GONE);
                                toastDialog = new ToastDialog(TransactionHistoryActivity.this, "Payment type not understood");
                                toastDialog.show();
                    }

            }

        }
        else
        {

            // Shown for an empty reply. The search total label is put back.
            toastDialog = new ToastDialog(TransactionHistoryActivity.this, "Null data received from servers.");
            toastDialog.show();
            totalButton.setText(totalTransactionsString);

        }

    }


    /**
     * Parses a telco receipt reply and shows it in a dialog that has only an OK button and no
     * print option. It needs at least ten tokens, indexes 0 to 9, after the same prefix stripping
     * and tokenizing as the electricity receipts. isNewTransaction is not read.
     */
    private void processReturningString3(String aString, boolean isNewTransaction)
    {

        if(!aString.equals("") && !aString.equals(null))
        {
            if (aString.startsWith("0")) {
                spinnerLayout.setVisibility(View.GONE);
                // The total label is restored before the error text is shown.
                totalButton.setText(totalTransactionsString);
                String errorResult = aString.substring(2);
                toastDialog = new ToastDialog(TransactionHistoryActivity.this, errorResult);
                toastDialog.show();


            } else if (aString.startsWith("1"))
            {

                spinnerLayout.setVisibility(View.GONE);
                totalButton.setText(totalTransactionsString);

                    // The two-character status prefix is dropped, as in the other handlers.
                    final String successfulResult = aString.substring(2);
                    Log.d("Webservice", "successfulResult is " + aString.substring(2));

                    String successfulResult2 = Utils.spaceDoublePipes(successfulResult);

                    Log.d("Webservice", "successfulResult2 is " + successfulResult2);


                    ArrayList <String> ParameterArray = new ArrayList<String>();


                    StringTokenizer st = new StringTokenizer(successfulResult2, "|");

                    while (st.hasMoreTokens()) {
                        ParameterArray.add(st.nextToken());
                    }


                    // More than three tokens is required, but the reads below go up to index 9. A
                    // reply with fewer than ten tokens throws and is reported by the catch.
                    if (ParameterArray.size() > 3) {


                        Log.d("Webservice", "ParameterArrray size is " + ParameterArray.size());

                        try {
                            // This overwrites the activity's phoneNumber field. The next search
                            // click reloads it from the edit text, so the search filter is not
                            // affected.
                            phoneNumber = ParameterArray.get(1);

                            String rechargeType = ParameterArray.get(2);

                            String network = ParameterArray.get(3);

                            String value = ParameterArray.get(4);


                            String date = ParameterArray.get(5);



                            String amountDebited = ParameterArray.get(6);

                            String commission = ParameterArray.get(7);

                            String uniqueTxnId = ParameterArray.get(8);

                            // Index 9 is used as the dialog title, not receiptTitle.
                            String customerFullName = ParameterArray.get(9);
                            spinnerLayout.setVisibility(View.GONE);

                            // Escaped slashes in the date become plain ones: "a\/b" becomes "a/b".
                            String customerDateDetail = "Date: " + date.replace("\\/", "/") + "\n";

                            String phoneNumberDetail = "Recipient: " + phoneNumber + "\n";

                            String rechargeTypeDetail = "Recharge-Type: " + rechargeType + "\n";

                            String networkDetail = "Network: " + network + "\n";

                            String valueDetail = "Value: ₦" + value + "\n";

                            String amountDebitedDetail = "Amount Debited: ₦" +amountDebited + "\n";

                            String commissionDetail = "Commission: ₦" + commission + "\n";

                            String uniqueTxnIdDetail = "Unique Txn Id: " + uniqueTxnId + "\n";

                            confirmationAlert = new AlertDialog.Builder(TransactionHistoryActivity.this, R.style.AppTheme2_AlertDialogTheme);
                            confirmationAlert.setTitle(customerFullName);
                            confirmationAlert.setMessage(customerDateDetail + "\n" + phoneNumberDetail + "\n" + rechargeTypeDetail + "\n"
                                    + networkDetail  + "\n" + valueDetail  + "\n" +  amountDebitedDetail +
                                    "\n" + commissionDetail + "\n" + uniqueTxnIdDetail + "\n"
                                    + "Thank you for using Ahjenti!");
                            // OK has a null listener, so it only dismisses. No print listener is
                            // set for telco receipts.
                            confirmationAlert.setPositiveButton("OK", null);


                            AlertDialog alert = confirmationAlert.show();
                            alert.setCanceledOnTouchOutside(false);

                        } catch (Exception e) {
                            // Any exception, usually too few tokens, shows its message as a toast
                            // and hides the spinner.
                            spinnerLayout.setVisibility(View.GONE);
                            toastDialog = new ToastDialog(TransactionHistoryActivity.this, e.getMessage());
                            toastDialog.show();
                        }
                    }

            }

        }
        else
        {
            // Unlike processReturningString2, this path does not restore the total label.
            toastDialog = new ToastDialog(TransactionHistoryActivity.this, "Null data received from servers.");
            toastDialog.show();
        }

    }


    /**
     * Handles the Bluetooth-enable prompt started with request code 0. Bluetooth state is read
     * again. If Bluetooth is still off, the prompt is launched again unless the user declined it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // You need to ensure that this is the same request code as the one you passed to startActivityForResult().
        if (requestCode == 0)
        {
            // Bluetooth state is checked again rather than trusting resultCode, so the result
            // depends on the adapter's actual state.
            if(isBluetoothOn())
            {

                try {
                    Log.d("BTService", "User agreed to switch on the bluetooth, I'm attempting to find a printer");

                        Log.d("BTService", "Setting Ikeja Printing data");

                    // Print data is rebuilt from the provider chosen at the last row click. If
                    // provider matches neither value, no data is set here, and ConnectToPrinter
                    // runs with whatever was prepared before.
                    if(BluetoothConnectionClass.provider == "ikeja") {

                        bluetoothConnectionClass.setIkejaPrepaidPrintingData();

                    }
                    else if(BluetoothConnectionClass.provider == "eko")
                    {
                        bluetoothConnectionClass.setEkoPrepaidPrintingData();
                    }

                    Log.d("BTService", "Connecting to Printer");

                    totalButton.setText(R.string.sending_to_printer);

                    bluetoothConnectionClass.ConnectToPrinter();

                    // The label reflects hasPrinted right after ConnectToPrinter returns. Any
                    // exception in this block is only logged, and the label keeps its last value.
                    if (bluetoothConnectionClass.hasPrinted) {
                        totalButton.setText(R.string.receipt_printed);
                    }
                    else
                    {
                        totalButton.setText(R.string.receipt_not_printed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                totalButton.setText(R.string.bluetooth_off);
                Log.d("BTService", "User has refused to switch on bluetooth");
                // A cancelled prompt ends the loop with the label set to bluetooth off. Any other
                // result starts the prompt again with the same request code.
                if (resultCode != RESULT_CANCELED)
                {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 0);
                }
            }
        }
    }

    /**
     * Returns exactly what checkBluetoothConnection reports.
     */
    public boolean isBluetoothOn()
    {
        if (mBluetoothLibrary.checkBluetoothConnection()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fetches a telco receipt with params[0] as the channel reference and params[1] as the service
     * code.
     */
    private class getTelcoReceipt extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection mHttpGETConnection = new HttpGETConnection();
            String channelReferenceNumber = (params[0]);
            String serviceCode = (params[1]);
            // A fresh transaction number is generated for each request.
            String generatedTransactionId = Utils.generateTransactionNumber1();

            // Sends the dealer credentials held in IndexActivity and the coordinates left by the
            // last history search, which are "0.0" if none were found.
            return mHttpGETConnection.getTelcoReceipt(channelReferenceNumber, serviceCode, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, generatedTransactionId, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, so processReturningString3 can safely touch views and show
            // dialogs.
            processReturningString3(result, true);
        }

    }

    /**
     * params are the channel reference, the service code and the service's full name. The name is
     * kept in receiptTitle as the receipt dialog title.
     */
    private class getCustomerReceipt extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection mHttpGETConnection = new HttpGETConnection();
            String channelReferenceNumber = (params[0]);
            String serviceCode = (params[1]);
            // Written on the background thread. The AsyncTask ordering makes the value visible to
            // onPostExecute, where the receipt dialog reads it.
            receiptTitle = (params[2]);
            String generatedTransactionId = Utils.generateTransactionNumber1();

            // Apart from the endpoint method it calls, this request carries the same values as the
            // telco receipt request.
            return mHttpGETConnection.getCustomerReceipt(channelReferenceNumber, serviceCode, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, generatedTransactionId, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The Eko or Ikeja layout used for parsing comes from
            // BluetoothConnectionClass.provider, which the row click set before this task started.
            processReturningString2(result, true);
        }

    }



    /**
     * Loads the history for startDateString to endDateString, optionally filtered by phoneNumber,
     * and passes the raw reply to processReturningString.
     */
    private class FetchTransactionsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection mHttpGETConnection = new HttpGETConnection();
            String generatedTransactionId = Utils.generateTransactionNumber1();

            // Coordinates are refreshed only when the tracker can provide them. Otherwise the
            // previous values, or "0.0", are sent.
            if (gpsTracker.canGetLocation())
            {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());

                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);

            } else
            {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

    /* Get web service result */
            return mHttpGETConnection.fetchTransactions(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, startDateString, endDateString, generatedTransactionId, mLongitude, mLatitude, phoneNumber);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Back on the UI thread, the reply is parsed, and the spinner is hidden on every
            // branch.
            processReturningString(result);
        }

    }



}
