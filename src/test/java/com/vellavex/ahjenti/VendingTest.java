/*
 * Tests the sales screens end to end: airtime and data recharge, and electricity validation
 * followed by purchase for each of four providers. The tests check confirmation text, receipts,
 * the wallet balance in the toolbar subtitle and the recorded history. Refusals are checked in two
 * ways: the screen rejecting input itself, with a toast read at once, and the service refusing,
 * with a toast awaited after the request. One test uses latches queued on the AsyncTask executor
 * so that a balance lookup runs only after the password has changed.
 */
package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.vellavex.ahjenti.Electricity.ElectricityActivity;
import com.vellavex.ahjenti.MobileRecharge.AirtimeDataActivity;
import com.vellavex.ahjenti.WebServiceConnection.HttpGETConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VendingTest extends AppTestSupport {

    /** Opens the airtime screen from the home tile and picks network i and Airtime or Data. */
    private static AirtimeDataActivity openAirtime(DashboardMenuActivity dashboard, int network, int rechargeType) {
        // The network is chosen by its list position in the dialog (0 gives "mtn" in the
        // confirmation below). It is confirmed before the Airtime or Data option, passed as a view
        // id, is tapped.
        dashboard.findViewById(R.id.rellay_airtime).performClick();
        AirtimeDataActivity airtime = next(dashboard, AirtimeDataActivity.class);
        airtime.findViewById(R.id.select_network_button).performClick();
        chooseItem(network);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        airtime.findViewById(rechargeType).performClick();
        return airtime;
    }

    @Test
    public void airtimeRechargeIsRecordedAndBalanceDropsByTheDebit() {
        AirtimeDataActivity airtime = openAirtime(login("adebayo", "pass1234"), 0, R.id.select_airtime);
        type(airtime, R.id.phoneNumberWrapper, "08031234567");
        type(airtime, R.id.amountWrapper, "500");
        airtime.findViewById(R.id.send_button).performClick();
        // The confirmation is read before it is accepted; accepting it is what starts the
        // purchase.
        assertEquals("You are about to purchase N500 Airtime for 08031234567 on mtn", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The commission on 500 is 15, so the debit is 485, and a 50000.00 wallet ends at
        // 49515.00.
        Toolbar toolbar = airtime.findViewById(R.id.toolbar);
        // 500 less the 3% commission
        waitFor(() -> "Wallet balance: 49515.00".equals(String.valueOf(toolbar.getSubtitle())));
        // After a sale, the submit button's text becomes the success message.
        assertEquals("Recharge was successful", ((Button) airtime.findViewById(R.id.send_button)).getText().toString());
        // Today's date is used as both ends of the history range, so only today's sales to this
        // number are listed.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // The reply must be exactly one row: the success code, then the amount 500.00, then
        // '+'-separated fields ending with the "MTN Airtime" name and the A01E service code.
        assertTrue(new HttpGETConnection().fetchTransactions("adebayo", "pass1234", today, today, "T1", "0.0", "0.0", "08031234567")
                .matches("1\\|500\\.00\\+.*\\+MTN Airtime\\+A01E"));
    }

    /** The colour a view shows near its top left corner, as drawn on screen. */
    private static int shownColour(View view) {
        // createBitmap throws when the width or height is zero, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    /**
     * Native graphics mode makes draw produce real pixels; without it the sampled pixels would not
     * show the button backgrounds.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlyTheChosenOfAirtimeAndDataIsHighlighted() {
        AirtimeDataActivity airtime = openAirtime(login("adebayo", "pass1234"), 0, R.id.select_data);
        View airtimeOption = airtime.findViewById(R.id.select_airtime);
        View dataOption = airtime.findViewById(R.id.select_data);
        // The unselected option is expected to show the primary colour, and the selected one the
        // top left pixel colour of my_button_bg.
        int plain = airtime.getResources().getColor(R.color.colorPrimary);
        int chosen = BitmapFactory.decodeResource(airtime.getResources(), R.drawable.my_button_bg).getPixel(0, 0);

        assertEquals(chosen, shownColour(dataOption));
        assertEquals(plain, shownColour(airtimeOption));
        // Tapping Airtime must move the highlight, so Airtime takes the chosen colour and Data
        // goes back to plain.
        airtimeOption.performClick();
        assertEquals(chosen, shownColour(airtimeOption));
        assertEquals(plain, shownColour(dataOption));
    }

    @Test
    public void phoneNumberNotStarting07To09IsRefused() {
        AirtimeDataActivity airtime = openAirtime(login("adebayo", "pass1234"), 0, R.id.select_airtime);
        type(airtime, R.id.phoneNumberWrapper, "06031234567");
        type(airtime, R.id.amountWrapper, "500");
        airtime.findViewById(R.id.send_button).performClick();

        // A number starting 06 is outside 07 to 09. The toast is read straight after the click
        // with no wait, so the screen itself must refuse the number, and the button must stay
        // enabled.
        assertEquals("The phone number entered is not valid!", ShadowToast.getTextOfLatestToast());
        assertTrue(airtime.findViewById(R.id.send_button).isEnabled());
    }

    /** Funke Adeyemi's address holds '#' and '&', which the Ikeja purchase request carries as part of the value. */
    @Test
    public void electricityIsValidatedConfirmedAndBoughtForEveryProvider() {
        // The four arrays are indexed by provider position 0 to 3. Units "N/A" marks providers 1
        // and 3, for which no 20-digit token is expected.
        String[] meters = {"45012345678", "0107654321", "0123456789012", "0198765432109"};
        String[] names = {"Tunde Bakare", "Funke Adeyemi", "Emeka Obi", "Grace Nwosu"};
        String[] units = {"40.98", "N/A", "35.71", "N/A"};
        // Each purchase lowers the wallet by 1970, that is 2000 less a 30 commission: 50000 − 1970
        // = 48030, then 46060, 44090 and 42120. The balance therefore carries over even though
        // every round logs in again.
        String[] balances = {"48030.00", "46060.00", "44090.00", "42120.00"};
        for (int provider = 0; provider < 4; provider++) {
            ElectricityActivity electricity = validateElectricity(login("adebayo", "pass1234"), provider, meters[provider], "2000");
            confirmPurchase("2000");
            String receipt = dialogMessage();
            // The receipt text is the assertion message, so a failure prints it.
            assertTrue(receipt, receipt.contains("Name: " + names[provider]) && receipt.contains("Amount: 2000.00")
                    && receipt.contains("Unit: " + units[provider]));
            // provider % 2 == 0 selects providers 0 and 2 as the ones whose receipt must carry a
            // 20-digit token line.
            assertEquals(receipt, provider % 2 == 0, receipt.matches("(?s).*Token: \\d{20}\n.*"));
            Toolbar toolbar = electricity.findViewById(R.id.toolbar);
            String balance = "Wallet balance: " + balances[provider];
            waitFor(() -> balance.equals(String.valueOf(toolbar.getSubtitle())));
        }
    }

    /** Queues a task that holds back the AsyncTasks queued after it until the returned latch opens. */
    private static CountDownLatch holdBackgroundTasks() {
        // gate.await blocks the AsyncTask worker thread. execute runs tasks one at a time in queue
        // order, so every task queued later waits behind this one until countDown.
        CountDownLatch gate = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // An interrupt fails the test rather than letting the held queue run on.
                    throw new AssertionError(e);
                }
                return null;
            }
        }.execute();
        return gate;
    }

    @Test
    public void refusedBalanceLookupAfterAPurchaseLeavesTheBalanceShown() {
        // Order matters here: the purchase is held while the second gate is queued, so that gate
        // sits between the purchase and the balance lookup queued after it.
        ElectricityActivity electricity = validateElectricity(login("adebayo", "pass1234"), 0, "45012345678", "2000");
        waitFor(() -> dialogMessage().contains("Amount to pay: 2000"));
        CountDownLatch purchaseGate = holdBackgroundTasks();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Idling the main looper runs the click's posted work now, so whatever it queues lands
        // ahead of balanceGate's task.
        shadowOf(Looper.getMainLooper()).idle();
        // the balance lookup that the purchase starts waits here until the password has changed
        CountDownLatch balanceGate = holdBackgroundTasks();
        purchaseGate.countDown();
        // A receipt starting with "Name: " shows that the purchase finished before the password
        // changes.
        waitFor(() -> dialogMessage().startsWith("Name: "));
        // Once the password has changed here, the held balance lookup is sent afterwards and is
        // expected to be refused.
        new HttpGETConnection().ChangePassword("adebayo", "changed1", "T1", "0.0", "0.0");
        balanceGate.countDown();
        // Lets the released lookup finish before the assertions read its effect.
        waitForTasks();

        // After the refused lookup, both the subtitle and DEALER_BALANCE still hold 50000.00.
        assertEquals("Wallet Balance: 50000.00", String.valueOf(((Toolbar) electricity.findViewById(R.id.toolbar)).getSubtitle()));
        assertEquals("50000.00", IndexActivity.DEALER_BALANCE);
    }

    @Test
    public void unknownMeterIsRefusedWithTheServiceMessage() {
        ElectricityActivity electricity = validateElectricity(login("adebayo", "pass1234"), 0, "45000000000", "2000");

        // The refusal text is awaited because it arrives only after the validation request.
        waitFor(() -> "No customer found with meter or account number 45000000000".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(electricity.findViewById(R.id.validate_button).isEnabled());
        // The dialog message is expected to be empty, meaning no confirmation opened for the
        // unknown meter.
        assertEquals("", dialogMessage());
    }

    @Test
    public void serviceRefusalsAreShownAndTheFormsStayUsable() {
        // This dealer's wallet holds 1500.00, as the refusal text below states. A 5000 data
        // recharge on the third network is therefore refused, and the button returns to SUBMIT,
        // still enabled.
        DashboardMenuActivity dashboard = login("chioma", "chioma2024");
        AirtimeDataActivity airtime = openAirtime(dashboard, 2, R.id.select_data);
        type(airtime, R.id.phoneNumberWrapper, "09031234567");
        type(airtime, R.id.amountWrapper, "5000");
        airtime.findViewById(R.id.send_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Insufficient wallet balance. Your balance is N1500.00".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(airtime.findViewById(R.id.send_button).isEnabled());
        assertEquals("SUBMIT", ((Button) airtime.findViewById(R.id.send_button)).getText().toString());

        // 900 is below the 1000.00 minimum that the refusal names for this customer, so validation
        // fails and the button text goes back to VALIDATE.
        ElectricityActivity electricity = validateElectricity(dashboard, 3, "0198765432109", "900");
        waitFor(() -> "The minimum amount for this customer is N1000.00".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VALIDATE", ((Button) electricity.findViewById(R.id.validate_button)).getText().toString());
    }
}
