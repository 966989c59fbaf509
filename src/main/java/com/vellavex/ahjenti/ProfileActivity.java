/*
 * Displays the logged-in dealer's profile, taking the name, creation date, email, agent id, app
 * version and image name from static fields on IndexActivity. The profile picture is loaded with
 * Picasso from a fixed base path plus IMAGE_LINK and cropped into a circle, with circle_border
 * shown if the load fails. Pressing back always goes to DashboardMenuActivity and finishes this
 * screen.
 */
package com.vellavex.ahjenti;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vellavex.ahjenti.Utility.CircleTransform;
import com.squareup.picasso.Picasso;

public class ProfileActivity extends AppCompatActivity {

    ImageView profileImageView;
    TextView fullNameTextView, dateCreatedTextView, emailTextView, agentIdTextView, appVersionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        fullNameTextView = findViewById(R.id.full_name);
        dateCreatedTextView = findViewById(R.id.date_created);
        emailTextView = findViewById(R.id.email);
        agentIdTextView = findViewById(R.id.agentId);
        appVersionTextView = findViewById(R.id.app_version);
        profileImageView = findViewById(R.id.profile_image);

        fullNameTextView.setText(IndexActivity.DEALER_FULLNAME);
        dateCreatedTextView.setText(IndexActivity.DATE_CREATED);
        emailTextView.setText(IndexActivity.DEALER_EMAIL);
        agentIdTextView.setText(IndexActivity.AGENT_ID);
        appVersionTextView.setText(IndexActivity.APP_VERSION);
        // fit() sizes the image to the ImageView's measured bounds, and centerCrop() fills those
        // bounds before CircleTransform runs; if the download fails, the error drawable appears
        // instead.
        Picasso.get()
                .load("http://app.prod.brokerly.example/Register/Images/uploads/"+IndexActivity.IMAGE_LINK)
                .error(R.drawable.circle_border)
                .centerCrop()
                .transform(new CircleTransform(150, 0))
                .fit()
                .into(profileImageView);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashboardMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        finish();
    }
}
