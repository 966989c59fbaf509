/*
 * Shows a dealer's messages fetched from a web service and opens a single message in full when it
 * is tapped. onCreate starts a background fetch, and processReturningString parses its reply into
 * messagesArrayList, which is bound to the ListView through a new MessageAdapter. Tapping a row
 * shows the spinner and fetches that message by ID; processReturningStringForSingleMessage parses
 * the reply and launches SingleMessageActivity with subject, body and timestamp extras. Both
 * replies use the same framing: a leading "0" means an error whose text starts at index 2, a
 * leading "1" means success with a pipe-separated payload, and anything else shows a generic error
 * dialog. Pull-to-refresh repeats the list fetch, and the dealer credentials come from static
 * fields on IndexActivity.
 */
package com.vellavex.ahjenti;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellavex.ahjenti.Adapters.MessageAdapter;
import com.vellavex.ahjenti.Dialog.Messages;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class MessagesActivity extends AppCompatActivity {
    private ArrayList<Messages> messagesArrayList;
    private ListView messagesListView;
    /**
     * Holds the last value passed to showSpinner.
     */
    private boolean mDataSending = false;
    public LinearLayout mSendingDetailsSpinner;
    private ToastDialog mToastDialog;
    public TextView spinnerText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        messagesListView = findViewById(R.id.payment_result_list_view);
        mSendingDetailsSpinner = findViewById(R.id.register_sending_to_server);
        // Fetch data from server
        new getMessagesBackgroundTask().execute();
        spinnerText = findViewById(R.id.spinner_text);

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner shown here is hidden again in
                // getMessagesByIDBackgroundTask.onPostExecute.
                spinnerText.setText("Downloading messages. Please wait...");
                showSpinner(true);
                // The cast requires the adapter's items to be Messages objects; a different item
                // type would throw ClassCastException.
                Messages messages = (Messages) adapterView.getItemAtPosition(i);
                String messageID = messages.messageID;

                Log.d("drawer", "the messageID is "+messageID);
                new getMessagesByIDBackgroundTask().execute(messageID);
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getMessagesBackgroundTask getMessages = new getMessagesBackgroundTask();
                        getMessages.execute();
                        // The refresh indicator is turned off at once rather than when the fetch
                        // ends, and the list changes only when onPostExecute runs.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    public void showSpinner(boolean value) {
        if (value) {
            mSendingDetailsSpinner.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the spinner from the layout entirely instead of leaving an empty gap.
            mSendingDetailsSpinner.setVisibility(View.GONE);
        }
        mDataSending = value;
    }

    private class getMessagesBackgroundTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            // All your networking logic
            // should be here
            HttpGETConnection httpGETConnection = new HttpGETConnection();
            // A fresh transaction number is generated for every request, including each refresh.
            String transNum = Utils.generateTransactionNumber1();
            return httpGETConnection.getDealerMessages(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transNum);

        }

        @Override
        protected void onPostExecute(String response) {
            // Some local work UI related using response from doInBackground()
            showSpinner(false);
            // messagesArrayList is replaced only by a successful parse, so after an error reply
            // the previous list is bound again, and it is still null if no load has ever
            // succeeded.
            processReturningString(response);

            if (messagesArrayList != null) {
                // A new adapter is built for every load, so a refresh rebuilds the whole list
                // instead of merging rows.
                MessageAdapter messageAdapter = new MessageAdapter(messagesArrayList, MessagesActivity.this);
                messagesListView.setAdapter(messageAdapter);
                messagesListView.setVisibility(View.VISIBLE);
            } else {
                spinnerText.setText("No messages available.");
            }
        }
    }

    private class getMessagesByIDBackgroundTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            // All your networking logic
            // should be here
            HttpGETConnection httpGETConnection = new HttpGETConnection();
            // The message ID is the single argument passed to execute() from the item-click
            // handler.
            String messageID = strings[0];
            String transNum = Utils.generateTransactionNumber1();
            return httpGETConnection.getMessageByID(messageID, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transNum);

        }

        @Override
        protected void onPostExecute(String response) {
            // Some local work UI related using response from doInBackground()
            showSpinner(false);
            processReturningStringForSingleMessage(response);
        }
    }
    
    private void processReturningStringForSingleMessage(String response) {

            // substring(2) removes the status digit and the character after it, leaving only the
            // server's error text for the dialog.
            if (response.startsWith("0")) {
                response = response.substring(2);
                mToastDialog = new ToastDialog(this, response);
                mToastDialog.show();
            } else if (response.startsWith("1")) {

                // Any success reply shorter than 10 characters is treated as having no message
                // body and never reaches the parser.
                if (response.length() < 10) {
                    mToastDialog = new ToastDialog(this, "No message body. Thanks. ");
                    mToastDialog.show();
                } else {
                    response = response.substring(2);
                    // split keeps an empty field, so an empty subject or body leaves the rest in place
                    ArrayList<String> mArrayList = new ArrayList<>(Arrays.asList(response.split("\\|", -1)));
                    // Fields 1 to 3 become subject, body and timestamp, field 0 is skipped, and
                    // messageID is sent as an empty string. For example, payload "12|Hi|Text|a\/b"
                    // gives subject "Hi", message "Text" and timestamp "a/b" after the escaped
                    // slash is replaced; fewer than four fields throws IndexOutOfBoundsException.
                    String messageID="", subject = mArrayList.get(1), message = mArrayList.get(2),
                            timestamp = mArrayList.get(3).replace("\\/", "/");

                    Log.d("drawer", "the subject 1 is "+ subject);
                    Log.d("drawer", "the message is "+message);
                    Log.d("drawer", "the timestamp 1 is "+timestamp);

                    // Unlike the notification intent, this one sets no CLEAR_TOP flag, so each tap
                    // stacks a new SingleMessageActivity.
                    Intent intent = new Intent(this, SingleMessageActivity.class);
                    intent.putExtra("subject", subject);
                    intent.putExtra("message", message);
                    intent.putExtra("timestamp", timestamp);
                    intent.putExtra("messageID", messageID);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }

            } else {
                mToastDialog = new ToastDialog(this, "An invalid data was returned from server. Please contact Brokerly.");
                mToastDialog.show();
            }
    }

    private void processReturningString(String response) {
        ArrayList<Messages> messages = new ArrayList<>();

            if (response.startsWith("0")) {
                response = response.substring(2);
                mToastDialog = new ToastDialog(this, response);
                mToastDialog.show();
            } else if (response.startsWith("1")) {

                // A length under 3 means nothing follows the status digit and its separator, so
                // there are no rows to parse.
                if (response.length() < 3) {
                    mToastDialog = new ToastDialog(this, "No message available. Thanks. ");
                    mToastDialog.show();
                } else {
                    response = response.substring(2);
                    // Rows are separated by "|" and fields within a row by "^". StringTokenizer
                    // drops empty tokens, so consecutive pipes produce no blank rows, unlike the
                    // split used for the fields.
                    StringTokenizer st = new StringTokenizer(response, "|");
                    ArrayList<String> mArrayList = new ArrayList<>();
                    while (st.hasMoreElements()) {
                        mArrayList.add((String) st.nextElement());
                    }
                    for (String s : mArrayList) {
                        Log.d("history", "entire row ->" + s); // MessageID^Subject^Date^Status
                        // split keeps an empty field, so an empty subject or date leaves the rest in place
                        ArrayList<String> fields = new ArrayList<>(Arrays.asList(s.split("\\^", -1)));

                        // Each row needs at least four "^" fields, or get() throws
                        // IndexOutOfBoundsException. For example, "5^Hello^Monday^Read" gives id
                        // "5", subject "Hello", date "Monday" and status "Read".
                        String messageID = fields.get(0), subject = fields.get(1), date = fields.get(2),
                                status = fields.get(3);

                        // The list reply carries no message body, so an empty string fills the
                        // fourth constructor argument.
                        messages.add(new Messages(messageID, subject, date, "", status));
                    }

                    // This is the only place messagesArrayList is assigned, and the caller's null
                    // check depends on that.
                    messagesArrayList = messages;

                    Log.d("drawer", "the size of the message list is "+messagesArrayList.size());
                }

            } else {
                mToastDialog = new ToastDialog(this, "An invalid data was returned from server. Please contact Brokerly.");
                mToastDialog.show();
            }
    }
}
