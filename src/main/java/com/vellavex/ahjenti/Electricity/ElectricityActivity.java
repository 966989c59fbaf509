/*
 * Sells electricity for one provider named by an intent extra, in two server round trips. First a
 * background task validates the meter or account number and amount, and its reply is shown in a
 * confirmation dialog. Confirming starts a purchase task whose reply fills a receipt dialog, from
 * which the receipt can be printed over Bluetooth. The steps share state through instance fields,
 * so the purchase tasks depend on acctOrMeter, channelRefNo, customerName, address and, for Eko,
 * accountNumber, accountType and minPayAmt having been set during validation. Each reply starts
 * with "1" for success or "0" for a refusal whose first field is shown to the user, and a
 * successful purchase reply also triggers a fresh dealer balance fetch for the toolbar subtitle.
 */
package com.vellavex.ahjenti.Electricity;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.vellavex.ahjenti.Utility.SessionManagement;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;
import com.vellavex.ahjenti.WebServiceConnection.HttpURLConnection;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The AsyncTask inner classes read and write this activity's fields from doInBackground as well as
 * from onPostExecute. Editing provider, meterNumber, amount or phoneNo while a task is running
 * therefore changes what that task sends.
 */
public class ElectricityActivity extends AppCompatActivity{

    /**
     * Intent extra key holding the provider id. onCreate recognises ikeja_prepaid, ikeja_postpaid,
     * eko_prepaid and eko_postpaid, and the validation and reply code also branches on smartcard
     * and ibadan ids.
     */
    public static String ELECTRICITY_PROVIDER = "electricity_provider";

    Button validateButton, goHomeButton;
    Toolbar toolbar;
    /**
     * Compared by exact string in every branch of this class, so it picks the form labels, the
     * validation and purchase services and the index layout used to parse each reply.
     */
    public String provider = "";
    TextInputLayout meterNumberWrapper, amountWrapper, phoneNumberWrapper;
    public String meterNumber, amount, phoneNo;
    /**
     * Set from the validation reply and later passed to the purchase request. Which of these
     * fields get filled depends on whether the Ikeja or the Eko layout was parsed.
     */
    public String message, customerName = "", address, accountNumber, accountType, minPayAmt, channelRefNo;
    public String dCode, uniqueTID, businessDistrict, type;
    RelativeLayout spinnerLayout;
    TextView titleTextView;
    TextView processingTextTV;
    ProgressBar progressBar;
    SessionManagement mSessionManagement;
    GPSTracker gpsTracker;
    /**
     * These start empty and keep the last fix a task obtained. When no location is available, the
     * request carries the previous values, or empty strings if no fix has been obtained yet.
     */
    public String mLongitude = "", mLatitude = "";
    ToastDialog toastDialog;
    public String name, txnId;
    ImageView logo;
    Boolean canVend;

    /**
     * Rebuilt for every dialog this screen shows: the Ikeja confirmation, the Eko confirmation and
     * both receipt dialogs.
     */
    public AlertDialog.Builder confirmationAlert;

    ConstraintLayout parent;

    //for bluetooth printing
    public String payer = "", unitValue = "", unitCost = "", unit, txnUniqueNo = "", token;

    /**
     * Guards the Print Receipt button so that a second tap does not start another print. Within
     * this class it is only ever set to true.
     */
    public boolean isPrinting = false;

