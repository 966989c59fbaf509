/*
 * Displays the signed-in dealer's profile from static fields held on IndexActivity; the only
 * network call is the photo load. onCreateView inflates the layout, sets the toolbar as the action
 * bar and hands it to DrawerUtil, fills the text views, then lets Picasso load the photo into a
 * circular image.
 */
package com.vellavex.ahjenti.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.CircleTransform;
import com.vellavex.ahjenti.Utility.DrawerUtil;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends Fragment {

    private View view;
    /**
     * Package-private view references, bound once in onCreateView.
     */
    TextView fullNameTextView;
    TextView dateCreatedTextView;
    TextView emailTextView;
    TextView agentIdTextView;
    TextView appVersionTextView;
    ImageView profileImageView;

    public ProfileFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_profile, container, false);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));
        toolbar.setTitle("Profile");

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        DrawerUtil.getDrawer(getActivity(), toolbar);

        fullNameTextView = view.findViewById(R.id.full_name);
        dateCreatedTextView = view.findViewById(R.id.date_created);
        emailTextView = view.findViewById(R.id.email);
        agentIdTextView = view.findViewById(R.id.agentId);
        appVersionTextView = view.findViewById(R.id.app_version);
        profileImageView = view.findViewById(R.id.profile_image);

        // The values are read once, when the view is created, so later changes to the
        // IndexActivity fields show only after the view is rebuilt.
        fullNameTextView.setText(IndexActivity.DEALER_FULLNAME);
        dateCreatedTextView.setText(IndexActivity.DATE_CREATED);
        emailTextView.setText(IndexActivity.DEALER_EMAIL);
        agentIdTextView.setText(IndexActivity.AGENT_ID);
        appVersionTextView.setText(IndexActivity.APP_VERSION);
        // IMAGE_LINK is appended to a fixed upload path; if loading fails, Picasso shows
        // circle_border instead, and fit sizes the request to the ImageView's bounds, so the load
        // waits until the view is laid out.
        Picasso.get().load("http://app.prod.brightfield.example/Register/Images/uploads/" + IndexActivity.IMAGE_LINK).error(R.drawable.circle_border).centerCrop().transform(new CircleTransform(150,0)).fit().into(profileImageView);
        return view;

    }

}
