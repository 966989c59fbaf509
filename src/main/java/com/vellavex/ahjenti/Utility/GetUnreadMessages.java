package com.vellavex.ahjenti.Utility;

import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

public class GetUnreadMessages {

    /**
     * Asks the service for the dealer's unread message count off the main thread and keeps it in
     * IndexActivity.UNREAD_MESSAGES_COUNT.
     */
    public static void ReturnCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String count = new HttpGETConnection().GetUnreadMessagesCount(IndexActivity.DEALER_USERNAME);
                if (count.matches("\\d+")) {
                    IndexActivity.UNREAD_MESSAGES_COUNT = count;
                }
            }
        }).start();
    }
}
