/*
 * Builds a top menu: a header with the agent ID, dealer username and balance, links that open the
 * dashboard, transaction history, referral and inbox screens, and a logout confirmation. Header
 * values come from static fields on IndexActivity and from SessionManagement. The unread badge
 * depends on the static MessageReceiverActivity.MESSAGE_RECEIVED flag, which this fragment clears.
 * Confirming logout runs LogoutDealerBackgroundTask, which reads the session field set in
 * onCreateView and, when the reply counts as a success, restarts at TitlePageActivity in a fresh
 * task.
 */
package com.vellavex.ahjenti;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.vellavex.ahjenti.CustomTextView.TextViewMedium;
import com.vellavex.ahjenti.Dialog.ToastDialog;
import com.vellavex.ahjenti.Utility.SessionManagement;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

public class TopMenuFragment extends Fragment {

    TextView welcomeTextView;
    TextView homeTextView;
    TextView txnHistoryTextView;
    TextView referUserTextView;
    TextView logoutTextView;
    TextView agentIDTextView;

    ImageView logoImageView;

    SessionManagement sessionManagement;

    /**
     * Captured in onCreateView so the inbox click handlers can start activities through it without
     * calling getActivity again.
     */
    public Activity mActivity;
    public ToastDialog toastDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            View root = inflater.inflate(R.layout.fragment_top_menu, container, false);

            mActivity = getActivity();

            // Must be set before any logout runs, since the background task reads the logged-in
            // dealer from it.
            sessionManagement = new SessionManagement(getActivity());
            final String dealerBalance = sessionManagement.getDealerBalanceUsingStaticVariable();


            logoImageView = root.findViewById(R.id.ahjenti_logo);
            // The logo and the Home link do the same thing: open the dashboard and finish the
            // hosting activity, so Back does not return to this screen.
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DashboardMenuActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    getActivity().finish();
                }
            });

            agentIDTextView = root.findViewById(R.id.agent_id);
            // Shows the static agent ID in brackets, for example [A1] for an ID of A1.
            agentIDTextView.setText("[" + IndexActivity.AGENT_ID + "]");

            welcomeTextView = root.findViewById(R.id.welcome_textview);
            // Shows username and balance separated by a bar, for example U | B; the balance is
            // read once above, so it does not refresh until the view is rebuilt.
            welcomeTextView.setText(IndexActivity.DEALER_USERNAME + " | " + dealerBalance);

            homeTextView = root.findViewById(R.id.GoHome);
            homeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DashboardMenuActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    getActivity().finish();
                }
            });

            txnHistoryTextView = root.findViewById(R.id.ViewTransactions);
            txnHistoryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), TransactionHistoryActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    getActivity().finish();
                }
            });

            referUserTextView = root.findViewById(R.id.ReferUser);
            // Unlike the dashboard and history links, opening the referral screen does not finish
            // the host, so Back returns here.
            referUserTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ReferActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
            });

            logoutTextView = root.findViewById(R.id.logout);
            logoutTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built as not cancelable, so the dialog closes only through Yes or No; Yes
                    // starts the network logout and No just dismisses it.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppTheme2_AlertDialogTheme);
                    alert.setMessage("Are you sure you want to exit?")
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            final LogoutDealerBackgroundTask logoutDealerBackgroundTask = new LogoutDealerBackgroundTask();
                                            logoutDealerBackgroundTask.execute();
                                        }
                                    });
                    alert.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    alert.create().show();

                }
            });

            RelativeLayout inboxRelativeLayout = root.findViewById(R.id.inbox_messages);
            inboxRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, MessagesActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
            });

            final TextViewMedium numberMessages = root.findViewById(R.id.number_unread_messages);

            // When the static flag is set, the badge shows a fixed count of 1, and the listener
            // below replaces the plain inbox listener set above.
            if (MessageReceiverActivity.MESSAGE_RECEIVED) {
                numberMessages.setVisibility(View.VISIBLE);
                numberMessages.setText("1");

                inboxRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the badge and clears the shared flag before opening the inbox, so
                        // menus built later from this flag start without the badge.
                        numberMessages.setVisibility(View.GONE);
                        MessageReceiverActivity.MESSAGE_RECEIVED = false;

                        Intent intent = new Intent(getActivity(), MessagesActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    }
                });

            }else {
                numberMessages.setVisibility(View.GONE);
            }





            return root;

        } catch (Exception ex) {
            Log.e("ContentValues", "onCreateView", ex);
            throw ex;
        }

    }

    /**
     * A non-static inner class, so it can read the fragment's sessionManagement and call
     * getActivity; it must be started from the main thread, as AsyncTask requires, and only after
     * onCreateView has set the session.
     */
    public class LogoutDealerBackgroundTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params) {

            HttpGETConnection httpGETConnection = new HttpGETConnection();

            // Runs off the main thread and hands the server's reply straight to onPostExecute.
            return httpGETConnection.logoutDealer(sessionManagement.getLoggedInDealer());
        }

        @Override
        protected void onPostExecute(String dealerLoggedOut) {
            // Any reply containing the character 1 counts as a successful logout, so both 1 and 10
            // take this branch; every other reply shows an error toast.
            if (dealerLoggedOut.contains("1")) {

                Intent intent = new Intent(getActivity(), TitlePageActivity.class);
                // NEW_TASK together with CLEAR_TASK makes the title page the root of a new task,
                // removing the logged-in screens from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                getActivity().finish();

            } else {
                new ToastDialog(getActivity(), "App was unable to log you out. Please contact Ahjenti.").show();
            }

        }
    }


}
