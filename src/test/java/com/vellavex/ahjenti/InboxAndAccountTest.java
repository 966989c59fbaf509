/*
 * Drives the dashboard under Robolectric through its inbox, invite, profile, password-change and
 * push-message flows. Each flow starts from a login with a seeded account. The inbox and invite
 * screens are reached twice: once as a separate activity from the top menu, and once as a fragment
 * picked from the navigation drawer. The private helpers share one pattern: act on a view, wait
 * for the asynchronous reply, then read either the next started activity or the fragment
 * container. Some checks read the static unread count on IndexActivity, which opening messages
 * changes as a side effect.
 */
package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InboxAndAccountTest extends AppTestSupport {

    /** Drawer items in the order DrawerUtil adds them: 1 Home, 2 History, 3 Invite, 4 Inbox, 5 Profile. */
    private static View openFromDrawer(DashboardMenuActivity dashboard, int item) {
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The condition is already true, so this call only lets waitFor run its first pass; it
        // sits here so the fragment chosen from the drawer is in place before the container is
        // read.
        waitFor(() -> true);
        // Returning the container lets callers search only the views of the fragment just shown,
        // not the whole activity.
        return dashboard.findViewById(R.id.fragment_container);
    }

    /** Checks that the list marks only the given row unread, also in a recycled unread row, then taps that row. */
    private static void checkInboxAndOpen(ListView list, int unreadRow, int readRow) {
        // The list fills asynchronously, so the test waits for an adapter with all three of the
        // account's messages before looking at any row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Passing no convertView makes the adapter inflate a fresh row, so the unread colour is
        // set from scratch here.
        View unread = list.getAdapter().getView(unreadRow, null, list);
        // Unread subjects carry this opaque colour as a ColorDrawable background; the cast fails
        // if the adapter marks them any other way.
        assertEquals(0xFFDDDDDD, ((ColorDrawable) unread.findViewById(R.id.subject).getBackground()).getColor());
        // Handing the unread row back as convertView checks that the adapter clears the background
        // on reuse; without that reset, a recycled row would still look unread when it shows a
        // read message.
        assertEquals(null, list.getAdapter().getView(readRow, unread, list).findViewById(R.id.subject).getBackground());
        tapRow(list, unreadRow);
    }

    /** Waits for the single message of an inbox list, opens it and returns its text. */
    private static String openOnlyMessage(Activity host, ListView list) {
        // This inbox holds exactly one message, so a count of 1 means the list has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        // The tap starts SingleMessageActivity from the host, and the message body is read from
        // that new activity's window.
        return text(next(host, SingleMessageActivity.class).getWindow().getDecorView(), R.id.message);
    }

    @Test
    public void emptyInboxSaysSoAndAMessageWithoutSubjectIsListedAndOpened() {
        // This account has an empty inbox, so the flow below must end in a toast rather than a
        // list.
        DashboardMenuActivity empty = login("chioma", "chioma2024");
        empty.findViewById(R.id.inbox_messages).performClick();
        next(empty, MessagesActivity.class);
        // The toast text is compared exactly, trailing space included.
        waitFor(() -> "No message available. Thanks. ".equals(ShadowToast.getTextOfLatestToast()));

        // The second account has one message without a subject, and it must still be listed and
        // open.
        DashboardMenuActivity dashboard = login("tayo", "tayo2025");
        dashboard.findViewById(R.id.inbox_messages).performClick();
        Activity inbox = next(dashboard, MessagesActivity.class);
        // The activity path: the list lives in MessagesActivity, which is also the host that
        // starts the message screen.
        assertEquals("Your statement for November is ready.", openOnlyMessage(inbox, inbox.findViewById(R.id.payment_result_list_view)));
        // Drawer item 4 is Inbox, so the same message is checked again through the fragment.
        View fragment = openFromDrawer(dashboard, 4);
        // Here the dashboard hosts the fragment, so the message activity is looked for as started
        // by the dashboard.
        assertEquals("Your statement for November is ready.", openOnlyMessage(dashboard, fragment.findViewById(R.id.payment_result_list_view)));
    }

    @Test
    public void inboxListsMessagesAndOpensOneThatThenCountsAsRead() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        dashboard.findViewById(R.id.inbox_messages).performClick();
        Activity inbox = next(dashboard, MessagesActivity.class);
        // On first load, row 0 is unread and row 1 is read.
        checkInboxAndOpen(inbox.findViewById(R.id.payment_result_list_view), 0, 1);
        // The single-message screen shows the subject, timestamp and body of the row that was
        // tapped.
        View message = next(inbox, SingleMessageActivity.class).getWindow().getDecorView();
        assertEquals("Welcome to Ahjenti", text(message, R.id.subject));
        assertEquals("2026-12-01 09:00", text(message, R.id.timestamp));
        assertTrue(text(message, R.id.message).startsWith("Welcome on board."));

        View fragment = openFromDrawer(dashboard, 4);
        // In the fragment list, row 0 is now read and row 2 is the one still unread, which shows
        // that opening row 0 above marked it read.
        checkInboxAndOpen(fragment.findViewById(R.id.payment_result_list_view), 2, 0);
        // After the first message was opened, one unread message is left in the shared static
        // count.
        assertEquals("1", IndexActivity.UNREAD_MESSAGES_COUNT);
        assertEquals("Weekend promo", text(next(dashboard, SingleMessageActivity.class).getWindow().getDecorView(), R.id.subject));
        // Opening the second message brings the count to zero only once the asynchronous update
        // lands, so the test waits for it instead of asserting at once.
        waitFor(() -> "0".equals(IndexActivity.UNREAD_MESSAGES_COUNT));
    }

    /** Types a friend's name and email on an invite screen and taps send. */
    private static void invite(Activity host, String name, String email) {
        // The wrappers are the input fields the invite screen reads its name and email from.
        type(host, R.id.refer_nameWrapper, name);
        type(host, R.id.refer_emailWrapper, email);
        // Sending validates the entries first; valid entries then raise a confirmation dialog.
        host.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void inviteIsSentFromTopMenuAndDrawerAndBadEntriesAreRefused() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        // The top-menu invite entry opens ReferActivity, the activity form of the invite screen.
        dashboard.findViewById(R.id.ReferUser).performClick();
        ReferActivity refer = next(dashboard, ReferActivity.class);
        // An address without a dot in its domain part is refused with a toast before any dialog
        // appears.
        invite(refer, "Bola", "bola@mail");
        assertEquals("This email address is not valid, please confirm and try again.", ShadowToast.getTextOfLatestToast());
        invite(refer, "Bola", "bola@mail.com");
        // Confirming the dialog sends the invitation.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The activity shows success by making a layout visible once the reply arrives.
        waitFor(() -> refer.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
        assertEquals("Your invitation has been sent to Bola at bola@mail.com", text(refer.getWindow().getDecorView(), R.id.successText));

        // Drawer item 3 is Invite; its fragment views sit in the dashboard's view tree, so the
        // dashboard is passed as host.
        openFromDrawer(dashboard, 3);
        // A one-letter name is refused even though the email is valid.
        invite(dashboard, "B", "kemi@mail.com");
        assertEquals("Kindly provide a name to address your friend as", ShadowToast.getTextOfLatestToast());
        invite(dashboard, "Kemi", "kemi@mail.com");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The fragment reports success with a toast, where the activity uses its success layout.
        waitFor(() -> "Your invitation has been sent to Kemi at kemi@mail.com".equals(ShadowToast.getTextOfLatestToast()));
        // The send button is enabled again after the reply, so a further invite can be sent.
        assertTrue(dashboard.findViewById(R.id.send_button).isEnabled());

        // a reply that comes back after the screen was left is dropped
        invite(dashboard, "Tola", "tola@mail.com");
        // This invite is confirmed, but its reply only arrives after the drawer has switched to
        // Home.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(1, 0);
        // Running the pending transaction removes the invite fragment at once, before the reply is
        // handled.
        dashboard.getSupportFragmentManager().executePendingTransactions();
        // Lets the outstanding request finish, so its reply arrives while the invite fragment is
        // gone.
        waitForTasks();
        // The latest toast is still the previous invite's, which proves the late reply showed
        // nothing.
        assertEquals("Your invitation has been sent to Kemi at kemi@mail.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsTheLoggedInDealer() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        // Drawer item 5 is Profile.
        View profile = openFromDrawer(dashboard, 5);

        // Each profile field is filled from the logged-in account's record.
        assertEquals("Adebayo Okafor", text(profile, R.id.full_name));
        assertEquals("2024-03-11", text(profile, R.id.date_created));
        assertEquals("adebayo@ahjenti.example", text(profile, R.id.email));
        assertEquals("AG1001", text(profile, R.id.agentId));
        // The version shown is the app's version name.
        assertEquals("1.0.0", text(profile, R.id.app_version));
    }

    @Test
    public void changedPasswordWorksAfterLoggingOutAndTheOldOneIsRefused() {
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        dashboard.findViewById(R.id.rellay_user_settings).performClick();
        // The first entry of the settings chooser opens the password screen.
        chooseItem(0);
        ChangePasswordActivity change = next(dashboard, ChangePasswordActivity.class);
        // Tapping with both fields empty is refused before any request is made.
        change.findViewById(R.id.change_password_button).performClick();
        assertEquals("Please enter and confirm your new password", ShadowToast.getTextOfLatestToast());
        type(change, R.id.new_password_wrapper, "newpass99");
        type(change, R.id.confirm_password_wrapper, "newpass98");
        change.findViewById(R.id.change_password_button).performClick();
        // Two differing entries are refused locally with this toast.
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        type(change, R.id.confirm_password_wrapper, "newpass99");
        change.findViewById(R.id.change_password_button).performClick();
        // On success the screen finishes itself, so the test waits for that rather than for a
        // toast.
        waitFor(change::isFinishing);
        assertEquals("Your password has been changed successfully", ShadowToast.getTextOfLatestToast());

        // Logging out and confirming returns to the title screen, where the old password is tried.
        dashboard.findViewById(R.id.logout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TitlePageActivity title = next(dashboard, TitlePageActivity.class);
        type(title, R.id.username_wrapper, "adebayo");
        type(title, R.id.password_wrapper, "pass1234");
        title.findViewById(R.id.login_button).performClick();
        // The old password is now refused by the service.
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password through the same helper the other tests use must reach
        // the dashboard.
        login("adebayo", "newpass99");
    }

    @Test
    public void pushMessagePostsNotificationThatOpensTheMessageAndShowsTheBadge() {
        Bundle data = new Bundle();
        // The keys follow the data layout that RemoteMessage reads from a Bundle; the body later
        // shows up as the notification text, while Description and Date are the app's own fields.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "Airtime bonus");
        data.putString("Description", "Sell N10000 of airtime today for a bonus.");
        data.putString("Date", "2026-12-18 10:00");
        // The service is only created, not bound, and onMessageReceived is called on it directly,
        // as a delivered push would call it.
        MessageReceiverActivity service = Robolectric.buildService(MessageReceiverActivity.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Airtime bonus", shadowOf(notification).getContentText().toString());
        // The notification's PendingIntent keeps the intent it will launch; the first saved intent
        // must target SingleMessageActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(SingleMessageActivity.class.getName(), open.getComponent().getClassName());
        // Starting that activity with the saved intent shows the pushed description as the message
        // body.
        SingleMessageActivity message = Robolectric.buildActivity(SingleMessageActivity.class, open).setup().get();
        assertEquals("Sell N10000 of airtime today for a bonus.", text(message.getWindow().getDecorView(), R.id.message));

        // The same bundle is sent again with only the description changed.
        data.putString("Description", "Data bonus ends at midnight.");
        service.onMessageReceived(new RemoteMessage(data));
        // The entry at index 0 must now carry the newer description in its intent's message extra.
        Notification second = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Data bonus ends at midnight.", shadowOf(second.contentIntent).getSavedIntents()[0].getStringExtra("message"));

        // Logging in after the push shows an unread badge counting the one pushed message.
        DashboardMenuActivity dashboard = login("adebayo", "pass1234");
        View badge = dashboard.findViewById(R.id.number_unread_messages);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", text(dashboard.getWindow().getDecorView(), R.id.number_unread_messages));
    }
}
