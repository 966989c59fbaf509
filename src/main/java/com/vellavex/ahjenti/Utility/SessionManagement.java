package com.vellavex.ahjenti.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellavex.ahjenti.IndexActivity;

/**
 * Values that outlive a screen (balance, logged-in dealer, default printer), kept in the app's
 * SharedPreferences.
 */
public class SessionManagement {

    public static final String DEALER_BALANCE = "dealer_balance";
    public static final String LOGGED_IN_DEALER = "logged_in_dealer";
    public static final String DEFAULT_PRINTER = "default_printer";
    public static final String DEFAULT_PRINTER_ADDRESS = "default_printer_address";

    private final SharedPreferences preferences;

    public SessionManagement(Context context) {
        preferences = context.getSharedPreferences("ahjenti_session", Context.MODE_PRIVATE);
    }

    public void setValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The stored balance, or the static copy in IndexActivity when none is stored yet.
     */
    public String getDealerBalanceUsingStaticVariable() {
        return preferences.getString(DEALER_BALANCE, IndexActivity.DEALER_BALANCE);
    }

    public String getLoggedInDealer() {
        return preferences.getString(LOGGED_IN_DEALER, "");
    }

    /**
     * The saved printer's name, or "NONE" when no printer is saved.
     */
    public String getDefaultPrinter() {
        return preferences.getString(DEFAULT_PRINTER, "NONE");
    }

    public String getDefaultPrinterByAddress() {
        return preferences.getString(DEFAULT_PRINTER_ADDRESS, "NONE");
    }
}
