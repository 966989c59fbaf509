package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.provider.FirebaseInitProvider;
import com.vellavex.ahjenti.Electricity.ElectricityActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.VendingService;

/**
 * Starts the vending service stand-in on a free loopback port for each test, points the app at
 * it, and plays the host's part (content providers, activity starts).
 */
public abstract class AppTestSupport {

    protected VendingService backend;

    @Before
    public void startBackend() throws Exception {
        backend = VendingService.start(0, Paths.get("stubs/seed.txt"));
        System.setProperty("ahjenti.ws.url", backend.url());
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Lets AsyncTasks finish on their threads and runs what they post to the main thread. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread until every AsyncTask started so far has delivered its result. */
    protected static void waitForTasks() {
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Waits for the activity that activity starts next, and opens it as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    protected static void type(Activity activity, int wrapperId, String text) {
        ((TextInputLayout) activity.findViewById(wrapperId)).getEditText().setText(text);
    }

    /** The first view of the given type under root, depth first. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog shown last (androidx or platform). */
    protected static android.app.Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps item i of the single-choice list of the dialog shown last. */
    protected static void chooseItem(int i) {
        ListView list = ((AlertDialog) dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
    }

    /** The message of the androidx alert dialog shown last. */
    protected static String dialogMessage() {
        TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps row i of a list, as a user's tap does. */
    protected static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in on the launcher screen and returns the dashboard it opens. */
    protected static DashboardMenuActivity login(String username, String password) {
        TitlePageActivity title = Robolectric.buildActivity(TitlePageActivity.class).setup().get();
        type(title, R.id.username_wrapper, username);
        type(title, R.id.password_wrapper, password);
        title.findViewById(R.id.login_button).performClick();
        return next(title, DashboardMenuActivity.class);
    }

    /** Picks provider i in the home tile's chooser, types a sale and taps validate. */
    protected static ElectricityActivity validateElectricity(DashboardMenuActivity dashboard, int provider, String meter, String amount) {
        dashboard.findViewById(R.id.rellay_electricity).performClick();
        chooseItem(provider);
        ElectricityActivity electricity = next(dashboard, ElectricityActivity.class);
        type(electricity, R.id.meterNumberWrapper, meter);
        type(electricity, R.id.amountWrapper, amount);
        type(electricity, R.id.phoneNoWrapper, "08031234567");
        electricity.findViewById(R.id.validate_button).performClick();
        return electricity;
    }

    /** Confirms the validated customer and waits for the purchase's receipt dialog. */
    protected static void confirmPurchase(String amount) {
        waitFor(() -> dialogMessage().contains("Amount to pay: " + amount));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogMessage().startsWith("Name: "));
    }
}
