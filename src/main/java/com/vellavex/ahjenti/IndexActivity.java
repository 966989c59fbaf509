package com.vellavex.ahjenti;

/**
 * The logged-in dealer's session, filled by TitlePageActivity from the login reply and read by
 * every screen and web service call.
 */
public class IndexActivity {

    public static String DEALER_USERNAME;
    public static String DEALER_PASSWORD;
    public static String DEALER_FULLNAME;
    public static String DEALER_EMAIL;
    public static String DATE_CREATED;
    public static String AGENT_ID;
    public static String AGENT_USERNAME;
    public static String APP_VERSION;
    public static String IMAGE_LINK;
    public static String DEALER_BALANCE;
    public static String UNREAD_MESSAGES_COUNT = "0";
}
