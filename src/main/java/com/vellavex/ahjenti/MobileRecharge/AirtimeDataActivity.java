/*
 * Sells airtime or data for one phone number, using the dealer credentials kept in IndexActivity.
 * The user picks a network in a dialog, picks Airtime or Data with two toggle buttons, and types a
 * number and an amount; the send button checks these and asks for confirmation. On PROCEED,
 * MakePaymentTask calls the recharge web service off the main thread with the device coordinates,
 * and processReturningString turns the reply's first character into a failure message, a locked
 * success state, or an error toast. After a success, GetNewDealerAvailableCredit fetches the new
 * wallet balance and writes it to the session and the toolbar subtitle.
 */
package com.vellavex.ahjenti.MobileRecharge;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.vellavex.ahjenti.DashboardMenuActivity;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Geolocation.GPSTracker;
import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.SessionManagement;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirtimeDataActivity extends AppCompatActivity {

    ImageView imageView;

    Button selectNetworkButton, sendPaymentButton, selectAirtimeButton,
            selectDataButton, goHomeButton;
    TextInputLayout phoneNumberWrapper, amountWrapper;
    LinearLayout LinTopFragment;
    ProgressBar spinnerLayout;
    /**
     * Shared form state: network and airtimeDataOption are set by the dialog and toggle handlers,
     * phoneNumber and amount are read on each send click, and the background tasks read them all.
     * The coordinates start at "0.0" and are sent as they stand when no location fix is available;
     * both tasks overwrite them.
     */
    public String network = "", airtimeDataOption = "", phoneNumber = "", amount = "", iRechargeMessage = "",
                  mLongitude = "0.0", mLatitude = "0.0";
    ConstraintLayout parent;

    Toolbar toolbar;
    public SessionManagement mSessionManagement;
    /**
     * Both builders are created anew each time their dialog opens, so no settings carry over from
     * an earlier showing.
     */
    public AlertDialog.Builder networkAlert, confirmAlert;
    /**
     * Replaced by a new ToastDialog for every message, so only the latest one is held.
     */
    private ToastDialog mToastDialog;
    GPSTracker gpsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime_data_new);

        // First of all, add the dealer balance to the subtitle of the toolbar
        mSessionManagement = new SessionManagement(AirtimeDataActivity.this);
        // Read once at creation; only a successful GetNewDealerAvailableCredit run changes the
        // subtitle afterwards.
        String credit = mSessionManagement.getDealerBalanceUsingStaticVariable();

        // Set the toolbar as the app actionBar
        toolbar =  findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle("Vend Airtime/Data");
        toolbar.setSubtitle("Wallet balance: " + credit);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up-arrow setup only runs when an action bar
        // is present.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        parent = findViewById(R.id.parent);
        // Created here so that GetNewDealerAvailableCredit has a tracker to use; MakePaymentTask
        // replaces it with a new one before each recharge.
        gpsTracker = new GPSTracker(AirtimeDataActivity.this);
        imageView = findViewById(R.id.networkLogo);
        phoneNumberWrapper = findViewById(R.id.phoneNumberWrapper);
        amountWrapper = findViewById(R.id.amountWrapper);
        spinnerLayout = findViewById(R.id.spinner_layout);

        // Handle the selection of networks
        selectNetworkButton = findViewById(R.id.select_network_button);
        selectNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNetwork();
            }
        });

        // Its click listener is attached only in processReturningString, once the recharge reply
        // starts with "1".
        goHomeButton = findViewById(R.id.home_button);

        // Handle the selection of airtime or data
        selectAirtimeButton = findViewById(R.id.select_airtime);
        selectDataButton = findViewById(R.id.select_data);
        selectAirtimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two toggle handlers mirror each other: the chosen button gets the
                // highlighted drawable, the other goes back to the plain colour, and the choice is
                // sent to the web service as the literal "Airtime" or "Data".
                selectDataButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                selectAirtimeButton.setBackground(getResources().getDrawable(R.drawable.my_button_bg));
                airtimeDataOption = "Airtime";
            }
        });

        selectDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAirtimeButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                selectDataButton.setBackground(getResources().getDrawable(R.drawable.my_button_bg));
                airtimeDataOption = "Data";
            }
        });

        // Handle the proceeding to make payment
        sendPaymentButton = findViewById(R.id.send_button);
        sendPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read at click time, so the confirmation text shows exactly what
                // MakePaymentTask will send.
                phoneNumber = phoneNumberWrapper.getEditText().getText().toString();
                amount = amountWrapper.getEditText().getText().toString();
                // Requires exactly 11 digits: a 0, then 7, 8 or 9, then nine more digits. For
                // example "08031234567" matches, while "06031234567" and "080312345678" do not.
                Pattern pattern = Pattern.compile("^0[789]\\d{9}$");
                Matcher matcher = pattern.matcher(phoneNumber);
                // Checks run in a fixed order (network, option, phone length, phone pattern,
                // amount), and only the first failure is reported.
                if(network == "") {
                    mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Please select network");
                    mToastDialog.show();
                }
                else if(airtimeDataOption == "") {
                    mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Choose either Artime or Data");
                    mToastDialog.show();
                }
                else if(phoneNumber != "" && phoneNumber.length() >= 11) {
                    if (matcher.find()) {
                        // At least two characters are required, so "50" passes and "5" is
                        // rejected; nothing here checks that the text is numeric.
                        if(amount != "" && amount.length() >= 2) {
                            // Now confirm payment
                            confirmAlert = new AlertDialog.Builder(AirtimeDataActivity.this, R.style.AppTheme2_AlertDialogTheme);
                            confirmAlert.setTitle("Confirm Recharge");
                            // With amount "500", Data, "08031234567" and network "mtn", this reads
                            // "You are about to purchase N500 Data for 08031234567 on mtn".
                            confirmAlert.setMessage("You are about to purchase N" + amount +
                                    " " + airtimeDataOption + " for " + phoneNumber + " on " + network);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Proceed with the payment
                                            MakePaymentTask mPayTask = new MakePaymentTask();
                                            mPayTask.execute();
                                            sendPaymentButton.setEnabled(false);
                                            sendPaymentButton.setText(R.string.processing);
                                            spinnerLayout.setVisibility(View.VISIBLE);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Return to the main view
                                            sendPaymentButton.setEnabled(true);
                                            sendPaymentButton.setText(R.string.submit);
                                            spinnerLayout.setVisibility(View.GONE);
                                            break;
                                    }
                                }
                            };
                            confirmAlert.setPositiveButton("PROCEED", listener);
                            confirmAlert.setNegativeButton("CANCEL", listener);
                            AlertDialog dialog = confirmAlert.show();
                            // Tapping outside does not close the dialog, so the user has to answer
                            // PROCEED or CANCEL there.
                            dialog.setCanceledOnTouchOutside(false);
                        }
                        else{
                            mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Invalid amount entered, please check and try again");
                            mToastDialog.show();
                        }
                    }
                    else {
                        mToastDialog = new ToastDialog(AirtimeDataActivity.this, "The phone number entered is not valid!");
                        mToastDialog.show();
                    }
                }
                else {
                    mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Invalid phone number, please check and try again");
                    mToastDialog.show();
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just finishes this screen and returns to whatever is below it, unlike the
        // back button, which starts the dashboard.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    protected void openNetwork(){
        // Get the string resource array and open dialog for choosing network
        String[] networkList = getResources().getStringArray(R.array.networks_array);

        networkAlert = new AlertDialog.Builder(AirtimeDataActivity.this, R.style.AppTheme2_AlertDialogTheme);
        networkAlert.setTitle("Select Network");

        // Passing -1 means nothing is preselected, even when a network was chosen earlier. Each
        // tap applies its choice at once, so OK only closes the dialog.
        networkAlert.setSingleChoiceItems(networkList, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i){
                    case 0:
                        network = "mtn";   // WebService works with this string
                        selectNetworkButton.setText("MTN");
                        imageView.setImageResource(R.drawable.mtn);
                        break;
                    case 1:
                        network = "airtel";     // WebService works with this string
                        selectNetworkButton.setText("Airtel");
                        imageView.setImageResource(R.drawable.airtel);
                        break;
                    case 2:
                        network = "globacom";     // WebService works with this string
                        selectNetworkButton.setText("Glo");
                        imageView.setImageResource(R.drawable.glo);
                        break;
                    case 3:
                        network = "etisalat";     // WebService works with this string
                        selectNetworkButton.setText("Etisalat");
                        imageView.setImageResource(R.drawable.etisalat);
                        break;
                    // Any other index clears network, so the send button reports "Please select
                    // network".
                    default:
                        network = "";
                        selectNetworkButton.setText("SELECT NETWORK");
                        imageView.setImageResource(R.drawable.ajhenti_icon);
                }
            }
        });

        // A null listener makes OK just dismiss the dialog; the choice has already been stored by
        // the item listener.
        networkAlert.setPositiveButton("OK", null);

        AlertDialog dialog = networkAlert.show();
        dialog.setCanceledOnTouchOutside(false);


    }

    @Override
    public void onBackPressed() {
        // Handle the behavior of the activity when the back button is clicked
        Intent intent = new Intent(this, DashboardMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        finish();
    }

    // +++++++++++++++++++++ Payment methods +++++++++++++++++++++++++ //

    private class MakePaymentTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... strings) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();
            // A fresh transaction number is generated for every attempt.
            String transaction = Utils.generateTransactionNumber1();
            // Get geo coordinate of phone

            gpsTracker = new GPSTracker(AirtimeDataActivity.this);
            if(gpsTracker.canGetLocation()){
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            }
            else
                Log.d("LocationResult", "Couldn't get longitude and latitude");

            // The reply string is returned unparsed; null and empty replies are dealt with in
            // processReturningString.
            return httpGETConnection.doRecharge(phoneNumber, amount, network,
                    airtimeDataOption, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transaction,
                    mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String s) {
            // The spinner is hidden before parsing, so it goes away whatever the reply is.
            spinnerLayout.setVisibility(View.GONE);
            processReturningString(s);
        }
    }

    // Process the string returned by the recharge web service
    private void processReturningString(String s) {
        if (s == null) {
            mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Null data received from servers.");
            mToastDialog.show();
            sendPaymentButton.setEnabled(true);
            sendPaymentButton.setText(R.string.submit);
        } else if (s.equals("") || (s.isEmpty())) {
            mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Null data received from servers.");
            mToastDialog.show();
            sendPaymentButton.setEnabled(true);
            sendPaymentButton.setText(R.string.submit);
        } else if ((s.startsWith("0"))) {
            // The first two characters are dropped, so a reply of "0|Number barred" shows "Number
            // barred".
            String message = s.substring(2);     // The first value at index 0 always indicates whether transaction succeeded or not
            mToastDialog = new ToastDialog(AirtimeDataActivity.this, message);
            mToastDialog.show();
            sendPaymentButton.setEnabled(true);
            sendPaymentButton.setText(R.string.submit);
            // The home button stays hidden on failure, so the user stays on the form to retry.
            goHomeButton.setVisibility(View.GONE);
        }
        else if (s.startsWith("1")) {
            // Strip the status code from the string returned
            String rechargeString = s.substring(2);
            // Proceed with adding one space after every pipe '|'
            rechargeString = Utils.spaceSinglePipe(rechargeString);

            // Now that we got the string, let's tokenize it, pipe is the delimiter
            // Made fresh here because the credit task's onPostExecute writes the new balance
            // through it.
            mSessionManagement = new SessionManagement(AirtimeDataActivity.this);
            // Let's get the availableCredit so we can update the balance stored in session
            GetNewDealerAvailableCredit credit = new GetNewDealerAvailableCredit();
            // The balance refresh runs alongside the parsing below and updates the toolbar when it
            // finishes, whatever the parsing outcome.
            credit.execute();

            // Create an arrayList
            ArrayList<String> topAL = new ArrayList<String>();
            // StringTokenizer skips empty fields, so "a||b" gives [a, b], and an empty string
            // gives an empty list.
            StringTokenizer parentTokenizer = new StringTokenizer(rechargeString, "|");
            // Read all the top level elements and store them in the previous created arrayList
            while (parentTokenizer.hasMoreTokens()){
                topAL.add(parentTokenizer.nextToken());
            }

            // Split the first element on '_'
            ArrayList<Object> secondaryAL = new ArrayList<Object>();
            // With no top-level tokens, an empty string is tokenized, so secondaryAL just stays
            // empty.
            StringTokenizer secTokenizer = new StringTokenizer(topAL.isEmpty() ? "" : topAL.get(0), "_");
            while(secTokenizer.hasMoreElements()){
                secondaryAL.add(secTokenizer.nextElement());
            }

            Log.d("dealerbalance1", "the size of the array is " + topAL.size());
            // If the arrayList size is not 1 or 2, then inform the user that
            // the data was not received properly
            if(topAL.size() != 1 && topAL.size() != 2) {
                // Well there was a problem receiving the string returned from the webservices
                // Inform the user about this
                mToastDialog = new ToastDialog(AirtimeDataActivity.this, "Number of values received must be 21 or 22. Received = " + topAL.size());
                // Reached when the reply splits into zero, or three or more, pipe-separated parts,
                // such as "a|b|c". The status was still "1", so the send button stays disabled and
                // only the home button leads away.
                mToastDialog.show();
                sendPaymentButton.setEnabled(false);
                sendPaymentButton.setText("Recharge was successful but app received incomplete information");
                goHomeButton.setVisibility(View.VISIBLE);
                goHomeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent goHome = new Intent(AirtimeDataActivity.this, DashboardMenuActivity.class);
                        startActivity(goHome);
                        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                        finish();
                    }
                });
            } else{
                try {
                    // With one or two parts, the screen is locked as successful: the send button
                    // is disabled to prevent a repeat purchase, and the home button, which goes to
                    // the dashboard, is shown.
                    spinnerLayout.setVisibility(View.GONE);
                    sendPaymentButton.setEnabled(false);
                    sendPaymentButton.setText("Recharge was successful");
                    goHomeButton.setVisibility(View.VISIBLE);
                    goHomeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent goHome = new Intent(AirtimeDataActivity.this, DashboardMenuActivity.class);
                            startActivity(goHome);
                            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                            finish();
                        }
                    });
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.d("Webservice", "At payment confirmation, array index out of bounds exception received.");
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    sendPaymentButton.setEnabled(false);
                    sendPaymentButton.setText("Recharge was successful but " + e.getMessage());
                    goHomeButton.setVisibility(View.VISIBLE);
                    goHomeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent goHome = new Intent(AirtimeDataActivity.this, DashboardMenuActivity.class);
                            startActivity(goHome);
                            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                            finish();
                        }
                    });
                }
            }
        } else {
            // Any reply not starting with "0" or "1" is shown whole, and the form is made ready to
            // send again.
            mToastDialog = new ToastDialog(AirtimeDataActivity.this, s);
            mToastDialog.show();
            sendPaymentButton.setEnabled(true);
            sendPaymentButton.setText(R.string.submit);
            goHomeButton.setVisibility(View.GONE);
        } // End of if-else statement
    }



    /**
     * Fetches the dealer's current balance after a recharge, using the gpsTracker that is current
     * when it runs, and updates the session, the static IndexActivity balance and the toolbar
     * subtitle.
     */
    public class GetNewDealerAvailableCredit extends AsyncTask<String, String, String> {
        /**
         * Stays empty unless the reply starts with "1".
         */
        String newAvailableCredit = "";

        @Override
        protected String doInBackground(String... strings) {
            HttpGETConnection connection = new HttpGETConnection();

            // Get the latitude and longitude
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude " + mLongitude + " and Latitude " + mLatitude);
            }
            else
                Log.d("LocationResult", "Couldn't get longitude and latitude");

            // Uses its own transaction number, separate from the recharge's.
            return connection.getAvailableCredit(IndexActivity.DEALER_USERNAME,
                    IndexActivity.DEALER_PASSWORD, Utils.generateTransactionNumber1(), mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // Process the dealer balance received
            if(result.startsWith("1")){
                // First 2 characters are not needed in the result
                newAvailableCredit = result.substring(2);
                Log.d("availableCredit", "New available credit successfully gotten: " + newAvailableCredit);
            } else {
                // a refusal or no reply leaves the shown balance as it is
                Log.d("availableCredit", "New available credit NOT successfully gotten: " + result);
                return;
            }

            // The balance is written both to the session and to the static field, then read back
            // through the same getter onCreate uses, so the subtitle is built the same way on both
            // paths.
            mSessionManagement.setValue(SessionManagement.DEALER_BALANCE, newAvailableCredit);
            IndexActivity.DEALER_BALANCE = newAvailableCredit;
            String credit = mSessionManagement.getDealerBalanceUsingStaticVariable();

            toolbar.setSubtitle("Wallet balance: " + credit);

        }
    }

}
