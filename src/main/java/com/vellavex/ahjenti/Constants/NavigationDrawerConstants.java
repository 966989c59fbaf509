/*
 * Holds the fixed display labels for the navigation drawer entries as public string constants,
 * read without creating an instance.
 */
package com.vellavex.ahjenti.Constants;

public class NavigationDrawerConstants {

    // The navigation_drawer items are specified here.
    public static final String TRANSACTION_HISTORY = "Transaction History";
    public static final String INVITE = "Invite a friend";
    public static final String HOME = "Home";
    public static final String INBOX = "Inbox";
    public static final String PROFILE = "Profile";

}
