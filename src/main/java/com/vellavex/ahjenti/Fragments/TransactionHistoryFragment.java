/*
 * Shows the dealer's transactions for a chosen date range, optionally filtered by phone number,
 * and reopens the receipt of any listed entry. A search click checks the two dates and starts
 * FetchTransactionsTask, whose reply goes to processReturningString; that method turns
 * pipe-separated rows into TransactionHistory objects, fills the list and puts a count and total
 * on the total button. Clicking a row starts getTelcoReceipt or getCustomerReceipt, chosen by
 * service code, and processReturningString3 or processReturningString2 parses the reply into a
 * receipt dialog. Electricity receipts can be sent to a Bluetooth printer, and onActivityResult
 * continues a print once the user has switched Bluetooth on. The tasks and handlers share the
 * fragment's string fields, such as the coordinates, the phone filter and totalTransactionsString.
 */
package com.vellavex.ahjenti.Fragments;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellavex.ahjenti.Adapters.TransactionHistoryAdapter;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Geolocation.GPSTracker;
import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.PrintingService.BluetoothConnectionClass;
import com.vellavex.ahjenti.PrintingService.BluetoothPrinterLibrary;
import com.vellavex.ahjenti.ProviderResponseClasses.EkoPurchaseResponse;
import com.vellavex.ahjenti.ProviderResponseClasses.IkejaPurchaseResponse;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.DrawerUtil;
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
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Keeps the views, the search filter, the parsed rows and the receipt values as instance fields,
 * so the background tasks and the UI-thread handlers read and write the same values. The strings
 * start empty and keep their last assigned value across searches and receipt fetches until
 * something overwrites them.
 */
public class TransactionHistoryFragment extends Fragment {
    EditText startDateEditText, endDateEditText, phoneNumberEditText;
    TextView searchButton;
    ProgressBar spinnerLayout;
    /**
     * Static, so the rows given to setData outlive this fragment instance. The list adapter is
     * built from this list, which after a search points to the same list as
     * mTransactionHistoryArrayList.
     */
    public static ArrayList<TransactionHistory> mTransactionHistories;
    private ArrayList<TransactionHistory> mTransactionHistoryArrayList;
    public ListView transactionHistoryListView;
    ToastDialog toastDialog;
    /**
     * One Calendar serves both date pickers. Each picker opens at the last day chosen in either
     * field, and each listener writes the chosen day into this calendar before formatting its own
     * label from it.
     */
    final Calendar calendar = Calendar.getInstance();
    private BluetoothPrinterLibrary mBluetoothLibrary;
    private BluetoothConnectionClass bluetoothConnectionClass;
    GPSTracker gpsTracker;
    private View view;
    Button totalButton;
    RelativeLayout resultLayout;
    SessionManagement sessionManagement;

    /**
     * Both coordinates are sent with every request. They stay "0.0" until FetchTransactionsTask
     * gets a location, and after that they keep the last fix. The receipt tasks reuse these values
     * without asking the tracker again.
     */
    public String mLongitude = "0.0";
    public String mLatitude = "0.0";

    /**
     * This is the search filter. The search click sets it from the phone field, or to an empty
     * string when that field is empty. processReturningString3 overwrites it with a telco
     * receipt's recipient, and the next search click assigns it again from the field.
     */
    public String phoneNumber = "";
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
     * Holds the count-and-total text from the last search that returned rows. The receipt handlers
     * put it back on the total button after "Fetching receipt..." is shown, and it is empty before
     * any such search.
     */
    public String totalTransactionsString = "";

    String startDateString, endDateString, serviceFullName;
    /**
     * Set while a Print Receipt click is handled, so a second positive click in that time does
     * nothing. It is cleared at the end of the same click, including when Bluetooth was off and
     * only an enable request was started.
     */
    public boolean isPrinting = false;


    public SessionManagement mSessionManagement;

    /**
     * Written by getCustomerReceipt from its third parameter and used as the title of the
     * electricity receipt dialog. Telco receipts take their title from the reply instead.
     */
    public String receiptTitle = "";

    public AlertDialog.Builder confirmationAlert;

