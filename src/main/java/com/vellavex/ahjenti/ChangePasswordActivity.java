/*
 * Lets the logged-in dealer set a new password. A click reads both fields and rejects empty or
 * unequal entries with a toast. Otherwise it disables the button, shows the progress bar and
 * starts ChangePasswordTask. The task reads the last known position off the main thread and sends
 * IndexActivity.DEALER_USERNAME, the new password, a transaction number and the coordinates
 * through HttpGETConnection.ChangePassword. Back on the main thread, a reply starting with "1"
 * stores the password in IndexActivity and closes the screen. The click handler must set
 * newPassword before the task runs, because the task reads that field.
 */
package com.vellavex.ahjenti;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Geolocation.GPSTracker;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

/**
 * Sets a new password for the logged-in dealer, typed twice.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    TextInputLayout newPasswordWrapper, confirmPasswordWrapper;
    Button changePasswordButton;
    ProgressBar progressBar;
    /**
     * Written by the click handler before the task starts. The task sends it and onPostExecute
     * copies it into the session, so it must not change while a task runs.
     */
    String newPassword = "";
    public String mLongitude = "0.0", mLatitude = "0.0";
    private ToastDialog mToastDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        newPasswordWrapper = findViewById(R.id.new_password_wrapper);
        confirmPasswordWrapper = findViewById(R.id.confirm_password_wrapper);
        changePasswordButton = findViewById(R.id.change_password_button);
        progressBar = findViewById(R.id.progress);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not trimmed, so leading or trailing spaces become part of the password.
                newPassword = newPasswordWrapper.getEditText().getText().toString();
                String confirmPassword = confirmPasswordWrapper.getEditText().getText().toString();
                if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
                    mToastDialog = new ToastDialog(ChangePasswordActivity.this, "Please enter and confirm your new password");
                    mToastDialog.show();
                } else if (!newPassword.equals(confirmPassword)) {
                    mToastDialog = new ToastDialog(ChangePasswordActivity.this, "The passwords do not match");
                    mToastDialog.show();
                } else {
                    // The button stays disabled until onPostExecute, so a second request cannot
                    // start while one runs.
                    changePasswordButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    new ChangePasswordTask().execute();
                }
            }
        });
    }

    private class ChangePasswordTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // When no provider is enabled or the permission is missing, mLongitude and mLatitude
            // keep "0.0" or the values of an earlier run.
            GPSTracker gpsTracker = new GPSTracker(ChangePasswordActivity.this);
            if (gpsTracker.canGetLocation()) {
                mLongitude = Double.toString(gpsTracker.getLongitude());
                mLatitude = Double.toString(gpsTracker.getLatitude());
            }
            return new HttpGETConnection().ChangePassword(IndexActivity.DEALER_USERNAME, newPassword,
                    Utils.generateTransactionNumber1(), mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            changePasswordButton.setEnabled(true);
            if (response == null || response.isEmpty()) {
                mToastDialog = new ToastDialog(ChangePasswordActivity.this, "Null data received from servers.");
            } else if (response.startsWith("1")) {
                IndexActivity.DEALER_PASSWORD = newPassword;
                // Drops the two-character prefix, so "1|Password changed" shows "Password
                // changed".
                mToastDialog = new ToastDialog(ChangePasswordActivity.this, response.substring(2));
                finish();
            } else {
                mToastDialog = new ToastDialog(ChangePasswordActivity.this, response.startsWith("0") ? response.substring(2) : response);
            }
            mToastDialog.show();
        }
    }
}
