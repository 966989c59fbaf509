/*
 * Lets a dealer invite a friend by name and email address. The send button checks that the name
 * has at least two characters and that the email matches a regex, then asks for confirmation in an
 * AlertDialog. Choosing YES starts ReferUserTask and replaces the form with a spinner. The task
 * adds GPS coordinates when they are available and calls referUser with the dealer credentials
 * from IndexActivity. It then restores the form and passes the reply to processReturningString,
 * which on success shows the success layout with the server's message and wires the home button.
 * The email and name fields carry the values read at click time over to the background task.
 */
package com.vellavex.ahjenti;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Geolocation.GPSTracker;
import com.vellavex.ahjenti.Utility.SessionManagement;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferActivity extends AppCompatActivity {

    public SessionManagement mSessionManagement;

    RelativeLayout relativeLayout1, spinnerLayout, successLayout;
    LinearLayout LinTopFragment;

    TextView referralCountTextView, referralActiveTextView, referralInactiveTextView, successTextView;
    /**
     * Written by the send click handler on the main thread and read later by ReferUserTask on its
     * background thread.
     */
    String email = "", name = "";
    String referMessage;
    TextInputLayout referEmail, referName;
    Button sendButton, goHomeButton;

    public AlertDialog.Builder alert;
    private ToastDialog mToastDialog;

    GPSTracker gpsTracker;
    /**
     * These "0.0" defaults are sent when no location is available; once a location is read, the
     * values persist and are reused by later sends if location becomes unavailable.
     */
    public String mLongitude = "0.0", mLatitude = "0.0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);

        gpsTracker = new GPSTracker(this);

        relativeLayout1= findViewById(R.id.relLay1);
        spinnerLayout = findViewById(R.id.spinner_layout);
        successLayout = findViewById(R.id.success_layout);
        LinTopFragment = findViewById(R.id.LinTopFragment);

        referralCountTextView = findViewById(R.id.referral_count);
        referralActiveTextView = findViewById(R.id.referral_active);
        referralInactiveTextView = findViewById(R.id.referral_inactive);
        successTextView = findViewById(R.id.successText);

        referEmail = findViewById(R.id.refer_emailWrapper);
        referName = findViewById(R.id.refer_nameWrapper);
        sendButton = findViewById(R.id.send_button);
        goHomeButton = findViewById(R.id.home_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email = referEmail.getEditText().getText().toString();
                name = referName.getEditText().getText().toString();

                Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(email);

                // The checks run in a fixed order, so a missing or one-character name is reported
                // first, then an empty email, then a badly formed one.
                if (!"".equals(name) && name != null && name.length() >= 2 ){

                    if (!"".equals(email) && email != null){

                        if (!matcher.find()) {
                        mToastDialog = new ToastDialog(ReferActivity.this, "This email address is not valid, please confirm and try again.");
                        mToastDialog.show();
                    } else {

                            alert = new AlertDialog.Builder(ReferActivity.this, R.style.AppTheme2_AlertDialogTheme);
                            alert.setTitle("Confirm Invitation Details");
                            alert.setMessage("You are about sending an invite to " + name +" using the email address you supplied: "+
                                    email + ". Do you want to proceed?");
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int buttonId) {
                                    // Only the positive button starts the task; the NO button has
                                    // a null listener and just dismisses the dialog.
                                    if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                                        ReferUserTask task = new ReferUserTask();
                                        task.execute();

                                        // The form is hidden while the request runs and shown
                                        // again in onPostExecute.
                                        LinTopFragment.setVisibility(View.GONE);
                                        relativeLayout1.setVisibility(View.GONE);
                                        spinnerLayout.setVisibility(View.VISIBLE);

                                    }
                                }
                            };

                            alert.setPositiveButton("YES, PROCEED", listener);
                            alert.setNegativeButton("NO", null);
                            AlertDialog dialog = alert.show();

                            // A tap outside the dialog no longer dismisses it, so the user has to
                            // choose a button.
                            dialog.setCanceledOnTouchOutside(false);

                    }
                    }else{
                        mToastDialog = new ToastDialog(ReferActivity.this, "Please specify an email address");
                        mToastDialog.show();
                    }

                } else{
                    mToastDialog = new ToastDialog(ReferActivity.this, "Kindly provide a name to address your friend as");
                    mToastDialog.show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashboardMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        finish();
    }

    private class ReferUserTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            // All your networking logic
            // should be here
            HttpGETConnection httpGETConnection = new HttpGETConnection();
            String transNum = Utils.generateTransactionNumber1();
            // Location is read inside doInBackground, so mLongitude and mLatitude are written off
            // the main thread.
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
                Log.d("LocationResult", "I got Longitude "+mLongitude+" and Latitude "+mLatitude);
            } else {
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }
            return httpGETConnection.referUser(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, email, name, transNum, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String response) {
            // Some local work UI related using response from doInBackground()
            relativeLayout1.setVisibility(View.VISIBLE);
            LinTopFragment.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.GONE);
            processReturningString(response);

        }
    }

    private void processReturningString(String response) {

        // A null reply and an empty reply both show the same dialog and stop before any parsing.
        if (response == null) {
            mToastDialog = new ToastDialog(this, "Null data received from servers.");
            mToastDialog.show();
            return;
        }

        if (response.equals("") || response.equals(null)){
            mToastDialog = new ToastDialog(this, "Null data received from servers.");
            mToastDialog.show();
            return;
        }

        if (response.startsWith("0")) {
            // substring(2) drops the status digit and the character after it, leaving the server's
            // error text.
            response = response.substring(2);
            mToastDialog = new ToastDialog(this, response);
            mToastDialog.show();
        } else if (response.startsWith("1")) {
            response = response.substring(2);
            response = Utils.spaceSinglePipe(response);
            mSessionManagement = new SessionManagement(this);
            ArrayList<String> replyFields = new ArrayList<>();
            // StringTokenizer skips empty tokens, so the field count below counts only non-empty
            // pipe-separated values.
            StringTokenizer tokens = new StringTokenizer(response, "|");
            while (tokens.hasMoreTokens()) {
                replyFields.add(tokens.nextToken());
            }

            ArrayList<String> firstFieldParts = new ArrayList<>();
            // The isEmpty guard gives the tokenizer an empty string when the payload had no
            // tokens, so get(0) is never called on an empty list.
            StringTokenizer st = new StringTokenizer(replyFields.isEmpty() ? "" : replyFields.get(0), "_");
            while (st.hasMoreElements()) {
                firstFieldParts.add((String) st.nextElement());
            }

            Log.d("dealerbalance1", "the size of the array is " + replyFields.size());

            // Only a reply with one or two fields counts as success, and the first field becomes
            // the message shown. For example, payload "Invite sent" gives one field and the
            // success view, while three fields show the count-error dialog.
            if (replyFields.size() == 1 || replyFields.size() == 2) {
                try {
                    referMessage = replyFields.get(0); // Message

                    relativeLayout1.setVisibility(View.GONE);
                    spinnerLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                    successTextView.setText(referMessage);
                    // The home button is wired only after a successful reply, and it returns to
                    // the dashboard and finishes this screen.
                    goHomeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ReferActivity.this, DashboardMenuActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                            finish();
                        }
                    });

                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.d("Webservice", "At payment confirmation, array index out of bounds exception received.");
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            } else {
                mToastDialog = new ToastDialog(this, "Number of values received must be 21 or 22. Received = " + replyFields.size());
                mToastDialog.show();
            }
        } else {
            // Any reply that starts with neither "0" nor "1" is shown in full, unaltered, in the
            // dialog.
            mToastDialog = new ToastDialog(this, response);
            mToastDialog.show();
        }
    }

}
