/*
 * Drives the transaction history search from two places: a screen opened from the dashboard tile
 * and a fragment opened from the navigation drawer. A third test covers a refused date range. Each
 * search picks start and end dates through the real DatePickerDialog, optionally sets a phone
 * number, presses send and waits for the count and total line. The result rows are then tapped one
 * by one to check their receipt dialogs. The activity and the fragment use different view ids for
 * the same fields, which is why the search helper takes the ids as arguments.
 */
package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.vellavex.ahjenti.Constants.NavigationDrawerConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest extends AppTestSupport {

    /**
     * The month is zero-based, as in DatePickerDialog, so 0 is January and 1 is February. The wait
     * holds until the chosen date has been written into the field, so the next step does not see
     * it empty.
     */
    private static void pickDate(View dateField, int year, int month, int day) {
        dateField.performClick();
        ((DatePickerDialog) dialog()).updateDate(year, month, day);
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((EditText) dateField).length() > 0);
    }

    /** Searches January 2026, optionally for one phone number, and returns the count and total line. */
    private static String search(View screen, int startId, int endId, int phoneId, String phone) {
        pickDate(screen.findViewById(startId), 2026, 0, 1);
        pickDate(screen.findViewById(endId), 2026, 0, 31);
        ((EditText) screen.findViewById(phoneId)).setText(phone);
        screen.findViewById(R.id.send_button).performClick();
        // The total button starts with COUNT only once results have arrived; until then it reads
        // TOTAL, as the refused-range test asserts.
        waitFor(() -> text(screen, R.id.total_button).startsWith("COUNT"));
        return text(screen, R.id.total_button);
    }

    /** Taps each seeded row (Ikeja, Eko, MTN) and checks the receipt it opens. */
    private static void checkReceipts(ListView list) {
        // Each wait looks for text that only this row's receipt holds, so a dialog left over from
        // the previous tap cannot satisfy it.
        tapRow(list, 0);
        waitFor(() -> dialogMessage().contains("Meter No: 45012345678"));
        assertTrue(dialogMessage().contains("Commission: ₦30.00"));
        tapRow(list, 1);
        waitFor(() -> dialogMessage().contains("Meter No: 2400112233"));
        assertTrue(dialogMessage().contains("Amount Debited: ₦1477.50"));
        tapRow(list, 2);
        waitFor(() -> dialogMessage().contains("Recipient: 08031234567"));
        assertTrue(dialogMessage().contains("Recharge-Type: Airtime"));
    }

    @Test
    public void activityListsDateRangeWithCountTotalAndReceipts() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        dashboard.findViewById(R.id.ViewTransactions).performClick();
        Activity history = next(dashboard, TransactionHistoryActivity.class);
        View screen = history.getWindow().getDecorView();

        // With an empty phone number all three January sales are listed, and the total is shown
        // with a thousands separator and no decimals.
        assertEquals("COUNT: 3 | TOTAL: ₦4,000", search(screen, R.id.select_start_date_wrapper, R.id.select_end_date_wrapper, R.id.phone_number_wrapper, ""));
        checkReceipts(history.findViewById(R.id.txn_result_list_view));
        // Filtering on 08031234567 keeps two of the three rows, for ₦2,500 of the ₦4,000.
        assertEquals("COUNT: 2 | TOTAL: ₦2,500", search(screen, R.id.select_start_date_wrapper, R.id.select_end_date_wrapper, R.id.phone_number_wrapper, "08031234567"));
    }

    @Test
    public void fragmentFromDrawerListsRangeAndOpensReceipts() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // Menu item id 2 is the transaction history entry, as the title check below confirms. The
        // fragment's views exist only once it has been shown, hence the wait.
        drawer.getMenu().performIdentifierAction(2, 0);
        waitFor(() -> dashboard.findViewById(R.id.select_start_date) != null);
        assertEquals(NavigationDrawerConstants.TRANSACTION_HISTORY, drawer.getMenu().findItem(2).getTitle().toString());
        View screen = dashboard.findViewById(R.id.fragment_container);

        assertEquals("COUNT: 3 | TOTAL: ₦4,000", search(screen, R.id.select_start_date, R.id.select_end_date, R.id.phone_number, ""));
        checkReceipts(dashboard.findViewById(R.id.txn_result_list_view));
    }

    @Test
    public void startDateAfterEndDateIsRefused() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        dashboard.findViewById(R.id.ViewTransactions).performClick();
        Activity history = next(dashboard, TransactionHistoryActivity.class);
        // The start is 1 February (month 1) and the end is 1 January (month 0), so the range runs
        // backwards.
        pickDate(history.findViewById(R.id.select_start_date_wrapper), 2026, 1, 1);
        pickDate(history.findViewById(R.id.select_end_date_wrapper), 2026, 0, 1);
        history.findViewById(R.id.send_button).performClick();

        assertEquals("Start Date cannot be greater than End Date", ShadowToast.getTextOfLatestToast());
        // The button still reads TOTAL, showing that no result replaced it.
        assertEquals("TOTAL", text(history.getWindow().getDecorView(), R.id.total_button));
    }
}
