/*
 * Checks that the launcher screen shows its login form. When only the password is filled in, the
 * login must be refused with a toast, the button must stay enabled and no other activity may
 * start.
 */
package com.vellavex.ahjenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TitlePageActivityTest {

    @Test
    public void launcherShowsLoginFormAndRefusesEmptyUsername() {
        TitlePageActivity activity = Robolectric.buildActivity(TitlePageActivity.class).setup().get();
        TextInputLayout username = activity.findViewById(R.id.username_wrapper);
        TextInputLayout password = activity.findViewById(R.id.password_wrapper);
        assertEquals("Username", username.getHint().toString());
        // Only the password is filled, so the username field is still empty when the button is
        // clicked.
        password.getEditText().setText("secret");

        ((Button) activity.findViewById(R.id.login_button)).performClick();

        assertEquals("Please enter your username and password", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        // Null means the click started no other activity, so the screen stayed on the login form.
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