    /**
     * Used here only by isBluetoothOn, to ask whether Bluetooth is available before a print is
     * attempted.
     */
    private BluetoothPrinterLibrary mBluetoothLibrary;
    /**
     * Prepares the receipt data and drives the printer connection. Its static provider field tells
     * onActivityResult which receipt layout to prepare.
     */
    private BluetoothConnectionClass bluetoothConnectionClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity_new);

        mSessionManagement = new SessionManagement(ElectricityActivity.this);

        // Read once at creation for the subtitle. GetNewDealerAvailableCredit later replaces the
        // subtitle after a purchase reply.
        String dealer_balance = mSessionManagement.getDealerBalanceUsingStaticVariable();
        //-------------toolbar------------------------
        parent = findViewById(R.id.parent);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle("Vend Electricity");
        toolbar.setSubtitle("Wallet Balance: " + dealer_balance);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        //---------------toolbar----------------------

        //provider logo
        logo = findViewById(R.id.provider_logo);

        // Initialize Bluetooth Library
        bluetoothConnectionClass = new BluetoothConnectionClass(this);
        // Both Bluetooth helpers are built with this activity as their context, before any print
        // can be requested.
        mBluetoothLibrary = new BluetoothPrinterLibrary(this);

        spinnerLayout = findViewById(R.id.spinner_layout);
        titleTextView = findViewById(R.id.title_textview);
        meterNumberWrapper = findViewById(R.id.meterNumberWrapper);
        amountWrapper = findViewById(R.id.amountWrapper);
        phoneNumberWrapper = findViewById(R.id.phoneNoWrapper);
        validateButton = findViewById(R.id.validate_button);

        goHomeButton = findViewById(R.id.go_home_button);

        progressBar = findViewById(R.id.progress);
        // This same value decides every later branch, so it must be set by the caller before the
        // activity starts.
        provider = getIntent().getStringExtra(ELECTRICITY_PROVIDER);
        // Only ikeja_postpaid labels the first field "Account Number". Whatever is typed there is
        // still stored in meterNumber and later in acctOrMeter.
        if(provider.equals("ikeja_prepaid")){
            titleTextView.setText(R.string.ikeja_prepaid);
            meterNumberWrapper.setHint("Meter Number");
            logo.setImageResource(R.drawable.ikedc);
        } else if(provider.equals("ikeja_postpaid")){
            titleTextView.setText(R.string.ikeja_postpaid);
            meterNumberWrapper.setHint("Account Number");
            logo.setImageResource(R.drawable.ikedc);
        } else if(provider.equals("eko_prepaid")){
            titleTextView.setText(R.string.eko_prepaid);
            meterNumberWrapper.setHint("Meter Number");
            logo.setImageResource(R.drawable.ekedp);
        }else if(provider.equals("eko_postpaid")) {
            titleTextView.setText(R.string.eko_postpaid);
            meterNumberWrapper.setHint("Meter Number");
            logo.setImageResource(R.drawable.ekedp);
        } else {
            // The validate button still works in this state. The click falls into the last branch,
            // IEValidateTask has no service for the provider and returns an empty string, and
            // processReturningString then shows its empty-reply message.
            titleTextView.setText("No provider selected");
        }

        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes to the dashboard and finishes this activity, so back does not return to the
                // finished transaction.
                Intent i = new Intent(ElectricityActivity.this, DashboardMenuActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                finish();
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are read at tap time into fields, because the background tasks read
                // them from there rather than from the views.
                meterNumber = meterNumberWrapper.getEditText().getText().toString();
                amount = amountWrapper.getEditText().getText().toString();
                phoneNo = phoneNumberWrapper.getEditText().getText().toString();

                //Check if the phone number is correct
                Pattern p = Pattern.compile("^0[789]\\d{9}$");
                // The anchors require the whole input to be 11 digits starting with 07, 08 or 09.
                // For example, 08012345678 matches, while 0801234567 (10 digits) and 06012345678
                // fail.
                Matcher m = p.matcher(phoneNo);

                // This runs before any empty-field check. An empty phone field therefore reports
                // an invalid number, even for providers in the last branch that do not list the
                // phone among the required fields.
                if(!m.find()){
                    toastDialog = new ToastDialog(ElectricityActivity.this, "The phone number entered is not valid!");
                    toastDialog.show();
                    return;
                }

                // The two branches below are identical apart from their provider lists, and both
                // start IEValidateTask. Which service is called is decided inside the task.
                if(provider.equals("ikeja_prepaid") || provider.equals("eko_prepaid") || provider.equals("eko_postpaid")) {
                    if (TextUtils.isEmpty(meterNumber) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(phoneNo)) {
                        toastDialog = new ToastDialog(ElectricityActivity.this, "Please ensure you fill all fields");
                        toastDialog.show();
                        return;
                    }

                    //start validation
                    progressBar.setVisibility(View.VISIBLE);
                    // With the button disabled, another tap cannot start a second validation while
                    // this one runs. Each failure path in processReturningString re-enables it and
                    // restores its label.
                    validateButton.setEnabled(false);
                    validateButton.setText(getResources().getString(R.string.validate_customer));
                    new IEValidateTask().execute();
                } else if(provider.equals("ikeja_postpaid") || provider.equals("ibadan_prepaid")
                || provider.equals("ibadan_postpaid")){
                    if (TextUtils.isEmpty(meterNumber) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(phoneNo)) {
                        toastDialog = new ToastDialog(ElectricityActivity.this, "Please ensure you fill all fields");
                        toastDialog.show();
                        return;
                    }

                    //start validation
                    progressBar.setVisibility(View.VISIBLE);
                    validateButton.setEnabled(false);
                    validateButton.setText(getResources().getString(R.string.validate_customer));
                    // For ibadan_prepaid and ibadan_postpaid, IEValidateTask has no matching
                    // service and returns an empty string, which ends in the "Null data received
                    // from servers." message.
                    new IEValidateTask().execute();
                }

                else {
                    // Only the meter number and amount are required here, but the phone check
                    // above has already rejected an empty phone field.
                    if (TextUtils.isEmpty(meterNumber) || TextUtils.isEmpty(amount)) {
                        toastDialog = new ToastDialog(ElectricityActivity.this, "Please ensure you fill all fields");
                        toastDialog.show();
                        return;
                    }

                    //start validation
                    progressBar.setVisibility(View.VISIBLE);
                    validateButton.setEnabled(false);
                    validateButton.setText(getResources().getString(R.string.validate_customer));
                    new IEValidateTask().execute();
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            // Finishing returns to whatever activity launched this one, unlike goHomeButton, which
            // opens the dashboard explicitly.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the validation reply delivered on the main thread by IEValidateTask. The first
     * character chooses the path: "1" parses the provider's fields and opens a confirmation dialog
     * whose OK starts the matching purchase task, "0" shows the refusal text, and any other start
     * shows a generic message.
     */
    private void processReturningString(String successfulResult){
        // An empty or null reply resets the form to its validate state. An empty reply is also
        // what IEValidateTask returns for a provider it has no service for.
        if(successfulResult == null || successfulResult.equals("")) {
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(ElectricityActivity.this, "Null data received from servers.");
            toastDialog.show();
            return;
        }

        if(successfulResult.startsWith("1")){
            //full success
            if(provider.equals("ikeja_prepaid") || provider.equals("ikeja_postpaid") || provider.equals("ikeja_smartcard")) {
                // substring(2) drops the status digit and the separator after it. For example,
                // "1|A|B|C|D|E" becomes "A|B|C|D|E", so index 0 is the first field after the
                // status.
                successfulResult = successfulResult.substring(2);
                Log.d("Webservice", "successfulResult is " + successfulResult);
                successfulResult = Utils.spaceDoublePipes(successfulResult);
                Log.d("Webservice", "successfulResult2 is " + successfulResult);
                ArrayList<String> parameterArray = new ArrayList<>();
                // StringTokenizer never yields empty tokens and treats adjacent '|' characters as
                // one delimiter. The field indexes read below only line up if the string produced
                // by Utils.spaceDoublePipes has no empty fields.
                StringTokenizer parameterTokens = new StringTokenizer(successfulResult, "|");
                while (parameterTokens.hasMoreTokens()) {
                    parameterArray.add(parameterTokens.nextToken());
                }
                // This checks for at least four fields, but indexes 4 and 5 are read below. A
                // four- or five-field reply throws IndexOutOfBoundsException, which the catch
                // turns into a message and a reset form.
                if (parameterArray.size() > 3) {
                    Log.d("Webservice", "ParameterArrray size is " + parameterArray.size());
                    try {
                        //the dialog stuffs starts here
                        customerName = parameterArray.get(1);
                        // Ikeja validation layout: 1 is the customer name, 2 the address, 4 the
                        // minimum payable amount and 5 the channel reference that IEPurchaseTask
                        // later sends. Indexes 0 and 3 are not read.
                        address = parameterArray.get(2);
                        minPayAmt = parameterArray.get(4);
                        channelRefNo = parameterArray.get(5);

                        Log.d("Webservice", "Parameters are " + customerName + " - " + address + " - " + channelRefNo);

                        progressBar.setVisibility(View.GONE);
                        // The button stays disabled while the dialog is open. Only the dialog's
                        // buttons or a back-cancel restore or advance it.
                        validateButton.setVisibility(View.VISIBLE);

                        // Html.fromHtml gives only the label its colour. TextUtils.concat keeps
                        // that span, and the SpannableStringBuilder passed to setMessage preserves
                        // it, whereas a plain StringBuilder would drop it.
                        final CharSequence styledMessage = Html.fromHtml("<font color='#FF7F27'>Customer Name: </font>");
                        CharSequence custName = TextUtils.concat(styledMessage, customerName + "\n");
                        String addr = "\n" + "Address: " + address + "\n";
                        String phone1 = "\n" + "Phone: " + phoneNo + "\n";
                        String amt1 = "\n" + "Amount to pay: " + amount + "\n";
                        String minAmt1 = "\n" + "Minimum Amount Required: " + minPayAmt + "\n";

                        // A single listener serves OK, Cancel and the cancel listener below, and
                        // it switches on the button code it is given.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        new IEPurchaseTask().execute();
                                        // onPostExecute of the purchase task is posted to the main
                                        // thread and cannot run until this handler returns. The
                                        // progress state set after execute() is therefore always
                                        // in place before the reply is handled.
                                        progressBar.setVisibility(View.VISIBLE);
                                        validateButton.setEnabled(false);
                                        validateButton.setText(getResources().getString(R.string.submit_payment));
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        progressBar.setVisibility(View.GONE);
                                        // Cancel returns the form to its pre-validation state. No
                                        // purchase request is sent, and the typed values stay in
                                        // place for another attempt.
                                        validateButton.setEnabled(true);
                                        validateButton.setText(R.string.validate);
                                        break;
                                }
                            }
                        };

                        // Here "this" is the activity itself, since this line is outside the
                        // anonymous listener.
                        confirmationAlert = new AlertDialog.Builder(this, R.style.AppTheme2_AlertDialogTheme);
                        confirmationAlert.setTitle("Customer Details");
                        confirmationAlert.setMessage(new SpannableStringBuilder().append(custName).append(addr)
                                                        .append(phone1).append(amt1).append(minAmt1)
                                                        .append("\n").append("Will you like to proceed?"));
                        confirmationAlert.setPositiveButton("OK", dialogClickListener);
                        confirmationAlert.setNegativeButton("Cancel", dialogClickListener);
                        // Back cancels this dialog as Cancel does, so validation can be retried.
                        confirmationAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Back dismisses the dialog through this cancel callback, not through
                            // a button. Routing it to BUTTON_NEGATIVE avoids leaving the button
                            // disabled with no dialog on screen.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
                        // show() returns the AlertDialog, so the outside-touch setting applies to
                        // the dialog now on screen. Outside touches do nothing, and back still
                        // cancels.
                        confirmationAlert.show().setCanceledOnTouchOutside(false);

                    } catch (Exception e) {
                        // Any exception during parsing or dialog building lands here, including
                        // the index errors described above. Its message text is shown as is.
                        progressBar.setVisibility(View.GONE);
                        validateButton.setEnabled(true);
                        validateButton.setText(R.string.validate);
                        toastDialog = new ToastDialog(ElectricityActivity.this, e.getMessage());
                        toastDialog.show();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    toastDialog = new ToastDialog(ElectricityActivity.this, "Not enough parameters to display");
                    toastDialog.show();
                }
            } else if(provider.equals("eko_prepaid") || provider.equals("eko_postpaid") || provider.equals("eko_smartcard")){
                // The Eko branch strips and tokenizes the reply the same way, but reads a longer
                // layout of at least eleven fields.
                successfulResult = successfulResult.substring(2);
                Log.d("Webservice", "successfulResult is " + successfulResult);
                successfulResult = Utils.spaceDoublePipes(successfulResult);
                Log.d("Webservice", "successfulResult2 is " + successfulResult);
                ArrayList<String> parameterArray = new ArrayList<>();
                StringTokenizer parameterTokens = new StringTokenizer(successfulResult, "|");
                while (parameterTokens.hasMoreTokens()) {
                    parameterArray.add(parameterTokens.nextToken());
                }
                // As in the Ikeja branch, this checks for only four fields while indexes up to 10
                // are read. Shorter replies end in the catch below.
                if (parameterArray.size() > 3) {
                    Log.d("Webservice", "ParameterArrray size is " + parameterArray.size());
                    try {
                        //the dialog stuffs starts here
                        accountNumber = parameterArray.get(1);
                        // Eko validation layout: 1 is the account number, 2 the account type, 3
                        // the address, 4 the business district, 5 the meter number, 6 the customer
                        // name, 8 the provider message, 9 the minimum amount and 10 the channel
                        // reference. Indexes 0 and 7 are skipped.
                        accountType = parameterArray.get(2);
                        address = parameterArray.get(3);
                        businessDistrict = parameterArray.get(4);
                        // The typed meterNumber is replaced with the reply's value, and
                        // processReturningString3 later shows it on the receipt. The purchase
                        // request still sends acctOrMeter, which holds the typed number.
                        meterNumber = parameterArray.get(5);
                        customerName = parameterArray.get(6);
                        message = parameterArray.get(8);
                        minPayAmt = parameterArray.get(9);
                        channelRefNo = parameterArray.get(10);

                        Log.d("Webservice", "Parameters are " + customerName + " - " + address + " - " + channelRefNo);

                        progressBar.setVisibility(View.GONE);
                        validateButton.setVisibility(View.VISIBLE);
                        // Unlike the Ikeja branch, the button is re-enabled before the dialog
                        // opens. Dismissing this dialog with back, which has no cancel listener,
                        // therefore still leaves the form usable.
                        validateButton.setEnabled(true);

                        // These are plain strings with no spans, so this dialog can use an
                        // ordinary StringBuilder for its message.
                        String custName = "Customer Name: " + customerName + "\n";
                        String addr = "Address: " + address + "\n";
                        String phone1 = "Phone: " + phoneNo + "\n";
                        String amt1 = "Amount to pay: " + amount + "\n";
                        String accountType1 = "AccountType: " + accountType + "\n";
                        String businessDist = "Business District: " + businessDistrict + "\n";
                        String minPayAmt1 = "Minimum Amount Required: " + minPayAmt + "\n";

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        new EkoPurchaseTask().execute();
                                        progressBar.setVisibility(View.VISIBLE);
                                        validateButton.setEnabled(false);
                                        validateButton.setText(getResources().getString(R.string.submit_payment));
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        progressBar.setVisibility(View.GONE);
                                        validateButton.setEnabled(true);
                                        validateButton.setText(R.string.validate);
                                        break;
                                }
                            }
                        };

                        confirmationAlert = new AlertDialog.Builder(this, R.style.AppTheme2_AlertDialogTheme);
                        // The reply field at index 8 is shown as the title. An empty field gives a
                        // dialog with no visible title text.
                        confirmationAlert.setTitle(message);//the provider's message is used as the title
                        confirmationAlert.setMessage(new StringBuilder().append(custName).append("\n").append(addr).append("\n")
                                                            .append(phone1).append("\n").append(amt1).append("\n").append(accountType1).append("\n")
                                                            .append(businessDist).append("\n").append(minPayAmt1)
                                                            .append("\n===Will you like to proceed?==="));

                        confirmationAlert.setPositiveButton("OK", dialogClickListener);
                        confirmationAlert.setNegativeButton("Cancel", dialogClickListener);
                        // Only outside touches are blocked here. Back dismisses the dialog without
                        // calling the listener, and the form stays in the enabled state set above.
                        confirmationAlert.show().setCanceledOnTouchOutside(false);

                    } catch (Exception e) {
                        // The button's text is not reset on this path, so it keeps the label set
                        // when validation started.
                        progressBar.setVisibility(View.GONE);
                        validateButton.setEnabled(true);
                        toastDialog = new ToastDialog(ElectricityActivity.this, e.getMessage());
                        toastDialog.show();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    toastDialog = new ToastDialog(ElectricityActivity.this, "Not enough parameters to display");
                    toastDialog.show();
                }
            }
        } else if(successfulResult.startsWith("0")){
            //error
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            // Refusals use the same framing. For example, "0|No internet connection detected.
            // Please check and try again" is stripped to the message alone, which becomes token 0.
            successfulResult = successfulResult.substring(2);
            successfulResult = Utils.spaceDoublePipes(successfulResult);
            ArrayList<String> parameterArray = new ArrayList<>();
            StringTokenizer parameterTokens = new StringTokenizer(successfulResult, "|");
            while(parameterTokens.hasMoreTokens()){
                parameterArray.add(parameterTokens.nextToken());
            }

            // Only the first field of a refusal is shown. Any further fields are tokenized but
            // ignored.
            toastDialog = new ToastDialog(ElectricityActivity.this, parameterArray.get(0).toString());
            toastDialog.show();
        } else {
            // Any other first character, such as an HTML error page from a proxy, is not parsed.
            // The form is simply reset.
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(ElectricityActivity.this, "Validation result not understood. Please try again");
            toastDialog.show();
        }
    }

    /**
     * Handles the Ikeja purchase response. Like the validation handler, its null branch resets the
     * progress bar and button so the customer can be validated again.
     */
    private void processReturningString2(String successfulResult){
        // This runs from IEPurchaseTask's onPostExecute, after the customer confirmed the Ikeja
        // validation dialog.
        if(successfulResult == null || successfulResult.equals("") || successfulResult.equals(null)){
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(ElectricityActivity.this, "Null data received from servers.");
            toastDialog.show();
            return;
        }

        if(successfulResult.startsWith("1")){
            //full success

            //Tell the printing class which provider's receipt to print
            BluetoothConnectionClass.provider = "ikeja";

                // The status strip and tokenizing match the validation handler, and the same
                // empty-field caveat of StringTokenizer applies to the indexes below.
                successfulResult = successfulResult.substring(2);
                Log.d("Webservice", "successfulResult is " + successfulResult);
                successfulResult = Utils.spaceDoublePipes(successfulResult);
                Log.d("Webservice", "successfulResult2 is " + successfulResult);
                ArrayList<String> parameterArray = new ArrayList<>();
                StringTokenizer parameterTokens = new StringTokenizer(successfulResult, "|");
                while (parameterTokens.hasMoreTokens()) {
                    parameterArray.add(parameterTokens.nextToken());
                }
                // Indexes up to 25 are read, so a reply with fewer than 26 fields throws inside
                // the try. Its message is then shown instead of the receipt.
                if (parameterArray.size() > 3) {
                    Log.d("Webservice", "ParameterArrray size is " + parameterArray.size());
                    try {
                        // Each field is stored through a static setter of IkejaPurchaseResponse
                        // before the dialog is built. Indexes 9, 11, 12, 17, 18, 20, 21 and 24 are
                        // not stored.
                        IkejaPurchaseResponse.setMessage(parameterArray.get(1).toString());
                        // In Java source, "\\/" is the two characters backslash and slash. This
                        // turns escaped slashes into plain ones; for example, the text a\/b
                        // becomes a/b.
                        IkejaPurchaseResponse.setDate(parameterArray.get(2).toString().replace("\\/","/"));
                        IkejaPurchaseResponse.setRef(parameterArray.get(3).toString());
                        IkejaPurchaseResponse.setToken(parameterArray.get(4).toString());
                        IkejaPurchaseResponse.setAddress(parameterArray.get(5).toString().replace("\\/","/"));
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

                        //the dialog stuffs starts here
                        message = parameterArray.get(1);
                        // From here the typed amount and meter number are replaced by the values
                        // the purchase reply returned (indexes 7 and 25). The receipt dialog shows
                        // these reply values.
                        address = parameterArray.get(5);
                        meterNumber = parameterArray.get(25);
                        payer = parameterArray.get(6);
                        amount = parameterArray.get(7);
                        // The receipt line called Unit reads index 14, the field also stored as
                        // UnitValue above. Index 13, stored as Unit, is not shown in the dialog.
                        unit = parameterArray.get(14);
                        txnUniqueNo = parameterArray.get(19);

                        txnId = parameterArray.get(22);
                        token = parameterArray.get(4);

                        progressBar.setVisibility(View.GONE);
                        // Both dialog buttons hide the validate button, so enabling it here only
                        // matters if the dialog build below fails.
                        validateButton.setEnabled(true);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        if (!isPrinting) {
                                            // The flag is set before the Bluetooth check. If
                                            // Bluetooth is off, printing continues in
                                            // onActivityResult, and further taps on this dialog's
                                            // print button do nothing.
                                            isPrinting = true;
                                            // Marks this as a first print of the receipt rather
                                            // than a repeat before any printer call is made.
                                            bluetoothConnectionClass.reprint = false;

                                            if (!isBluetoothOn()) {
                                                //show the switch on widget first
                                                Snackbar.make(parent, R.string.bluetooth_off, Snackbar.LENGTH_LONG).show();
                                                Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                // Request code 0 is the one onActivityResult checks.
                                                // It prepares the receipt and prints once the user
                                                // has answered the enable prompt.
                                                startActivityForResult(enableIntent, 0);
                                            } else {
                                                Log.d("BTService", "Setting Ikeja Printing data");
                                                // The receipt data must be prepared before
                                                // ConnectToPrinter, which runs immediately after
                                                // with no other step in between.
                                                bluetoothConnectionClass.setIkejaPrepaidPrintingData();

                                                Log.d("BTService", "Connecting to Printer");
                                                Snackbar.make(parent, R.string.sending_to_printer, Snackbar.LENGTH_INDEFINITE).show();
                                                bluetoothConnectionClass.ConnectToPrinter();
                                                // The paired-printer flag is cleared after each
                                                // connection attempt. The printed or not-printed
                                                // message is chosen from hasPrinted as it stands
                                                // when ConnectToPrinter returns.
                                                bluetoothConnectionClass.foundPairedPrinter = false;
                                                if (bluetoothConnectionClass.hasPrinted) {
                                                    Snackbar.make(parent, R.string.receipt_printed, Snackbar.LENGTH_INDEFINITE).show();
                                                    progressBar.setVisibility(View.GONE);
                                                    goHomeButton.setVisibility(View.VISIBLE);
                                                } else {
                                                    Snackbar.make(parent, R.string.receipt_not_printed, Snackbar.LENGTH_INDEFINITE).show();
                                                    progressBar.setVisibility(View.GONE);
                                                    goHomeButton.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }

                                        // After Print Receipt the validate button is hidden
                                        // whatever the print outcome, so another sale means
                                        // leaving this screen, for example through the go-home
                                        // button.
                                        validateButton.setVisibility(View.GONE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        progressBar.setVisibility(View.GONE);
                                        // Declining to print ends the flow the same way, except
                                        // that nothing is sent to the printer.
                                        validateButton.setVisibility(View.GONE);
                                        goHomeButton.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        };

                        StringBuilder builder = new StringBuilder();
                        builder.append("Name: " + payer + "\n");
                        builder.append("\n");
                        builder.append("Address: " + address + "\n");
                        builder.append("\n");
                        builder.append("Meter No: " + meterNumber + "\n");
                        builder.append("\n");
                        builder.append("Amount: " + amount + "\n");
                        builder.append("\n");
                        // The token line is left out when the reply has no token or the literal
                        // "N/A". For example, a token field of N/A gives a receipt with no Token
                        // line.
                        if(!(TextUtils.isEmpty(token) || token.equals("N/A"))) {
                            builder.append("Token: " + token + "\n");
                            builder.append("\n");
                        }
                        builder.append("Unit: " + unit + "\n");
                        builder.append("\n");
                        builder.append("Txn Unique No: " + txnUniqueNo + "\n");
                        builder.append("\n");
                        builder.append("Receipt No: " + txnId + "\n");
                        builder.append("\n");
                        builder.append("Thank you for using Ahjenti!");

                        confirmationAlert = new AlertDialog.Builder(this, R.style.AppTheme2_AlertDialogTheme);
                        confirmationAlert.setTitle(message);
                        confirmationAlert.setMessage(builder.toString());

                        confirmationAlert.setPositiveButton("Print Receipt", dialogClickListener);
                        confirmationAlert.setNegativeButton("Cancel", dialogClickListener);

                        // Outside touches are ignored, so the user must choose Print Receipt or
                        // Cancel, or press back.
                        confirmationAlert.show().setCanceledOnTouchOutside(false);


                    } catch (Exception e) {
                        // On a parse failure the validate button is shown again, but it stays
                        // disabled from the purchase tap because this path does not enable it.
                        progressBar.setVisibility(View.GONE);
                        validateButton.setVisibility(View.VISIBLE);
                        toastDialog = new ToastDialog(ElectricityActivity.this, e.getMessage());
                        toastDialog.show();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    validateButton.setVisibility(View.VISIBLE);
                    toastDialog = new ToastDialog(ElectricityActivity.this, "Not enough parameters to display");
                    toastDialog.show();
                }

            // This runs for every "1" purchase reply, even one that failed to parse. It uses the
            // gpsTracker field that IEPurchaseTask created, so it depends on that task having run
            // first.
            new GetNewDealerAvailableCredit().execute();
        } else if(successfulResult.startsWith("0")){
            //error
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            // Refusal handling matches the validation handler, so the first field after the status
            // is the text shown.
            successfulResult = successfulResult.substring(2);
            successfulResult = Utils.spaceDoublePipes(successfulResult);
            ArrayList<String> parameterArray = new ArrayList<>();
            StringTokenizer parameterTokens = new StringTokenizer(successfulResult, "|");
            while(parameterTokens.hasMoreTokens()){
                parameterArray.add(parameterTokens.nextToken());
            }

            toastDialog = new ToastDialog(ElectricityActivity.this, parameterArray.get(0).toString());
            toastDialog.show();
        } else {
            //programmers should receive the error message
            progressBar.setVisibility(View.GONE);
            // Unlike the other paths, the raw reply is also written to the log here before the
            // generic message is shown.
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            Log.d("Webservice", successfulResult);
            toastDialog = new ToastDialog(ElectricityActivity.this, "Result gotten not understood. Please contact support");
            toastDialog.show();
        }
    }

    /**
     * Handles EkoPurchaseTask's reply. The flow matches the Ikeja purchase handler, but the field
     * layout differs, and successfulResult is kept intact while the stripped copy is parsed.
     */
    private void processReturningString3(String successfulResult){
        // Unlike the Ikeja purchase handler, this reset also restores the button label.
        if(successfulResult == null || successfulResult.equals("") || successfulResult.isEmpty()){
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(ElectricityActivity.this, "Null data received from servers.");
            toastDialog.show();
            return;
        }

        if(successfulResult.startsWith("1")){

            //Tell the printing class which provider's receipt to print
            BluetoothConnectionClass.provider = "eko";

            //full success
            String successfulResultStripped = successfulResult.substring(2);
            // This logs a second substring of the original. The copy actually tokenized is
            // successfulResultStripped.
            Log.d("Webservice", "successfulResult is " + successfulResult.substring(2));
            successfulResultStripped = Utils.spaceDoublePipes(successfulResultStripped);
            Log.d("Webservice", "successfulResult2 is " + successfulResultStripped);
            ArrayList<String> parameterArray = new ArrayList<String>();
            StringTokenizer parameterTokens = new StringTokenizer(successfulResultStripped, "|");
            while (parameterTokens.hasMoreTokens()) {
                parameterArray.add(parameterTokens.nextToken());
            }
            // Indexes up to 19 are read, so fewer than 20 fields make the try fail, and the
            // exception message is shown instead of the receipt.
            if (parameterArray.size() > 3) {
                Log.d("Webservice", "ParameterArrray size is " + parameterArray.size());
                try {
                    // Eko purchase layout: 1 status, 2 customer id, 3 amount, 4 date, 5 account
                    // type, 6 address, 7 business unit, 8 meter number, 9 payer, 10 reference, 11
                    // message, 12 token, 13 units, 14 tax, 15 receipt number, 16 order id, 17
                    // transaction id, 18 type and 19 api version.
                    EkoPurchaseResponse.setStatus(parameterArray.get(1).toString());
                    EkoPurchaseResponse.setCustomerId(parameterArray.get(2).toString());
                    EkoPurchaseResponse.setAmount(parameterArray.get(3).toString());
                    EkoPurchaseResponse.setDate(parameterArray.get(4).toString().replace("\\/","/"));
                    EkoPurchaseResponse.setAccountType(parameterArray.get(5).toString());
                    EkoPurchaseResponse.setAddress(parameterArray.get(6).toString().replace("\\/","/"));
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

                    // The dialog takes its title from index 11 and its Name line from the payer at
                    // index 9, which replaces the customerName that validation stored.
                    message = parameterArray.get(11);
                    customerName = parameterArray.get(9);
                    address = parameterArray.get(6);
                    amount = parameterArray.get(3);
                    unit = parameterArray.get(13);
                    txnId = parameterArray.get(17);
                    token = parameterArray.get(12);
                    // The account type is kept in a local variable because it is only needed for
                    // this receipt's Type line.
                    String type2 = parameterArray.get(5);

                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    // The label is reset here, but both dialog buttons then hide the button.
                    validateButton.setText(R.string.validate);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    if(!isPrinting) {
                                        isPrinting = true;
                                        bluetoothConnectionClass.reprint = false;

                                        if (!isBluetoothOn()) {
                                            //show the switch on widget first
                                            Snackbar.make(parent, R.string.bluetooth_off, Snackbar.LENGTH_LONG).show();
                                            Log.d("BTService", "Bluetooth not on, I've asked user to kindly switch on his bluetooth");
                                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            startActivityForResult(enableIntent, 0);
                                        } else {
                                            Log.d("BTService", "Setting Eko Printing data");
                                            // The Eko receipt data is prepared here.
                                            // onActivityResult picks it through
                                            // BluetoothConnectionClass.provider, which is set to
                                            // "eko" above.
                                            bluetoothConnectionClass.setEkoPrepaidPrintingData();

                                            Log.d("BTService", "Connecting to Printer");
                                            Snackbar.make(parent, R.string.sending_to_printer, Snackbar.LENGTH_INDEFINITE).show();
                                            bluetoothConnectionClass.ConnectToPrinter();
                                            bluetoothConnectionClass.foundPairedPrinter = false;
                                            if (bluetoothConnectionClass.hasPrinted) {
                                                Snackbar.make(parent, R.string.receipt_printed, Snackbar.LENGTH_INDEFINITE).show();
                                                progressBar.setVisibility(View.GONE);
                                                goHomeButton.setVisibility(View.VISIBLE);
                                            } else {
                                                Snackbar.make(parent, R.string.receipt_not_printed, Snackbar.LENGTH_INDEFINITE).show();
                                                progressBar.setVisibility(View.GONE);
                                                goHomeButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                    validateButton.setVisibility(View.GONE);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    progressBar.setVisibility(View.GONE);
                                    validateButton.setVisibility(View.GONE);
                                    goHomeButton.setVisibility(View.VISIBLE);

                                    break;

                            }
                        }
                    };

                    // Meter No and Account No come from the Eko validation reply stored in fields
                    // earlier, not from this purchase reply's own meter field at index 8.
                    StringBuilder builder = new StringBuilder();
                    builder.append("Name: " + customerName + "\n");
                    builder.append("\n");
                    builder.append("Address: " + address + "\n");
                    builder.append("\n");
                    builder.append("Meter No: " + meterNumber + "\n");
                    builder.append("\n");
                    builder.append("Account No: " + accountNumber + "\n");
                    builder.append("\n");
                    builder.append("Amount: " + amount + "\n");
                    builder.append("\n");
                    if(!(TextUtils.isEmpty(token) || token.equals("N/A"))) {
                        builder.append("Token: " + token + "\n");
                        builder.append("\n");
                    }
                    builder.append("Unit: " + unit + "\n");
                    builder.append("\n");
                    builder.append("Type: " + type2 + "\n");
                    builder.append("\n");
                    builder.append("Txn Id: " + txnId + "\n");
                    builder.append("\n");
                    builder.append("Thank you for using Ahjenti!");

                    confirmationAlert = new AlertDialog.Builder(this, R.style.AppTheme2_AlertDialogTheme);
                    confirmationAlert.setTitle(message);
                    confirmationAlert.setMessage(builder.toString());

                    confirmationAlert.setPositiveButton("Print Receipt", dialogClickListener);
                    confirmationAlert.setNegativeButton("Cancel", dialogClickListener);

                    confirmationAlert.show().setCanceledOnTouchOutside(false);


                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    validateButton.setEnabled(true);
                    validateButton.setText(R.string.validate);
                    toastDialog = new ToastDialog(ElectricityActivity.this, e.getMessage());
                    toastDialog.show();
                }
            } else {
                progressBar.setVisibility(View.GONE);
                validateButton.setEnabled(true);
                validateButton.setText(R.string.validate);
                toastDialog = new ToastDialog(ElectricityActivity.this, "Not enough parameters to display");
                toastDialog.show();
            }

            // The balance is refreshed for any "1" reply, as in the Ikeja handler. This relies on
            // the gpsTracker set by EkoPurchaseTask.
            new GetNewDealerAvailableCredit().execute();
        } else if(successfulResult.startsWith("0")){
            //error
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            String successfulResultStripped = successfulResult.substring(2);
            successfulResultStripped = Utils.spaceDoublePipes(successfulResultStripped);
            ArrayList<String> parameterArray = new ArrayList<String>();
            StringTokenizer parameterTokens = new StringTokenizer(successfulResultStripped, "|");
            while(parameterTokens.hasMoreTokens()){
                parameterArray.add(parameterTokens.nextToken());
            }

            toastDialog = new ToastDialog(ElectricityActivity.this, parameterArray.get(0).toString());
            toastDialog.show();

        } else {//if android sees any result code apart from 1 or 0(successful or error codes)
            // Any first character other than 1 or 0 lands here. The reply is not parsed and the
            // form is reset to validate.
            progressBar.setVisibility(View.GONE);
            validateButton.setEnabled(true);
            validateButton.setText(R.string.validate);
            toastDialog = new ToastDialog(ElectricityActivity.this, "Result gotten not understood. Please contact support");
            toastDialog.show();
        }
    }

    /**
     * Returns the result of the library's checkBluetoothConnection without change. Both print
     * paths and onActivityResult use it to decide whether to print or to ask for Bluetooth.
     */
    public boolean isBluetoothOn(){
        if(mBluetoothLibrary.checkBluetoothConnection()){
            return true;
        }
        return false;
    }

    /**
     * Sends the validation request off the main thread. The service is picked by provider group,
     * and the reply string is handed to processReturningString.
     */
    private class IEValidateTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            // The connection check comes first, so no location lookup or transaction number is
            // produced when there is no network.
            if(!HttpURLConnection.checkConnection(ElectricityActivity.this)){
                // A refusal, so the "0" branch shows this text and the form can be used again.
                return "0|No internet connection detected. Please check and try again";
            }

            //get longitude and latitude
            gpsTracker = new GPSTracker(ElectricityActivity.this);
            // A new GPSTracker is created on every run and kept in the field.
            // GetNewDealerAvailableCredit reuses whichever one the last task stored.
            if(gpsTracker.canGetLocation()){
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // Each request gets its own transaction number. The purchase tasks generate a new one
            // rather than reusing this value.
            String tid = Utils.generateTransactionNumber1();
            String data_returned_from_service = "";

            // The typed meter or account number is copied here. Both purchase tasks send this
            // copy, so later changes to meterNumber by the Eko validation parse do not change what
            // is purchased.
            acctOrMeter = meterNumber;

            if(provider.equals("ikeja_prepaid") || provider.equals("ikeja_postpaid") || provider.equals("ikeja_smartcard")){
                // Ikeja ids, including ikeja_smartcard, use the IEValidate service.
                data_returned_from_service = httpGETConnection.IEValidate(provider, acctOrMeter, amount, IndexActivity.DEALER_USERNAME,
                                                IndexActivity.DEALER_PASSWORD, tid, mLongitude, mLatitude);
            } else if(provider.equals("eko_prepaid") || provider.equals("eko_postpaid") || provider.equals("eko_smartcard")){
                // Eko ids use EkoValidate, which takes the same arguments in the same order.
                data_returned_from_service = httpGETConnection.EkoValidate(provider, acctOrMeter, amount,
                                                IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, tid, mLongitude, mLatitude);
            }

            // The reply stays an empty string for any other provider, which processReturningString
            // treats like no reply.
            return data_returned_from_service;
        }

        @Override
        protected void onPostExecute(String s) {
            processReturningString(s);
        }
    }

    /**
     * This is declared after IEValidateTask. Java allows inner classes to use a field regardless
     * of where it is declared in the class.
     */
    private String acctOrMeter = "";

    /**
     * Called only from OK in the Ikeja confirmation dialog. It sends the purchase with values set
     * during validation and hands the reply to processReturningString2.
     */
    private class IEPurchaseTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... strings) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            if(!HttpURLConnection.checkConnection(ElectricityActivity.this)){
                // A refusal, so the "0" branch shows this text and the form can be used again.
                return "0|No internet connection detected. Please check and try again";
            }

            //get longitude and latitude
            gpsTracker = new GPSTracker(ElectricityActivity.this);
            if(gpsTracker.canGetLocation()){
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            String tid = Utils.generateTransactionNumber1();
            // Sends customerName, address and channelRefNo from the Ikeja validation reply, along
            // with the typed phone number and amount.
            return httpGETConnection.IEPurchase(provider, acctOrMeter, amount, phoneNo,
                                            customerName, address, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, tid, channelRefNo, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String s) {
            processReturningString2(s);
        }
    }

    /**
     * Called only from OK in the Eko confirmation dialog. It passes the reply to
     * processReturningString3.
     */
    private class EkoPurchaseTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... strings) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            if(!HttpURLConnection.checkConnection(ElectricityActivity.this)){
                // A refusal, so the "0" branch shows this text and the form can be used again.
                return "0|No internet connection detected. Please check and try again";
            }

            //get longitude and latitude
            gpsTracker = new GPSTracker(ElectricityActivity.this);
            if(gpsTracker.canGetLocation()){
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            String tid = Utils.generateTransactionNumber1();
            // accountNumber, accountType, minPayAmt and channelRefNo come from the Eko validation
            // reply. acctOrMeter holds the number typed before validation.
            return httpGETConnection.EkoPurchase(provider, accountNumber, accountType, acctOrMeter,
                                            minPayAmt, amount, phoneNo, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, tid, channelRefNo, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String s) {
            processReturningString3(s);
        }
    }

    /**
     * Fetches the dealer's balance after a purchase. It updates the stored balance, the static
     * copy and the toolbar subtitle, and only does so when the reply starts with "1".
     */
    private class GetNewDealerAvailableCredit extends AsyncTask<String, String, String>{
        /**
         * This holds the balance text extracted in onPostExecute. It stays empty when the reply is
         * not a success.
         */
        String newAvailableCredit = "";

        @Override
        protected String doInBackground(String... params) {
            // There is no connectivity check here, unlike the three tasks above. The request is
            // sent with the last stored location.
            HttpGETConnection mHttpGETConnection = new HttpGETConnection();

            //get longitude and latitude
            if(gpsTracker.canGetLocation()){
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // A fresh transaction number is used for the balance request as well.
            String tid= Utils.generateTransactionNumber1();

            return mHttpGETConnection.getAvailableCredit(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, tid,
                                                mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a "1" reply carries a balance; a refusal or no reply leaves the shown one as it is.
            if(s.startsWith("1")){
                // The status digit and separator are removed. For example, "1|5000.00" leaves
                // "5000.00" as the new balance text.
                newAvailableCredit = s.substring(2); //the stripped string
                Log.d("availableCredit","New available credit successfully gotten: " + newAvailableCredit);
            } else {
                Log.d("availableCredit", "New available credit NOT successfully gotten: " + s);
                return;
            }

            // The value is stored in the session first and then in the static field. The subtitle
            // is then rebuilt from getDealerBalanceUsingStaticVariable, so it shows the new value
            // in whatever form that getter returns.
            mSessionManagement.setValue(SessionManagement.DEALER_BALANCE, newAvailableCredit); //Update the value in shared pref
            IndexActivity.DEALER_BALANCE = newAvailableCredit; //Update our static variable balance
            String dealer_balance = mSessionManagement.getDealerBalanceUsingStaticVariable();
            toolbar.setSubtitle("Wallet balance: " + dealer_balance);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the Bluetooth enable prompt started from either receipt dialog.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 0){
            // The current Bluetooth state is checked rather than resultCode, so printing proceeds
            // whenever Bluetooth is on by the time the prompt returns.
            if(isBluetoothOn()){
                try {
                    Log.d("BTService", "User agreed to switch on the bluetooth, I'm attempting to find a printer");
                    Log.d("BTService", "Setting Ikeja Printing data");
                    // The receipt data is chosen from BluetoothConnectionClass.provider, which the
                    // purchase handlers set to "ikeja" or "eko" before showing their receipt
                    // dialog.
                    if(BluetoothConnectionClass.provider == "ikeja") {
                        bluetoothConnectionClass.setIkejaPrepaidPrintingData();
                    } else if(BluetoothConnectionClass.provider == "eko"){
                        bluetoothConnectionClass.setEkoPrepaidPrintingData();
                    }

                    Log.d("BTService", "Connecting to Printer");
                    Snackbar.make(parent, R.string.sending_to_printer, Snackbar.LENGTH_SHORT).show();
                    // As in the dialog path, data is prepared before the connection. The outcome
                    // is then read from hasPrinted once ConnectToPrinter returns.
                    bluetoothConnectionClass.ConnectToPrinter();

                    //Then show the user finished printing state here
                    if(bluetoothConnectionClass.hasPrinted){
                        Snackbar.make(parent, R.string.receipt_printed, Snackbar.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        goHomeButton.setVisibility(View.VISIBLE);
                    } else {
                        Snackbar.make(parent, R.string.receipt_not_printed, Snackbar.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        goHomeButton.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    // An exception here is only logged. The progress bar and go-home button keep
                    // their current state.
                    e.printStackTrace();
                }
            } else {//bluetooth is not on, so user won't be printing for now
                // If the user left Bluetooth off, nothing is printed, but the go-home button still
                // becomes visible so the screen can be left.
                Snackbar.make(parent, R.string.bluetooth_off, Snackbar.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                goHomeButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
