/*
 * Lets the user invite a friend by name and email, then reports the server's reply. The send
 * button validates the name and email on the UI thread, asks for confirmation in a dialog, and on
 * YES starts ReferUserTask while disabling the button and showing a spinner. The task creates a
 * transaction ID and adds the device location when available. It sends these with the dealer
 * credentials read from static fields on IndexActivity. processReturningString then parses the raw
 * reply on the UI thread, shows a message and re-enables the button on every path.
 */
package com.vellavex.ahjenti.Fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Geolocation.GPSTracker;
import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.DrawerUtil;
import com.vellavex.ahjenti.Utility.SessionManagement;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviteFragment extends Fragment {
    LinearLayout LinTopFragment;
    TextInputLayout referEmail, referName;
    Button goHomeButton, sendButton;
    ProgressBar relativeLayout1, spinnerLayout, successLayout;
    TextView referralInactiveTextView, referralActiveTextView, referralCountTextView, successTextView;

    public AlertDialog.Builder alert;
    public SessionManagement mSessionManagement;
    private ToastDialog mToastDialog;
    /**
     * Written by the send click handler and read later by ReferUserTask off the UI thread.
     */
    String email = "";
    String name = "";
    /**
     * Message text taken from the last successful reply.
     */
    String referMessage;
    GPSTracker gpsTracker;
    /**
     * Sent as they stand when no location is available; a fix from an earlier send is kept for
     * later sends, since these fields are never reset.
     */
    public String mLongitude = "0.0";
    public String mLatitude = "0.0";



    public InviteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_invite, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));

        toolbar.setTitle("Invite A Friend");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        DrawerUtil.getDrawer(getActivity(), toolbar);

        // Created once per view and queried later from the background task.
        gpsTracker = new GPSTracker(getActivity());

        spinnerLayout = view.findViewById(R.id.spinner_layout);
        referEmail = view.findViewById(R.id.refer_emailWrapper);
        referName = view.findViewById(R.id.refer_nameWrapper);
        sendButton = view.findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getEditText() is used without a null check, so each wrapper in the layout must
                // contain an EditText.
                email = referEmail.getEditText().getText().toString();
                name = referName.getEditText().getText().toString();
                Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(email);

                // The name is checked before the email, so with both blank only the name message
                // shows; "Al" is long enough, "A" is not.
                if (!"".equals(name) && name != null && name.length() >= 2) {

                    if (!"".equals(email) && email != null) {


                        // With the ^ and $ anchors, find() must match the whole input, so leading
                        // or trailing spaces make the address fail.
                        if(!matcher.find()) {
                            mToastDialog = new ToastDialog(getActivity(), "This email address is not valid, please confirm and try again.");
                            mToastDialog.show();
                        }

                        else {
                            alert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
                            alert.setTitle("Confirm Invitation Details");
                            alert.setMessage("You are about sending an invite to " +name + " using the email address you supplied: " + email + ". Do you want to proceed?");
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Only the positive button starts the request; the negative
                                    // button has no listener and just closes the dialog.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {

                                        // The button is disabled as the task starts, so a second
                                        // tap cannot send a duplicate invite while the first is
                                        // running.
                                        new ReferUserTask().execute();
                                        sendButton.setEnabled(false);
                                        sendButton.setText(R.string.sending_invite);
                                        spinnerLayout.setVisibility(View.VISIBLE);
                                    }

                                }

                            };
                            alert.setPositiveButton("YES, PROCEED",listener);
                            alert.setNegativeButton("NO", null);
                            // Tapping outside cannot dismiss this dialog; the user must choose YES
                            // or NO.
                            alert.show().setCanceledOnTouchOutside(false);


                        }



                    } else {
                        mToastDialog = new ToastDialog(getActivity(), "Please specify an email address");
                        mToastDialog.show();
                    }
                } else {
                    mToastDialog = new ToastDialog(getActivity(), "Kindly provide a name to address your friend as");
                    mToastDialog.show();
                }

            }
        });


        return view;
    }

    /**
     * Runs the network call in doInBackground and hands the raw reply to processReturningString on
     * the UI thread.
     */
    private class ReferUserTask extends AsyncTask<String, String, String> {

        public ReferUserTask() {

        }

        @Override
        protected String doInBackground(String... param) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            // A new transaction number is created for each send.
            String TRANSACTION_ID = Utils.generateTransactionNumber1();

            // Coordinates are refreshed only when the tracker reports it can get a location;
            // otherwise the current field values are sent.
            if(gpsTracker.canGetLocation()){

                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());

                Log.d("LocationResult", "I got Longitude " +mLongitude +" and Latitude " +mLatitude);
            }else{
                Log.d("LocationResult", "Couldn't get longitude and latitude");
            }

            // The reply string is passed unchanged to onPostExecute.
            return httpGETConnection.referUser(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, email,name, TRANSACTION_ID, mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            // The spinner is hidden before parsing, so it disappears whatever the reply.
            spinnerLayout.setVisibility(View.GONE);

            processReturningString(result);

        }

    }

    /**
     * Reads the reply by its first character: 0 means error, 1 means success, and anything else is
     * shown as it stands. The button is re-enabled on every path so the user can try again.
     */
    private void processReturningString(final String result) {
        if (result == null) {
            // Null data received from server
            sendButton.setEnabled(true);
            sendButton.setText(R.string.invite);
            mToastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            mToastDialog.show();
            return;

        } else if (result.equals("") || result.isEmpty()) {
            // Empty string received from server
            sendButton.setEnabled(true);
            sendButton.setText(R.string.invite);
            mToastDialog = new ToastDialog(getActivity(), "Null data received from servers.");
            mToastDialog.show();
            return;

        } else if (result.startsWith("0")) {
            // Some error occurred
            sendButton.setEnabled(true);
            sendButton.setText(R.string.invite);
            // Drops the first two characters, so "0|Invalid email" shows "Invalid email".
            String errorMessage = result.substring(2);
            mToastDialog = new ToastDialog(getActivity(), errorMessage);
            mToastDialog.show();
            return;

        } else if (result.startsWith("1")) {
            // Success, continue to process
            String MainData = Utils.spaceSinglePipe(result.substring(2));

            mSessionManagement = new SessionManagement(getActivity());

            ArrayList<String> replyFields = new ArrayList<String>();
            // StringTokenizer skips empty tokens, so "a||b" yields two fields, not three.
            StringTokenizer stringTokenizer = new StringTokenizer(MainData, "|");
            while (stringTokenizer.hasMoreTokens()) {
                replyFields.add(stringTokenizer.nextToken());
            }



            ArrayList<String> firstFieldParts = new ArrayList<String>();
            // The empty check keeps get(0) from throwing when the body had no fields; the first
            // field is then split on underscores.
            StringTokenizer stringTokenizer2 = new StringTokenizer(replyFields.isEmpty() ? "" : replyFields.get(0), "_");
            while (stringTokenizer2.hasMoreElements()) {
                firstFieldParts.add((String) stringTokenizer2.nextElement());
            }
            Log.d("dealerbalance1", "the size of the array is "+replyFields.size());

            // One or two fields are accepted as a reply, and only the first is shown to the user.
            if (replyFields.size() ==1 || replyFields.size() == 2)  {
                try {



                    referMessage = replyFields.get(0);

                    spinnerLayout.setVisibility(View.GONE);
                    sendButton.setEnabled(true);
                    sendButton.setText(R.string.invite);
                    mToastDialog = new ToastDialog(getActivity(), referMessage);
                    mToastDialog.show();


                } catch (ArrayIndexOutOfBoundsException e) {
                    // This exception should not occur, but just in case we dont want the app to crash.
                    sendButton.setEnabled(true);
                    sendButton.setText(R.string.invite);
                    Log.d("Webservice", "At payment confirmation, array index out of bounds exception received.");
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();

                }
            }

            else {
                // Invalid number of values received from server
                sendButton.setEnabled(true);
                // Any other field count ends the send, and the message shows the number of fields
                // received.
                sendButton.setText(R.string.invite);
                mToastDialog = new ToastDialog(getActivity(), "Number of values received must be 21 or 22. Received = " + replyFields.size());
                mToastDialog.show();
                return;
            }



        } else {

            // A reply starting with neither 0 nor 1 is shown to the user word for word.
            sendButton.setEnabled(true);
            sendButton.setText(R.string.invite);
            mToastDialog = new ToastDialog(getActivity(), result);
            mToastDialog.show();
            return;
        }
    }


}
