/*
 * Displays one inbox message by copying the launching intent's string extras subject, message and
 * timestamp into the TextViews with matching ids. An absent extra gives null, which a TextView
 * shows as empty text.
 */
package com.vellavex.ahjenti;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one inbox message from the extras subject, message and timestamp.
 */
public class SingleMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_message);
        ((TextView) findViewById(R.id.subject)).setText(getIntent().getStringExtra("subject"));
        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
        ((TextView) findViewById(R.id.timestamp)).setText(getIntent().getStringExtra("timestamp"));
    }
}
