/*
 * Runs a two-step electricity vend for the provider named in the host activity's intent. The
 * Validate button checks the form, a background task asks the server to validate the meter, and a
 * confirmation dialog lets the user start the purchase. Each server reply is a pipe-separated
 * string: a leading "1" or "0" picks the success or refusal branch, and fields are then read by
 * list position into this fragment's fields. Values from validation, such as channelRefNo,
 * customerName and the Eko account details, are kept and sent with the purchase. A successful
 * purchase shows a receipt dialog, can print it over Bluetooth, and then refreshes the dealer's
 * credit balance.
 */
package com.vellavex.ahjenti.Fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.vellavex.ahjenti.DashboardMenuActivity;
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
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;
import com.vellavex.ahjenti.WebServiceConnection.HttpURLConnection;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one vend's state in instance fields that the click listeners, the inner AsyncTask classes
 * and the result handlers all share. doInBackground writes some of them, such as mLongitude,
 * mLatitude, gpsTracker and acctOrMeter, on a worker thread, and the main thread writes others. A
 * field therefore holds whatever the most recent step stored.
 */
public class ElectricityFragment extends Fragment {

    private View view;
    /**
     * Intent extra key whose value onCreateView reads into provider. The host activity must put
     * one of the provider strings compared below under this key.
     */
    public static String ELECTRICITY_PROVIDER = "electricity_provider";
    TextView titleTextView;
    ImageView logo;
    TextInputLayout meterNumberWrapper, amountWrapper, phoneNumberWrapper;
    Button validateButton;
    Button goHomeButton;
    /**
     * Starts empty and is replaced in onCreateView by the intent extra. Every later branch
     * compares it with literal names such as "ikeja_prepaid" or "eko_postpaid".
     */
    public String provider = "";
    public String meterNumber;
    public String amount;
    /**
     * Filled from the Ikeja validation reply at position 1 or the Eko validation reply at position
     * 6, then sent with the Ikeja purchase. The Eko purchase reply overwrites it with its payer
     * field.
     */
    public String customerName = "";
    public String accountNumber;
    public String address;
    public String phoneNo;
    public String businessDistrict;
    public String minPayAmt;
    /**
     * Set only from position 6 of a successful Ikeja purchase reply, and shown as the "Name" line
     * of the Ikeja receipt dialog.
     */
    public String payer = "";
    public String unitValue = "";
    public String unitCost = "";
    /**
     * Set only from position 19 of a successful Ikeja purchase reply and shown in the receipt
     * dialog as "Txn Unique No".
     */
    public String txnUniqueNo = "";
    /**
     * Taken from the validation reply (Ikeja position 5, Eko position 10) and passed to IEPurchase
     * or EkoPurchase. This value ties a purchase to the validation the user just confirmed.
     */
    public String channelRefNo;
    public String message;
    public String token;
    public String unit;
    public String txnId;
    public String accountType;
    public String uniqueTID;
    public String name;
    public String type;
    public String dCode;
    ProgressBar progressBar;
    TextView processingTextTV;
    /**
     * Copy of the typed meter number, made at the start of IEValidateTask. Both purchase tasks
     * send this copy, so it keeps the typed value even after Eko validation overwrites meterNumber
     * with the server's meter field.
     */
    private String acctOrMeter = "";
    /**
     * Guards the Print Receipt action. The first Print press sets it to true, and no shown code
     * sets it back, so a later Print press on this fragment skips the print branch.
     */
    public boolean isPrinting = false;
    RelativeLayout spinnerLayout;
    SessionManagement mSessionManagement;
    ToastDialog toastDialog;
    /**
     * Created by the validation and purchase tasks. GetNewDealerAvailableCredit reuses it without
     * creating its own, so it relies on a purchase task having run first.
     */
    GPSTracker gpsTracker;
    /**
     * Longitude and latitude start as empty strings and keep the last fix a task read. When
     * canGetLocation is false, the request sends the stored values, which are empty until a fix
     * has been taken.
     */
    public String mLongitude = "";
    public String mLatitude = "";
    private BluetoothConnectionClass bluetoothConnectionClass;
    private BluetoothPrinterLibrary mBluetoothLibrary;
    /**
     * One builder field reused for the Ikeja and Eko customer-details dialogs and for both receipt
     * dialogs. Each use creates a new builder before setting it up.
     */
    public AlertDialog.Builder confirmationAlert;
    /**
     * Root layout used as the anchor view for every Snackbar in the print and Bluetooth paths.
     */
    ConstraintLayout parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflated layout out of container, which is required because the
        // fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_electricity, container, false);
        parent = view.findViewById(R.id.parent);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // getDrawable takes a colour resource here and gives the toolbar a solid primary_dark
        // background.
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle("Vend Electricity");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        DrawerUtil.getDrawer(getActivity(), toolbar);
        logo = view.findViewById(R.id.provider_logo);
        // The session store and both Bluetooth helpers are built with the host activity as
        // context. They are rebuilt each time the view is created.
        mSessionManagement = new SessionManagement(getActivity());
        bluetoothConnectionClass = new BluetoothConnectionClass(getActivity());
        mBluetoothLibrary = new BluetoothPrinterLibrary(getActivity());

        // Find views by id
        spinnerLayout = view.findViewById(R.id.spinner_layout);
        titleTextView = view.findViewById(R.id.title_textview);
        meterNumberWrapper = view.findViewById(R.id.meterNumberWrapper);
        amountWrapper = view.findViewById(R.id.amountWrapper);
        phoneNumberWrapper = view.findViewById(R.id.phoneNoWrapper);
        validateButton = view.findViewById(R.id.validate_button);
        goHomeButton = view.findViewById(R.id.go_home_button);
        progressBar = view.findViewById(R.id.progress);

        // Set view title and image based on the selected electricity provider
        provider = getActivity().getIntent().getStringExtra(ELECTRICITY_PROVIDER);
        if(provider.equals("ikeja_prepaid")){
            titleTextView.setText(R.string.ikeja_prepaid);
            logo.setImageResource(R.drawable.ikedc);
        } else if(provider.equals("ikeja_postpaid")){
            titleTextView.setText(R.string.ikeja_postpaid);
            logo.setImageResource(R.drawable.ikedc);
        } else if(provider.equals("eko_prepaid")){
            titleTextView.setText(R.string.eko_prepaid);
            logo.setImageResource(R.drawable.ekedp);
        } else if(provider.equals("eko_postpaid")){
            titleTextView.setText(R.string.eko_postpaid);
            logo.setImageResource(R.drawable.ekedp);
        } else {
            // No provider selected rightly
            titleTextView.setText("No provider selected");
        }