    /**
     * Inflates the layout and sets up the toolbar with the wallet balance. It then creates the
     * Bluetooth and GPS helpers and wires the two date fields and the search button. No request
     * runs until search is clicked.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_transaction_history, container, false);

        // session manager class
        mSessionManagement = new SessionManagement(getActivity());

        // The balance is read once, so the toolbar subtitle keeps the value held when the view is
        // created and is not refreshed after a search.
        String dealerWalletBalance = mSessionManagement.getDealerBalanceUsingStaticVariable();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle("Transaction History");
        toolbar.setSubtitle("Wallet balance: "+dealerWalletBalance);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        DrawerUtil.getDrawer(getActivity(), toolbar);


        //Bluetooth library object
        mBluetoothLibrary = new BluetoothPrinterLibrary(getActivity());
        //Bluetooth printing class
        bluetoothConnectionClass = new BluetoothConnectionClass(getActivity());

        // Created once per view. FetchTransactionsTask asks it for a location on every search.
        gpsTracker =  new GPSTracker(getActivity());


        startDateEditText = view.findViewById(R.id.select_start_date);
        endDateEditText = view.findViewById(R.id.select_end_date);
        phoneNumberEditText = view.findViewById(R.id.phone_number);
        searchButton = view.findViewById(R.id.send_button);
        totalButton = view.findViewById(R.id.total_button);
        spinnerLayout = view.findViewById(R.id.spinner);

        // Both date strings start as today's date in yyyy-MM-dd. The search click replaces them
        // with the text of the two fields, so a search always uses what the fields hold, not these
        // defaults.
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        startDateString = format.format(now);
        endDateString = format.format(now);

        transactionHistoryListView = view.findViewById(R.id.txn_result_list_view);

        // create an OnDateSetListener
        final DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {

            // The month arrives zero-based, the same as Calendar.MONTH, so it is stored unchanged;
            // a March pick, for example, arrives as 2.
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Formats the shared calendar, which now holds the picked day, into the start
                // field.
                updateStartDateLabel();
            }

        };


        // Writes into the same calendar as the start listener, so choosing an end date also moves
        // the day the start picker opens at next time.
        final DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateEndDateLabel();
            }

        };

        startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens at the shared calendar's day. That is today at first, and
                // afterwards the last day picked in either field.
                DatePickerDialog dp = new DatePickerDialog(getActivity(), startDate, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // The dialog's buttons only exist once the dialog is shown, so the colours are set
                // after show(); getButton returns null before then.
                dp.show();

                dp.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                dp.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.grey));
                dp.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });

        endDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same setup as the start field, but the picked day goes through the endDate
                // listener into the end field.
                DatePickerDialog dp = new DatePickerDialog(getActivity(), endDate, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dp.show();

                dp.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                dp.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.grey));
                dp.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dates are read from the fields at click time. These strings are what
                // FetchTransactionsTask sends, so editing a field after the click does not change
                // a request that is already running.
                startDateString = startDateEditText.getText().toString();
                endDateString = endDateEditText.getText().toString();

                // An empty phone field clears any earlier filter, so the request then has no phone
                // filter.
                if(!TextUtils.isEmpty(phoneNumberEditText.getText().toString())){
                    phoneNumber = phoneNumberEditText.getText().toString();
                }else{
                    phoneNumber = "";
                }

                // The parser is lenient by default, so an out-of-range part such as month 13 rolls
                // into the next year instead of failing. Text that does not fit the pattern throws
                // ParseException, which the catch shows as a toast.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    if (!TextUtils.isEmpty(startDateString) && !TextUtils.isEmpty(endDateString)) {
                        Date firstDate = sdf.parse(startDateString);
                        Date secondDate = sdf.parse(endDateString);

                        // A positive difference means the start is later than the end. Equal dates
                        // give 0 and are allowed, while a start one day after the end gives a
                        // positive value and is refused.
                        long diffInMillisec = firstDate.getTime() - secondDate.getTime();

                        if(diffInMillisec > 0){
                            toastDialog = new ToastDialog(getActivity(),"Start Date cannot be greater than End Date");
                            toastDialog.show();
                        }else{
                            // The spinner replaces the list, and the total button shows progress
                            // until processReturningString handles the reply.
                            spinnerLayout.setVisibility(View.VISIBLE);
                            transactionHistoryListView.setVisibility(View.GONE);
                            totalButton.setText("Calculating Total...");
                            new FetchTransactionsTask().execute();
                        }
                    }else{
                        toastDialog = new ToastDialog(getActivity(),"Please select start and end dates");
                        toastDialog.show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    toastDialog = new ToastDialog(getActivity(),e.toString());
                    toastDialog.show();
                }

            }
        });
		return view;
    }

    /** update EditText with the date selected **/
    private void updateStartDateLabel() {
        // Locale.US keeps plain digits in the yyyy-MM-dd text, which is what the search click's
        // parser reads back.
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        startDateEditText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Same format as the start label, read from the same shared calendar.
     */
    private void updateEndDateLabel() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        endDateEditText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Runs the history request off the main thread. doInBackground reads the date strings and
     * phone filter set by the search click, and onPostExecute passes the raw reply to
     * processReturningString on the UI thread.
     */
    private class FetchTransactionsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection getConnection = new HttpGETConnection();
            // A fresh reference is generated for each request.
            String reference = Utils.generateTransactionNumber1();

            // When no location is available, the coordinates from an earlier search, or the
            // initial "0.0", are sent unchanged.
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);

            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // The credentials come from static fields on IndexActivity; the dates, reference,
            // coordinates and phone filter are the values set above.
            return getConnection.fetchTransactions(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, startDateString, endDateString, reference, mLongitude, mLatitude, phoneNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            processReturningString(result);
        }
    }

        /**
         * Reads the first character of the reply as a status. "0" shows the text after the first
         * two characters as a message, "1" fills the list, and any other reply is shown whole as
         * an error with the list hidden. Each of the three branches hides the spinner.
         */
        private void processReturningString(String Result) {
            // A new list is built on every call, so rows from an earlier search are not kept.
            ArrayList<TransactionHistory> transactionHistoryArrayList = new ArrayList<>();

            if (Result.startsWith("0")) {
                spinnerLayout.setVisibility(View.GONE);
                // Drops the status character and the character after it; a reply "0|abc" shows
                // "abc".
                String successfulResult = Result.substring(2);
                totalButton.setText("TOTAL");
                toastDialog = new ToastDialog(getActivity(), successfulResult);
                toastDialog.show();
            } else if(Result.startsWith("1")){
                spinnerLayout.setVisibility(View.GONE);
                transactionHistoryListView.setVisibility(View.VISIBLE);

                // A reply shorter than 10 characters, such as a bare "1|", is treated as having no
                // rows. The list and its adapter then keep what they held before.
                if(Result.length() < 10) {
                    toastDialog = new ToastDialog(getActivity(), "No payment history. Thanks. ");
                    toastDialog.show();
                }else{
                    String successfulResult = Result.substring(2);
                    // Rows are separated by "|", and StringTokenizer skips empty pieces, so "a||b"
                    // gives two rows and an empty row never reaches the cell split.
                    StringTokenizer st2 = new StringTokenizer(successfulResult, "|");
                    ArrayList<String> txns = new ArrayList<>();
                    while (st2.hasMoreElements()) {
                        txns.add((String) st2.nextElement());
                    }

                    // These locals are overwritten on each row. serviceFullName, by contrast, is
                    // the fragment field, so after the loop it holds the last row's service name.
                    String amount = "", dateOfTransaction = "", txnUniqueNo = "",
                            customerName = "", meterNumber = "", channelReferenceNumber = "", serviceCode = "";
                    double totalSum = 0;
                    int counter=0;

                    for (int i = 0; i < txns.size(); i++) {
                        String singleRow = txns.get(i);
                        Log.d("history", "entire row ->" + singleRow);

                        // Each row carries eight "+"-separated cells: amount, date, unique number,
                        // customer name, meter number, channel reference, service name and service
                        // code. split keeps an empty cell, so the rest keep their index. A row with
                        // fewer than eight cells throws here, with no catch around it.
                        ArrayList<String> cells = new ArrayList<>(Arrays.asList(singleRow.split("\\+", -1)));

                        // Every row is counted, including one whose amount is not a number.
                        counter++;
                        // A value such as "1500" adds 1500 to the total, while an amount that is
                        // no number adds nothing.
                        try {
                            totalSum = totalSum + Double.parseDouble(cells.get(0));
                        } catch (NumberFormatException e) {
                            // the row is still listed
                        }

                            amount = cells.get(0);
                            dateOfTransaction = cells.get(1);
                            txnUniqueNo = cells.get(2);
                            customerName = cells.get(3);
                            meterNumber = cells.get(4);
                            channelReferenceNumber = cells.get(5);
                            serviceFullName = cells.get(6);
                            serviceCode = cells.get(7);
                        Log.d("loghistory", "The channel reference is "+channelReferenceNumber);

                            TransactionHistory transactionHistory = new TransactionHistory(amount, dateOfTransaction, txnUniqueNo, customerName, meterNumber, channelReferenceNumber, serviceFullName, serviceCode);
                            transactionHistoryArrayList.add(transactionHistory);
                        }

                    // After this call, mTransactionHistoryArrayList and the static
                    // mTransactionHistories both point to the list just built.
                    mTransactionHistoryArrayList = transactionHistoryArrayList;
                    setData(mTransactionHistoryArrayList);

                    // The adapter is built from the static list that setData has just assigned.
                    TransactionHistoryAdapter transactionHistoryAdapter = new TransactionHistoryAdapter(mTransactionHistories, getActivity());
                    transactionHistoryListView.setAdapter(transactionHistoryAdapter);

                    // A row whose service code equals one of these eight strings gets a telco
                    // receipt. Any other code, including one that differs only in letter case,
                    // takes the electricity receipt path.
                    final String TelcoCodes [] = {"A01E", "A02E", "A03E", "A04E", "D01D", "D02D", "D03D", "D04D"};

                    Log.d("Webservice", "Telco codes are "+TelcoCodes[1]+TelcoCodes[2]);

                    // The click listener is replaced on every search that returns rows, so it
                    // always reads from the adapter set just above.
                    transactionHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int i, long id)
                        {
                            Log.d("Webservice", "List Item clicked");
                            // The cast depends on the adapter returning TransactionHistory items.
                            TransactionHistory singleTransactionHistory = (TransactionHistory) a.getItemAtPosition(i);
                            String refNumber = singleTransactionHistory.channelReferenceNumber;
                            String serviceCode = singleTransactionHistory.serviceCode;

                            Log.d("Webservice", "rfe nu "+refNumber);

                            if(Arrays.asList(TelcoCodes).contains(serviceCode)){
                                totalButton.setText("Fetching receipt...");
                                // The telco task gets only the channel reference and the service
                                // code.
                                new getTelcoReceipt().execute(refNumber, serviceCode);
                            }  else{
                                // A service name starting with neither "Eko" nor "Ikeja" clears
                                // BluetoothConnectionClass.provider, so processReturningString2
                                // reports the payment type as not understood.
                                if(singleTransactionHistory. serviceFullName.startsWith("Eko")){
                                    BluetoothConnectionClass.provider = "eko";
                                }else if(singleTransactionHistory.serviceFullName.startsWith("Ikeja")){
                                    BluetoothConnectionClass.provider = "ikeja";
                                }else{
                                    BluetoothConnectionClass.provider = "";
                                }
                                BluetoothConnectionClass.reprint=true;
                                totalButton.setText("Fetching receipt...");
                                Log.d("Webservice", "Service Fullname is "+singleTransactionHistory.serviceFullName);
                                // The third argument becomes receiptTitle, the receipt dialog title.
                                new getCustomerReceipt().execute(refNumber, serviceCode, singleTransactionHistory.serviceFullName);
                            }
                        }
                    });

                    // The pattern "#,##0" drops the fraction and groups thousands. With default
                    // half-even rounding, a sum of 4000.5 prints as "4,000" and 1234567.6 as
                    // "1,234,568".
                    DecimalFormat formatter = new DecimalFormat("#,##0");

                    // Rows with amounts 1500, 2500 and one non-numeric value give "COUNT: 3 |
                    // TOTAL: ₦4,000".
                    totalTransactionsString = "COUNT: "+counter+" | TOTAL: \u20A6"+formatter.format(totalSum);
                    totalButton.setText(totalTransactionsString);
                }
            }else{
                spinnerLayout.setVisibility(View.GONE);
                transactionHistoryListView.setVisibility(View.GONE);
                toastDialog = new ToastDialog(getActivity(), Result);
                toastDialog.show();
                totalButton.setText("TOTAL");
            }
        }

        /**
         * Stores the given list in the static field without copying it, so later changes to the
         * passed list also show in mTransactionHistories.
         */
        public void setData(ArrayList<TransactionHistory> transactionHistories) {
            this.mTransactionHistories = transactionHistories;
        }

    /**
     * Parameters in order: channel reference, service code, service full name. receiptTitle is
     * written here on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground.
     */
    private class getCustomerReceipt extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection getConnection = new HttpGETConnection();
            String channelReferenceNumber = params[0];
            String serviceCode = params[1];
            receiptTitle = params[2];
            // Each receipt request gets a new reference and sends the coordinates left by the last
            // search.
            String reference = Utils.generateTransactionNumber1();
            return getConnection.getCustomerReceipt(channelReferenceNumber, serviceCode, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, reference, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            processReturningString2(result, true);
        }

    }

    /**
     * Fetches a telco receipt with only the channel reference and service code, and hands the
     * reply to processReturningString3, which takes the dialog title from the reply itself.
     */
    private class getTelcoReceipt extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection getConnection = new HttpGETConnection();
            String channelReferenceNumber = params[0];
            String serviceCode = params[1];
            String reference = Utils.generateTransactionNumber1();
            return getConnection.getTelcoReceipt(channelReferenceNumber, serviceCode, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, reference, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            processReturningString3(result, true);
        }

    }


    /**
     * Parses an electricity receipt reply. After the status check, provider selects the Eko or
     * Ikeja field layout. Each layout splits the text after the first two characters on "|",
     * copies fields to the static EkoPurchaseResponse or IkejaPurchaseResponse setters and to this
     * fragment's receipt strings, then shows a dialog whose Print Receipt button sends the receipt
     * to the printer.
     */
    private void processReturningString2(String Result, boolean reprint) {
        // An empty reply skips all parsing and ends in the "Null data" toast at the end of this
        // method.
        if(!Result.equals("") && !Result.equals(null)) {
            if (Result.startsWith("0")) {
                spinnerLayout.setVisibility(View.GONE);
                String successfulResult = Result.substring(2);
                // Restores the count and total that the row click replaced with "Fetching
                // receipt...".
                totalButton.setText(totalTransactionsString);
                toastDialog = new ToastDialog(getActivity(), successfulResult);
                toastDialog.show();
            } else if (Result.startsWith("1")) {
                spinnerLayout.setVisibility(View.GONE);
                totalButton.setText(totalTransactionsString);

                // provider is read through the instance, but it is the static field set by the row
                // click before the request started.
                if (bluetoothConnectionClass.provider.equals("eko")) {
                    Log.d("Webservice", "Receipt is for Eko");
                    String successfulResult = Result.substring(2);
                    Log.d("Webservice", "successfulResult is " + Result.substring(2));
                    // The fixed indexes below count tokens of the text that Utils.spaceDoublePipes
                    // returns. StringTokenizer skips empty pieces between adjacent pipes, so any
                    // empty piece left there would shift every later index.
                    String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                    Log.d("Webservice", "successfulResult2 is " + successfulResult2);

                    ArrayList<String> parameterArray = new ArrayList<>();

                    StringTokenizer st = new StringTokenizer(successfulResult2, "|");
                    while (st.hasMoreTokens()) {
                        parameterArray.add(st.nextToken());
                    }

                    // The highest index read on this path is 22, so a full reply has at least 23
                    // tokens. A reply with 4 to 22 tokens passes this check but throws
                    // IndexOutOfBoundsException at the first missing index. The catch then shows
                    // the exception message, and any setters already called keep their new values.
                    if (parameterArray.size() > 3) {

                        Log.d("Webservice", "ParameterArrray size is " + parameterArray.size());

                        try {
                            Log.d("Webservice", "Setting parameters for eko");
                            // Index 0 is never read. Index 2 is stored as the customer id and is
                            // also shown as Meter No in the dialog, and index 4 has each "\/"
                            // turned into "/" to form the date.
                            EkoPurchaseResponse.setStatus(parameterArray.get(1).toString());
                            EkoPurchaseResponse.setCustomerId(parameterArray.get(2).toString());
                            EkoPurchaseResponse.setAmount(parameterArray.get(3).toString());
                            EkoPurchaseResponse.setDate(parameterArray.get(4).toString().replace("\\/", "/"));
                            EkoPurchaseResponse.setAccountType(parameterArray.get(5).toString());
                            EkoPurchaseResponse.setAddress(parameterArray.get(6).toString());
                            EkoPurchaseResponse.setCustomerBusinessUnit(parameterArray.get(7).toString());
                            EkoPurchaseResponse.setCustomerMeterNumber(parameterArray.get(8).toString());
                            EkoPurchaseResponse.setPayer(parameterArray.get(9).toString());
                            EkoPurchaseResponse.setRef(parameterArray.get(10).toString());
                            EkoPurchaseResponse.setMessage(parameterArray.get(11).toString());
                            EkoPurchaseResponse.setToken(parameterArray.get(12).toString());
                            EkoPurchaseResponse.setUnits(parameterArray.get(13).toString());
                            EkoPurchaseResponse.setTax(parameterArray.get(14).toString());
                            EkoPurchaseResponse.setReceiptNumber(parameterArray.get(15).toString());
                            EkoPurchaseResponse.setOrderId(parameterArray.get(16).toString());
                            EkoPurchaseResponse.setTransactionID(parameterArray.get(17).toString());
                            EkoPurchaseResponse.setType(parameterArray.get(18).toString());
                            EkoPurchaseResponse.setApiVersion(parameterArray.get(19).toString());
                            EkoPurchaseResponse.setOriginalAgent(parameterArray.get(22).toString());


                            // These fragment fields hold the Eko values for the dialog text.
                            // customerName comes from index 9, the same token passed to setPayer.
                            message = parameterArray.get(11);
                            customerName = parameterArray.get(9);
                            address = parameterArray.get(6);
                            amount = parameterArray.get(3);
                            unit = parameterArray.get(13);
                            txnId = parameterArray.get(17);
                            String token = parameterArray.get(12);
                            String accountType = parameterArray.get(5);
                            // Amount debited and commission, at indexes 20 and 21, appear only in
                            // the dialog text and are not passed to EkoPurchaseResponse.
                            String eko_amount_debited = parameterArray.get(20);
                            String eko_commission = parameterArray.get(21);


                            spinnerLayout.setVisibility(View.GONE);

                            // On a positive click with Bluetooth off, this asks the system to
                            // enable it with request code 0, so onActivityResult can print
                            // afterwards. With Bluetooth on, it asks BluetoothConnectionClass to
                            // build the Eko print data, connects, and reports hasPrinted on the
                            // total button. The Cancel button does nothing here.
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            if (!isPrinting) {
                                                isPrinting = true;
                                                if (isBluetoothOn() == false) {
                                                    totalButton.setText(R.string.bluetooth_off);
                                                    Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                    // Request code 0 is the value onActivityResult
                                                    // checks before it resumes printing.
                                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    startActivityForResult(enableBtIntent, 0);
                                                } else {
                                                    Log.d("BTService", "Setting Eko Printing data");
                                                    bluetoothConnectionClass.setEkoPrepaidPrintingData();

                                                    Log.d("BTService", "Connecting to Printer");
                                                    totalButton.setText(R.string.sending_to_printer);
                                                    bluetoothConnectionClass.ConnectToPrinter();
                                                    bluetoothConnectionClass.foundPairedPrinter = false;

                                                    // hasPrinted is read as soon as ConnectToPrinter
                                                    // returns, so the label shows whatever that call
                                                    // left in it.
                                                    if (bluetoothConnectionClass.hasPrinted) {
                                                        totalButton.setText(R.string.receipt_printed);
                                                    } else {
                                                        totalButton.setText(R.string.receipt_not_printed);
                                                    }
                                                }
                                                // Cleared in the same click, so the guard only stops
                                                // repeat clicks while this handler is running.
                                                isPrinting = false;
                                            }
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };

                            StringBuilder stringBuilder = new StringBuilder();

                            // The date is shown with each "\/" turned into "/", the same as the
                            // value given to setDate.
                            stringBuilder.append("Date: " + parameterArray.get(4).toString().replace("\\/", "/") + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Name: " + customerName + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Address: " + address + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Meter No: " + parameterArray.get(2).toString() + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Value: \u20A6" + amount + "\n");
                            stringBuilder.append("\n");
                            // The token line is left out when the token is empty or "N/A"; every
                            // other line is always shown.
                            if (!TextUtils.isEmpty(token) && !token.equals("N/A")) {
                                stringBuilder.append("Token: " + token + "\n");
                                stringBuilder.append("\n");
                            }
                            stringBuilder.append("Unit: " + unit + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Unique Txn Id: " + txnId + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Amount Debited: \u20A6" + eko_amount_debited + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Commission: \u20A6" + eko_commission + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Thank you for using Ahjenti!");

                            Log.d("Webservice", "Original agent is " + parameterArray.get(22).toString());

                            confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);

                            confirmationAlert.setTitle(receiptTitle);
                            confirmationAlert.setMessage(stringBuilder.toString());
                            confirmationAlert.setPositiveButton("Print Receipt", dialogListener);
                            confirmationAlert.setNegativeButton("Cancel", null);

                            // The dialog cannot be closed by touching outside it, so the user has
                            // to pick Print Receipt or Cancel.
                            confirmationAlert.show().setCanceledOnTouchOutside(false);
                        } catch (Exception e) {
                            // Catches any failure from parsing, the setters or dialog building,
                            // and shows its message in place of the receipt.
                            spinnerLayout.setVisibility(View.GONE);
                            toastDialog = new ToastDialog(getActivity(), e.getMessage());
                            toastDialog.show();
                        }
                    } else {
                        spinnerLayout.setVisibility(View.GONE);
                        toastDialog = new ToastDialog(getActivity(), "Could not fetch receipt");
                        toastDialog.show();
                    }
                } else if (bluetoothConnectionClass.provider.equals("ikeja")) {
                    Log.d("Webservice", "Receipt is for Ikeja");
                    String successfulResult = Result.substring(2);
                    Log.d("Webservice", "successfulResult is " + Result.substring(2));
                    String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                    Log.d("Webservice", "successfulResult2 is " + successfulResult2);

                    ArrayList<String> parameterArray = new ArrayList<>();

                    StringTokenizer st = new StringTokenizer(successfulResult2, "|");
                    while (st.hasMoreTokens()) {
                        parameterArray.add(st.nextToken());
                    }

                    if (parameterArray.size() > 3) {

                        Log.d("Webservice", "ParameterArrray size is " + parameterArray.size());

                        try {
                            Log.d("Webservice", "Setting parameters for ikeja");

                            // Index 0 is never read. The date is at index 2 here, and indexes 9,
                            // 11, 12, 17, 18, 20, 21 and 24 are not used.
                            IkejaPurchaseResponse.setMessage(parameterArray.get(1).toString());
                            IkejaPurchaseResponse.setDate(parameterArray.get(2).toString().replace("\\/", "/"));
                            IkejaPurchaseResponse.setRef(parameterArray.get(3).toString());
                            IkejaPurchaseResponse.setToken(parameterArray.get(4).toString());
                            IkejaPurchaseResponse.setAddress(parameterArray.get(5).toString());
                            IkejaPurchaseResponse.setPayer(parameterArray.get(6).toString());
                            IkejaPurchaseResponse.setAmount(parameterArray.get(7).toString());
                            IkejaPurchaseResponse.setAccountType(parameterArray.get(8).toString());
                            IkejaPurchaseResponse.setSgc(parameterArray.get(10).toString());
                            IkejaPurchaseResponse.setUnit(parameterArray.get(13).toString());
                            IkejaPurchaseResponse.setUnitValue(parameterArray.get(14).toString());
                            IkejaPurchaseResponse.setUnitCost(parameterArray.get(15).toString());
                            IkejaPurchaseResponse.setVat(parameterArray.get(16).toString());
                            IkejaPurchaseResponse.setTxnUniqueNo(parameterArray.get(19).toString());
                            IkejaPurchaseResponse.setTxnId(parameterArray.get(22).toString());
                            IkejaPurchaseResponse.setType(parameterArray.get(23).toString());
                            IkejaPurchaseResponse.setMeterNo(parameterArray.get(25).toString());
                            IkejaPurchaseResponse.setOriginalAgent(parameterArray.get(28).toString());


                            message = parameterArray.get(1);
                            address = parameterArray.get(5);
                            meterNumber = parameterArray.get(25).toString();
                            payer = parameterArray.get(6);
                            amount = parameterArray.get(7);
                            // unit takes index 14, the token passed to setUnitValue, while setUnit
                            // gets index 13.
                            unit = parameterArray.get(14);
                            txnUniqueNo = parameterArray.get(19);
                            txnId = parameterArray.get(22);
                            String ikeja_amount_debited = parameterArray.get(26);
                            String ikeja_commission = parameterArray.get(27);
                            // The dialog's Unique Txn Id comes from index 29, while the txnId
                            // field and setTxnId take index 22.
                            String ikeja_unique_txnId = parameterArray.get(29);
                            String token = parameterArray.get(4);


                            Log.d("Webservice", "Original agent is " + parameterArray.get(28).toString());

                            spinnerLayout.setVisibility(View.GONE);

                            // Same flow as the Eko listener, but it builds the Ikeja print data
                            // before connecting.
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            if (!isPrinting) {
                                                isPrinting = true;
                                                if (isBluetoothOn() == false) {
                                                    totalButton.setText(R.string.bluetooth_off);
                                                    Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    startActivityForResult(enableBtIntent, 0);
                                                } else {
                                                    Log.d("BTService", "Setting Ikeja Printing data");
                                                    bluetoothConnectionClass.setIkejaPrepaidPrintingData();

                                                    Log.d("BTService", "Connecting to Printer");
                                                    totalButton.setText(R.string.sending_to_printer);
                                                    bluetoothConnectionClass.ConnectToPrinter();

                                                    if (bluetoothConnectionClass.hasPrinted) {
                                                        totalButton.setText(R.string.receipt_printed);
                                                    } else {
                                                        totalButton.setText(R.string.receipt_not_printed);
                                                    }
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

                            StringBuilder stringBuilder = new StringBuilder();

                            stringBuilder.append("Date: " + parameterArray.get(2).toString().replace("\\/", "/") + "\n");
                            stringBuilder.append("\n");
                            // The Name line shows payer from index 6, because no customer name is
                            // read on this path.
                            stringBuilder.append("Name: " + payer + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Address: " + address + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Meter No: " + meterNumber + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Value: \u20A6" + amount + "\n");
                            stringBuilder.append("\n");
                            if (!TextUtils.isEmpty(token) && !token.equals("N/A")) {
                                stringBuilder.append("Token: " + token + "\n");
                                stringBuilder.append("\n");
                            }
                            stringBuilder.append("Unit: " + unit + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Unique Txn Id: " + ikeja_unique_txnId + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Amount Debited: \u20A6" + ikeja_amount_debited + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Commission: \u20A6" + ikeja_commission + "\n");
                            stringBuilder.append("\n");
                            stringBuilder.append("Thank you for using Ahjenti!");

                            confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);

                            confirmationAlert.setTitle(receiptTitle);
                            confirmationAlert.setMessage(stringBuilder.toString());
                            confirmationAlert.setPositiveButton("Print Receipt", dialogListener);
                            confirmationAlert.setNegativeButton("Cancel", null);

                            confirmationAlert.show().setCanceledOnTouchOutside(false);
                        } catch (Exception e) {
                            spinnerLayout.setVisibility(View.GONE);
                            toastDialog = new ToastDialog(getActivity(), e.getMessage());
                            toastDialog.show();
                        }
                    } else {
                        spinnerLayout.setVisibility(View.GONE);
                        toastDialog = new ToastDialog(getActivity(), "Could not fetch receipt");
                        toastDialog.show();
                    }
                } else {
                    // Reached when provider is neither "eko" nor "ikeja", for example after a row
                    // whose service name started with neither word.
                    spinnerLayout.setVisibility(View.GONE);
                    toastDialog = new ToastDialog(getActivity(), "Payment type not understood");
                    toastDialog.show();
                }
            }
        }else{
            // Shows the toast and puts the last count and total back on the total button.
            toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            toastDialog.show();
            totalButton.setText(totalTransactionsString);
        }
    }

    /**
     * Parses a telco receipt reply into a dialog with only an OK button. Telco receipts are never
     * sent to the printer. Fields are read from indexes 1 to 9, with the title at index 9.
     */
    private void processReturningString3(String Result, boolean reprint) {
        // An empty reply skips parsing and ends in the "Null data" toast at the end of this
        // method.
        if(!Result.equals("") && !Result.isEmpty()) {
            if (Result.startsWith("0")) {
                spinnerLayout.setVisibility(View.GONE);
                totalButton.setText(totalTransactionsString);
                String successfulResult = Result.substring(2);
                toastDialog = new ToastDialog(getActivity(), successfulResult);
                toastDialog.show();
            } else if (Result.startsWith("1")) {
                spinnerLayout.setVisibility(View.GONE);
                // Restores the count and total shown before the row click.
                totalButton.setText(totalTransactionsString);

                String successfulResult = Result.substring(2);
                Log.d("Webservice", "successfulResult is " + Result.substring(2));
                String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                Log.d("Webservice", "successfulResult2 is " + successfulResult2);

                ArrayList<String> parameterArray = new ArrayList<>();

                StringTokenizer st = new StringTokenizer(successfulResult2, "|");
                while (st.hasMoreTokens()) {
                    parameterArray.add(st.nextToken());
                }

                // Index 9 is the highest read, so a full reply has at least 10 tokens. Replies
                // with 4 to 9 tokens throw inside the try, and the catch shows the exception
                // message.
                if(parameterArray.size() > 3) {

                    Log.d("Webservice", "ParameterArrray size is "+parameterArray.size());

                    try {
                        // This overwrites the search filter field with the recipient's number. The
                        // next search click reassigns it from the phone field.
                        phoneNumber = parameterArray.get(1);
                        String rechargeType = parameterArray.get(2);
                        String network = parameterArray.get(3);
                        String amount = parameterArray.get(4);
                        String date = parameterArray.get(5);
                        String amount_debited = parameterArray.get(6);
                        String commission = parameterArray.get(7);
                        String unique_txn_id = parameterArray.get(8);
                        String title = parameterArray.get(9);

                        spinnerLayout.setVisibility(View.GONE);

                        // The date has each "\/" turned into "/", the same as in the electricity
                        // receipts.
                        String receiptDate = "Date: " + date.replace("\\/", "/") + "\n";
                        String recipient = "Recipient: " + phoneNumber + "\n";
                        String recharge_type = "Recharge-Type: " + rechargeType + "\n";
                        String networkString = "Network: " + network + "\n";
                        String valueString = "Value: \u20A6" + amount + "\n";
                        String amountDebited = "Amount Debited: \u20A6" + amount_debited + "\n";
                        String commissionString = "Commission: \u20A6" + commission + "\n";
                        String unique_txnId = "Unique Txn Id: " + unique_txn_id + "\n";

                        confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);

                        confirmationAlert.setTitle(title);
                        confirmationAlert.setMessage(receiptDate + "\n" + recipient + "\n" + recharge_type + "\n" + networkString + "\n" + valueString + "\n" + amountDebited + "\n" + commissionString + "\n" + unique_txnId + "\n" + "Thank you for using Ahjenti!");
                        // A null listener means OK only closes the dialog.
                        confirmationAlert.setPositiveButton("OK", null);

                        confirmationAlert.show().setCanceledOnTouchOutside(false);
                    } catch(Exception e){
                        spinnerLayout.setVisibility(View.GONE);
                        toastDialog = new ToastDialog(getActivity(), e.getMessage());
                        toastDialog.show();
                    }
                }
            }
        }else{
            toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            toastDialog.show();
        }
    }


    /**
     * Continues a print that was started while Bluetooth was off. It checks isBluetoothOn rather
     * than resultCode, so it prints only if the adapter is on when control returns here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if(isBluetoothOn() == true){
                try {
                    // User agreed to switch on the bluetooth, I'm attempting to find a printer
                    Log.d("BTService", "User agreed to switch on the bluetooth, I'm attempting to find a printer");

                    Log.d("BTService", "Setting Ikeja Printing data");

                    // provider still holds the value set by the last clicked row, and that row
                    // chose the dialog that started this print.
                    if(BluetoothConnectionClass.provider == "ikeja") {
                        //IkejaPrintingData
                        bluetoothConnectionClass.setIkejaPrepaidPrintingData();
                    }else if(BluetoothConnectionClass.provider == "eko"){
                        //EkoPrintingData
                        bluetoothConnectionClass.setEkoPrepaidPrintingData();
                    }


                    // Same sequence as in the dialog listeners: build the data, connect, then read
                    // hasPrinted.
                    Log.d("BTService", "Connecting to Printer");
                    totalButton.setText(R.string.sending_to_printer);
                    bluetoothConnectionClass.ConnectToPrinter();

                    if(bluetoothConnectionClass.hasPrinted){
                        totalButton.setText(R.string.receipt_printed);
                    }else{
                        totalButton.setText(R.string.receipt_not_printed);
                    }
                }catch(Exception e){
                    // Any failure while building the data or connecting is shown as "not printed"
                    // on the total button.
                    e.printStackTrace();
                    totalButton.setText(R.string.receipt_not_printed);
                }

            }else{
                // Bluetooth is still off, I'm waiting, I will not request printer
                totalButton.setText(R.string.bluetooth_off);

            }
        }

    }

    /**
     * Returns whatever BluetoothPrinterLibrary.checkBluetoothConnection reports. The print
     * listeners and onActivityResult use it to decide between requesting Bluetooth and printing.
     */
    public boolean isBluetoothOn(){
        if(mBluetoothLibrary.checkBluetoothConnection()){
            return true;
        }else{
            return false;
        }
    }

    }
