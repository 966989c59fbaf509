package com.vellavex.ahjenti;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vellavex.ahjenti.Fragments.HomeFragment;

/**
 * The dashboard: TopMenuFragment above a container that shows HomeFragment first and whichever
 * fragment the navigation drawer (DrawerUtil) picks after.
 */
public class DashboardMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_menu);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new HomeFragment()).commit();
        }
    }
}