        // Attach onclick listeners to buttons
        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go Home opens the dashboard and finishes the host activity, so the back key does
                // not return to this vend screen.
                Intent intent = new Intent(getActivity(), DashboardMenuActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                getActivity().finish();
            }
        });

        // Validation flow: read the three inputs, check the phone pattern, check that the fields
        // are filled, then lock the button and start IEValidateTask. The provider groups below
        // differ only in which fields must be non-empty.
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inputs are read again on each press, so the values a task sends are the ones
                // on screen when Validate was last pressed.
                meterNumber = meterNumberWrapper.getEditText().getText().toString();
                amount = amountWrapper.getEditText().getText().toString();
                phoneNo = phoneNumberWrapper.getEditText().getText().toString();
                // Accepts exactly 11 digits: a leading 0, then 7, 8 or 9, then nine more digits.
                // For example, "08031234567" matches, while "8031234567" (10 digits) and
                // "+2348031234567" do not.
                Pattern pattern = Pattern.compile("^0[789]\\d{9}$");
                Matcher matcher = pattern.matcher(phoneNo);
                // With the ^ and $ anchors, find() behaves like a whole-string match. The phone
                // check runs before any provider branch, so every provider needs a valid phone
                // number.
                if(!matcher.find()){
                    toastDialog = new ToastDialog(getActivity(), "The phone number entered is not valid!");
                    toastDialog.show();
                } else {
                    // Ikeja prepaid and both Eko types need meter, amount and phone. Because
                    // phoneNo has already matched the pattern, it is non-empty by this point.
                    if(provider.equals("ikeja_prepaid")
                            || provider.equals("eko_prepaid")
                            || provider.equals("eko_postpaid")) {
                        if (!TextUtils.isEmpty(meterNumber)
                                && !TextUtils.isEmpty(amount)
                                && !TextUtils.isEmpty(phoneNo)) {

                            // Shows progress and disables Validate before the task starts. This
                            // blocks a second press while the request is running, and each process
                            // method re-enables the button on its failure paths.
                            progressBar.setVisibility(View.VISIBLE);
                            validateButton.setEnabled(false);
                            validateButton.setText(getResources().getString(R.string.validate_customer));
                            // A new task instance is needed for each press, because an AsyncTask
                            // can be executed only once.
                            new IEValidateTask().execute();
                        } else {
                            toastDialog = new ToastDialog(getActivity(), "Please ensure you fill all fields");
                            toastDialog.show();
                        }
                    } else if(provider.equals("ikeja_postpaid")
                            || provider.equals("ibadan_prepaid")
                            || provider.equals("ibadan_postpaid")){
                        // The Ibadan names are accepted here, but IEValidateTask routes only Ikeja
                        // and Eko names. For those providers it returns "", which
                        // processReturningString reports as "Null data received from servers."
                        if(!TextUtils.isEmpty(meterNumber)
                                && !TextUtils.isEmpty(amount)
                                && !TextUtils.isEmpty(phoneNo)){

                            progressBar.setVisibility(View.VISIBLE);
                            validateButton.setEnabled(false);
                            validateButton.setText(getResources().getString(R.string.validate_customer));
                            new IEValidateTask().execute();
                        } else {
                            toastDialog = new ToastDialog(getActivity(), "Please ensure you fill all fields");
                            toastDialog.show();
                        }
                    } else {
                        // Any other provider value, including the smartcard names, needs only
                        // meter and amount here. The phone number has still passed the pattern
                        // check above.
                        if(!TextUtils.isEmpty(meterNumber)
                                && !TextUtils.isEmpty(amount)) {

                            progressBar.setVisibility(View.VISIBLE);
                            validateButton.setEnabled(false);
                            validateButton.setText(getResources().getString(R.string.validate_customer));
                            new IEValidateTask().execute();
                        } else {
                            toastDialog = new ToastDialog(getActivity(), "Please ensure you fill all fields");
                            toastDialog.show();
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Background validation call. It returns the raw reply string, or a built "0|" refusal when
     * there is no connection, and hands the reply to processReturningString on the main thread.
     */
    private class IEValidateTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // A new HTTP helper for each run, so no connection state is carried between tasks.
            HttpGETConnection httpGETConnection = new HttpGETConnection();


            // check for connection status
            if (!HttpURLConnection.checkConnection(getActivity())) {
                // A refusal, so the "0" branch shows this text and the form can be used again.
                return "0|No internet connection detected. Please check and try again";
            }

            // Get latitude and longitude of location
            gpsTracker = new GPSTracker(getActivity());
            // The location is optional: the request proceeds either way and carries the latest
            // coordinates stored in the fields.
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // Generate transaction reference
            String transRef = Utils.generateTransactionNumber1();

            // Keeps the typed meter number for the purchase step, because the Eko validation reply
            // overwrites meterNumber.
            acctOrMeter = meterNumber;
            // Routes by name prefix: the Ikeja names go to IEValidate and the Eko names go to
            // EkoValidate. Each call gets a fresh transaction reference and the dealer credentials
            // held in IndexActivity.
            if(provider.equals("ikeja_prepaid") || provider.equals("ikeja_postpaid") || provider.equals("ikeja_smartcard")){
                return httpGETConnection.IEValidate(provider, acctOrMeter, amount, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD
                        ,transRef, mLongitude, mLatitude);
            } else if (provider.equals("eko_prepaid") || provider.equals("eko_postpaid") || provider.equals("eko_smartcard")){
                return httpGETConnection.EkoValidate(provider, acctOrMeter, amount, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD
                        ,transRef, mLongitude, mLatitude);
            }
            // Any provider outside both lists ends here, and the empty string takes the
            // empty-result branch of processReturningString.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }

            // Parsing happens on the main thread because it updates views and builds dialogs.
            processReturningString(result);
        }
    }



    /**
     * Parses a validation reply of the form status digit, separator, then pipe-separated fields.
     * On success it stores the customer fields and asks for confirmation before buying. On any
     * other outcome it restores the Validate button and shows a message.
     */
    private void processReturningString(String result) {
        // A null reply unlocks the form so the user can try again. The empty-string branch below
        // does the same.
        if(result == null){
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            toastDialog.show();
        } else {
            if (result.equals("") || result.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                validateButton.setEnabled(true);
                validateButton.setText(R.string.validate);
                toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
                toastDialog.show();
            } else {
                // Only the first character is tested, so "1" means accepted and "0" means refused.
                // Anything else falls to the "not understood" branch at the end.
                if (result.startsWith("1")) {
                    // The provider from the intent decides which field layout to expect. An Eko
                    // reply is read by the Eko positions further down.
                    if (provider.equals("ikeja_prepaid") || provider.equals("ikeja_postpaid") || provider.equals("ikeja_smartcard")) {
                        /*
                         ***==========format for ikeja validation result==========***
                         * 0 - status code
                         * 1 - customer name
                         * 2 - customer address
                         * 3 - unknown
                         * 4 - minimum purchase amount
                         * 5 - channel reference number
                         */
                        String successfulResult = result.substring(2);
                        // substring(2) drops the status digit and the separator after it. For
                        // "1|Ada|Lagos|..." the list then starts at "Ada", so list position 0 is
                        // the first field after the status.
                        Log.d("Webservice", "successfulResult is " + result.substring(2));
                        // StringTokenizer skips empty fields between adjacent pipes, so the field
                        // positions read below depend on the string spaceDoublePipes returns.
                        String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                        Log.d("Webservice", "successfulResult2 is " + successfulResult2);
                        String splitParameter = "|";
                        ArrayList<CharSequence> parameterList = new ArrayList<>();
                        StringTokenizer tokenizer = new StringTokenizer(successfulResult2, splitParameter);
                        while (tokenizer.hasMoreTokens()) {
                            String nextToken = tokenizer.nextToken();
                            parameterList.add(nextToken);
                        }
                        try {
                            // The check allows four or more fields, but positions 4 and 5 are
                            // read. A list of four or five entries throws
                            // IndexOutOfBoundsException, which the catch below shows as the
                            // exception's message.
                            if (parameterList.size() > 3) {
                                Log.d("Webservice", "ParameterArrray size is " + parameterList.size());
                                // Positions 1, 2, 4 and 5 are stored. Position 3 is not read.
                                customerName = (String) parameterList.get(1);
                                address = (String) parameterList.get(2);
                                minPayAmt = (String) parameterList.get(4);
                                channelRefNo = (String) parameterList.get(5);
                                Log.d("Webservice", "Parameters are " + customerName + " - " + address
                                        + " - " + channelRefNo);
                                // The progress bar is hidden while Validate stays disabled. The
                                // dialog's buttons, or a back-key cancel, decide whether the
                                // purchase starts or the form unlocks.
                                progressBar.setVisibility(View.GONE);
                                validateButton.setVisibility(View.VISIBLE);
                                StringBuilder msgContent = new StringBuilder();
                                msgContent.append(Html.fromHtml("<font color='#FF7F27'>Customer Name: </font>") + customerName + "\n");
                                msgContent.append("\n");
                                msgContent.append("Address: " + address + "\n");
                                msgContent.append("\n");
                                msgContent.append("Phone: " + phoneNo + "\n");
                                msgContent.append("\n");
                                msgContent.append("Amount to pay: " + amount + "\n");
                                msgContent.append("\n");
                                msgContent.append("Minimum Amount Required: " + minPayAmt + "\n");
                                msgContent.append("\n");
                                msgContent.append("Will you like to proceed?");
                                // Shared by both dialog buttons, and also by the cancel listener
                                // below, which passes BUTTON_NEGATIVE.
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked, embark on the transaction
                                                new IEPurchaseTask().execute();
                                                // The purchase task reads acctOrMeter, customerName,
                                                // address and channelRefNo as this validation left
                                                // them. The button is relabelled to show that
                                                // payment is being submitted.
                                                progressBar.setVisibility(View.VISIBLE);
                                                validateButton.setEnabled(false);
                                                validateButton.setText(getResources().getString(R.string.submit_payment));
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked, reset the validate button
                                                progressBar.setVisibility(View.GONE);
                                                // Cancel returns the form to its ready state, and
                                                // the next Validate press runs a fresh validation.
                                                validateButton.setEnabled(true);
                                                validateButton.setText(R.string.validate);
                                                break;
                                        }
                                    }
                                };
                                // The custom theme is passed to each dialog this fragment builds.
                                confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
                                confirmationAlert.setTitle("Customer Details");
                                confirmationAlert.setMessage(msgContent);
                                confirmationAlert.setPositiveButton("OK", listener);
                                confirmationAlert.setNegativeButton("Cancel", listener);
                                // Outside taps no longer dismiss the dialog. The back key cancels
                                // it as Cancel does, so Validate can be pressed again.
                                confirmationAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                    }
                                });
                                // show() both builds and displays the dialog. The returned dialog
                                // is then set so that taps outside it are ignored.
                                confirmationAlert.show().setCanceledOnTouchOutside(false);
                            } else {
                                // Fewer than four fields: the reply cannot be shown, so the form
                                // is unlocked.
                                progressBar.setVisibility(View.GONE);
                                validateButton.setEnabled(true);
                                validateButton.setText(R.string.validate);
                                toastDialog = new ToastDialog(getActivity(), "Not enough parameters to display");
                                toastDialog.show();
                            }
                        }catch(Exception ex){
                            // Catches the index and cast errors from reading fields by position,
                            // and shows the exception's message in the toast.
                            progressBar.setVisibility(View.GONE);
                            validateButton.setEnabled(true);
                            validateButton.setText(R.string.validate);
                            toastDialog = new ToastDialog(getActivity(), ex.getMessage());
                            toastDialog.show();
                        }
                    } else if (provider.equals("eko_prepaid") || provider.equals("eko_postpaid") || provider.equals("eko_smartcard")) {
                        /*
                         ***==========format for eko validation result==========***
                         * 0 - status code
                         * 1 - account number
                         * 2 - account type
                         * 3 - address
                         * 4 - business district
                         * 5 - meter number
                         * 6 - customer name
                         * 8 - message
                         * 9 - minimum purchase amount
                         * 10 - channel reference number
                         */
                        String successfulResult = result.substring(2);
                        // The same prefix strip as in the Ikeja branch, so position 0 is the first
                        // field after "1|".
                        Log.d("Webservice", "successfulResult is " + result.substring(2));
                        String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                        Log.d("Webservice", "successfulResult2 is " + successfulResult2);
                        String splitParameter = "|";
                        ArrayList<CharSequence> parameterList = new ArrayList<CharSequence>();
                        StringTokenizer tokenizer = new StringTokenizer(successfulResult2, splitParameter);
                        while (tokenizer.hasMoreTokens()) {
                            String nextToken = tokenizer.nextToken();
                            parameterList.add(nextToken);
                        }
                        try {
                            // The positions read here go up to 10, so a reply with four to ten
                            // fields throws in the try and reaches the catch below.
                            if (parameterList.size() > 3) {
                                Log.d("Webservice", "ParameterArrray size is " + parameterList.size());
                                // Position 7 is not read. Account number and type are kept because
                                // EkoPurchaseTask sends them back with the purchase.
                                accountNumber = (String) parameterList.get(1);
                                accountType = (String) parameterList.get(2);
                                address = (String) parameterList.get(3);
                                businessDistrict = (String) parameterList.get(4);
                                // Replaces the typed meter number with the server's value. This
                                // value is shown on the later Eko receipt, while acctOrMeter keeps
                                // the typed one for the purchase request.
                                meterNumber = (String) parameterList.get(5);
                                customerName = (String) parameterList.get(6);
                                // The server message becomes the title of the confirmation dialog.
                                message = (String) parameterList.get(8);
                                minPayAmt = (String) parameterList.get(9);
                                channelRefNo = (String) parameterList.get(10);
                                Log.d("Webservice", "Parameters are " + customerName + " - " + address
                                        + " - " + channelRefNo);
                                progressBar.setVisibility(View.GONE);
                                validateButton.setVisibility(View.VISIBLE);
                                // Unlike the Ikeja branch, Validate is enabled while the dialog is
                                // open. OK disables it again, and dismissing with the back key
                                // leaves it usable.
                                validateButton.setEnabled(true);
                                String customerDetails = "Customer Name: " + customerName + "\n";
                                String other = "Address: " + address + "\n";
                                String phone = "Phone: " + phoneNo + "\n";
                                String amt = "Amount to pay: " + amount + "\n";
                                String acct = "AccountType: " + accountType + "\n";
                                String businessDis = "Business District: " + businessDistrict + "\n";
                                String minPayment = "Minimum Amount Required: " + minPayAmt + "\n";
                                //alert dialog implementation
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked, embark on the transaction
                                                new EkoPurchaseTask().execute();
                                                // EkoPurchaseTask starts before the UI is locked.
                                                // Both happen on the main thread, so the task's
                                                // result cannot arrive before these lines finish.
                                                progressBar.setVisibility(View.VISIBLE);
                                                validateButton.setEnabled(false);
                                                validateButton.setText(getResources().getString(R.string.submit_payment));
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked, reset the validate button
                                                progressBar.setVisibility(View.GONE);
                                                validateButton.setEnabled(true);
                                                // Cancel unlocks the form so the customer can be
                                                // validated again.
                                                validateButton.setText(R.string.validate);
                                                break;
                                        }
                                    }
                                };
                                confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
                                confirmationAlert.setTitle(message);
                                // Each detail string already ends in a newline, and the extra "\n"
                                // between them leaves a blank line after each one.
                                confirmationAlert.setMessage(customerDetails + "\n" + other + "\n" + phone + "\n"
                                        + amt + "\n" + acct + "\n" + businessDis + "\n" + minPayment
                                        + "\n===Will you like to proceed?===");
                                confirmationAlert.setPositiveButton("OK", listener);
                                confirmationAlert.setNegativeButton("Cancel", listener);
                                // Outside taps are ignored. No cancel listener is set, so the back
                                // key simply closes the dialog with Validate already enabled.
                                confirmationAlert.show().setCanceledOnTouchOutside(false);
                            } else {
                                // Validate is re-enabled, but the button label set on press is
                                // left as it is.
                                progressBar.setVisibility(View.GONE);
                                validateButton.setEnabled(true);
                                toastDialog = new ToastDialog(getActivity(), "Not enough parameters to display");
                                toastDialog.show();
                            }
                        }catch (Exception ex){
                            // The message from the index or cast error is shown as it is.
                            progressBar.setVisibility(View.GONE);
                            validateButton.setEnabled(true);
                            toastDialog = new ToastDialog(getActivity(), ex.getMessage());
                            toastDialog.show();
                        }
                    }


                } else if(result.startsWith("0")){
                    // Refusal path: the form unlocks first, then the server's reason is taken from
                    // the reply.
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    // Drops "0" and its separator. For "0|Invalid meter" the list becomes
                    // ["Invalid meter"].
                    String failedResult = result.substring(2);
                    String failedResult2 = Utils.spaceDoublePipes(failedResult);
                    ArrayList<CharSequence> parameterList2 = new ArrayList<CharSequence>();
                    StringTokenizer tokenizer2 = new StringTokenizer(failedResult2, "|");
                    while (tokenizer2.hasMoreTokens()) {
                        String nextToken = tokenizer2.nextToken();
                        parameterList2.add(nextToken);
                    }
                    // Only the first field after the status is shown. Any further fields in a
                    // refusal are ignored.
                    toastDialog = new ToastDialog(getActivity(), parameterList2.get(0).toString());
                    toastDialog.show();
                } else {
                    // A reply that starts with neither "1" nor "0" unlocks the form with a generic
                    // message.
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    toastDialog = new ToastDialog(getActivity(), "Validation result not understood. Please try again");
                    toastDialog.show();
                }
            }
        }
    }


    /**
     * Background Ikeja purchase, started only from the Ikeja confirmation dialog. It sends the
     * validated customer details and hands the reply to processReturningString2.
     */
    private class IEPurchaseTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            // check for connection status
            if (!HttpURLConnection.checkConnection(getActivity())) {
                // A refusal, so the "0" branch shows this text and the form can be used again.
                return "0|No internet connection detected. Please check and try again";
            }

            // Get latitude and longitude of location
            gpsTracker = new GPSTracker(getActivity());
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // Generate transaction reference
            String transRef = Utils.generateTransactionNumber1();
            // Sends acctOrMeter and the customerName, address and channelRefNo kept from
            // validation, together with the amount and phone number read at the last Validate
            // press. The transaction reference is new and differs from the one used for
            // validation.
            return httpGETConnection.IEPurchase(provider, acctOrMeter, amount, phoneNo, customerName,
                    address, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD,
                    transRef, channelRefNo, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            // processReturningString2 parses the Ikeja purchase layout and may start the balance
            // refresh.
            processReturningString2(result);
        }
    }


    /**
     * The null and empty branches here hide the progress bar and enable Validate again, so the
     * customer can be validated anew.
     */
    private void processReturningString2(String result) {
        if (result == null) {
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            toastDialog.show();
        } else {
            if (result.equals("") || result.equals(null)) {
                progressBar.setVisibility(View.GONE);
                validateButton.setEnabled(true);
                validateButton.setText(R.string.validate);
                toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
                toastDialog.show();
            } else {
                // A "1" reply first records "ikeja" in the static
                // BluetoothConnectionClass.provider. onActivityResult reads it to choose the print
                // data after the user turns Bluetooth on.
                if (result.startsWith("1")) {
                    //set payment provider
                    BluetoothConnectionClass.provider = "ikeja";
                    /*
                     ***==========format for ikeja purchase result==========***
                     * 0 - status code
                     * 1 - message
                     * 2 - Date
                     * 3 - Ref
                     * 4 - Token
                     * 5 - Address
                     * 6 - Payer
                     * 7 - Amount
                     * 8 - Account Type
                     * 10 - SGC
                     * 13 - Unit
                     * 14 - Unit Value
                     * 15 - Unit Cost
                     * 16 - VAT
                     * 19 - Txn unq No
                     * 22 - Txn ID
                     * 23 - Type
                     * 25 - Meter Number
                     */
                    String successfulResult = result.substring(2);
                    // Same prefix strip as in validation, so the positions below count from the
                    // first field after "1|".
                    Log.d("Webservice", "successfulResult is " + result.substring(2));
                    String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                    Log.d("Webservice", "successfulResult2 is " + successfulResult2);
                    String splitParameter = "|";
                    ArrayList<CharSequence> parameterList = new ArrayList<CharSequence>();
                    StringTokenizer tokenizer = new StringTokenizer(successfulResult2, splitParameter);
                    while (tokenizer.hasMoreTokens()) {
                        String nextToken = tokenizer.nextToken();
                        parameterList.add(nextToken);
                    }
                    try {
                        // Reading position 25 needs at least 26 fields. A shorter reply that still
                        // passes this check throws in the try, and the catch shows the error
                        // message.
                        if (parameterList.size() > 3) {
                            Log.d("Webservice", "ParameterArrray size is " + parameterList.size());
                            // Fills the static IkejaPurchaseResponse holder through its setters.
                            // setIkejaPrepaidPrintingData takes no arguments, and the receipt is
                            // printed after this parse.
                            IkejaPurchaseResponse.setMessage(parameterList.get(1).toString());
                            IkejaPurchaseResponse.setDate(parameterList.get(2).toString());
                            IkejaPurchaseResponse.setRef(parameterList.get(3).toString());
                            IkejaPurchaseResponse.setToken(parameterList.get(4).toString());
                            IkejaPurchaseResponse.setAddress(parameterList.get(5).toString());
                            IkejaPurchaseResponse.setPayer(parameterList.get(6).toString());
                            IkejaPurchaseResponse.setAmount(parameterList.get(7).toString());
                            IkejaPurchaseResponse.setAccountType(parameterList.get(8).toString());
                            IkejaPurchaseResponse.setSgc(parameterList.get(10).toString());
                            IkejaPurchaseResponse.setUnit(parameterList.get(13).toString());
                            IkejaPurchaseResponse.setUnitValue(parameterList.get(14).toString());
                            IkejaPurchaseResponse.setUnitCost(parameterList.get(15).toString());
                            IkejaPurchaseResponse.setVat(parameterList.get(16).toString());
                            IkejaPurchaseResponse.setTxnUniqueNo(parameterList.get(19).toString());
                            IkejaPurchaseResponse.setTxnId(parameterList.get(22).toString());
                            IkejaPurchaseResponse.setType(parameterList.get(23).toString());
                            IkejaPurchaseResponse.setMeterNo(parameterList.get(25).toString());


                            // The copies kept in fields drive the receipt dialog text below. The
                            // dialog's unit line comes from position 14.
                            message = (String) parameterList.get(1);
                            address = (String) parameterList.get(5);
                            meterNumber = parameterList.get(25).toString();
                            payer = (String) parameterList.get(6);
                            amount = (String) parameterList.get(7);
                            unit = (String) parameterList.get(14);
                            txnUniqueNo = (String) parameterList.get(19);
                            txnId = (String) parameterList.get(22);
                            token = (String) parameterList.get(4);
                            // Once the purchase reply is parsed, the progress bar is hidden. The
                            // receipt dialog's buttons decide what the screen shows next.
                            progressBar.setVisibility(View.GONE);
                            validateButton.setEnabled(true);
                            // Print Receipt sends the receipt to the printer, or asks for
                            // Bluetooth first. Cancel removes Validate and shows Go Home, so this
                            // screen cannot start another purchase.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Blocks repeated print attempts from this fragment,
                                            // because isPrinting is set before any printing work
                                            // starts.
                                            if(!isPrinting){
                                                isPrinting = true;
                                                // Marks this as a first print rather than a reprint
                                                // before the print data is built.
                                                BluetoothConnectionClass.reprint = false;
                                                // Print receipt
                                                if (!isBluetoothOn()) {
                                                    // With Bluetooth off, the user is asked to turn it
                                                    // on. Printing continues in onActivityResult under
                                                    // request code 0.
                                                    Snackbar.make(parent, R.string.bluetooth_off, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                    Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                    // display the default dialog to ask user to switch on bluetooth
                                                    Intent openBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    // The request code 0 must match the case in
                                                    // onActivityResult, or the print would not be
                                                    // resumed.
                                                    startActivityForResult(openBluetooth, 0);
                                                } else {
                                                    // Bluetooth is on, proceed with sending to printer
                                                    Log.d("BTService", "Setting Ikeja Printing data");
                                                    // The print data is set before connecting, so
                                                    // ConnectToPrinter prints this purchase's receipt.
                                                    bluetoothConnectionClass.setIkejaPrepaidPrintingData();
                                                    Log.d("BTService", "Connecting to Printer");
                                                    Snackbar.make(parent, R.string.sending_to_printer, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                    bluetoothConnectionClass.ConnectToPrinter();
                                                    // Cleared after each connect attempt from the
                                                    // dialog.
                                                    bluetoothConnectionClass.foundPairedPrinter = false;
                                                    // hasPrinted is read as soon as ConnectToPrinter
                                                    // returns. Either way, Go Home is shown and only the
                                                    // Snackbar text differs.
                                                    if (bluetoothConnectionClass.hasPrinted) {
                                                        Snackbar.make(parent, R.string.receipt_printed, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                        progressBar.setVisibility(View.GONE);
                                                        goHomeButton.setVisibility(View.VISIBLE);
                                                    } else {
                                                        Snackbar.make(parent, R.string.receipt_not_printed, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                        progressBar.setVisibility(View.GONE);
                                                        goHomeButton.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                            }
                                            // These lines run after the print branch. The progress
                                            // bar stays hidden, and the Validate button is removed
                                            // after any Print press.
                                            progressBar.setVisibility(View.GONE);
                                            validateButton.setVisibility(View.GONE);
                                            break;
                                        // Skipping the print still ends the flow: Validate is
                                        // removed and Go Home is offered.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked, offer the way back home
                                            progressBar.setVisibility(View.GONE);
                                            validateButton.setVisibility(View.GONE);
                                            goHomeButton.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            };
                            // The receipt text is built from the fields set above. Each detail is
                            // followed by a blank line.
                            StringBuilder detailsContent = new StringBuilder();
                            detailsContent.append("Name: " + payer + "\n");
                            detailsContent.append("\n");
                            detailsContent.append("Address: " + address + "\n");
                            detailsContent.append("\n");
                            detailsContent.append("Meter No: " + meterNumber + "\n");
                            detailsContent.append("\n");
                            detailsContent.append("Amount: " + amount + "\n");
                            detailsContent.append("\n");
                            // The token line is left out when the reply gives no token or the
                            // literal "N/A".
                            if(!TextUtils.isEmpty(token) && !token.equals("N/A")){
                                detailsContent.append("Token: " + token + "\n");
                                detailsContent.append("\n");
                            }
                            detailsContent.append("Unit: " + unit + "\n");
                            detailsContent.append("\n");
                            detailsContent.append("Txn Unique No: " + txnUniqueNo + "\n");
                            detailsContent.append("\n");
                            detailsContent.append("Receipt No: " + txnId + "\n");
                            detailsContent.append("\n");
                            detailsContent.append("Thank you for using Ahjenti!");
                            // The server message becomes the dialog title.
                            confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
                            confirmationAlert.setTitle(message);
                            confirmationAlert.setMessage(detailsContent.toString());
                            confirmationAlert.setPositiveButton("Print Receipt", listener);
                            confirmationAlert.setNegativeButton("Cancel", listener);
                            // Outside taps are ignored, so the user must choose Print Receipt or
                            // Cancel.
                            confirmationAlert.show().setCanceledOnTouchOutside(false);
                        } else {
                            // Too few fields: Validate is made visible, but it stays disabled from
                            // the confirmation step.
                            progressBar.setVisibility(View.GONE);
                            validateButton.setVisibility(View.VISIBLE);
                            toastDialog = new ToastDialog(getActivity(), "Not enough parameters to display");
                            toastDialog.show();
                        }
                    } catch (Exception e) {
                        // An index or cast error while reading the fields ends up here, and its
                        // message is shown.
                        progressBar.setVisibility(View.GONE);
                        validateButton.setVisibility(View.VISIBLE);
                        toastDialog = new ToastDialog(getActivity(), e.getMessage());
                        toastDialog.show();
                    }
                    // Runs for any "1" reply, even when parsing failed above, but not for a
                    // refusal or an unknown reply. The purchase was accepted, so the dealer's
                    // balance has changed.
                    new GetNewDealerAvailableCredit().execute();
                } else if (result.startsWith("0")) {
                    // Refusal path, the same as in validation: unlock the form and show the first
                    // field after "0|".
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    String failedResult = result.substring(2);
                    String failedResult2 = Utils.spaceDoublePipes(failedResult);
                    ArrayList<CharSequence> parameterList2 = new ArrayList<CharSequence>();
                    StringTokenizer tokenizer2 = new StringTokenizer(failedResult2, "|");
                    while (tokenizer2.hasMoreTokens()) {
                        String nextToken = tokenizer2.nextToken();
                        parameterList2.add(nextToken);
                    }
                    toastDialog = new ToastDialog(getActivity(), parameterList2.get(0).toString());
                    toastDialog.show();
                } else {
                    // Any other leading character gets a message that points the user to support.
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    toastDialog = new ToastDialog(getActivity(), "Result gotten not understood. Please contact support");
                    toastDialog.show();
                }
            }
        }
    }

    /**
     * Parses an Eko purchase reply in the same way processReturningString2 parses Ikeja. It sets
     * BluetoothConnectionClass.provider to "eko", fills EkoPurchaseResponse, shows the receipt
     * dialog, and refreshes the balance after a "1" reply.
     */
    private void processReturningString3(String result) {
        if (result == null) {
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            toastDialog.show();
        } else {
            if (result.equals("") || result.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                validateButton.setEnabled(true);
                validateButton.setText(R.string.validate);
                toastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
                toastDialog.show();
            } else {
                if (result.startsWith("1")) {
                    //set payment provider
                    BluetoothConnectionClass.provider = "eko";
                    /*
                     ***==========format for eko purchase result==========***
                     * 0 - status code
                     * 1 - Status
                     * 2 - Customer ID
                     * 3 - Amount
                     * 4 - Date
                     * 5 - Account Type
                     * 6 - Address
                     * 7 - Customer Business Unit
                     * 8 - Customer Meter Number
                     * 9 - Payer
                     * 10 - Reference
                     * 11 - Message
                     * 12 - Token
                     * 13 - Unit
                     * 14 - Tax
                     * 15 - Receipt Number
                     * 16 - Order ID
                     * 17- Transaction ID
                     * 18 - Type
                     * 19 - API Version
                     */
                    String successfulResult = result.substring(2);
                    // Drops the "1" and its separator, so the position numbers below count from
                    // the first field after them.
                    Log.d("Webservice", "successfulResult is " + result.substring(2));
                    String successfulResult2 = Utils.spaceDoublePipes(successfulResult);
                    Log.d("Webservice", "successfulResult2 is " + successfulResult2);
                    String splitParameter = "|";
                    ArrayList<CharSequence> parameterList = new ArrayList<CharSequence>();
                    StringTokenizer tokenizer = new StringTokenizer(successfulResult2, splitParameter);
                    while (tokenizer.hasMoreTokens()) {
                        String nextToken = tokenizer.nextToken();
                        parameterList.add(nextToken);
                    }
                    try {
                        // Positions are read up to 19, which needs at least 20 fields. A shorter
                        // reply that passes this check throws and reaches the catch.
                        if (parameterList.size() > 3) {
                            Log.d("Webservice", "ParameterArrray size is " + parameterList.size());
                            // Fills the static EkoPurchaseResponse holder.
                            // setEkoPrepaidPrintingData takes no arguments and is called after
                            // this parse.
                            EkoPurchaseResponse.setStatus(parameterList.get(1).toString());
                            EkoPurchaseResponse.setCustomerId(parameterList.get(2).toString());
                            EkoPurchaseResponse.setAmount(parameterList.get(3).toString());
                            EkoPurchaseResponse.setDate(parameterList.get(4).toString());
                            EkoPurchaseResponse.setAccountType(parameterList.get(5).toString());
                            EkoPurchaseResponse.setAddress(parameterList.get(6).toString());
                            EkoPurchaseResponse.setCustomerBusinessUnit(parameterList.get(7).toString());
                            EkoPurchaseResponse.setCustomerMeterNumber(parameterList.get(8).toString());
                            EkoPurchaseResponse.setPayer(parameterList.get(9).toString());
                            EkoPurchaseResponse.setRef(parameterList.get(10).toString());
                            EkoPurchaseResponse.setMessage(parameterList.get(11).toString());
                            EkoPurchaseResponse.setToken(parameterList.get(12).toString());
                            EkoPurchaseResponse.setUnits(parameterList.get(13).toString());
                            EkoPurchaseResponse.setTax(parameterList.get(14).toString());
                            EkoPurchaseResponse.setReceiptNumber(parameterList.get(15).toString());
                            EkoPurchaseResponse.setOrderId(parameterList.get(16).toString());
                            EkoPurchaseResponse.setTransactionID(parameterList.get(17).toString());
                            EkoPurchaseResponse.setType(parameterList.get(18).toString());
                            EkoPurchaseResponse.setApiVersion(parameterList.get(19).toString());
                            // The payer field replaces customerName, and amount is replaced by the
                            // amount the server confirms.
                            message = (String) parameterList.get(11);
                            customerName = (String) parameterList.get(9);
                            address = (String) parameterList.get(6);
                            amount = (String) parameterList.get(3);
                            unit = (String) parameterList.get(13);
                            txnId = (String) parameterList.get(17);
                            token = (String) parameterList.get(12);
                            // A local variable that hides the type field, and is used only for the
                            // "Type" line of this receipt.
                            String type = (String) parameterList.get(5);
                            progressBar.setVisibility(View.GONE);
                            // Validate is re-enabled and relabelled here. Either receipt button
                            // then hides it.
                            validateButton.setEnabled(true);
                            validateButton.setText(R.string.validate);
                            // Same behaviour as the Ikeja receipt listener, except that it builds
                            // the Eko print data.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The same isPrinting guard is shared with the Ikeja
                                            // receipt, so one print on this fragment blocks any
                                            // later one.
                                            if(!isPrinting) {
                                                isPrinting = true;
                                                BluetoothConnectionClass.reprint = false;
                                                // Print receipt
                                                if (!isBluetoothOn()) {
                                                    Snackbar.make(parent, R.string.bluetooth_off, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                    Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                    // display the default dialog to ask user to switch on bluetooth
                                                    Intent openBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    startActivityForResult(openBluetooth, 0);
                                                } else {
                                                    // Bluetooth is on, proceed with sending to printer
                                                    Log.d("BTService", "Setting Eko Printing data");
                                                    // Builds the Eko receipt, which
                                                    // BluetoothConnectionClass.provider set to "eko"
                                                    // above also chooses after a Bluetooth prompt.
                                                    bluetoothConnectionClass.setEkoPrepaidPrintingData();
                                                    Log.d("BTService", "Connecting to Printer");
                                                    Snackbar.make(parent, R.string.sending_to_printer, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                    bluetoothConnectionClass.ConnectToPrinter();
                                                    bluetoothConnectionClass.foundPairedPrinter = false;
                                                    if (bluetoothConnectionClass.hasPrinted) {
                                                        Snackbar.make(parent, R.string.receipt_printed, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                        progressBar.setVisibility(View.GONE);
                                                        goHomeButton.setVisibility(View.VISIBLE);
                                                    } else {
                                                        Snackbar.make(parent, R.string.receipt_not_printed, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                        progressBar.setVisibility(View.GONE);
                                                        goHomeButton.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }

                                            // These lines run after the print branch. The progress
                                            // bar stays hidden, and the Validate button is removed
                                            // after any Print press.
                                            progressBar.setVisibility(View.GONE);
                                            validateButton.setVisibility(View.GONE);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked, offer the way back home
                                            progressBar.setVisibility(View.GONE);
                                            validateButton.setVisibility(View.GONE);
                                            goHomeButton.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            };
                            StringBuilder details = new StringBuilder();
                            // Meter No comes from the Eko validation reply and Account No from
                            // validation too. Neither is part of this purchase reply's fields read
                            // here.
                            details.append("Name: " + customerName + "\n");
                            details.append("\n");
                            details.append("Address: " + address + "\n");
                            details.append("\n");
                            details.append("Meter No: " + meterNumber + "\n");
                            details.append("\n");
                            details.append("Account No: " + accountNumber + "\n");
                            details.append("\n");
                            details.append("Amount: " + amount + "\n");
                            details.append("\n");
                            // The token is left out when it is empty or the literal "N/A", as on
                            // the Ikeja receipt.
                            if(!TextUtils.isEmpty(token) && !token.equals("N/A")){
                                details.append("Token: " + token + "\n");
                                details.append("\n");
                            }
                            details.append("Unit: " + unit + "\n");
                            details.append("\n");
                            details.append("Type: " + type + "\n");
                            details.append("\n");
                            details.append("Txn Id: " + txnId + "\n");
                            details.append("\n");
                            details.append("Thank you for using Ahjenti!");
                            // The title is the purchase reply's message at position 11.
                            confirmationAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
                            confirmationAlert.setTitle(message);
                            confirmationAlert.setMessage(details.toString());
                            confirmationAlert.setPositiveButton("Print Receipt", listener);
                            confirmationAlert.setNegativeButton("Cancel", listener);
                            confirmationAlert.show().setCanceledOnTouchOutside(false);
                        } else {
                            // Too few fields: the form is fully reset so the user can validate
                            // again.
                            progressBar.setVisibility(View.GONE);
                            validateButton.setEnabled(true);
                            validateButton.setText(R.string.validate);
                            toastDialog = new ToastDialog(getActivity(), "Not enough parameters to display");
                            toastDialog.show();
                        }
                    } catch (Exception e) {
                        // A parse error resets the form and shows the exception's message.
                        progressBar.setVisibility(View.GONE);
                        validateButton.setEnabled(true);
                        validateButton.setText(R.string.validate);
                        toastDialog = new ToastDialog(getActivity(), e.getMessage());
                        toastDialog.show();
                    }
                    // The balance refresh follows any "1" reply, whatever the parse result above.
                    new GetNewDealerAvailableCredit().execute();
                } else if (result.startsWith("0")) {
                    // Refusal path: unlock the form and show the first field after "0|".
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    String failedResult = result.substring(2);
                    String failedResult2 = Utils.spaceDoublePipes(failedResult);
                    ArrayList<CharSequence> parameterList2 = new ArrayList<CharSequence>();
                    StringTokenizer tokenizer2 = new StringTokenizer(failedResult2, "|");
                    while (tokenizer2.hasMoreTokens()) {
                        String nextToken = tokenizer2.nextToken();
                        parameterList2.add(nextToken);
                    }
                    toastDialog = new ToastDialog(getActivity(), parameterList2.get(0).toString());
                    toastDialog.show();
                } else {
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    toastDialog = new ToastDialog(getActivity(), "Result gotten not understood. Please contact support");
                    toastDialog.show();
                }
            }
        }
    }

    /**
     * Background Eko purchase, started only from the Eko confirmation dialog. It hands the reply
     * to processReturningString3.
     */
    private class EkoPurchaseTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            // check for connection status
            if (!HttpURLConnection.checkConnection(getActivity())) {
                // A refusal, so the "0" branch shows this text and the form can be used again.
                return "0|No internet connection detected. Please check and try again";
            }

            // Get latitude and longitude of location
            gpsTracker = new GPSTracker(getActivity());
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // Generate transaction reference
            String transRef = Utils.generateTransactionNumber1();
            // Sends the account number and type and the minimum amount from validation, with
            // acctOrMeter holding the typed meter number. It also passes channelRefNo from the
            // validation reply and a fresh transaction reference.
            return httpGETConnection.EkoPurchase(provider, accountNumber, accountType, acctOrMeter, minPayAmt, amount,
                    phoneNo, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transRef,
                    channelRefNo, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            // processReturningString3 handles the Eko purchase layout and the balance refresh.
            processReturningString3(result);
        }
    }

    /**
     * Delegates to the printer library's connection check, which the print paths use to decide
     * whether to prompt for Bluetooth.
     */
    public boolean isBluetoothOn() {
        if (mBluetoothLibrary.checkBluetoothConnection()) {
            return true;
        }
        return false;
    }

    /**
     * Resumes printing after the system Bluetooth prompt. Whether Bluetooth is on is checked
     * again, not read from resultCode, and the print data is chosen by the static provider set
     * during the purchase parse.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. It comes from the Print Receipt paths of both receipt
        // dialogs.
        switch (requestCode) {
            case 0:
                // Bluetooth is on now: build the receipt for the recorded provider, then connect
                // and report the result.
                if (isBluetoothOn()) {

                    try {
                        Log.d("BTService", "User agreed to switch on the bluetooth, I'm attempting to find a printer");
                        /*
                         * Send data to printer
                         *
                         * */

                        Log.d("BTService", "Setting Ikeja Printing data");
                        /*
                        * Check which provider the receipt is for
                        * */
                        if(BluetoothConnectionClass.provider == "ikeja"){
                            // Only the values "ikeja" and "eko" select print data. With any other
                            // value, no print data is set before connecting.
                            bluetoothConnectionClass.setIkejaPrepaidPrintingData();
                        } else if(BluetoothConnectionClass.provider == "eko"){
                            bluetoothConnectionClass.setEkoPrepaidPrintingData();
                        }

                        Log.d("BTService", "Connecting to Printer");
                        Snackbar.make(parent, R.string.sending_to_printer, BaseTransientBottomBar.LENGTH_SHORT).show();
                        // Unlike the dialog path, foundPairedPrinter is not cleared after this
                        // connect.
                        bluetoothConnectionClass.ConnectToPrinter();
                        // Go Home is shown whether or not the receipt printed. Only the Snackbar
                        // message differs.
                        if (bluetoothConnectionClass.hasPrinted) {
                            Snackbar.make(parent, R.string.receipt_printed, BaseTransientBottomBar.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            goHomeButton.setVisibility(View.VISIBLE);
                        } else {
                            Snackbar.make(parent, R.string.receipt_not_printed, BaseTransientBottomBar.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            goHomeButton.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        // A print failure here is only logged, and the screen keeps its current
                        // state.
                        ex.printStackTrace();
                    }
                } else {
                    // User chose not to switch on his bluetooth
                    Snackbar.make(parent, R.string.bluetooth_off, BaseTransientBottomBar.LENGTH_SHORT).show();
                    // The user refused Bluetooth: no print happens and the flow ends with Go Home
                    // shown.
                    progressBar.setVisibility(View.GONE);
                    goHomeButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /**
     * Fetches the dealer's balance after a purchase and stores it both in the session and in
     * IndexActivity.DEALER_BALANCE.
     */
    private class GetNewDealerAvailableCredit extends AsyncTask<String, String, String> {
        /**
         * Holds the parsed balance between the prefix check and the two stores in onPostExecute.
         */
        String newAvailableCredit = "";

        @Override
        protected String doInBackground(String... params) {
            // Unlike the vend tasks, this one makes no connection check before the request.
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            // Get latitude and longitude of location
            if (gpsTracker.canGetLocation()) {
                // Uses the gpsTracker that the purchase task just created, because this task is
                // started only after a purchase reply.
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // Generate transaction reference
            String transRef = Utils.generateTransactionNumber1();
            // A new transaction reference is made for the balance request. The latest stored
            // coordinates are sent with it.
            return httpGETConnection.getAvailableCredit(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transRef,
                    mLongitude, mLatitude);

        }

        @Override
        protected void onPostExecute(String result) {
            // Only a "1" reply carries a balance; a refusal or no reply leaves the stored one as it is.
            if (result.startsWith("1")) {
                // Keeps everything after "1" and its separator. For "1|5000.00" the stored balance
                // is "5000.00".
                newAvailableCredit = result.substring(2);
                Log.d("availableCredit", "New available credit successfully gotten: " + newAvailableCredit);
            } else {
                Log.d("availableCredit", "New available credit NOT successfully gotten: " + result);
                return;
            }
            // Store in session manager
            mSessionManagement.setValue(SessionManagement.DEALER_BALANCE, newAvailableCredit);
            // Updates the persisted value and the static copy together, so later screens that read
            // either one see the new balance.
            IndexActivity.DEALER_BALANCE = newAvailableCredit;
        }
    }

}
