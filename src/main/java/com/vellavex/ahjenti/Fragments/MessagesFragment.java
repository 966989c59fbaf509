/*
 * Shows the dealer's inbox as a list and opens a single message when a row is tapped. onCreateView
 * sets up the toolbar, the drawer, the list and pull-to-refresh, then starts
 * getMessagesBackgroundTask. That task's onPostExecute passes the raw server reply to
 * processReturningString, which fills messagesArrayList and the shared unread count before the
 * list adapter is rebuilt. A tap shows the loader and runs getMessagesByIDBackgroundTask, whose
 * reply goes through processReturningStringForSingleMessage and ends in SingleMessageActivity.
 * Both replies are plain strings whose first character is a status code, "0" for error or "1" for
 * success, followed by one separator character.
 */
package com.vellavex.ahjenti.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellavex.ahjenti.Adapters.MessageAdapter;
import com.vellavex.ahjenti.Dialog.Messages;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.SingleMessageActivity;
import com.vellavex.ahjenti.Utility.DrawerUtil;
import com.vellavex.ahjenti.Utility.GetUnreadMessages;
import com.vellavex.ahjenti.Utility.Utils;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class MessagesFragment extends Fragment {

    /**
     * The list and loader views are looked up once in onCreateView; the task callbacks use them
     * later, only after their isAdded check passes.
     */
    private ListView messagesListView;
    private Group loaderGroup;
    private ToastDialog mToastDialog;
    /**
     * Replaced only when processReturningString parses a success reply, so it stays null until the
     * first successful load and otherwise holds the last list parsed.
     */
    private ArrayList<Messages> messagesArrayList;
    private View view;

    public MessagesFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_messages, container, false);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle("Inbox Messages");

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        DrawerUtil.getDrawer(getActivity(), toolbar);

        messagesListView = view.findViewById(R.id.payment_result_list_view);

        loaderGroup = view.findViewById(R.id.group_loader);


        // Runs on every view creation, so coming back to this fragment fetches the inbox again.
        new getMessagesBackgroundTask().execute();


        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSpinner(true);
                // The adapter hands back Messages objects, so the tapped row's id can be read
                // straight from it.
                Messages msg = (Messages) parent.getItemAtPosition(position);
                String messageID = msg.messageID;
                Log.d("drawer", "the messageID is " + messageID);

                // The loader shown above is hidden again in this task's onPostExecute.
                new getMessagesByIDBackgroundTask().execute(messageID);
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh indicator is dismissed at once rather than when the request
                        // finishes; the list itself changes later, when the task's onPostExecute
                        // runs.
                        new getMessagesBackgroundTask().execute();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        return view;

    }

    /**
     * Switches the loader group between VISIBLE and GONE; GONE also gives its space back to the
     * layout.
     */
    public void showSpinner(boolean show) {
        if (show) {
            loaderGroup.setVisibility(View.VISIBLE);
        }
        else {
            loaderGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the whole inbox off the main thread with the logged-in dealer's credentials and a
     * fresh transaction number, then binds the parsed list on the main thread.
     */
    private class getMessagesBackgroundTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... strings) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            String transcNumber = Utils.generateTransactionNumber1();
            return httpGETConnection.getDealerMessages(IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transcNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            // processReturningString has to run before the null check below, because that call is
            // where messagesArrayList gets set.
            showSpinner(false);
            processReturningString(result);

            // A null list means no success reply has been parsed yet in this fragment's life.
            if (messagesArrayList != null) {
                MessageAdapter adapter = new MessageAdapter(messagesArrayList, getActivity());

                messagesListView.setAdapter(adapter);

                messagesListView.setVisibility(View.VISIBLE);
            }

            else {
                mToastDialog = new ToastDialog(getActivity(), "No messages available");
                mToastDialog.show();
            }

        }
    }

    /**
     * Fetches one message by the id passed as the first execute argument; the reply is parsed on
     * the main thread in onPostExecute.
     */
    private class getMessagesByIDBackgroundTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... strings) {
            HttpGETConnection httpGETConnection = new HttpGETConnection();

            String msgId = strings[0];
            String transcNumber = Utils.generateTransactionNumber1();
            return httpGETConnection.getMessageByID(msgId, IndexActivity.DEALER_USERNAME, IndexActivity.DEALER_PASSWORD, transcNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            // the fragment may have left the screen while the request ran
            if (!isAdded()) {
                return;
            }
            showSpinner(false);
            processReturningStringForSingleMessage(result);

        }
    }

    /**
     * Turns a single-message reply into an activity launch. For "1" replies the text after the
     * two-character prefix is split on "|" into STATUS, SUBJECT, MESSAGE and TIMESTAMP, and index
     * 0 is skipped.
     */
    private void processReturningStringForSingleMessage(String result) {

        // For "0" replies, everything after the status character and its separator is shown as the
        // error text.
        if (result.startsWith("0")) {
            //error: show the server's message
            String real_response = result.substring(2);
            mToastDialog = new ToastDialog(getActivity(), real_response);
            mToastDialog.show();
        }

        else if (result.startsWith("1")) {
            // Called for every "1" reply, before the body length is checked.
            GetUnreadMessages.ReturnCount();
            //valid
            if (result.length() < 10) {
                // Replies shorter than ten characters are treated as having no body and never
                // reach the split.
                mToastDialog = new ToastDialog(getActivity(), "No message body. Thanks. ");
                mToastDialog.show();
            }

            else {
                String real_response = result.substring(2);
                // split keeps an empty field, so an empty subject or body leaves the rest in place
                ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(real_response.split("\\|", -1)));

                //STATUS|SUBJECT|MESSAGE|TIMESTAMP
                String subject = arrayList.get(1);
                String message = arrayList.get(2);
                String timestamp = arrayList.get(3);
                // The literal "\\/" is a backslash followed by a slash, so an escaped "a\/b"
                // becomes "a/b".
                timestamp = timestamp.replace("\\/", "/");

                Log.d("drawer", "the subject 1 is " + subject);
                Log.d("drawer", "the message is " + message);
                Log.d("drawer", "the timestamp 1 is " + timestamp);


                // The parsed fields travel to SingleMessageActivity as string extras; the
                // messageID extra is always the empty string here.
                Intent singleMsgIntent = new Intent(getActivity(), SingleMessageActivity.class);
                singleMsgIntent.putExtra("subject", subject);
                singleMsgIntent.putExtra("message", message);
                singleMsgIntent.putExtra("timestamp", timestamp);
                singleMsgIntent.putExtra("messageID", "");
                startActivity(singleMsgIntent);
                // Placed right after startActivity so the custom open and close animations apply
                // to this transition.
                getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

            }
        }

        else {
            // Any reply that starts with neither "0" nor "1" lands here.
            mToastDialog = new ToastDialog(getActivity(), "An invalid data was returned from server. Please contact Brightfield.");
            mToastDialog.show();

        }
    }

    /**
     * Parses the inbox reply. After the two-character prefix, rows are separated by "|" and the
     * fields inside a row by "^", in the order messageid^title^date_sent^status. For example, with
     * any separator character, "1:12^Hi^d1^unread|13^Re^d2^read" gives two Messages and an unread
     * count of 1.
     */
    private void processReturningString(String result) {

        ArrayList<Messages> messagesList = new ArrayList<>();
        if (result.startsWith("0")) {
            //error: show the server's message
            String real_response = result.substring(2);
            mToastDialog = new ToastDialog(getActivity(), real_response);
            mToastDialog.show();
        }

        else if (result.startsWith("1")) {
            //valid
            if (result.length() < 3) {
                // A bare "1" plus its separator, length 2, is read as an empty inbox.
                mToastDialog = new ToastDialog(getActivity(), "No message available. Thanks. ");
                mToastDialog.show();
            }

            else {
                String real_response = result.substring(2);
                // StringTokenizer skips empty tokens, so "a||b" yields just two rows.
                StringTokenizer stringTokenizer = new StringTokenizer(real_response,"|");
                ArrayList<String> arrayList = new ArrayList<>();
                int unreadMessagesCount = 0;


                while (stringTokenizer.hasMoreElements()) {
                    arrayList.add((String)stringTokenizer.nextElement());

                }

                for(String row : arrayList) {
                    Log.d("history", "entire row ->" + row);
                    // split keeps an empty field, so an empty title or date leaves the rest in place
                    ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(row.split("\\^", -1)));

                    //messageid^title^date_sent^status
                    String messageID = fieldsList.get(0);
                    String title = fieldsList.get(1);
                    String date_sent = fieldsList.get(2);
                    String status = fieldsList.get(3);
                    // Only the exact lowercase "unread" is counted; any other status counts as
                    // read.
                    if (status.equals("unread")) {
                        unreadMessagesCount++;
                    }

                    // The fourth constructor argument is always the empty string in this list.
                    messagesList.add(new Messages(messageID, title, date_sent,"", status));


                }

                // The count is stored as a string in a static field on IndexActivity, where other
                // screens can read it.
                IndexActivity.UNREAD_MESSAGES_COUNT = String.valueOf(unreadMessagesCount);
                // Assigned only after every row is parsed; a row with fewer than four "^" fields
                // makes get throw before this line, leaving the old list in place.
                messagesArrayList = messagesList;
                Log.d("drawer", "the size of the message list is " + messagesArrayList.size());

            }
        }

        else {
            mToastDialog = new ToastDialog(getActivity(), "An invalid data was returned from server. Please contact Brightfield.");
            mToastDialog.show();

        }
    }
}
