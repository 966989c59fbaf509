/*
 * Runs the login screen. A login click checks that both fields are filled, disables the button and
 * starts LoginTask. That task reads the position off the main thread, calls
 * HttpGETConnection.loginDealer and passes the reply to processReturningString on the main thread.
 * The forgot-password link goes through openResetPassword, whose dialog starts ResetPasswordTask
 * with the username and email as its parameters. The username and password fields are shared by
 * the click handler, LoginTask and processReturningString. readLocation writes mLongitude and
 * mLatitude from whichever task calls it.
 */
package com.vellavex.ahjenti;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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

/**
 * The launcher screen: the dealer logs in with username and password, or asks for a new password
 * by email. A "1" login reply fills the session and opens the dashboard.
 */
public class TitlePageActivity extends AppCompatActivity {

    /**
     * The app's version name, sent with every request after the transaction number.
     */
    public static String APP_VERSION = "";

    TextInputLayout usernameWrapper, passwordWrapper;
    Button loginButton;
    TextView forgotPasswordTextView;
    ProgressBar progressBar;
    /**
     * Set on each login click, then read by LoginTask and by processReturningString, which copies
     * them into IndexActivity.
     */
    String username = "", password = "";
    /**
     * Stay "0.0" when no position can be read, or keep the last run's values.
     */
    public String mLongitude = "0.0", mLatitude = "0.0";
    private ToastDialog mToastDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_page);
        try {
            // On NameNotFoundException, APP_VERSION keeps its previous value, which is "" on first
            // launch.
            APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        usernameWrapper = findViewById(R.id.username_wrapper);
        passwordWrapper = findViewById(R.id.password_wrapper);
        loginButton = findViewById(R.id.login_button);
        forgotPasswordTextView = findViewById(R.id.forgot_password);
        progressBar = findViewById(R.id.progress);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the username is trimmed; spaces in the password are sent as typed.
                username = usernameWrapper.getEditText().getText().toString().trim();
                password = passwordWrapper.getEditText().getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    mToastDialog = new ToastDialog(TitlePageActivity.this, "Please enter your username and password");
                    mToastDialog.show();
                    return;
                }
                // Re-enabled in LoginTask.onPostExecute, so a second login cannot start while one
                // runs.
                loginButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                new LoginTask().execute();
            }
        });

        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openResetPassword();
            }
        });
    }

    /**
     * Asks for the email address of the username typed above, then posts both to ResetPassword.
     */
    protected void openResetPassword() {
        // Read when the link is tapped, so editing the username field after the dialog opens does
        // not change what SEND posts.
        final String dealerUserName = usernameWrapper.getEditText().getText().toString().trim();
        if (dealerUserName.isEmpty()) {
            mToastDialog = new ToastDialog(this, "Please enter your username first");
            mToastDialog.show();
            return;
        }
        final EditText emailEditText = new EditText(this);
        emailEditText.setHint("Email address");
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppTheme2_AlertDialogTheme);
        alert.setTitle("Reset Password");
        alert.setMessage("A new password will be sent to the email address of " + dealerUserName);
        alert.setView(emailEditText);
        alert.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = emailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    mToastDialog = new ToastDialog(TitlePageActivity.this, "Please specify an email address");
                    mToastDialog.show();
                } else {
                    // The login button is not disabled here; only the progress bar marks the
                    // request.
                    progressBar.setVisibility(View.VISIBLE);
                    new ResetPasswordTask().execute(dealerUserName, email);
                }
            }
        });
        // A null listener just dismisses the dialog.
        alert.setNegativeButton("CANCEL", null);
        alert.show();
    }

    /**
     * Called from both tasks' doInBackground, so GPSTracker runs off the main thread. When no
     * location is available, the coordinates keep their earlier values.
     */
    private void readLocation() {
        GPSTracker gpsTracker = new GPSTracker(this);
        if (gpsTracker.canGetLocation()) {
            mLongitude = Double.toString(gpsTracker.getLongitude());
            mLatitude = Double.toString(gpsTracker.getLatitude());
        }
    }

    private class LoginTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            readLocation();
            // Each attempt sends a new transaction number along with the credentials and
            // coordinates.
            return new HttpGETConnection().loginDealer(username, password, Utils.generateTransactionNumber1(), mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            loginButton.setEnabled(true);
            processReturningString(response);
        }
    }

    private class ResetPasswordTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            readLocation();
            // strings[0] is the username and strings[1] the email, in the order execute received
            // them.
            return new HttpGETConnection().ResetPassword(strings[0], strings[1], Utils.generateTransactionNumber1(), mLongitude, mLatitude);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            // Strips only a "0|" or "1|" prefix: "1|Password sent" shows "Password sent", while
            // "Unknown user" is shown whole.
            String message = response == null || response.isEmpty() ? "Null data received from servers."
                    : response.startsWith("0|") || response.startsWith("1|") ? response.substring(2) : response;
            mToastDialog = new ToastDialog(TitlePageActivity.this, message);
            mToastDialog.show();
        }
    }

    /**
     * Login reply: "0|reason", or "1|fullName|email|dateCreated|agentId|agentUsername|imageLink|balance".
     */
    private void processReturningString(String response) {
        if (response == null || response.isEmpty()) {
            mToastDialog = new ToastDialog(this, "Null data received from servers.");
            mToastDialog.show();
        } else if (response.startsWith("0")) {
            mToastDialog = new ToastDialog(this, response.substring(2));
            mToastDialog.show();
        } else if (response.startsWith("1")) {
            ArrayList<String> fields = new ArrayList<>();
            // StringTokenizer skips empty tokens. In "1|A||B" the empty field vanishes, giving
            // only A and B, so later values shift left and the count checked below drops.
            StringTokenizer tokens = new StringTokenizer(response.substring(2), "|");
            while (tokens.hasMoreTokens()) {
                fields.add(tokens.nextToken());
            }
            // Fewer than seven values stop the login; values past the seventh are ignored.
            if (fields.size() < 7) {
                mToastDialog = new ToastDialog(this, "Number of values received must be 7. Received = " + fields.size());
                mToastDialog.show();
                return;
            }
            // The username and password come from the fields set at click time, not from the
            // reply.
            IndexActivity.DEALER_USERNAME = username;
            IndexActivity.DEALER_PASSWORD = password;
            IndexActivity.DEALER_FULLNAME = fields.get(0);
            IndexActivity.DEALER_EMAIL = fields.get(1);
            IndexActivity.DATE_CREATED = fields.get(2);
            IndexActivity.AGENT_ID = fields.get(3);
            IndexActivity.AGENT_USERNAME = fields.get(4);
            IndexActivity.IMAGE_LINK = fields.get(5);
            IndexActivity.DEALER_BALANCE = fields.get(6);
            IndexActivity.APP_VERSION = APP_VERSION;

            SessionManagement sessionManagement = new SessionManagement(this);
            // Also stored in SharedPreferences, so the dealer and balance are kept beyond the
            // static fields.
            sessionManagement.setValue(SessionManagement.LOGGED_IN_DEALER, username);
            sessionManagement.setValue(SessionManagement.DEALER_BALANCE, fields.get(6));

            startActivity(new Intent(this, DashboardMenuActivity.class));
            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            // Finishing removes the login screen, so Back from the dashboard does not return to
            // it.
            finish();
        } else {
            // A reply starting with neither "0" nor "1" is shown unchanged.
            mToastDialog = new ToastDialog(this, response);
            mToastDialog.show();
        }
    }
}
