/*
 * Wires the dashboard's navigation drawer. getDrawer looks up drawer_layout and nav_view in the
 * activity and returns without effect if either is missing. It links an ActionBarDrawerToggle to
 * the toolbar passed in and adds the ITEMS titles once to an empty menu. Its listener maps the
 * tapped title to a fragment, swaps it into fragment_container and closes the drawer. The activity
 * must be an AppCompatActivity, because the listener casts it to reach the support fragment
 * manager.
 */
package com.vellavex.ahjenti.Utility;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.vellavex.ahjenti.Constants.NavigationDrawerConstants;
import com.vellavex.ahjenti.Fragments.HomeFragment;
import com.vellavex.ahjenti.Fragments.InviteFragment;
import com.vellavex.ahjenti.Fragments.MessagesFragment;
import com.vellavex.ahjenti.Fragments.ProfileFragment;
import com.vellavex.ahjenti.Fragments.TransactionHistoryFragment;
import com.vellavex.ahjenti.R;

/**
 * The dashboard's navigation drawer. Each drawer fragment hands in the toolbar it made the action
 * bar; the drawer's toggle is tied to it, and the drawer's items swap the dashboard's fragment.
 */
public class DrawerUtil {

    /**
     * The array order is the menu order. Item i gets id i+1 and order i, so INBOX, at index 3,
     * gets id 4.
     */
    private static final String[] ITEMS = {NavigationDrawerConstants.HOME, NavigationDrawerConstants.TRANSACTION_HISTORY,
            NavigationDrawerConstants.INVITE, NavigationDrawerConstants.INBOX, NavigationDrawerConstants.PROFILE};

    public static void getDrawer(final Activity activity, Toolbar toolbar) {
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        if (drawer == null || navigationView == null) {
            return;
        }
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Replaces any listener from an earlier call, so only the newest toggle follows the
        // drawer.
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        Menu menu = navigationView.getMenu();
        // Adding only to an empty menu keeps repeated calls from duplicating items.
        if (menu.size() == 0) {
            for (int i = 0; i < ITEMS.length; i++) {
                menu.add(Menu.NONE, i + 1, i, ITEMS[i]);
            }
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The fragment is chosen by title, not by item id, so titles must equal the
                // constants exactly.
                String title = item.getTitle().toString();
                Fragment fragment;
                if (title.equals(NavigationDrawerConstants.TRANSACTION_HISTORY)) {
                    fragment = new TransactionHistoryFragment();
                } else if (title.equals(NavigationDrawerConstants.INVITE)) {
                    fragment = new InviteFragment();
                } else if (title.equals(NavigationDrawerConstants.INBOX)) {
                    fragment = new MessagesFragment();
                } else if (title.equals(NavigationDrawerConstants.PROFILE)) {
                    fragment = new ProfileFragment();
                } else {
                    // HOME and any unmatched title fall back to HomeFragment.
                    fragment = new HomeFragment();
                }
                ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment).commit();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }
}
