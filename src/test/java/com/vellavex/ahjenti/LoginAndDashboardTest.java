/*
 * Covers the login screen and the dashboard it leads to under Robolectric: a good login and what
 * the dashboard shows, a wrong password, the forgotten-password dialog, switching drawer items,
 * logging out and an unreachable service. Every check waits for the asynchronous service reply,
 * then asserts on toasts, started activities or the fragment in the container.
 */
package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.vellavex.ahjenti.Constants.NavigationDrawerConstants;
import com.vellavex.ahjenti.Fragments.HomeFragment;
import com.vellavex.ahjenti.Fragments.InviteFragment;
import com.vellavex.ahjenti.Fragments.MessagesFragment;
import com.vellavex.ahjenti.Fragments.ProfileFragment;
import com.vellavex.ahjenti.Fragments.TransactionHistoryFragment;
import com.vellavex.ahjenti.Utility.GetTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.view.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class LoginAndDashboardTest extends AppTestSupport {

    @Test
    public void goodPasswordOpensDashboardWithDealerBalanceAndGreeting() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");

        // The agent ID is shown in square brackets.
        assertEquals("[AG1001]", text(dashboard.getWindow().getDecorView(), R.id.agent_id));
        // Username and balance are joined by a bar, and the balance has two decimals.
        assertEquals("adebayo | 50000.00", text(dashboard.getWindow().getDecorView(), R.id.welcome_textview));
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        // The toolbar title is compared with a greeting computed at test time, so both use the
        // same time-of-day rule.
        assertEquals(GetTime.GetGreeting(), toolbar.getTitle().toString());
        // Home is the fragment shown first after login.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);

        // Tapping the logo starts the dashboard again.
        dashboard.findViewById(R.id.ahjenti_logo).performClick();
        next(dashboard, DashboardMenuActivity.class);
    }

    @Test
    public void wrongPasswordShowsRefusalAndStays() {
        // setup runs create, start and resume, so the login screen is ready for input.
        TitlePageActivity title = Robolectric.buildActivity(TitlePageActivity.class).setup().get();
        type(title, R.id.username_wrapper, "adebayo");
        type(title, R.id.password_wrapper, "wrong");
        title.findViewById(R.id.login_button).performClick();

        // The refusal arrives asynchronously as a toast.
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        // No activity is started, and the screen stays open for another attempt.
        assertNull(shadowOf(title).getNextStartedActivity());
        assertFalse(title.isFinishing());
    }

    @Test
    public void forgottenPasswordShowsServiceAnswer() {
        TitlePageActivity title = Robolectric.buildActivity(TitlePageActivity.class).setup().get();
        type(title, R.id.username_wrapper, "adebayo");
        // The forgot-password dialog is used together with the username already typed on the
        // screen.
        title.findViewById(R.id.forgot_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's first EditText is where the email is entered.
        EditText email = find(dialog.getWindow().getDecorView(), EditText.class);
        email.setText("nobody@ahjenti.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An email that does not belong to the typed username is refused with this service answer.
        waitFor(() -> "The username and email address do not match our records".equals(ShadowToast.getTextOfLatestToast()));

        // A second dialog is opened, since the first one was dismissed by its button.
        title.findViewById(R.id.forgot_password).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("adebayo@ahjenti.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a matching email, the success message repeats the address the new password went to.
        waitFor(() -> "A new password has been sent to adebayo@ahjenti.example".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eachDrawerItemShowsItsFragment() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // The order starts away from Home and ends on Home, so every step replaces the fragment
        // that is shown.
        String[] items = {NavigationDrawerConstants.TRANSACTION_HISTORY, NavigationDrawerConstants.INVITE,
                NavigationDrawerConstants.INBOX, NavigationDrawerConstants.PROFILE, NavigationDrawerConstants.HOME};
        // Each class lines up by index with the title at the same position in items.
        Class<?>[] fragments = {TransactionHistoryFragment.class, InviteFragment.class, MessagesFragment.class,
                ProfileFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            MenuItem item = null;
            // The drawer item is found by its title; if several items share a title, the last one
            // wins.
            for (int j = 0; j < drawer.getMenu().size(); j++) {
                if (drawer.getMenu().getItem(j).getTitle().toString().equals(items[i])) {
                    item = drawer.getMenu().getItem(j);
                }
            }
            // If no title matched, item is still null and the test fails here.
            drawer.getMenu().performIdentifierAction(item.getItemId(), 0);
            // Returns after waitFor's first pass, so the fragment switch is done before the
            // container is read.
            waitFor(() -> true);
            Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The exact class is required, so a subclass would not pass.
            assertEquals(fragments[i], shown.getClass());
        }
    }

    @Test
    public void logoutFromTopMenuReturnsToLoginScreen() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        // Logout asks for confirmation before doing anything.
        dashboard.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        next(dashboard, TitlePageActivity.class);
        // The dashboard finishes, so Back cannot return to it after logout.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void unreachableServiceIsReportedAndLoginCanBeRetried() {
        // With the test service stopped, the login request cannot be answered.
        backend.stop();
        TitlePageActivity title = Robolectric.buildActivity(TitlePageActivity.class).setup().get();
        type(title, R.id.username_wrapper, "adebayo");
        type(title, R.id.password_wrapper, "pass1234");
        title.findViewById(R.id.login_button).performClick();

        // An unreachable service is reported with this toast.
        waitFor(() -> "Null data received from servers.".equals(ShadowToast.getTextOfLatestToast()));
        // The login button is enabled again, so the user can retry.
        assertTrue(title.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(title).getNextStartedActivity());
    }
}
